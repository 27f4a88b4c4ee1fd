/*
 * Holds one note as a Row of named string fields, keeps its note id and object id consistent, and
 * converts the row to and from a small XML document. Building a note or calling setRow derives
 * whichever id is missing from the other, using the "note_" prefix. buildXML writes a
 * data/note/row tree of the non-empty fields, and parseXML reads the same shape back into a new
 * row.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.dataconnect.ListRowContainer;
import com.quamefen.dataconnect.Row;
import com.quamefen.dataconnect.RowContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Note {
    
    private final static Logger logger = Logger.getLogger(Note.noteClass == null 
        ? ( noteClass = loadClass( "com.quamefen.interpartsserver3.Note" ) )
        : Note.noteClass);
            
    public final static String  NOTE = "note",
                                    ID_NOTE = "id_note",                                    
                                        ID_OBJECT = "id_object",
                    FILE_PREFIX = "note_",
                    FILE_POSTFIX = ".xml";
    
    /**
     * Two-column layout, id_note then id_object, used by EMPTY_ROW.
     */
    protected  final static RowContainer SINGLE_ROWCONTAINER = new ListRowContainer( new String[]{ ID_NOTE, ID_OBJECT } );
        
    /**
     * Traced through setRow, id_note is "note_", which is not empty, so id_object becomes
     * "note_".substring(5), which is "". Validation passes because neither id is null.
     */
    protected final static Row EMPTY_ROW = new Row( SINGLE_ROWCONTAINER, new Object[]{ FILE_PREFIX, "" } );
        
    public final static Note EMPTY_FILE_NOTE = new Note( EMPTY_ROW );
            /** ID note */
    protected String m_idNote,
                     m_idObject;
    protected Row m_row;

    /**
     * Only null fails here; empty ids are accepted, so the empty note is valid.
     */
    protected void validateIds(){
        // id_note mag niet 'null' maar mag wel leeg zijn
        if( m_idNote == null || m_idObject == null )
            throw new RuntimeException( "Invalid IDs for note." );
    }

    Note() {
    }
    
    Note( Row row ) {
        setRow( row );
    }
    
    public String getIdNote() {        
        return( m_idNote );
    }

    public String getIdObject() {
        return( m_idObject );
    }
    
    public Row getRow(){
        return( m_row );
    }
    
    /**
     * Order matters: the note id is filled in first. A row with both ids missing reaches
     * validateIds with nulls and throws.
     */
    void setRow( Row row ) {
        m_row = row;
        m_idNote = m_row.getString( ID_NOTE );
        m_idObject = m_row.getString( ID_OBJECT );
        // Example: an empty id_note with id_object "42" gives id_note "note_42".
        if( ( m_idNote == null || m_idNote.equals(  "" ) ) && m_idObject != null )
            m_idNote = FILE_PREFIX + m_idObject;
        // Example: id_note "note_42" with an empty id_object gives "42" by dropping the
        // five-character prefix. This step requires the note id to start with that prefix.
        if( m_idNote != null && ( m_idObject == null || m_idObject.equals( "" ) ) )
            m_idObject = m_idNote.substring( FILE_PREFIX.length() );
        validateIds();
    }

    /**
     * Writes nothing when there is no row. Fields with null or empty values are left out, so
     * parseXML brings them back absent rather than empty. The writer is flushed but not closed, so
     * the caller closes the stream.
     */
    public void buildXML( OutputStream outputStream ) throws IOException {
        if( getRow() != null ) {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter( outputStream, "UTF8" );
            Element dataElement = DocumentHelper.createElement( "data" );
            Element noteElement = dataElement.addElement( NOTE );
            Element rowElement = noteElement.addElement( "row" );
            String[] fieldNames =  m_row.getFieldNames();
            for( int x = 0; x < fieldNames.length; x++ ) {
                String fieldName = fieldNames[x];
                String value = m_row.getString( fieldName );
                if( value != null && !value.equals( "" ) ){
                    Element fieldNameElement = rowElement.addElement( fieldName );
                    fieldNameElement.addText( value );
                }
            }
            Document document = DocumentHelper.createDocument( dataElement );            
            document.write( outputStreamWriter );
            outputStreamWriter.flush();
        }
    }

    /**
     * Takes the first child of the root as the note and its first child as the row. Each child of
     * that row becomes one field, with its tag as the name and its text as the value. A missing
     * note or row element makes get(0) throw IndexOutOfBoundsException. The row is assigned
     * directly, not through setRow, so m_idNote and m_idObject are not derived again.
     */
    public void parseXML( InputStream inputStream ) throws DocumentException{
        // eerst defensief een lege Row toweizen
        m_row = EMPTY_ROW;
        SAXReader reader = new SAXReader();
        // externe entiteiten en DTD's niet ophalen
        reader.setEntityResolver( new EntityResolver() {
            public InputSource resolveEntity( String publicId, String systemId ){
                // Each external entity or DTD resolves to an empty source, so the parser reads
                // nothing beyond the given stream.
                return( new InputSource( new StringReader( "" ) ) );
            }
        } );
        Document document = reader.read( inputStream );
        Element dataElement = document.getRootElement();
        Element noteElement = (Element) dataElement.elements().get( 0 );
        Element rowElement = (Element) noteElement.elements().get( 0 );
        List fieldNameElements = rowElement.elements();
        ArrayList fieldNameList = new ArrayList();
        ArrayList valuesList = new ArrayList();
        for( int x = 0; x < fieldNameElements.size(); x++ ){
            Element fieldNameElement = (Element) fieldNameElements.get( x );
            fieldNameList.add( fieldNameElement.getName() );
            valuesList.add( fieldNameElement.getText() );
        }
        String[] fieldNames = (String[]) fieldNameList.toArray( new String[fieldNameList.size()] );
        // Both arrays have one slot per child element, so each value lines up with its field name
        // by index.
        String[] values = (String[]) valuesList.toArray( new String[fieldNames.length] );
        ListRowContainer listRowContainer = new ListRowContainer( fieldNames );
        m_row = new Row( listRowContainer, values );
    }    

    static Class noteClass;
    /**
     * Resolves a class by name for the logger; a missing class becomes NoClassDefFoundError.
     */
    static Class loadClass( String className ){
        try{
            return Class.forName( className );
        } catch( ClassNotFoundException e ){
            throw( new NoClassDefFoundError( e.getMessage() ) );
        }
    }
}
