/*
 * Serves note requests by choosing a storage operation from the action parameter and running it
 * inside a database transaction. The resulting note is written as XML to a response stream that
 * may be compressed and encrypted. The server, its note storage and its database manager are taken
 * from the Responder base when the object is built.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.dataconnect.DatabaseManager;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class NoteResponder extends Responder {
    
    private final static Logger logger = Logger.getLogger(NoteResponder.noteResponderClass == null 
        ? ( noteResponderClass = loadClass( "com.quamefen.interpartsserver3.NoteResponder" ) )
        : NoteResponder.noteResponderClass);
            
    /**
     * Field initializers run after the superclass constructor, so m_server is already set here.
     * The cast requires the Server passed in to be an InterpartsServer.
     */
    protected InterpartsServer m_interpartsServer = (InterpartsServer) m_server;
    protected NoteStorage m_noteStorage = m_interpartsServer.m_noteStorage;
    protected DatabaseManager m_databaseManager = m_interpartsServer.getDatabaseManager();

    public NoteResponder( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Server server ){
        super( httpServletRequest, httpServletResponse, server );
    }

    /**
     * Errors are logged, not rethrown, and finishTransaction runs in every case.
     */
    protected void respond() throws Exception {
        try {
            if( m_noteStorage == null )
                throw new RuntimeException( "No note storage avialable. Set the note.* properties." );
            m_databaseManager.startTransaction();
            // Set before the output stream is started so that the header goes out with the
            // response.
            m_httpServletResponse.setContentType( "text/xml" );
            OutputStream outputStream = null;
            try {
                outputStream = startOutputStream( true, true );
                String action = m_httpServletRequest.getParameter( "action" );
                Note note;
                // "store" and "remove" choose those operations; any other value, or no value,
                // retrieves.
                if( "store".equals( action ) )
                    note = m_noteStorage.storeNote( m_httpServletRequest );
                else if( "remove".equals( action ) )
                    note = m_noteStorage.removeNote( m_httpServletRequest );
                    else
                        note = m_noteStorage.retrieveNote( m_httpServletRequest );
                note.buildXML( outputStream );
            } catch( IOException ioException ){
                logger.error( ioException, ioException );
            } finally {
                // Closing here ends the response body, since buildXML only flushes.
                if( outputStream != null )
                    outputStream.close();
            }
        } catch( Exception exc ) {
            logger.error( exc, exc );
        } finally {
            try {
                m_databaseManager.finishTransaction();
            } catch( Exception exc ) {
                logger.error( exc, exc );
            }                
        }
    }

    static Class noteResponderClass;
    static Class loadClass( String className ){
        try{
            return Class.forName( className );
        } catch( ClassNotFoundException e ){
            throw( new NoClassDefFoundError( e.getMessage() ) );
        }
    }
}
