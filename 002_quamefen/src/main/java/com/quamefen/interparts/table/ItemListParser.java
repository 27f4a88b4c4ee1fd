/*
 * Builds an item list model from a SAX event stream. A tabledef element loads the column
 * definitions, and each item element is then collected into a row array of cells, an Item and a
 * TableRow. startElement opens the state for the current item, column, value or link, and
 * endElement commits it. The shared state field decides whether a closing a element belongs to a
 * hotspot drawing or to an external link, and whether a closing field stores language text or a
 * link list. Finished rows are kept in three parallel vectors and copied into the model in
 * bunches, each copy followed by an observer event.
 */
package com.quamefen.interparts.table;

import com.quamefen.util.LanguageData;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 *
 * DocumentHandler for parsing an ItemList document.
 *
 */
public class ItemListParser implements DocumentHandler {
    /**
     * Model that receives the table definition, the rows, the drawings and all observer events.
     */
    ItemListModel il;
    /**
     * Base used to resolve a tabledef href that is not an absolute URL.
     */
    URL documentBase;
    /**
     * -1 means no hotspot, extlink or value is open; it is reset at the end of every field and
     * item.
     */
    private int state = -1;
    final int WITHIN_HOTSPOT = 1;
    final int WITHIN_EXTLINK = 2;
    final int WITHIN_VALUE = 3;
    boolean inItems = false;
    boolean hasTableDef = false;
    Vector rows = null;
    Vector items = null;
    Vector rowExts = null;
    /**
     * Starts at 150 so that, with a bunch of 200, the first bunch event comes after 50 kept items
     * (151, 152 … 200) and every later one after 200.
     */
    int propagateCount = 150;
    final int propagateBunch = 200;

    /**
     * Taken from the table definition, and used to size each row array, so cells without a field
     * stay null.
     */
    int columnCount = 0;
    Object[] line = null;
    String id = null;
    Item item = null;
    TableRow rowExt = null;
    int column = -1;

    /**
     * Text of the latest characters call, read by the end handlers of value and a.
     */
    private String tmpValue = null;
    /**
     * Link list of the current field; it is set back to null when the field ends, so the next
     * extlink starts a new Vector.
     */
    private Vector extlinks = null;
    private Extlink extlink = null;
    private Drawing drawing = null;
    private String tmpLang = null;
    private String tmpCountry = null;
    private String tmpHref = null;
    private LanguageData valueLanguageData = null;

    /**
     * Index of the column that marks image-only parts, or -1 when the model names no such column.
     */
    private int imageOnlyPartColumnIdx = -1;
    /**
     * Unknown field IDs, each kept once, printed when the document ends.
     */
    private Vector missingColumnIDs = new Vector();

    /**
     * Constructor.
     * @param documentBase
     * @param il
     */
    public ItemListParser(URL documentBase, ItemListModel il) {
        this.documentBase = documentBase;
        this.il = il;
    }

    /**
     * Receives the document locator; it is not used.
     *
     * @param l The new locator.
     */
    public void setDocumentLocator(Locator l) {
    }

    /**
     * Called when starting to parse document.
     */
    public void startDocument() {
        // Tells the model that parsing has begun, before any element is handled.
        il.startedParsing();
    }

    /**
     * Called when finished to parse document.
     * Also prints tags that could not be found.
     */
    public void endDocument() {
        // Prints on one line every field ID that the table definition did not know, then tells the
        // model the parse is over.
        if (!missingColumnIDs.isEmpty()) {
            System.out.print("Missing column definitions:");
            for (int i = 0; i < missingColumnIDs.size(); i++) {
                System.out.print(" " + missingColumnIDs.elementAt(i));
            }
            System.out.println();
        }
        il.finishedParsing();
    }

    /**
     * Receives notification of the beginning of an element.
     *
     * @param name The element type name.
     * @param attrs The specified or defaulted attributes.
     * @exception SAXException Any SAX exception, possibly
     *            wrapping another exception.
     */
    public void startElement(String name, AttributeList attrs) throws SAXException {
        // Checked outside the try, so the exception reaches the parser and stops the parse.
        if (il.stopThread) {
            throw new SAXException("Interrupted Loading");
        }
        try {

            if (name.equals("device")) {
                il.deviceID = attrs.getValue("id");
            } else if (name.equals("tabledef")) {
                String urlStr = attrs.getValue("href");
                URL url = null;
                try {
                    // Tries the href as an absolute URL first, and on MalformedURLException
                    // resolves it against documentBase.
                    url = new URL(urlStr);
                } catch (MalformedURLException mue) {
                    // Then try to use as relative URL to context
                    try {
                        url = new URL(documentBase, urlStr);
                    } catch (Exception e) {
                        System.err.println("Problem w/ tabledef url: " + urlStr);
                        e.printStackTrace();
                    }
                }
                il.tableDef.loadTableDef(url);
                columnCount = il.tableDef.getColumnCount();
                // Required before the items block may start.
                hasTableDef = true;
            } else if (name.equals("items")) {
                if (!hasTableDef) {
                    throw new SAXException("error in itemlist: started items-block without giving a tabledef!");
                }
                // Each items block starts with new vectors, so rows from an earlier block are
                // dropped on the next propagation.
                rows = new Vector();
                items = new Vector();
                rowExts = new Vector();
                inItems = true;
            } else if (name.equals("item")) {
                // Begins a new row: an empty cell array, the Item and its TableRow, all filled by
                // later child elements.
                line = new Object[columnCount];
                id = attrs.getValue("id");
                item = new Item(id, attrs.getValue("contextid"), il);
                rowExt = new TableRow(item);
                rowExt.setMultiRowColCount(columnCount);
            } else if (name.equals("note")) {
                // Sets the note on the TableRow of the current item, so a note must sit inside an
                // item.
                rowExt.noteID = attrs.getValue("id");
            } else if (name.equals("hotspot")) {
                item.setPosno(attrs.getValue("posno"));
                item.setDrawingID(attrs.getValue("id"));
                item.setHotspotColor(attrs.getValue("color"));
                // Its links are added when each nested a element closes.
                drawing = new Drawing(attrs.getValue("id"), attrs.getValue("type"));
                state = WITHIN_HOTSPOT;
            } else if (name.equals("extlink")) {
                if (extlinks == null) {
                    extlinks = new Vector(5);
                }
                extlink = new Extlink(attrs.getValue("id"), attrs.getValue("contextid"), attrs.getValue("type"));
                state = WITHIN_EXTLINK;

            } else if (name.equals("fields")) {
                // nothing to do
            } else if (name.equals("field")) {
                // getIndexOfField gives -1 for an ID the table definition lacks; the values of
                // such a field are then ignored.
                column = il.tableDef.getIndexOfField(attrs.getValue("id"));
                if (column == -1) {
                    String columnID = attrs.getValue("id");
                    if (!missingColumnIDs.contains(columnID)) {
                        missingColumnIDs.addElement(columnID);
                    }
                }
            } else if (name.equals("value")) {
                if (column != -1) {
                    if (valueLanguageData == null) {
                        valueLanguageData = new LanguageData();
                    }
                    tmpLang = attrs.getValue("lang");
                    tmpCountry = attrs.getValue("country");
                }
                // Set even for an unknown column, so the closing field still finds the value
                // state.
                state = WITHIN_VALUE;
            } else if (name.equals("a")) {
                tmpLang = attrs.getValue("lang");
                tmpCountry = attrs.getValue("country");
                tmpHref = attrs.getValue("href");
            }
        } catch (Throwable t) {
            // On any error, prints the element name and its attribute values, then goes on with
            // the next event.
            System.out.println("<" + name + ">");
            for (int i = 0; i < attrs.getLength(); i++) {
                System.out.println("attr" + i + ": " + attrs.getValue(i));
            }
            t.printStackTrace();
        }
    }

    /**
     * Receives notification of the end of an element.
     *
     * @param name The element type name.
     * @exception SAXException Any SAX exception, possibly
     *            wrapping another exception.
     */
    public void endElement(String name) throws SAXException {
        try {
            if (il.stopThread) {
                throw new SAXException("Interrupted Loading");
            }
            if (name.equals("device")) {
                // nothing to do
            } else if (name.equals("tabledef")) {
                propagatePartsBunch(ItemListModelEvent.NOTIFY_NEW);
                // Looked up only after the table definition is loaded, since the index comes from
                // it.
                imageOnlyPartColumnIdx = il.getImageOnlyPartColumn() != null ? il.tableDef.getIndexOfField(il.getImageOnlyPartColumn()) : -1;
            } else if (name.equals("items")) {
                inItems = false;
                // Publishes all kept rows with a completed event once the items block closes.
                propagatePartsBunch(ItemListModelEvent.NOTIFY_COMPLETED);
            } else if (name.equals("item")) {
                boolean imageOnlyPart = false;
                if (imageOnlyPartColumnIdx != -1) {
                    LanguageData valLang = (LanguageData) line[imageOnlyPartColumnIdx];
                    // An item whose cell in this column has an entry under "00_00" equal to the
                    // model's image-only value is not added to the rows.
                    if (valLang != null && valLang.getUserObject("00_00").equals(il.getImageOnlyPartValue())) {
                        imageOnlyPart = true;
                    }
                }
                if(!imageOnlyPart) {
                    rows.addElement(line);
                    items.addElement(item);
                    rowExts.addElement(rowExt);
                    // Each kept item is announced on its own with a part-added event, and then in
                    // bulk every 200 items.
                    il.setLastAdded(item, rowExt, line);
                    il.setObservableChanged();
                    il.notifyObservers(new ItemListModelEvent(ItemListModelEvent.NOTIFY_PARTADDED));
                    if (++propagateCount % propagateBunch == 0) {
                        propagateCount = 0;
                        propagatePartsBunch(ItemListModelEvent.NOTIFY_BUNCHADDED);
                    }
                }
                state = -1;
            } else if (name.equals("hotspot")) {
                // nothing to do
            } else if (name.equals("extlink")) {
                extlinks.addElement(extlink);
                extlink = null;
            } else if (name.equals("fields")) {
                // nothing to do
            } else if (name.equals("field")) {
                if (state == WITHIN_VALUE) {
                    if (column != -1) {
                        // Stores the collected language entries as the cell, and adds the "de_DE"
                        // entry to the TableRow as text.
                        line[column] = valueLanguageData;
                        rowExt.addMultiRowCol(column, (String) valueLanguageData.getUserObject("de_DE"));
                        valueLanguageData = null;
                    }
                } else if (state == WITHIN_EXTLINK) {
                    if (column != -1) {
                        // column type 6 holds a sub table
                        if (il.getTableDef().getColumnType(column) == 6) {
                            rowExt.addSubTable(il.getTableDef().getColumnTitle(column), extlinks);
                        } else {
                            line[column] = extlinks;
                        }
                    }
                    extlinks = null;
                } else {
                    // Not caught by the NullPointerException handler, so it ends the parse.
                    throw new SAXException("Parser came to end:field despite not in value or extlink state");
                }
                state = -1;
            } else if (name.equals("value")) {
                if (column != -1) {
                    // Adds the text of this value under its lang and country attributes.
                    valueLanguageData.addEntry(tmpLang, tmpCountry, tmpValue);
                }

            } else if (name.equals("a")) {
                // The state tells whether the link belongs to the open hotspot drawing or to the
                // open external link; other states drop it.
                switch (state) {
                    case WITHIN_HOTSPOT:
                        drawing.addA(tmpLang, tmpCountry, tmpHref, tmpValue);
                        il.getDrawingList().addDrawing(drawing);
                        // Only a hotspot outside the items block sets the drawing ID here.
                        if (!inItems) {
                            item.setDrawingID(drawing.getDrawingID());
                        }
                        break;
                    case WITHIN_EXTLINK:
                        extlink.addA(tmpLang, tmpCountry, tmpHref, tmpValue);
                        break;
                }
            }
        } catch (NullPointerException npe) {
            System.out.println("</" + name + ">");
            npe.printStackTrace();
            // Rethrown after printing, so the parse still stops.
            throw npe;
        }
    }

    /**
     * Propagates inside data into the ItemListModel object.
     *
     * @param arg The argument for update method in observer.
     */
    private void propagatePartsBunch(Object arg) {
        // After the tabledef the model gets empty tables; later calls rebuild its arrays in full
        // from every row collected so far.
        if (arg.equals(ItemListModelEvent.NOTIFY_NEW)) {
            il.data = new Object[0][];
            il.itemLookup = new Vector(1);
            il.rowLookup = new Hashtable(1, 1);
            il.tableRows = new TableRow[0];
        } else {
            il.data = new Object[rows.size()][];
            il.itemLookup = new Vector(rows.size());
            // Sized for all rows with load factor 1.
            il.rowLookup = new Hashtable(rows.size() + 1, 1);
            il.tableRows = new TableRow[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                il.data[i] = (Object[]) rows.elementAt(i);
                il.setItemAt(i, (Item) items.elementAt(i));
                il.tableRows[i] = (TableRow) rowExts.elementAt(i);
            }
        }
        il.setObservableChanged();
        // Exceptions from observers are printed and the parse goes on.
        try {
            il.notifyObservers(new ItemListModelEvent(arg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives notification of character.
     *
     * @param buf The characters.
     * @param offset The start position in the character array.
     * @param len The number of characters to use from the
     *            character array.
     */
    public void characters(char buf[], int offset, int len) {
        // Text whose first character is a control character, such as a line break, yields null.
        // Each call replaces the last, so end handlers see only the latest chunk.
        if (java.lang.Character.isISOControl(buf[offset])) {
            tmpValue = null;
        } else {
            tmpValue = new String(buf, offset, len);
        }
    }

    /**
     * Receives notification of ignorable whitespace in element content.
     *
     * @param buf The white space.
     * @param offset The start position in the character array.
     * @param len The number of white characters to use from the
     *            character array.
     */
    public void ignorableWhitespace(char buf[], int offset, int len) {
    }

    /**
     * Receives notification of a processing instruction.
     *
     * @param target The processing instruction target.
     * @param data The processing instruction data, or null if
     *             none was supplied.
     */
    public void processingInstruction(String target, String data) {
    }
}
