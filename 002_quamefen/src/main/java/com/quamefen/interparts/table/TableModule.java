/*
 * Connects one parts table to its item list model, its selection and its drawing list, and turns
 * activity on these into named module events for the Manager. The constructor registers the
 * module, and any observer components inside the table, with each model. After that, update()
 * routes model, selection and filter notifications to outgoing events. messageHandler() routes
 * incoming messages to model calls, and getProperty() answers queries as query strings. Items are
 * addressed by slash-separated item paths built by getItemPath() and read back by getItemByPath()
 * and select(String, Vector, boolean). Selection state lives in itemListSelection, and the posno
 * index and hotspot cache sit in fields shared by these paths.
 */
package com.quamefen.interparts.table;

import com.quamefen.interparts.core.Manager;
import com.quamefen.interparts.core.Module;
import com.quamefen.util.LanguageData;
import com.quamefen.util.Toolbox;

import java.awt.Component;
import java.awt.Container;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Mediator between ItemListModel and ItemListSelection
 */
public class TableModule extends Module implements ItemListSelectionObserver,
        ImageListModelObserver, ItemListModelObserver {

    /**
     * Item path whose subtable was not ready when select(String, Vector, boolean) reached it.
     * update() re-runs the selection with it when the drawing list next reports FINISHED_ADDING.
     */
    private String                  selectWhenSubtableIsLoaded = null;
    /**
     * Clicked column name to pass along when the pending subtable selection above is retried.
     */
    private String                  selectWhenSubtableIsLoadedColumnName = null;
    /**
     * Exclusive flag for that retry. It is true only when the pending path was the first path of
     * an exclusive request.
     */
    private boolean                 selectWhenSubtableIsLoadedExclusive = true;
    /**
     * Holds the SelectItemPath of a LoadPartList message only while that message is handled, and
     * is null otherwise. While it is set, DRAWING_ADDED does not make an incoming drawing current.
     */
    private String                  selectWhenItemListIsLoaded = null;
    private ItemListModel           itemListModel;
    private ItemListSelection       itemListSelection;
    private ImageListModel          imageListModel;
    private Table                   table;
    /**
     * Maps a posno key to a Vector of every Item with that posno. With tight part/drawing coupling
     * the key is the drawing ID followed by the posno. For example, drawing "D3" and posno "12"
     * give "D312".
     */
    private Hashtable               posnoToItemsMap;
    /**
     * Set only by the EnableShopping message and read through shoppingEnabled(). It starts true.
     */
    private boolean                 shoppingEnabled = true;
    /**
     * When true, the drawing list is re-sorted by label after drawings finish loading and after a
     * data locale change.
     */
    private boolean     sortDrawingList = false;

    /**
     * Only sets the flag. It takes effect at the next FINISHED_ADDING drawing event or
     * ChangedDataLocale message.
     */
    public void setSortDrawingList( boolean toSortOrNotToSort){ this.sortDrawingList = toSortOrNotToSort;}

    /**
     * The component must be a Table, otherwise the cast below throws ClassCastException. The item
     * list model is created first because the drawing list is obtained from it.
     */
    public TableModule(Manager manager, Component c) {
        super(manager);
        table = (Table)c;
        itemListModel = new ItemListModel(manager.getDocumentBase());
        itemListSelection = new ItemListSelection();
        // The drawing list is not created here but taken from the item list model, so both share
        // one drawing list.
        imageListModel = itemListModel.getDrawingList();
        posnoToItemsMap = new Hashtable(50,0.8f);
        // The module observes all three models and the table filter, so every change reaches
        // update() before or alongside the table's own observers.
        itemListModel.addObserver(this);
        itemListSelection.addObserver(this);
        imageListModel.addObserver(this);
        table.getTableFilter().addObserver(this);
        // Also wires every nested component that implements an observer interface, so child views
        // receive the same notifications without registering themselves.
        recursiveAddObservers(c);
    }

    /**
     * Walks the component tree depth first, starting at the given component. A component that
     * implements several observer interfaces is added to each matching model.
     */
    private void recursiveAddObservers(Component c) {
        if (c instanceof ItemListModelObserver)
            itemListModel.addObserver((ItemListModelObserver)c);
        if (c instanceof ItemListSelectionObserver)
            itemListSelection.addObserver((ItemListSelectionObserver)c);
        if (c instanceof ImageListModelObserver)
            imageListModel.addObserver((ImageListModelObserver)c);
        if (c instanceof Container) {
            Container cn = (Container)c;
            // Children are visited from the last index down to zero, so within a container the
            // later children are registered before the earlier ones.
            for (int i = cn.getComponentCount()-1; i >= 0; i--)
                recursiveAddObservers(cn.getComponent(i));
        }
    }

    public static TableModule getTableModule(Manager manager) {
        // Looks the module up under the same name that getName() returns. If another kind of
        // module is registered as "Table", the cast throws ClassCastException.
        return (TableModule)manager.getModule("Table");
    }
    public String getName() {
        return "Table";
    }
    public ItemListModel getItemListModel() {
        return itemListModel;
    }
    public ItemListSelection getItemListSelection() {
        return itemListSelection;
    }
    /**
     * Returns the drawing list taken from the item list model in the constructor.
     */
    public ImageListModel getDrawingListModel() {
        return imageListModel;
    }

    /**
     * Implementation of {@link Module}
     *
     *<table width=100%>
     *<tr><td><b>SelectionCount</b></td><td><i>Number of parts selected</i></td></tr>
     *<tr><td><b>SelectionOrderable</b></td><td><i>true/false</i></td></tr>
     *<tr><td><b>ImageCount</b></td><td><i>Number of elements in DrawingList</i></td></tr>
     *<tr><td><b>CurrentItemList</b></td><td><i>URL=ParsedItemListURL</i></td></tr>
     *<tr><td><b>AllImages</b></td><td><i>URL<i>0+</i />=ImageURL&amp;MIMEType<i>0+</i />=MIMEType&amp; &hellip;</i></td></tr>
     *<tr><td><b>HotspotsWithColor</b></td><td><i>Hotspot<i>0+</i />=Posno&amp;Color<i>0+</i />=Color&amp; &hellip;</i></td></tr>
     *<tr><td><b>VisibleColumns</b></td><td><i>ColumnName<i>0+</i />=Name&amp; &hellip;</i></td></tr>
     *<tr><td><b>PrintableColumns</b></td><td><i>ColumnName<i>0+</i />=Name&amp;HeaderType<i>0+</i />=Icon/String&amp; &hellip;</i></td></tr>
     *<tr><td><b>ColumnLabel</b><br /><b>ColumnName</b></td><td><i>Title of the column</i></td></tr>
     *<tr><td><b>PartOrderable</b><br /><b>ItemPath</b></td><td><i>true/false</i></td></tr>
     *<tr><td><b>PartsByField</b><br /><b>Field</b><br /><b>Value</b></td><td><i>ItemPath<i>0+</i />=ItemPath&amp; &hellip;</i></td></tr>
     *<tr><td><b>PartData</b><br /><b>ItemPath</b></td><td><i>DeviceID, ItemContextID, HotspotColor and Field=Value&amp; &hellip;</i></td></tr>
     *<tr><td><b>AllParts</b></td><td><i>ItemPath<i>0+</i />=ItemPath&amp; &hellip; [&amp;SortColumn=Name&amp;SortAscending=true/false]</i></td></tr>
     *<tr><td><b>SelectedParts</b></td><td><i>ItemPath<i>0+</i />=ItemPath&amp; &hellip;</i></td></tr>
     *</table>
     *
     *@see Table
     */
    public String getProperty(String property, Hashtable params) {
        // Properties are matched by exact, case-sensitive name, and an unknown name falls through
        // to return null. Counts are returned as decimal strings, for example "3".
        if ("SelectionCount".equals(property))
            return ""+itemListSelection.size();
        if ("SelectionOrderable".equals(property))
            return ""+isSelectionOrderable();
        if ("ImageCount".equals(property))
            return ""+imageListModel.size();
        // The current item list URL is turned into a string first, so a null URL is escaped as the
        // text "null".
        if ("CurrentItemList".equals(property))
            return "URL="+Toolbox.qsEscape(""+itemListModel.getCurrentItemList());
        // Builds pairs such as "URL0=...&MIMEType0=...&URL1=..." in sorted drawing order. The
        // counter grows only when a pair is written, so indices stay contiguous even when a
        // drawing is skipped.
        if ("AllImages".equals(property)) {
            StringBuffer sb = new StringBuffer();
            int i = 0;
            for (Enumeration e = imageListModel.getSortedDrawingIDs(); e.hasMoreElements();) {
                Drawing drawing = imageListModel.getDrawing((String)e.nextElement());
                // Drawings of type application/x-hd3 are not listed directly. Their href is
                // resolved against the document base and passed to HD3Scout to get the image URL
                // that is actually listed.
                if (drawing.getMIMEType(this.manager.getCurrentDataLanguage(),
                                this.manager.getCurrentDataCountry()).equals("application/x-hd3")) {
                    try {
                        String imageURL = HD3Scout.getImageURL(new URL(manager.getDocumentBase(), drawing.getA(manager.getCurrentDataLanguage(), this.manager.getCurrentDataCountry()).getHref()));
                        // If HD3Scout gives no URL, the drawing is left out and the index is not
                        // advanced.
                        if (imageURL != null) {
                            String mimeType = Toolbox.guessMIMEType(imageURL, null);
                            // When no MIME type can be guessed from the resolved URL, image/png is
                            // reported.
                            if (mimeType == null)
                                mimeType = "image/png";
                            if (i > 0)
                                sb.append('&');
                            sb.append("URL").append(i).append('=').append(Toolbox.qsEscape(imageURL)).append("&MIMEType").append(i++).append('=').append(Toolbox.qsEscape(mimeType));
                        }
                    } catch (MalformedURLException mue) {
                        debug("Malformed URL", "Error", mue);
                    }
                } else {
                    // All other drawings are listed with their own href and MIME type for the
                    // current data language and country.
                    if (i > 0)
                        sb.append('&');
                    sb.append("URL").append(i).append('=').append(Toolbox.qsEscape(drawing.getA(manager.getCurrentDataLanguage(), this.manager.getCurrentDataCountry()).getHref())).append("&MIMEType").append(i++).append('=').append(Toolbox.qsEscape(drawing.getMIMEType(manager.getCurrentDataLanguage(), this.manager.getCurrentDataCountry())));
                }
            }
            return sb.toString();
        }

        // Only items that have a hotspot color are written, numbered by their own counter. For
        // example, posnos 3 and 9 with colors red and blue give
        // "Hotspot0=3&Color0=red&Hotspot1=9&Color1=blue".
        if ("HotspotsWithColor".equals(property)) {
            StringBuffer sb = new StringBuffer();
            int i = 0;
            for (Enumeration it = itemListModel.getItems(); it.hasMoreElements();) {
                Item currentItem = (Item)it.nextElement();
                if (currentItem.getHotspotColor() != null) {
                    if (i > 0)
                        sb.append("&");
                    sb.append("Hotspot").append(i).append("=");
                    sb.append(currentItem.getPosno());
                    sb.append("&Color").append(i++).append("=");
                    sb.append(currentItem.getHotspotColor());
                }
            }
            return sb.toString();
        }

        // Each visible column is written with a leading '&', and the first character is removed at
        // the end. Columns A and B give "ColumnName0=A&ColumnName1=B", and no visible columns give
        // "".
        if ("VisibleColumns".equals(property)) {
            TableDef tableDef = itemListModel.tableDef;
            int i = 0;
            StringBuffer sb = new StringBuffer();
            for (int col = 0; col < tableDef.getColumnCount(); col++) {
                if (tableDef.isVisible(col)) {
                    sb.append("&ColumnName").append(i++).append('=').append(Toolbox.qsEscape(tableDef.getColumnName(col)));
                }
            }
            String s = sb.toString();
            if (s.length() > 0)
                s = s.substring(1);
            return s;
        }

        // Like VisibleColumns, but columns of type 5 or 8 and columns with a hint column (a result
        // other than -1) are left out. Each kept column also carries its HeaderType.
        if ("PrintableColumns".equals(property)) {
            TableDef tableDef = itemListModel.tableDef;
            int i = 0;
            StringBuffer sb = new StringBuffer();
            for (int col = 0; col < tableDef.getColumnCount(); col++) {
                if (tableDef.isVisible(col) && tableDef.getColumnType(col) != 5 && tableDef.getColumnType(col) != 8 && tableDef.getHintColumn(col) == -1) {
                    sb.append("&ColumnName").append(i).append('=').append(Toolbox.qsEscape(tableDef.getColumnName(col)));
                    // HeaderType is "Icon" only when isIcon's value for the current data locale is
                    // Boolean.TRUE. A null or any other value gives "String".
                    sb.append("&HeaderType").append(i++).append('=').append((tableDef.isIcon(col).getUserObject(this.manager.getCurrentDataLocale()) != null && tableDef.isIcon(col).getUserObject(this.manager.getCurrentDataLocale()).equals(Boolean.TRUE) ? "Icon" : "String"));
                }
            }
            String s = sb.toString();
            if (s.length() > 0)
                s = s.substring(1);
            return s;
        }

        if ("ColumnLabel".equals(property)) {
            // The column is looked up by the ColumnName parameter. An unknown name returns null
            // and only logs a warning.
            int i = itemListModel.tableDef.getColumnByName((String)params.get("ColumnName"));
            if (i != -1) {
                LanguageData title = itemListModel.tableDef.getColumnTitle(i);
                return (String)title.getUserObject(this.manager.getCurrentDataLanguage(), this.manager.getCurrentDataCountry());
            } else {
                debug("Column with name "+(String)params.get("ColumnName")+" not found", "Warning");
                return null;
            }
        }

        if ("PartOrderable".equals(property)) {
            // Resolves the path against the unfiltered rows, so a part hidden by the filter can
            // still be judged orderable. An unknown path or row gives "false".
            Item i = getItemByPath((String)params.get("ItemPath"));
            if (i == null) {
                return "false";
            } else {
                int row = itemListModel.getRowOfUnfiltered(i);
                if (row == -1) {
                    return "false";
                } else {
                    // This uses the four-argument partShoppableAtRow with true as the last
                    // argument. isSelectionOrderable() and addSelectedItems() use the
                    // three-argument form.
                    return ""+itemListModel.getTableDef().logicColumns.partShoppableAtRow(row, itemListModel, this.manager.getCurrentDataLocale(), true);
                }
            }
        }

        if ("PartsByField".equals(property)) {
            String field = (String)params.get("Field");
            String value = (String)params.get("Value");
            Vector v;
            // A field named "posno" is answered from the posno index instead of scanning a column.
            // Any other field is compared cell by cell.
            if ("posno".equals(field)) {
                v = getPartsByPosno(value);
            } else {
                v = getPartsByField(field, value);
            }
            // A null result means the field is unknown or no posno entry exists, and the property
            // is then null. An empty match list gives "".
            if (v == null) {
                return null;
            } else {
                StringBuffer sb = new StringBuffer();
                int i = 0;
                for (Enumeration e = v.elements(); e.hasMoreElements(); i++) {
                    // Unlike AllParts and SelectedParts, the item paths here are written without
                    // qsEscape.
                    sb.append("ItemPath").append(i).append('=').append(getItemPath((Item)e.nextElement()));
                    if (e.hasMoreElements())
                        sb.append('&');
                }
                return sb.toString();
            }
        }

        if ("PartData".equals(property)) {
            // getItemFields returns null for an unknown path, so the property value is null as
            // well.
            return getItemFields(getItemByPath((String)params.get("ItemPath")));
        }

        if ("AllParts".equals(property)) {
            StringBuffer items = new StringBuffer();
            int i = 0;
            int sortColumn;
            // Lists every item in the model's enumeration order as "ItemPath0=...&ItemPath1=...".
            // The null check keeps a model without items from failing.
            for (Enumeration e = itemListModel.getItems(); e != null && e.hasMoreElements();) {
                items.append("ItemPath").append(i++).append("=");
                items.append(Toolbox.qsEscape(getItemPath((Item)e.nextElement())));
                if (e.hasMoreElements())
                    items.append('&');
            }
            // Sort details are added only when at least one item was listed and a sort column is
            // set (not -1). They are written as "&SortColumn=Name&SortAscending=true" or "false".
            if (i > 0) {
                sortColumn = itemListModel.getSortColumn();
                if (sortColumn != -1) {
                    items.append("&SortColumn=").append(Toolbox.qsEscape(itemListModel.tableDef.getColumnName(sortColumn)));
                    items.append("&SortAscending=").append(new Boolean(itemListModel.getSortAscending()).booleanValue());
                }
            }
            return items.toString();
        }

        if ("SelectedParts".equals(property)) {
            StringBuffer items = new StringBuffer();
            int i = 0;
            // Follows the selection's own iteration order, so indices match the order in which
            // itemIterator yields the items.
            for (ItemIterator it = itemListSelection.itemIterator(); it.hasNext();) {
                items.append("ItemPath").append(i++).append("=");
                items.append(Toolbox.qsEscape(getItemPath(it.nextItem())));
                if (it.hasNext())
                    items.append('&');
            }
            return items.toString();
        }

        return null;
    }

    // ===================================================================================

    private Vector getPartsByField(String field, String compareStr) {
        // Compares cells as text in the first of the manager's data locales, not the current one.
        // An unknown field returns null and logs a warning, while no match returns an empty
        // Vector.
        Vector v = new Vector();
        int col = itemListModel.tableDef.getIndexOfField(field);
        if (col == -1) {
            debug("Column '"+field+"' does not exist in itemlist", "Warning");
            return null;
        } else {
            for (int i = 0; i < itemListModel.getRowCount(); i++) {
                String content = itemListModel.getStringValueUnfilteredAt(i, col, (String)manager.getDataLocales().elementAt(0));
                // Calling equals on compareStr means a null Value parameter throws
                // NullPointerException, which is not caught in this method.
                if (compareStr.equals(content)) {
                    v.addElement(itemListModel.getItemUnfilteredAt(i));
                }
            }
            return v;
        }
    }

    /**
     * Produces "DeviceID=...&ItemContextID=...&HotspotColor=..." followed by one "&Column=value"
     * for each column whose value is non-null in the current data locale. The item's own model is
     * used, so subtable items report their own columns.
     */
    private String getItemFields(Item item) {
        if (item == null)
            return null;
        ItemListModel ilm = item.getItemListModel();
        // The row is looked up among the unfiltered rows, so filtered-out items still produce
        // their data.
        int row = ilm.getRowOfUnfiltered(item);
        TableDef tableDef = ilm.getTableDef();
        StringBuffer sb = new StringBuffer();

        sb.append("DeviceID=").append(Toolbox.qsEscape(ilm.deviceID));
        sb.append("&ItemContextID=").append(Toolbox.qsEscape(item.getContextID()));
        sb.append("&HotspotColor=").append(Toolbox.qsEscape(item.getHotspotColor()));

        String tmp;
        for (int col = 0; col < ilm.getColumnCount(); col++) {
            tmp = ilm.getStringValueUnfilteredNullIsNullAt(row, col, this.manager.getCurrentDataLocale());
            if (tmp != null)
                sb.append("&").append(Toolbox.qsEscape(tableDef.getColumnName(col))).append("=").append(Toolbox.qsEscape(tmp));
        }

        return sb.toString();
    }

    /**
     * Builds "device/context" for a top-level item. When the item's model has a parent item, it
     * builds "device/parentContext/device/context", for example "D1/7/D1/42". A null item or
     * missing model gives "".
     */
    private String getItemPath(Item item) {
        StringBuffer partsURL = new StringBuffer();
        if ((item != null) && itemListModel != null) {
            partsURL.append(itemListModel.deviceID);
            Item parentItem = item.getItemListModel().getParentItem();
            if (parentItem != null)
                partsURL.append('/').append(parentItem.getContextID()).append('/').append(itemListModel.deviceID);
            partsURL.append('/').append(item.getContextID());
        }
        return partsURL.toString();
    }

    /**
     * Uses the same key scheme as addItem, so the drawing ID prefix is taken from the drawing that
     * is current now. Any exception, such as having no current drawing, is logged, and null is
     * returned.
     */
    private Vector getPartsByPosno(String hsID) {
        try {
            String key = table.getTightPartDrawingCoupling()
                    ? new StringBuffer().append(imageListModel.getCurrentDrawing().getDrawingID()).append(hsID).toString()
                    : hsID;
            return (Vector)posnoToItemsMap.get(key);
        } catch (Exception exc) {
            debug("Item not found for id "+hsID, "Warning");
            return null;
        }
    }

    /**
     * Reads the path token by token. The first token must equal the device ID. The second is
     * looked up among the unfiltered rows, and with no further token that row's item is returned.
     */
    private Item getItemByPath(String itemPath) {
        StringTokenizer st = new StringTokenizer(itemPath, "/");
        int row;
        String tmp = st.nextToken();
        if (tmp.equals(itemListModel.deviceID)) {
            tmp = st.nextToken();
            row = itemListModel.getRowOfUnfiltered(tmp);
            if (!st.hasMoreTokens()) {
                return itemListModel.getItemUnfilteredAt(row);
            } else {
                // With more tokens, the third names a subtable of that row, which is opened. A
                // fourth token is then looked up inside that subtable once it has finished
                // parsing.
                TableRow rowExt = itemListModel.getRowExtUnfilteredAt(row);
                if (rowExt.hasSubTables()) {
                    tmp = st.nextToken();
                    int subtableIndex = rowExt.getIndexOfSubTable(tmp);
                    rowExt.openSubTable(subtableIndex);
                    if (st.hasMoreTokens()) {
                        Table bTable = (Table)rowExt.subTables.elementAt(subtableIndex);
                        ItemListModel subIL = bTable.getItemListModel();
                        // Blocks the calling thread, checking every 333 ms until the subtable has
                        // finished parsing. An interrupt ends the wait and returns null.
                        while (!subIL.isParsingFinished()) {
                            try {
                                Thread.sleep(333);
                            } catch (InterruptedException ie) {
                                return null;
                            }
                        }
                        tmp = st.nextToken();
                        return subIL.getItemAt(subIL.getRowOf(tmp));
                    }
                }
            }
        } else {
            debug("Item '"+itemPath+"' not found: Current device id '"+itemListModel.deviceID+"' and the one '"+tmp+"' in the itempath do not match!", "Warning");
        }
        // Reached on a device ID mismatch, on a row without subtables, and on a three-token path.
        // Each of these gives null.
        return null;
    }

    // ===============================================================================

    /**
     * Hotspot cache
     */
    private Vector hotspotsCache = null;
    /**
     * Together with hotspotsCache, this holds the hotspot IDs reported for one drawing by the
     * HotspotsLoadingFinished message, keyed by that drawing's ID.
     */
    private String hotspotsCacheImageID = null;

    /**
     * Decides whether an item belongs to the drawing now shown. It is true when there are no
     * drawings or the item has no posno. With tight coupling, it compares drawing IDs. Otherwise
     * it checks whether the posno is among the cached hotspot IDs.
     */
    boolean itemInCurrentImage(Item i) {
        if (i == null)
            return false;
        if (imageListModel.size() == 0) {
            return true;
        }
        String hsID = i.getPosno();
        if (hsID == null)
            return true;
        System.currentTimeMillis();
        String curImgID = imageListModel.getCurrentDrawing().getDrawingID();
        // if we have a cache, drop it unless it is for this img
        if (hotspotsCacheImageID != null && !hotspotsCacheImageID.equals(curImgID)) {
            hotspotsCache = null;
            hotspotsCacheImageID = null;
        }
        if (table.getTightPartDrawingCoupling()) {
            if (imageListModel.getCurrentDrawing() == null)
                return true;
            // A missing drawing ID on either side counts as a match, so only two different known
            // IDs exclude the item.
            return curImgID == null || (i.getDrawingID() == null) || (curImgID.equals(i.getDrawingID()));
        } else {
            // With no cache, loose coupling reports false, which makes an exclusive selection
            // switch to the item's drawing in update().
            return hotspotsCache == null ? false : hotspotsCache.contains(hsID);
        }
    }

    // ===============================================================================

    boolean shoppingEnabled() {
        // Returns the flag set by EnableShopping, which starts true.
        return shoppingEnabled;
    }

    /**
     * Sends the part's full field string (see getItemFields) as a single AddToBasket event with
     * AddBy=PartData.
     */
    void addItemToBasket(Item item) {
        Hashtable params = new Hashtable();
        params.put("AddBy", "PartData");
        params.put("PartData", getItemFields(item));
        this.fireModuleEvent("AddToBasket", params);
    }

    /**
     * Does nothing when the selection is empty or when any selected part is not shoppable by the
     * logic columns. No event is sent in either case.
     */
    void addSelectedItems() {
        if (itemListSelection.size() == 0)
            return;
        else {
            // check if shopping is allowed for them
            ItemIterator iterator = itemListSelection.itemIterator();
            while (iterator.hasNext()) {
                if (itemListModel.getTableDef().logicColumns != null && !itemListModel.getTableDef().logicColumns.partShoppableAtRow(itemListModel.getRowOf(iterator.nextItem()), itemListModel, this.manager.getCurrentDataLocale()))
                    return;
            }
            // A single part is added with its full data. Several parts fall through and are added
            // as item paths only.
            if (itemListSelection.size() == 1) {
                addItemToBasket(itemListSelection.itemIterator().nextItem());
                return;
            }
        }

        // Sends AddBy=ItemPaths with ItemPath0, ItemPath1, and so on, in selection order.
        Hashtable params = new Hashtable();
        params.put("AddBy", "ItemPaths");
        ItemIterator iterator = itemListSelection.itemIterator();
        int i = 0;
        Item item = null;
        while (iterator.hasNext()) {
            item = iterator.nextItem();
            params.put("ItemPath"+i++, getItemPath(item));
        }
        this.fireModuleEvent("AddToBasket", params);
    }

    /**
     * An empty selection is never orderable. Without logic columns, any non-empty selection is.
     * Otherwise the loop stops at the first part that partShoppableAtRow rejects.
     */
    boolean isSelectionOrderable() {
        boolean mayshop = itemListSelection.size() > 0;
        if (mayshop && itemListModel.getTableDef().logicColumns != null) {
            ItemIterator iterator = itemListSelection.itemIterator();
            while (iterator.hasNext() && mayshop) {
                int row = itemListModel.getRowOf(iterator.nextItem());
                if (!itemListModel.getTableDef().logicColumns.partShoppableAtRow(row, itemListModel, this.manager.getCurrentDataLocale()))
                    mayshop = false;
            }
        }
        return mayshop;
    }

    /**
     * Registers the item under its posno (prefixed by its drawing id if parts and drawings are tightly coupled)
     */
    private void addItem(Item p) {
        // Items without a posno are not indexed, so getPartsByPosno never finds them.
        if (p.getPosno() != null) {
            String key = table.getTightPartDrawingCoupling()
                    ? new StringBuffer().append(p.getDrawingID()).append(p.getPosno()).toString()
                    : p.getPosno();
            // Several items can share a key, for example the same posno in two rows, so each key
            // keeps a list rather than a single item.
            Vector v = (Vector)posnoToItemsMap.get(key);
            if (v == null) {
                v = new Vector();
                posnoToItemsMap.put(key, v);
            }
            v.addElement(p);
        }
    }


    /**
     * Selects the items given by their item paths, opening subtables where needed
     */
    private void select(String clickedColumnName, Vector itemPaths, boolean exclusive) {
        // The whole request is in one try block, so any exception aborts the remaining paths. It
        // is then logged with the first path.
        try {
            // wait till parsing is finished
            while (!itemListModel.isParsingFinished()) {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException ie) {
                    // keep waiting
                }
            }
            // An exclusive request with no paths clears the selection and redraws the table, but
            // sends no selection event.
            if (itemPaths.size() == 0 && exclusive) {
                itemListSelection.clear();
                table.reLayout();
                ((Component)table).repaint();
            }
            Vector selectedItems = new Vector();
            boolean removedItem = false;
            for (int i = 0; i < itemPaths.size(); i++) {
                String itemPath = (String)itemPaths.elementAt(i);
                StringTokenizer st = new StringTokenizer(itemPath, "/");
                String tmp = st.nextToken();
                // A device ID that does not match is only logged. The path is still resolved
                // against the current list.
                if (!tmp.equals(itemListModel.deviceID)) {
                    debug("Current device id '"+itemListModel.deviceID+"' and the one '"+tmp+"' in the itempath do not match - ignoring that!",
                            "Warning");
                }
                tmp = st.nextToken();
                int row;
                row = itemListModel.getRowOf(tmp);
                // One unknown row ends the whole call at once, and no event is sent for paths
                // already handled.
                if (row == -1) {
                    debug("item '"+itemPath+"' not found", "Warning");
                    return;
                }

                if (!st.hasMoreTokens()) {
                    selectedItems.addElement(itemListModel.getItemAt(row));
                    // Only the first path may be exclusive. Later paths go to select(Item, ...)
                    // without exclusivity, which adds them, or removes them if already selected.
                    // fireEvent is false, so one combined event is sent at the end.
                    if (select(itemListModel.getItemAt(row), (i == 0 && exclusive), clickedColumnName, false))
                        removedItem = true;
                } else {
                    TableRow rowExt = itemListModel.getRowExtAt(row);
                    // A three-token path to a row with subtables selects the row itself. A longer
                    // path opens the named subtable and selects inside it.
                    if (rowExt.hasSubTables()) {
                        tmp = st.nextToken();
                        if (!st.hasMoreTokens()) {
                            selectedItems.addElement(itemListModel.getItemAt(row));
                            if (select(itemListModel.getItemAt(row), (i == 0 && exclusive), clickedColumnName, false))
                                removedItem = true;
                        } else {
                            int subtableIndex = rowExt.getIndexOfSubTable(tmp);
                            boolean wasLoaded = rowExt.openSubTable(subtableIndex);
                            if (st.hasMoreTokens()) {
                                // If the subtable was loaded and parsed, the item is selected in
                                // it right away. Otherwise the path is saved in the
                                // selectWhenSubtableIsLoaded fields and retried when the drawing
                                // list reports FINISHED_ADDING.
                                if (wasLoaded) {
                                    Table bTable = (Table)rowExt.subTables.elementAt(subtableIndex);
                                    ItemListModel subIL = bTable.getItemListModel();
                                    if (subIL.isParsingFinished()) {
                                        tmp = st.nextToken();
                                        int subRow = subIL.getRowOf(tmp);
                                        selectedItems.addElement(subIL.getItemAt(subRow));
                                        if (select(subIL.getItemAt(subRow), (i == 0 && exclusive), clickedColumnName, false)) {
                                            removedItem = true;
                                        }
                                        bTable.reLayout();
                                    } else {
                                        selectWhenSubtableIsLoaded = itemPath;
                                        selectWhenSubtableIsLoadedColumnName = clickedColumnName;
                                        selectWhenSubtableIsLoadedExclusive = (i == 0 && exclusive);

                                    }
                                } else {
                                    selectWhenSubtableIsLoaded = itemPath;
                                    selectWhenSubtableIsLoadedColumnName = clickedColumnName;
                                    selectWhenSubtableIsLoadedExclusive = (i == 0 && exclusive);
                                }
                            }
                        }
                    } else {
                        selectedItems.addElement(itemListModel.getItemAt(row));
                        if (select(itemListModel.getItemAt(row), (i == 0 && exclusive), clickedColumnName, false))
                            removedItem = true;
                    }
                }
            }
            // One ItemListSelectionEvent carries every item selected by this call, together with
            // whether any of the per-item calls removed an item.
            if (selectedItems.size() > 0) {
                // sc() is called before every notifyObservers on the selection in this class.
                itemListSelection.sc();
                itemListSelection.notifyObservers(
                        new ItemListSelectionEvent(removedItem, selectedItems, clickedColumnName, false, exclusive, true));
            }
        } catch (Exception e) {
            this.debug("Could not select item '"+itemPaths.elementAt(0)+"'", "Warning", e);
        }
    }

    // notifies observers with an empty selection, iff there is at least one item selected
    void clearSelection() {
        // An empty selection sends nothing. Otherwise the event carries an empty item list, which
        // update() turns into a SelectionCleared module event.
        if (itemListSelection.size() > 0) {
            itemListSelection.clear();
            itemListSelection.notifyObservers(new ItemListSelectionEvent(true, new Vector(), null, false, true, false));
        }
    }

    // returns true iff the prev selected item got removed from selection
    boolean select(Item select, boolean exclusive, String clickedColumnName, boolean fireEvent) {
        // When the table does not allow multiple selection, every selection is treated as
        // exclusive.
        if (!table.getMultiSelectionEnabled())
            exclusive = true;
        boolean removedItem = false;

        // Exclusive selection replaces the whole selection and runs the row's "select"
        // logic-column action. Non-exclusive selection toggles the item.
        if (exclusive) {
            itemListSelection.clear();
            itemListSelection.addItem(select);
            if (exclusive) {
                processLogColEvent(select, false);
            }
        } else {
            // Selecting an already selected item without exclusivity removes it. This is how
            // DeselectParts works through select(String, Vector, boolean).
            if (itemListSelection.containsItem(select)) {
                removedItem = true;
                itemListSelection.removeItem(select);
            } else {
                itemListSelection.addItem(select);
                if (exclusive) {
                    processLogColEvent(select, false);
                }
            }
        }
        // Callers that select many items pass false here and send one combined event themselves.
        if (fireEvent) {
            itemListSelection.sc();
            Vector selectedItems = new Vector();
            selectedItems.addElement(select);
            itemListSelection.notifyObservers(
                    new ItemListSelectionEvent(removedItem, selectedItems, clickedColumnName, false, exclusive, true));
        }
        return removedItem;
    }

    // runs the double click action of the item and notifies observers
    void dblClick(Item selected, String clickedColumnName) {
        // The row's "dblclick" action runs first. The event is then always sent with just this
        // item and no deselection.
        processLogColEvent(selected, true);
        itemListSelection.sc();
        Vector v = new Vector();
        v.addElement(selected);
        itemListSelection.notifyObservers(new ItemListSelectionEvent(false, v, clickedColumnName, true, true, false));
    }

    /**
     * Runs the logic-column action for the item's row in the item's own list. Nothing happens for
     * a null item, an unknown row, a table without logic columns, or an empty action.
     */
    private void processLogColEvent(Item i, boolean dblClick) {
        if (i == null)
            return;
        ItemListModel selectedItemlist = i.getItemListModel();
        TableDef tableDef = selectedItemlist.getTableDef();
        int row = selectedItemlist.getRowOf(i);
        if (row == -1)
            return;
        if (tableDef.logicColumns != null) {
            String eventType = dblClick ? "dblclick" : "select";
            String action = tableDef.logicColumns.getEventAction(row, selectedItemlist, this.manager.getCurrentDataLocale(), eventType);
            if (action != null) {
                // "jump:Col" (a five-character prefix) opens "parts:" followed by the item's value
                // in column Col. "jumpid:" (seven characters) does the same with "partsid:". An
                // unknown column sends nothing.
                if (action.startsWith("jump:")) {
                    String jumpToCol = action.substring(5);
                    int fieldIdx = selectedItemlist.getTableDef().getIndexOfField(jumpToCol);
                    if (fieldIdx != -1) {
                        fireModuleEvent("OpenLink", "URL",
                                new StringBuffer().append("parts:").append(selectedItemlist.getStringValueAtNullIsNull(row, fieldIdx, this.manager.getCurrentDataLocale())).toString());
                    }
                } else if (action.startsWith("jumpid:")) {
                    String jumpToCol = action.substring(7);
                    int fieldIdx = selectedItemlist.getTableDef().getIndexOfField(jumpToCol);
                    if (fieldIdx != -1) {
                        fireModuleEvent("OpenLink", "URL",
                                new StringBuffer().append("partsid:").append(selectedItemlist.getStringValueAtNullIsNull(row, fieldIdx, this.manager.getCurrentDataLocale())).toString());
                    }
                } else {
                    // Any other action is sent as the URL itself. Its first "$ITEMDATA$" (ten
                    // characters) is replaced by getItemFields, for example "x?$ITEMDATA$" becomes
                    // "x?DeviceID=...".
                    int idx = action.indexOf("$ITEMDATA$");
                    if (idx != -1) {
                        action = new StringBuffer().append(action.substring(0, idx)).append(getItemFields(i)).append(action.substring(idx+10)).toString();
                    }
                    fireModuleEvent("OpenLink", "URL", action);
                }
            }
        }
    }

    // ===============================================================================

    /**
     * Implements {@link java.util.Observer}. Notified by the table filter, the item list models,
     * imageListModel and itemListSelection
     */
    public void update(Observable observable, Object evt) {
        // Events are told apart by the type of the observable, and each branch casts the event
        // object to the type that observable sends.
        if (observable instanceof TableFilterObservable) {
            TableFilterEvent filterEvent = (TableFilterEvent)evt;
            if ("ShowAll".equals(filterEvent.getEventType())) {
                // ShowAll removes the filter but keeps the selection. A new filter clears the
                // selection first.
                itemListModel.filter(null, null, null, true);
            } else
            if ("Filter".equals(filterEvent.getEventType())) {
                clearSelection();
                itemListModel.filter(filterEvent.getFilterString(), filterEvent.getColumnNames(), this.manager.getCurrentDataLocale(), true);
            } else
            if ("ShowFilter".equals(filterEvent.getEventType())) {
                table.showFilter(true);
            } else
            if ("HideFilter".equals(filterEvent.getEventType())) {
                table.showFilter(false);
            }
        } else

        if (observable instanceof ItemListSelection) {
            ItemListSelectionEvent selEvent = (ItemListSelectionEvent)evt;

            // A non-empty event becomes PartsSelected or PartsDeselected. An empty one becomes
            // SelectionCleared.
            Vector lastAdded = selEvent.getSelectedItems();
            if (lastAdded.size() > 0) {
                Item first = (Item)lastAdded.elementAt(0);
                String drawingID = first.getDrawingID();
                if (drawingID != null) {
                    Drawing drawing = imageListModel.getDrawing(drawingID);
                    // An exclusive selection switches to the first item's drawing when no drawing
                    // is current, or when itemInCurrentImage says the item is not in the current
                    // one.
                    if ((imageListModel.getCurrentDrawing() == null || (!itemInCurrentImage(first))) &&
                            selEvent.isExclusive()) {
                        imageListModel.setCurrent(drawing);
                    }
                }
                Hashtable params = new Hashtable();
                Item curItem;
                // Parameters are ItemPath0, ItemPath1, and so on, plus PosNo with the same index
                // for items that have a posno, so the two can have different numbers of entries.
                for (int i = 0; i < lastAdded.size(); i++) {
                    curItem = (Item)lastAdded.elementAt(i);
                    params.put("ItemPath"+i, getItemPath(curItem));
                    if (curItem.getPosno() != null)
                        params.put("PosNo"+i, curItem.getPosno());
                }
                if (selEvent.getClickedColumnName() != null)
                    params.put("ClickedColumnName", selEvent.getClickedColumnName());
                params.put("DoubleClick", ""+selEvent.isDoubleClick());
                params.put("Exclusive", ""+selEvent.isExclusive());
                String event = selEvent.isDeselection() ? "PartsDeselected" : "PartsSelected";
                fireModuleEvent(event, params);
            } else {
                fireModuleEvent("SelectionCleared");
            }
        } else

        if (observable instanceof ImageListModel) {
            ImageListModelEvent evt2 = (ImageListModelEvent)evt;
            Object eventType = evt2.getType();
            // Once drawings finish loading, the list may be sorted, a subtable selection that
            // could not finish earlier is retried, and the labels are announced.
            if (eventType.equals(ImageListModelEvent.FINISHED_ADDING)) {
                if (sortDrawingList)
                    imageListModel.sortByLabels(this.manager.getCurrentDataLanguage(), this.manager.getCurrentDataCountry());
                if (selectWhenSubtableIsLoaded != null) {
                    Vector v = new Vector();
                    v.addElement(selectWhenSubtableIsLoaded);
                    selectWhenSubtableIsLoaded = null;
                    select(selectWhenSubtableIsLoadedColumnName, v, selectWhenSubtableIsLoadedExclusive);
                }
                Drawing currentHS = imageListModel.getCurrentDrawing();
                // ImageListChanged carries the current drawing's label as CurrentlySelected, and
                // Label0, Label1, and so on in sorted order. It is sent only when a drawing is
                // current.
                if (currentHS != null) {
                    Hashtable params = new Hashtable();
                    params.put("CurrentlySelected", currentHS.getA(this.manager.getCurrentDataLanguage(), this.manager.getCurrentDataCountry()).getLabel());
                    int drawingNo = 0;
                    for (Enumeration e = imageListModel.getSortedDrawingIDs(); e.hasMoreElements();) {
                        params.put("Label"+(drawingNo++), imageListModel.getDrawing((String)e.nextElement()).getA(this.manager.getCurrentDataLanguage(), this.manager.getCurrentDataCountry()).getLabel());
                    }
                    fireModuleEvent("ImageListChanged", params);
                }
            } else if (eventType.equals(ImageListModelEvent.CLEARED)) {
                // nothing to do
            } else if (eventType.equals(ImageListModelEvent.DRAWING_ADDED)) {
                // The first drawing added becomes current when none is current, unless a
                // LoadPartList selection is in progress.
                if (selectWhenItemListIsLoaded == null && imageListModel.getCurrentDrawing() == null)
                    imageListModel.setCurrent((Drawing)evt2.getObject());
                else
                if (imageListModel.getCurrentDrawing() == null)
                    imageListModel.addDrawing((Drawing)evt2.getObject());
            } else if (eventType.equals(ImageListModelEvent.DRAWING_CHANGED)) {
                // A drawing change becomes LoadImage with its href, ID, label (or "" when missing)
                // and, when known, MIME type, all for the current data language and country.
                Drawing drawing = (Drawing)evt2.getObject();
                Hashtable params = new Hashtable();
                String label = drawing.getA(this.manager.getCurrentDataLanguage(), this.manager.getCurrentDataCountry()).getLabel();
                params.put(
                        "URL", drawing.getA(this.manager.getCurrentDataLanguage(), this.manager.getCurrentDataCountry()).getHref());
                params.put("ImageID", drawing.getDrawingID());
                if (drawing.getMIMEType(this.manager.getCurrentDataLanguage(), this.manager.getCurrentDataCountry()) != null)
                    params.put("MIMEType", drawing.getMIMEType(this.manager.getCurrentDataLanguage(), this.manager.getCurrentDataCountry()));
                params.put("Label", (label != null ? label : ""));
                // The posno of the first selected item, when it has one, is passed as SelectPosNo.
                if (itemListSelection.size() > 0 && ((Item)itemListSelection.items.elementAt(0)).getPosno() != null)
                    params.put("SelectPosNo", ((Item)itemListSelection.items.elementAt(0)).getPosno());
                fireModuleEvent("LoadImage", params);
            } else if (eventType.equals(ImageListModelEvent.NO_IMAGE)) {
                fireModuleEvent("ImageListChanged");
            }
        } else

        if (observable instanceof ItemListModel) {
            // Events also come from subtable models. Only the module's own top-level model clears
            // the posno index when a new list starts.
            boolean isTopTableEvent = observable == itemListModel;
            ItemListModel itemList = (ItemListModel)observable;
            Object evtType = ((ItemListModelEvent)evt).getEventType();
            if (evtType.equals(ItemListModelEvent.NOTIFY_NEW)) {
                if (isTopTableEvent)
                    posnoToItemsMap.clear();
            } else if (ItemListModelEvent.NOTIFY_COMPLETED.equals(evtType)) {
                TableDef tableDef = itemListModel.getTableDef();
                // The table definition's initial sort column takes precedence over the table's. A
                // failed sort is only logged, and loading still counts as complete.
                if (table.getInitialSortColumn() != null || (tableDef.initialSortColumn != null)) {
                    String c;
                    c = (tableDef.initialSortColumn != null ? tableDef.initialSortColumn : table.getInitialSortColumn());
                    try {
                        itemList.sort(tableDef.getIndexOfField(c), true, this.manager.getCurrentDataLocale());
                    } catch (Exception e) {
                        debug("Exception during initial sort of column: "+table.getInitialSortColumn(), "Warning");
                    }
                }
                Hashtable nParams = new Hashtable();
                nParams.put("DeviceID", itemList.deviceID);
                nParams.put("URL", itemListModel.getCurrentItemList());
                nParams.put("RowCount", String.valueOf(itemList.getRowCount()));
                // FirstElementItemPath is added only when the list has rows.
                if (itemList.getRowCount() > 0)
                    nParams.put("FirstElementItemPath", getItemPath(itemList.getItemAt(0)));
                fireModuleEvent("PartListLoaded", nParams);
            } else if (evtType.equals(ItemListModelEvent.NOTIFY_PARTADDED)) {
                Item p = itemList.getLastAddedItem();
                // Only parts with a drawing ID are indexed by posno.
                if (p.getDrawingID() != null)
                    addItem(p);
            }
        }
    }

    // ===============================================================================

    /**
     * Handles Messages
     *
     *<table width=100% cellpadding=3 cellspacing=3>
     *<tr><td><b>SetGUIParam</b></td><td><b>Name</b><br /><b>Value</b></td><td>-</td><td>Set any tables property, calls <tt>set&lt;Name&gt;(&lt;Value&gt;,&lt;DocumentBase&gt;)</tt> on the table</td></tr>
     *<tr><td><b>EnableShopping</b></td><td><b>Enable</b></td><td>-</td><td>Enables shopping if <tt>Enable</tt> is true, disables it otherwise</td></tr>
     *<tr><td><b>SetGUILanguage</b></td><td><b>Language</b><br /><b>URL</b></td><td><b>GUILanguageChanged</b></td><td>Sets the GUI's language</td></tr>
     *<tr><td><b>HotspotsLoadingFinished</b></td><td><b>Hotspots</b></td><td>-</td><td>Internal use ONLY</td></tr>
     *<tr><td><b>LoadPartList</b></td><td><b>URL</b><br /><b>SelectItemPath</b></td><td>-</td><td>Clears the selection and loads the item list. URL may either be absolute or relative to the document base. <tt>SelectItemPath</tt> is selected afterwards</td></tr>
     *<tr><td><b>ToggleFilter</b></td><td>-</td><td>-</td><td>Toggles filter row - i.e. turn off --&gt; on or turn on --&gt; off</td></tr>
     *<tr><td><b>ChangeImage</b></td><td><b>Navigate</b><br /><b>Label</b></td><td>-</td><td>Navigate may be <tt>Next</tt>, <tt>Previous</tt> or anything else for the main image, takes precedence. If it is not set, the image with <tt>Label</tt> will be loaded</td></tr>
     *<tr><td><b>ClearSelection</b></td><td>-</td><td>-</td><td>Clears the selection. This is not the shopping cart, it only deselects em without removing them from the list.</td></tr>
     *<tr><td><b>DeselectParts</b></td><td><b>ItemPath<i>0+</i /></b><br /> ... <br /><b>ItemPath<i>0+</i /></b></td><td>-</td><td></td></tr>
     *<tr><td><b>DblClickPart</b></td><td><b>ItemPath</b></td><td>-</td><td>Internal use ONLY</td></tr>
     *<tr><td><b>SelectParts</b></td><td><b>Exclusive</b><br /><b>ItemPath<i>0+</i /></b><br /> ... <br /><b>ItemPath<i>0+</i /></b></td><td>-</td><td><tt>Exclusive</tt> is true/false. Whether items already selected, shall be deselected</td></tr>
     *<tr><td><b>AppInit</b>, <b>AppStart</b>, <b>AppStop</b>, <b>AppDestroy</b></td><td>-</td><td>-</td><td>Passed on to the table</td></tr>
     *<tr><td><b>ChangeDataLocale</b></td><td><b>Locale</b></td><td>-</td><td>Sets the manager's data locale</td></tr>
     *<tr><td><b>ChangedDataLocale</b></td><td><b>Locale</b></td><td><b>DataLocaleChanged</b><br /><b>ImageListChanged</b></td><td>Sets the table's data locale</td></tr>
     *</table>
     *
     *@see Table
     *@see Table#changeGUILanguage
     */
    public void messageHandler(String message, Hashtable paramHash) {
        // il is simply another name for the module's item list model.
        ItemListModel il = itemListModel;
        if ("SetGUIParam".equals(message)) {
            // Calls set<Name>(Value, documentBase) on the table by reflection. For example, Name
            // "Foo" calls setFoo.
            Toolbox.callMethod(table,
                    "set"+paramHash.get("Name"), (String)paramHash.get("Value"), manager.getDocumentBase());

        } else if ("EnableShopping".equals(message)) {
            // Only the exact string "true" enables shopping. A missing or any other value disables
            // it.
            shoppingEnabled = "true".equals(paramHash.get("Enable"));

        } else if ("SetGUILanguage".equals(message)) {
            // The manager is updated before the table, so the table can read the new language. The
            // incoming parameters are then forwarded unchanged.
            manager.changeGUILanguage((String)paramHash.get("Language"), (String)paramHash.get("URL"));
            table.changeGUILanguage();
            this.fireModuleEvent("GUILanguageChanged", paramHash);

        } else if ("HotspotsLoadingFinished".equals(message)) {
            try {
                // Hotspots are expected as a query string. Only its values are kept, as hotspot
                // IDs for the current drawing, and the keys are discarded.
                String curImgID = imageListModel.getCurrentDrawing().getDrawingID();
                String hotspotsString = (String)paramHash.get("Hotspots");
                if (hotspotsString != null) {
                    hotspotsCacheImageID = curImgID;
                    hotspotsCache = new Vector(50, 10);
                    Hashtable hs = Toolbox.qsDecode(hotspotsString);
                    for (Enumeration e = hs.elements(); e.hasMoreElements();) {
                        Object x = e.nextElement();
                        hotspotsCache.addElement(x);
                    }
                }
                // Workaround
                if ("image/tiff".equals(getDrawingListModel().getCurrentDrawing().getMIMEType(this.manager.getCurrentDataLanguage(), this.manager.getCurrentDataCountry()))) {
                    Vector v = new Vector(1);
                    Hashtable parameters = new Hashtable();
                    for (ItemIterator it = itemListSelection.itemIterator(); it.hasNext();)
                        v.addElement(it.nextItem());
                    if (v.size() > 0) {
                        for (int i = 0; i < v.size(); i++) {
                            Item curItem = (Item)v.elementAt(i);
                            parameters.put("ItemPath"+i, getItemPath(curItem));
                            if (curItem.getPosno() != null)
                                parameters.put("PosNo"+i, curItem.getPosno());
                        }
                        parameters.put("ClickedColumnName", "NewPartList-Tiff-LoseSelectWhenLoaded--Workaround");
                        parameters.put("DoubleClick", "false");
                        parameters.put("Exclusive", "true");
                        String event = "PartsSelected";
                        this.fireModuleEvent(event, parameters);
                    }

                    try {
                        Drawing currentHS = imageListModel.getCurrentDrawing();
                        Hashtable params = new Hashtable();
                        params.put("CurrentlySelected", currentHS.getA(this.manager.getCurrentDataLanguage(), this.manager.getCurrentDataCountry()).getLabel());
                        int drawingNo = 0;
                        for (Enumeration e = imageListModel.getSortedDrawingIDs(); e.hasMoreElements();) {
                            params.put("Label"+(drawingNo++), imageListModel.getDrawing((String)e.nextElement()).getA(this.manager.getCurrentDataLanguage(), this.manager.getCurrentDataCountry()).getLabel());
                        }
                        fireModuleEvent("ImageListChanged", params);
                    } catch (Exception e) {
                        debug("Exception: "+e, "Error", e);
                    }
                } // EOWorkaround
                // The table is laid out again after every successful hotspot update. Any Throwable
                // in this branch is only logged.
                table.reLayout();
            } catch (Throwable t) {
                debug("Exception: "+t, "Warning", t);
            }

        } else if ("LoadPartList".equals(message)) {
            String itemListURL = (String)paramHash.get("URL");
            try {
                URL url = null;
                // An absolute URL is tried first, then one relative to the document base. A null
                // or empty URL leaves url null, and updateItemList is still called with it.
                if (!(itemListURL == null || "".equals(itemListURL))) {
                    try {
                        url = new URL(itemListURL);
                    } catch (MalformedURLException e) {
                        try {
                            url = new URL(manager.getDocumentBase(), itemListURL);
                        } catch (Exception ex) {
                            debug("Problem w/ itemlist url: "+itemListURL, "Error");
                        }
                    }
                }
                // The selection is cleared before loading, so observers see SelectionCleared for
                // the old list.
                clearSelection();
                il.updateItemList(url);

                // The field is set before select() so that DRAWING_ADDED leaves the current
                // drawing alone during the blocking selection. It is reset to null afterwards.
                selectWhenItemListIsLoaded = (String)paramHash.get("SelectItemPath");
                if (selectWhenItemListIsLoaded != null && !"".equals(selectWhenItemListIsLoaded)) {
                    Vector v = new Vector();
                    v.addElement(selectWhenItemListIsLoaded);
                    this.select("NewPartList", v, true);
                }
                selectWhenItemListIsLoaded = null;
            } catch (Exception e) {
                debug("Exception while loading ItemList: "+e.getMessage(), "Error");
            } catch (Error error) {
                debug("Error while loading ItemList: "+error.getMessage(), "Error");
            }

        } else if ("ToggleFilter".equals(message)) {
            table.showFilter(!table.isFilterVisible());

        } else if ("ChangeImage".equals(message)) {
            // Changing the image always clears the selection first. Navigate takes precedence over
            // Label, and any value other than Next or Previous selects the main drawing.
            clearSelection();
            String nav = (String)paramHash.get("Navigate");
            if (nav == null)
                imageListModel.setCurrentByLabel((String)paramHash.get("Label"), this.manager.getCurrentDataLanguage(), this.manager.getCurrentDataCountry());
            else if (nav.equals("Next"))
                imageListModel.nextDrawing();
            else if (nav.equals("Previous"))
                imageListModel.prevDrawing();
            else
                imageListModel.mainDrawing();

        } else if ("ClearSelection".equals(message)) {
            clearSelection();

        } else if ("DeselectParts".equals(message)) {
            // Collects ItemPath0, ItemPath1, and so on, and stops at the first missing index.
            // Non-exclusive selection then toggles each one, so paths already selected become
            // deselected.
            Vector itemPaths = new Vector();
            for (int i = 0; paramHash.get("ItemPath"+i) != null; i++)
                itemPaths.addElement(paramHash.get("ItemPath"+i));
            this.select(null, itemPaths, false);

        } else if ("DblClickPart".equals(message)) {
            dblClick(getItemByPath((String)paramHash.get("ItemPath")), null);

        } else if ("SelectParts".equals(message)) {
            // Only the exact string "true" makes the selection exclusive. Paths are gathered as in
            // DeselectParts.
            boolean excl = "true".equals(paramHash.get("Exclusive"));
            Vector itemPaths = new Vector();
            for (int i = 0; paramHash.get("ItemPath"+i) != null; i++)
                itemPaths.addElement(paramHash.get("ItemPath"+i));
            this.select(null, itemPaths, excl);

        } else if ("AppInit".equals(message)) {
            table.init();

        } else if ("AppStart".equals(message)) {
            table.start();

        } else if ("AppStop".equals(message)) {
            table.stop();

        } else if ("AppDestroy".equals(message)) {
            table.destroy();

        } else if ("ChangeDataLocale".equals(message)) {
            // Only sets the manager's locale. The table and events are updated by
            // ChangedDataLocale.
            this.manager.setCurrentDataLocale((String)paramHash.get("Locale"));

        } else if ("ChangedDataLocale".equals(message)) {
            // The table takes the new locale first. Then DataLocaleChanged is forwarded, the
            // drawing list is optionally re-sorted, and the labels are sent again in the new
            // language.
            table.setDataLocale((String)paramHash.get("Locale"));
            this.fireModuleEvent("DataLocaleChanged", paramHash);
            if (sortDrawingList)
                imageListModel.sortByLabels(this.manager.getCurrentDataLanguage(), this.manager.getCurrentDataCountry());
            Drawing currentHS = imageListModel.getCurrentDrawing();
            if (currentHS != null) {
                Hashtable params = new Hashtable();
                params.put("CurrentlySelected", currentHS.getA(this.manager.getCurrentDataLanguage(), this.manager.getCurrentDataCountry()).getLabel());
                int drawingNo = 0;
                for (Enumeration e = imageListModel.getSortedDrawingIDs(); e.hasMoreElements();) {
                    params.put("Label"+(drawingNo++), imageListModel.getDrawing((String)e.nextElement()).getA(this.manager.getCurrentDataLanguage(), this.manager.getCurrentDataCountry()).getLabel());
                }
                fireModuleEvent("ImageListChanged", params);
            }
        }
    }

}
