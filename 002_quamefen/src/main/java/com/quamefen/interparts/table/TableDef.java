/*
 * Loads a table layout definition from an XML file and keeps it as parallel per-column arrays
 * (names, titles, widths, visibility, sortability, alignment, types), alongside display colours
 * and paddings for the table view. startParserEngine hands the file to the shared XMLWrapper with
 * an inner TableDefParser. That parser's constructor allocates the arrays, and its SAX callbacks
 * fill one index per field element, then trim the widths and sum them through setWidths when the
 * fields element ends. Accessors then map column indices to properties, titles and widths, and
 * getColumn turns an x coordinate into a column or one of the icon-column constants. The parser
 * and the accessors share all column state, so the accessors are meaningful only after a parse has
 * run.
 */
package com.quamefen.interparts.table;

import com.quamefen.interparts.core.Manager;
import com.quamefen.interparts.table.logcol.TableLogic;
import com.quamefen.util.LanguageData;
import com.quamefen.xml.XMLWrapper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.net.URL;
import java.util.Hashtable;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;

/**
 * Parses tabledef configuration files.
 * Holds GUI data (columntitles, position, ...)
 */
public class TableDef
{
    /**
     * Field initialisers such as iconExtension run before this body, so every name ends in ".gif".
     * The order of iconFiles matches the ATTACH to MINUS indices, and sortFiles matches UP and
     * DOWN. icons starts with one empty slot per file name.
     */
    public TableDef(Manager manager)
    {
        this.manager = manager;
        iconFiles = new String[] {
            "attachicon." + iconExtension, "noteicon." + iconExtension,
            "carticon." + iconExtension, "plusicon." + iconExtension,
            "minusicon." + iconExtension};
        icons = new Image[iconFiles.length];
        sortFiles = new String[] {"up." + iconExtension, "down." + iconExtension};
    }

    Manager manager;

    String iconExtension = "gif";

    /**
     * The type of the column.
     */
    public static final int STRING = 0;
    /**
     * The type of the column.
     */
    public static final int INTEGER = 2;
    /**
     * The type of the column.
     */
    public static final int EXTLINK = 5;
    /**
     * The type of the column.
     */
    public static final int SUBTABLE = 6;
    /**
     * The type of the column.
     */
    public static final int ICON = 8;

    /**
     * Displayed icon attach icon.
     */
    public static final int ATTACH = 0;

    /**
     * Displayed icon note icon.
     */
    public static final int NOTE = 1;

    /**
     * Displayed icon cart icon.
     */
    public static final int CART = 2;

    /**
     * Displayed icon plus icon.
     */
    public static final int PLUS = 3;

    /**
     * Displayed icon minus icon.
     */
    public static final int MINUS = 4;

    /**
     * Mouse click col: cart.
     */
    public static final int CARTCOL = -3;

    /**
     * Mouse click col: note.
     */
    public static final int NOTECOL = -2;

    /**
     * Mouse click col: subtable.
     */
    public static final int SUBTABCOL = -1;

    /**
     * Mouse click col: none.
     */
    public static final int NOCOL = -99;

    /**
     * Sort icon index: up.
     */
    public static final int UP = 0;

    /**
     * Sort icon index: down.
     */
    public static final int DOWN = 1;

    /**
     * For config. access.
     */
    static XMLWrapper xml;

    Color text = new Color(0, 0, 0);

    Color textOD = new Color(150, 150, 150);

    Color bgOD = null;

    Color bg = new Color(255, 255, 255);

    Color headingBG = new Color(180, 180, 180);

    Color headingText = new Color(0, 0, 0);

    Color grid = new Color(200, 200, 200); // clGray

    Color headingGrid = new Color(200, 200, 200);

    /**
     * Refers to the Color that grid held at construction, so a later assignment to grid does not
     * change the selection edge.
     */
    Color selectionEdge = grid;

    Color selectionInside = new Color(255, 200, 200);

    /**
     * Refers to the Color that text held at construction, so a later assignment to text does not
     * change it.
     */
    Color selectionText = text;

    Color previewBGColor = new Color(240, 240, 240);

    Color previewFGColor = Color.blue;

    // tooltip colors
    Color tooltipBGColor = new Color(255, 255, 204);

    Color tooltipBorderColor = Color.black;

    Color tooltipTextColor = Color.black;

    /**
     * Flag whether the first column is for logical data.
     */
    boolean forceLogCols = false;

    /**
     * Filenames of the icons shown in the list (not sort icons).
     */
    String iconFiles[];

    /**
     * Loaded icons shown in the list (not icons at sort).
     */
    Image icons[];

    /**
     * Info icons.
     */
    Image infoIcons[] = new Image[5];

    /**
     * Filenames of the icons shown at sort (not icons in the list).
     */
    String sortFiles[];

    /**
     * Maps field ids to their Integer column index. The parser fills it and getIndexOfField reads
     * it. A repeated id keeps the later index.
     */
    Hashtable colname2index;

    /**
     * Added once for each of the cart, note and subtable-control columns that is shown, both in
     * widthAll and in getColumn's hit-testing.
     */
    int iconColumnWidth = 20;

    boolean showCartColumn = true;

    boolean showNoteColumn = false;

    boolean showSubListCtrlColumn = false;

    Dimension buttonSize = new Dimension(12, 12);

    String initialSortColumn = null;

    boolean showPreview = false;

    /**
     * left and right padding in column.
     */
    int xPad = 4;

    int yPad = 4;

    int rowHeight = 20;

    /**
     * If rows==1, then the simple row-height is returned, otherwise the passed value
     * is considered as row count in column.
     */
    int getMultiRowHeight(int rows)
    {
        // For other counts the inner padding is shared between rows. With rowHeight 20 and yPad 4,
        // three rows give 3 * 16 + 4 = 52.
        if (rows == 1)
            return rowHeight;
        else
            return rows * (rowHeight - yPad) + yPad;
    }

    /**
     * The minimum col width supported by the GUI.
     */
    int minWidth = 22;

    /**
     * Number of fields parsed so far. It is reset at the fields start tag and increased at each
     * field end tag, so during parsing it is the slot being filled and afterwards it is the column
     * count.
     */
    int columns = 0;

    /**
     * Stores column-names, internal, and xml-interpreters names.
     */
    String colnames[];

    /**
     * Title words, displayed at column-top. Sequentially stored.
     */
    LanguageData coltitles[];

    /**
     * Show when the columnheaders is icon? sequ. stored.
     */
    LanguageData icon[];

    /**
     * @see com.quamefen.interparts.table.logcol.TableLogic
     */
    TableLogic logicColumns = null;

    /**
     * All columns with.
     */
    private int widthAll;

    /**
     * Are columns sizeable?
     */
    private Boolean sizeable[];

    /**
     * Are columns visible?
     */
    private Boolean visible[];

    /**
     * Are columns sortable?
     */
    private Boolean sortable[];

    /**
     * Preferred width of columns.
     */
    int width[];

    /**
     * ==1 means right align, ==0 pos. is in the middle<br>
     * If there is no need to align left then this is -1.
     */
    int align[];

    /**
     * Type of the column data. This influences the format of the string for
     * displaying.
     */
    int type[];

    /**
     * Maps the preview field index to the column index.
     */
    int previewMap[];

    /**
     * The cursor of the different columns while hovering over them.
     */
    int iconCursor[];

    /**
     * The name of the field used for programmatic sorting.
     */
    String sortfield[];

    /**
     * The name of the column to take as a hint if current column is zero-width.
     */
    String hintColumn[];

    /**
     * Copies only colours, paddings, row height, the initial sort column and forceLogCols. The
     * column arrays, the show-column flags and the loaded file names are not carried over, so the
     * copy has no columns until it loads a tabledef itself. Because its tabledef is null, it
     * parses even a URL this instance already loaded.
     */
    public Object clone()
    {
        TableDef newTableDef = new TableDef(this.manager);
        newTableDef.text = text;
        newTableDef.textOD = textOD;
        newTableDef.bgOD = bgOD;
        newTableDef.bg = bg;
        newTableDef.headingBG = headingBG;
        newTableDef.headingText = headingText;
        newTableDef.grid = grid;
        newTableDef.headingGrid = headingGrid;
        newTableDef.selectionEdge = selectionEdge;
        newTableDef.selectionInside = selectionInside;
        newTableDef.selectionText = selectionText;
        newTableDef.previewBGColor = previewBGColor;
        newTableDef.previewFGColor = previewFGColor;
        newTableDef.tooltipBGColor = tooltipBGColor;
        newTableDef.tooltipBorderColor = tooltipBorderColor;
        newTableDef.tooltipTextColor = tooltipTextColor;
        newTableDef.iconColumnWidth = iconColumnWidth;
        newTableDef.xPad = xPad;
        newTableDef.yPad = yPad;
        newTableDef.rowHeight = rowHeight;
        newTableDef.initialSortColumn = initialSortColumn;
        newTableDef.forceLogCols = forceLogCols;
        return newTableDef;
    }

    /**
     * Should the subtable-control column be visible (displayed) or not?
     * 
     * @return true if the subtable-control column should be displayed
     */
    public boolean showSubListCtrlColumn()
    {
        return showSubListCtrlColumn;
    }

    /**
     * Turns on or off the displaying of the subtable-control column.
     * 
     * @param b false if subtable-control should be hidden (default)
     */
    public void setShowSubListCtrlColumn(boolean b)
    {
        // widthAll is recomputed only on a real change, because the subtable-control column adds
        // iconColumnWidth to it.
        if (showSubListCtrlColumn != b)
        {
            showSubListCtrlColumn = b;
            recalcWidthAll();
        }
    }

    /**
     * Starts empty, so the first loadTableDef always parses. Later calls compare the URL's
     * external form to skip reloading the same file.
     */
    private String currentTabledef = "";

    public void loadTableDef(URL fileName)
    {
        if (!currentTabledef.equals(fileName.toExternalForm()))
        {
            currentTabledef = fileName.toExternalForm();
            startParserEngine(fileName);
        }

    }

    String tabledef = null;

    public void startParserEngine(URL tableDefURL)
    {
        // A second check against tabledef, which callers of startParserEngine also pass through
        // directly.
        if (tabledef == null || !tabledef.equals(tableDefURL.toExternalForm()))
        {
            tabledef = tableDefURL.toExternalForm();
            // The wrapper is static, so it is created on the first parse and shared by all
            // TableDef instances.
            if (xml == null)
                xml = XMLWrapper.getDefaultXMLWrapper();

            try
            {
                // The new TableDefParser's constructor replaces all column arrays before any
                // callback runs, so the previous definition is dropped even if parsing then fails.
                xml.parseFile(tableDefURL, new TableDefParser());
            }
            catch (Exception e)
            {
                // Failure is logged, the column count is cleared and the URL is forgotten, so a
                // repeat call with the same URL parses again.
                System.out.println("Cannot parse tabledef: "
                        + tableDefURL.toExternalForm());
                columns = 0;
                setWidths(width);
                tabledef = null;
                currentTabledef = "";
            }
        }
    }

    public String getTableDef()
    {
        return tabledef;
    }

    /**
     * Returns the title of the column. A missing title for the current GUI locale
     * is filled in from the localised strings (not for external links).
     */
    public LanguageData getColumnTitle(int col)
    {
        // The bound is the capacity of the parser's coltitles array, not the parsed column count.
        if (col < 0 | col >= coltitles.length)
            throw new IllegalArgumentException("0 < columnIndex=" + col + " < "
                    + coltitles.length);

        LanguageData retVal;
        // The locale string carries the language in its first two characters and the country at
        // positions 3 and 4. For example, "en_US" yields "en" and "US".
        String currentGUILocale = manager.getCurrentGUILocale();

        retVal = coltitles[col];
        // When no title exists for this locale, a localised string keyed "TableDef." plus the
        // internal name is added to the shared LanguageData, so later calls find it directly. For
        // example, column "price" uses "TableDef.price". Type 5 (EXTLINK) columns get no fallback.
        if (retVal.getUserObject(currentGUILocale) == null)
        {
            if (type[col] != 5) // not external Link
            {
                String columnName = getColumnName(col);
                String title = manager.getLocalisedString("TableDef." + columnName);
                retVal.addEntry(currentGUILocale.substring(0, 2),
                        currentGUILocale.substring(3, 5), title);
            }
        }
        return retVal;
    }

    /**
     * Returns index of column. -1 if column not exists.
     * 
     * @param colName name of the column
     * @return the index of this column in the view
     */
    public int getColumnByName(String colName)
    {
        // Scans from the end, so if two columns share a name the higher index is returned,
        // matching colname2index, which also keeps the later one.
        for (int i = colnames.length - 1; i >= 0; i--)
        {
            if (colName.equals(colnames[i]))
                return i;
        }
        return -1;
    }

    /**
     * Returns the internal name of the column.
     */
    public String getColumnName(int col)
    {
        return colnames[col];
    }

    /**
     * Returns the type of the column.
     */
    public int getColumnType(int col)
    {
        return type[col];
    }

    /**
     * Returns the index of the field for sorting. If the sortfield is not set or
     * not found, then the column number is returned.
     */
    public int getSortfieldIdx(int col)
    {
        int retval;

        // sortfield names another field. A column whose sortfield is "rawdate" sorts by that
        // field's index, while a blank name, or one getIndexOfField cannot find, falls back to the
        // column itself.
        if (sortfield[col] == null || sortfield[col].equals(""))
            return col;

        retval = getIndexOfField(sortfield[col]);
        if (retval == -1)
            retval = col;

        return retval;
    }

    /**
     * Sets the width of the simple text column and adjusts width all.
     */
    public void setWidthOf(int column, int newWidth)
    {
        // widthAll changes by the difference only for visible columns, since hidden ones are not
        // in the sum. For example, widening a visible column from 80 to 100 adds 20. The new width
        // is stored either way.
        if (visible[column])
            widthAll -= (width[column] - newWidth);

        width[column] = newWidth;
    }

    /**
     * Returns the width of the column, if column is visible, otherwise 0.
     */
    public int getWidth(int col)
    {
        if (visible[col])
            return width[col];
        else
            return 0;
    }

    /**
     * Returns the index of the hint column of the given col, -1 if there is none.
     */
    public int getHintColumn(int col)
    {
        // The hint name is resolved through getColumnByName, so an unknown name also yields -1.
        return (hintColumn[col] == null) ? -1 : getColumnByName(hintColumn[col]);
    }

    /**
     * Is the column's size modifiable?
     * 
     * @return true if the column's size can be modified false otherwise
     */
    public boolean isSizeable(int col)
    {
        // The guards cover the time before any parse, indices beyond the array and slots no field
        // filled. All of these read as not sizeable.
        if (sizeable == null || col >= sizeable.length || sizeable[col] == null)
            return false;

        return sizeable[col].booleanValue();
    }

    /**
     * Is the column shown as an icon column?
     * 
     * @return the icon settings of the column header
     */
    public LanguageData isIcon(int col)
    {
        // Returns the per-locale icon flags collected from header elements rather than a boolean.
        // It is null for a slot that no field filled.
        return icon[col];
    }

    /**
     * Returns the cursor of the column while hovering over it.
     * 
     * @return the cursor id; -1 if none is defined
     */
    public int getIconCursor(int col)
    {
        // -1 comes from the parser's defaults and from missing or non-numeric iconcursor
        // attributes.
        return iconCursor[col];
    }

    /**
     * Is the column visible?
     * 
     * @return true if the column is visible
     */
    public boolean isVisible(int col)
    {
        // sometimes visible is still null
        if (visible == null || col >= visible.length || visible[col] == null)
            return false;

        return visible[col].booleanValue();
    }

    /**
     * Can I sort for that column?
     * 
     * @return true if this column is sortable
     */
    public boolean isSortable(int col)
    {
        // in the beginning, sortable is still null
        if (sortable == null || col >= sortable.length || sortable[col] == null)
            return false;

        return sortable[col].booleanValue();
    }

    /**
     * Returns with the count of the columns.
     */
    public int getColumnCount()
    {
        return columns;
    }

    /**
     * Sets the widths of the columns to the given size and prepare the object to
     * provide optimized access to these values.
     * 
     * @param w array of integers refering to the widths of the columns
     */
    public void setWidths(int w[])
    {
        // The array is replaced by one exactly columns long, and getColumn relies on that length
        // as its end marker. w must hold at least columns entries. Because the field is reassigned
        // before copying, passing the current width array, as the parser does, still copies from
        // the old array.
        width = new int[columns];
        System.arraycopy(w, 0, width, 0, columns);
        recalcWidthAll();
    }

    /**
     * Recalculates the sum of the column widths including the icon columns.
     */
    private void recalcWidthAll()
    {
        // Example: with the cart column shown, note and subtable-control hidden, iconColumnWidth
        // 20 and visible widths 50 and 30, the result is 20 + 80 = 100.
        widthAll = 0;
        if (showCartColumn)
            widthAll += iconColumnWidth;
        if (showNoteColumn)
            widthAll += iconColumnWidth;
        if (showSubListCtrlColumn)
            widthAll += iconColumnWidth;

        widthAll += getCellsWidth();
    }

    /**
     * Returns with the overall width of the columns.
     * 
     * @return overall width of the columns
     */
    public int getCellsWidth()
    {
        int columnWidthSum = 0;
        for (int i = 0; i < columns; i++)
        {
            // Here a null visibility entry counts as visible, whereas isVisible treats it as
            // hidden.
            if (visible[i] == null || visible[i].booleanValue())
                columnWidthSum += width[i];
        }

        return columnWidthSum;
    }

    /**
     * Returns with the overall width of the columns including cart, subtable and
     * notebook column.
     * 
     * @return overall width of the columns
     */
    public int getWidthAll()
    {
        return widthAll;
    }

    /**
     * For these columns GUI interface is responsible to produce data.
     */
    public TableLogic getLogicColumns()
    {
        return logicColumns;
    }

    /**
     * For these columns GUI interface is responsible to produce data.
     */
    public void setLogicColumns(TableLogic logicColumns)
    {
        this.logicColumns = logicColumns;
    }

    /**
     * Translates xPos coordinate to the column/icon. If click has occured at
     * cart/note/subtable-control we return with the matching constant, otherwise
     * with column number.
     * 
     * @param xPos coordinate of the column title we are looking for;
     * @return number of the column; -1 refers to the subtable, -2 refers to the
     *         notebook, -3 refers to the cart, -99 to no column
     */
    public int getColumn(int xPos)
    {
        // Walks left to right: first the cart, note and subtable-control strips, each only if
        // shown, then the data columns. Example: with only the cart shown at width 20 and column
        // widths 50 and 30, x 10 gives CARTCOL, x 60 gives 0, x 75 gives 1, and x 150 runs past
        // both columns and gives NOCOL.
        int result = -1;
        int sum = 0;

        // cart selector column
        if (showCartColumn == true)
            sum += iconColumnWidth;
        if (xPos < sum)
            return CARTCOL;

        // note column
        if (showNoteColumn == true)
            sum += iconColumnWidth;
        if (xPos < sum)
            return NOTECOL;

        // subtable column
        if (showSubListCtrlColumn == true)
            sum += iconColumnWidth;
        if (xPos < sum)
            return SUBTABCOL;

        // cells columns
        while (xPos >= sum)
        {
            // Hidden columns add no width, so the loop moves on and attributes the position to the
            // next visible column. It stops at the first sum above xPos.
            result++;
            if (result >= width.length)
                break;
            if (isVisible(result))
                sum += width[result];
        }

        // special case
        if (result >= width.length)
            result = NOCOL;

        return result;
    }

    /**
     * Returns the index associated with the field having the name specified as
     * <var>colname</var>. If the field cannot be found, then -1 is returned.
     */
    public int getIndexOfField(String colname)
    {
        int retval = -1;
        try
        {
            // Any failure leaves -1, including a null name or an id absent from the map, whose
            // null lookup fails the cast or unboxing.
            retval = ((Integer) colname2index.get(colname.intern())).intValue();
        }
        catch (Exception e)
        {}
        return retval;
    }

    /**
     * Converts the string representation of a column type.
     * 
     * @param typename string representation of the type of a column
     * @return int representation of thte type of a column
     */
    public int stringToType(String typename)
    {
        // null and unknown names both map to STRING.
        if (typename == null || typename.equals("string"))
            return STRING;
        else if (typename.equals("integer"))
            return INTEGER;
        else if (typename.equals("subtable"))
            return SUBTABLE;
        else if (typename.equals("extlink"))
            return EXTLINK;
        else if (typename.equals("icon"))
            return ICON;
        else
            return STRING;
    }

    /**
     * Converts the string representation of an alignment.
     * 
     * @return the integer value resolved from string
     */
    public int getAlign(String align)
    {
        // "right" gives 1, "center" gives 0, a missing value gives -1, and any other text gives 0.
        if (align == null || align.equals("left"))
            return -1;
        else if (align.equals("center"))
            return 0;
        else if (align.equals("right"))
            return 1;
        else
            return 0;
    }

    /**
     * This class is responsible to fill up the above structures.
     */
    class TableDefParser implements DocumentHandler
    {
        /**
         * Fixed capacity of every column array. A field beyond this many throws inside
         * startElement, where the exception is caught and printed.
         */
        int INIT = 69;
        /**
         * Text of the most recent characters callback. endElement copies it into the current
         * header's title.
         */
        String label = null;

        public void setDocumentLocator(Locator locator)
        {}

        public void startDocument()
        {}

        public void endDocument()
        {}

        /**
         * Callback start tag.
         */
        public void startElement(String name, AttributeList attrs)
        {
            try
            {
                // fields restarts filling at index 0, while tabledef only reads initialsort.
                if (name.equals("fields"))
                {
                    columns = 0;
                }
                else if (name.equals("tabledef"))
                {
                    initialSortColumn = attrs.getValue("initialsort");
                    return;
                }
                else if (name.equals("field"))
                {
                    String pid = attrs.getValue("pid");
                    // Only fields with an empty or missing pid are filled here. endElement still
                    // advances columns for every field end tag, including these.
                    if (pid == null || pid.equals(""))
                    {
                        icon[columns] = new LanguageData();
                        String idStr = attrs.getValue("id");
                        // A missing id throws here, and the exception is caught at the end of
                        // startElement, leaving this slot partly filled.
                        colnames[columns] = idStr.intern();

                        colname2index.put(idStr.intern(), new Integer(columns));
                        try
                        {
                            // columnwidth "10" becomes minWidth 22 and "120" stays 120. A missing
                            // or non-numeric value also gives 22.
                            width[columns] = Integer.parseInt(attrs.getValue("columnwidth"));
                            width[columns] = width[columns] < minWidth ? minWidth
                                    : width[columns];
                        }
                        catch (Exception e)
                        {
                            width[columns] = minWidth;
                        }

                        String visibleStr = attrs.getValue("visible");
                        // A missing or empty visible attribute means visible. Otherwise
                        // Boolean.valueOf yields true only for "true" in any letter case, so "yes"
                        // hides the column.
                        if (visibleStr == null || visibleStr.equals(""))
                        {
                            visible[columns] = Boolean.TRUE;
                        }
                        else
                        {
                            try
                            {
                                visible[columns] = Boolean.valueOf(visibleStr);
                            }
                            catch (Exception ex)
                            {
                                visible[columns] = Boolean.TRUE;
                            }
                        }
                        // Hidden columns stay neither sizeable nor sortable. For visible columns
                        // the attributes decide, and a missing attribute gives false through
                        // Boolean.valueOf.
                        sizeable[columns] = visible[columns];
                        sortable[columns] = visible[columns];

                        if (visible[columns].booleanValue())
                        {
                            try
                            {
                                sizeable[columns] = Boolean.valueOf(attrs.getValue("sizeable"));
                            }
                            catch (Exception ex)
                            {}
                            try
                            {
                                sortable[columns] = Boolean.valueOf(attrs.getValue("sortable"));
                            }
                            catch (Exception ex)
                            {}
                        }

                        type[columns] = stringToType(attrs.getValue("fieldtype"));
                        sortfield[columns] = attrs.getValue("sortfield");
                        hintColumn[columns] = attrs.getValue("hintcolumn");

                        // columntype overrides fieldtype only with subtable, extlink or icon.
                        // Other values keep the type from fieldtype.
                        String columntype = attrs.getValue("columntype");
                        if (columntype != null
                                && (columntype.equals("subtable") || columntype.equals("extlink") || columntype
                                        .equals("icon")))
                            type[columns] = stringToType(columntype);

                        try
                        {
                            // previewfield names a preview slot, which is mapped to this column.
                            // Missing or non-numeric values are ignored, as is -1.
                            int prvIdx = Integer.parseInt(attrs.getValue("previewfield"));
                            if (prvIdx != -1)
                                previewMap[prvIdx] = columns;
                        }
                        catch (Exception e)
                        {}

                        align[columns] = getAlign(attrs.getValue("align"));
                        // A fresh title holder for each field. Header end tags add to it, and the
                        // field end tag stores it in coltitles.
                        headerLanguageData = new LanguageData();
                        try
                        {
                            iconCursor[columns] = Integer.parseInt(attrs
                                    .getValue("iconcursor"));
                        }
                        catch (NumberFormatException nfe)
                        {
                            // Integer.parseInt also throws NumberFormatException for a missing
                            // attribute, so an absent iconcursor gives -1.
                            iconCursor[columns] = -1;
                        }

                    }
                }
                else if (name.equals("header"))
                {
                    // Kept for the matching header end tag, which stores the title under the same
                    // language and country.
                    tmpLang = attrs.getValue("lang");
                    tmpCountry = attrs.getValue("country");

                    try
                    {
                        // A missing icon attribute gives false through Boolean.valueOf.
                        icon[columns].addEntry(tmpLang, tmpCountry,
                                Boolean.valueOf(attrs.getValue("icon")));
                    }
                    catch (Exception e)
                    {
                        icon[columns].addEntry(tmpLang, tmpCountry, Boolean.FALSE);
                    }

                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        private LanguageData headerLanguageData;

        private String tmpLang;

        private String tmpCountry;

        /**
         * Callback end tag.
         */
        public void endElement(String name)
        {
            try
            {
                if (name.equals("fields"))
                {
                    // Trims the widths to the parsed column count and computes widthAll, so the
                    // fields end tag must follow all field elements.
                    setWidths(width);
                }
                else if (name.equals("field"))
                {
                    // label is null only when no text has arrived yet in this parse. It is then
                    // turned into an empty string.
                    if (label == null)
                    {
                        label = "";
                    }
                    // The LanguageData built from this field's headers is stored before columns
                    // advances to the next slot.
                    coltitles[columns] = headerLanguageData;
                    columns++;
                }
                else if (name.equals("header"))
                {
                    // Stores the header's text under the language and country read at its start
                    // tag.
                    headerLanguageData.addEntry(tmpLang, tmpCountry, label);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Callback text.
         */
        public void characters(char chr[], int start, int len)
        {
            // Every text chunk overwrites label, including whitespace between tags. A chunk
            // starting with a control character, such as a line break, clears it, so the title
            // must be the last text before the header end tag.
            if (Character.isISOControl(chr[start]))
                label = "";
            else
                label = new String(chr, start, len);
        }

        public void ignorableWhitespace(char ch[], int start, int length)
        {}

        public void processingInstruction(String target, String data)
        {}

        TableDefParser()
        {
            // Every column array is replaced here, before the first callback runs. iconCursor
            // slots default to -1, meaning no cursor.
            colnames = new String[INIT];
            coltitles = new LanguageData[INIT];
            width = new int[INIT];
            sizeable = new Boolean[INIT];
            icon = new LanguageData[INIT];
            hintColumn = new String[INIT];
            visible = new Boolean[INIT];
            sortable = new Boolean[INIT];
            align = new int[INIT];
            type = new int[INIT];
            sortfield = new String[INIT];
            previewMap = new int[INIT];
            iconCursor = new int[INIT];
            for (int i = 0; i < iconCursor.length; i++)
                iconCursor[i] = -1;
            colname2index = new Hashtable(20, (float) 0.9);
        }
    }
}
