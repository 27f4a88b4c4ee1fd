/*
 * Draws a list of rows from an ItemListModel as a grid in an offscreen image sized to the scroll
 * pane's viewport, and places each row's preview component and open subtables (nested Tables) in
 * the gaps left under the row. itemHeight/calcHeight, paintFull, doLayout and getRow each add up
 * the same parts: row lines, visible preview plus one pixel, a title row per subtable when there
 * are several, and open subtable heights. These must stay in step, or clicks, scrolling and layout
 * will drift from what is painted. Mouse press records the row under the pointer, and release
 * dispatches selection, double click, icon-column actions and link opening. Popup menu calls are
 * logged so changeGUILanguage can rebuild them, and subtables share the top-level canvas's popup
 * and menuItems after init().
 */
package com.quamefen.interparts.table;

import com.quamefen.interparts.core.BScrollPane;
import com.quamefen.interparts.core.Manager;
import com.quamefen.interparts.core.Module;
import com.quamefen.interparts.core.OKDialog;
import com.quamefen.interparts.core.PersonalsManager;
import com.quamefen.interparts.table.logcol.TableLogicCase;
import com.quamefen.util.LanguageData;
import com.quamefen.util.Toolbox;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Table component showing the fields specified in TableDef.
 * It detects clicks on the table rows, shows the popup menu and
 * lays out the preview components and subtables of the rows.
 */
public class TableCanvas extends Container
implements MouseListener, MouseMotionListener, ActionListener, ItemListener
{
	Manager manager;
	Table parentTable; // Enclosing Table
	protected BScrollPane scrollPane;	// scrollPane enclosing TableCanvas

	/**
	 * Model whose rows are painted; null means no data, which getPreferredSize, doLayout, update
	 * and the mouse handlers check before using it.
	 */
	public ItemListModel tableData;
	private TableModule tableModule;	
	public TableDef tableDef;
	/**
	 * Taken from the parent Table in init and replaced on every updateSelection; decides selection
	 * colours while painting.
	 */
	private ItemListSelection selectedItems;

	/**
	 * Context menu; in a subtable init swaps it for the top-level canvas's instance, so menu
	 * additions there land in the shared menu.
	 */
	PopupMenu popup = new PopupMenu();
	/**
	 * Shown when a clicked extlink cell holds more than one link.
	 */
	PopupMenu attachPopup;
	/**
	 * Maps builtin names to their menu items so showPopupMenu and filterChanged can enable or
	 * relabel them; subtables hold the same reference.
	 */
	Hashtable menuItems = new Hashtable();
	/**
	 * Log of popup additions, one String array per call with a tag naming the method in element 0;
	 * changeGUILanguage replays it.
	 */
	private Vector popupMenuItems = new Vector(0, 1);
	/**
	 * Turned off while the log is replayed, so replayed calls do not append to the log again.
	 */
	private boolean addToPopupMenuItems = true;
	private Image offImage;
	private String currentMessage;		// for repainting
	/**
	 * Drawing ID of the first selected item that has one; kept when a selection carries none.
	 */
	public String currentDrawingID = null;
	/**
	 * Row under the last press, from getRow; reset to -1 at the end of every release.
	 */
	private int mouseClickRow = -1;
	/**
	 * Unlike mouseClickRow it survives the release, so popup enabling and menu actions can find
	 * the item that was pressed.
	 */
	private int lastClickedRow = -1;
	/**
	 * Written by getRow as a side result: index of the subtable title row that was hit, else -1.
	 */
	private int clickOnSubTableRow = -1;
	/**
	 * Time of the previous left release; starting at -1 makes the first interval far longer than
	 * dblClickMaxInterval.
	 */
	private long lastLeftClickMillis = -1;
	/**
	 * Row of the previous left release; a fast second release is a double click only on that row.
	 */
	private int lastLeftClickRow = -1;
	/**
	 * In milliseconds; compared in mouseReleased with the time since the previous left release.
	 */
	private long dblClickMaxInterval = 333; // max interval between 2 clicks
	/**
	 * The link Vector of the last clicked extlink cell; "extlink:n" commands index into it.
	 */
	private Vector currentExtlinks = null;
	CellTooltip cellTooltip;
	/**
	 * Item to scroll into view once all its subtables exist and none is still parsing; update
	 * checks this on each repaint.
	 */
	private Item centerWhenSubListLoaded = null;

	/**
	 * Listens to its own mouse events; the popups are created here but attached to the component
	 * tree only in init.
	 */
	public TableCanvas(Manager manager, BScrollPane scrollPane,
	TableDef tableDef, Table parentTable) {
		this.manager = manager;
		this.parentTable = parentTable;
		this.tableDef = tableDef;
		this.scrollPane = scrollPane;
		currentMessage = manager.getLocalisedString("Table.noDataYet");
		cellTooltip = new CellTooltip(this);
		attachPopup = new PopupMenu(manager.
			getLocalisedString("Table.attachments"));
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	/**
	 * Must run after the parent Table can hand out its selection; for a subtable the parent
	 * table's canvas must already be initialised, because its popup and menuItems are taken over.
	 */
	public void init() {
		tableModule = TableModule.getTableModule(manager);
		selectedItems = parentTable.getItemListSelection();
		if (parentTable.getParentTable() == null) { // is top level
			// A PopupMenu needs a parent component before show can be called on it, so only the
			// top level adds them.
			add(popup);
			add(attachPopup);
		} else {	// share popups and menu items of the parent table canvas
			popup = parentTable.getParentTable().getTableCanvas().popup;
			attachPopup =
				parentTable.getParentTable().getTableCanvas().attachPopup;
			// popup.getParent() not set in case of subTable
			menuItems = parentTable.getParentTable().
			getTableCanvas().menuItems;
		}
	}

	public void stop() {	}

	/**
	 * Only the tooltip is shut down here.
	 */
	public void destroy() {
		cellTooltip.deactivate();
	}

	public void clearData() {
		// Also removes the child preview components and subtables laid out by doLayout.
		removeAll();
		tableData = null;
		paintMsg( manager.getLocalisedString("Table.noDataYet") );
	}
	
	/**
	 * Rebuilds the popup menu in the new language by replaying the logged additions into a fresh
	 * PopupMenu, then repeats this for every subtable and its header. The top level is rebuilt
	 * first, so that subtables, recursing afterwards, re-adopt the new shared popup.
	 */
	public void changeGUILanguage() {
		addToPopupMenuItems = false; // prevent recursive add to popupMenuItems
		try {
			if (parentTable.getParentTable() == null)
				remove(popup);
			else {
				remove(parentTable.getParentTable().getTableCanvas().popup);
				// replay into a map of its own, the parent's shared map stays as it is
				menuItems = new Hashtable();
			}
			popup = new PopupMenu();
			// Subtable canvases hold this same Hashtable, so a new instance would leave them
			// looking up stale menu items.
			menuItems.clear(); // do not use a new Hashtable()!!!
			int j = popupMenuItems.size();
			for (int i=0; i<j; i++) {
				// Tags are matched with the array length, so an entry with an unknown tag or
				// length is skipped.
				String[] storedMenu = (String[])popupMenuItems.elementAt(i);
				if (storedMenu.length == 1 &&
				storedMenu[0].equals("addPopupMenu0")) {
					addPopupMenuItem();
				} else if (storedMenu.length == 2) {
					if (storedMenu[0].equals("addPopupMenu1")) {
						addPopupMenuItem(storedMenu[1]);
					} else if (storedMenu[0].equals("setAddPopupMenu")) {
						setAddPopupMenuItem(storedMenu[1]);
					}
				} else if (storedMenu.length == 3 &&
				storedMenu[0].equals("addPopupMenu2")) {
					addPopupMenuItem(storedMenu[1], storedMenu[2]);
				}
			}
			// A subtable replays into its own temporary popup, then switches back to the parent's
			// shared popup and menu map.
			if (parentTable.getParentTable() == null) {
				add(popup);
				add(attachPopup);
			} else {	// share popups of the parent table canvas
				popup = parentTable.getParentTable().getTableCanvas().popup;
				attachPopup =
					parentTable.getParentTable().getTableCanvas().attachPopup;
				// popup.getParent() not set in case of subTable
				menuItems = parentTable.getParentTable().
				getTableCanvas().menuItems;
			}
			// recurse down hierarchy (with all itemLists)
			for (int row = 0; row < tableData.getRowCount(); row++) {
				TableRow rowExt = tableData.getRowExtAt(row);
				if (rowExt.subTableCount() > 0) {
					Enumeration e = rowExt.subTables.elements();
					while (e.hasMoreElements()) {
						Table t = (Table)e.nextElement();
						if (t != null) {
							t.getTableCanvas().changeGUILanguage();
							t.getTableHeader().changeGUILanguage();
						}
					}
				}
			}
		} catch (Exception e) {
			((Module)tableModule).debug(
				"Could not change GUI Language", "Error", e);
		} finally {
			// Restored even on failure, so later additions are logged again.
			addToPopupMenuItems = true;
		}
		// Paints at once through the component's Graphics rather than queueing a repaint.
		update(getGraphics());
	}

	/**
	 * params is decoded by Toolbox.qsDecode into keys Label (localisation key), Action (optional
	 * command; without it the item gets no listener) and Index (optional insert position, else
	 * appended). A non-numeric Index makes Integer.parseInt throw. The command is stored without a
	 * prefix, so actionPerformed acts on it only if its text itself starts with one of the
	 * prefixes it tests.
	 */
	public void setAddPopupMenuItem(String params) {
		if (addToPopupMenuItems)
			popupMenuItems.addElement(new String[] { "setAddPopupMenu", params });
		Hashtable paramHash = Toolbox.qsDecode(params);
		MenuItem mi =
			new MenuItem( manager.getLocalisedString((String)paramHash.get("Label"))	);
		String action = (String)paramHash.get("Action");
		if (action != null) {
			mi.setActionCommand("action:" + action);
			mi.addActionListener(this);
		}
		String index = (String)paramHash.get("Index");
		if (index == null)
			popup.add(mi);
		else
			popup.insert(mi, Integer.parseInt(index));
	}

	/**
	 * arg must be an ItemListSelectionEvent or the cast throws; only the first selected item is
	 * asked for a drawing ID.
	 */
	public void updateSelection(ItemListSelection selectedItems, Object arg) {
		this.selectedItems = selectedItems;
		ItemListSelectionEvent selEvent = (ItemListSelectionEvent)arg;
		Vector items = selEvent.getSelectedItems();
		if (items.size() > 0) {
			Item item = (Item)items.elementAt(0);
			if (item.getDrawingID() != null)
				currentDrawingID = item.getDrawingID();
		}
		if (selEvent.centerSelection()) {
			centerItems(items);
		}
		// if this happens not by a click but by filter -> relayout
		Container c = getParent();
		// Walks up the component tree to the nearest enclosing Table; if there is none, only a
		// repaint follows.
		while (c != null && !(c instanceof Table))
			c = c.getParent();
		if (c != null)
			((Table)c).reLayout();
		repaint();
	}

	/**
	 * False for null, for an item that is not a row of this model (getRowOf gives -1), or when the
	 * logic columns refuse shopping for that row in the current data locale.
	 */
	private boolean isShoppable(Item p) {
		if (p == null)
			return false;
		int row = tableData.getRowOf(p);
		if (row == -1)
			return false;
		if (tableDef.logicColumns != null &&
		! tableDef.logicColumns.partShoppableAtRow(
		row, tableData, manager.getCurrentDataLocale()))
			return false;
		return true;
	}

	/**
	 * getRowOf throws IllegalArgumentException for an item not in this model; the top-level table
	 * then checks whether it belongs to a sublist of one of its own rows and scrolls to that sub
	 * row instead.
	 */
	void centerItem(Item item) {
		if (item == null)
			return;
		try {
			int row = tableData.getRowOf(item);
			center(calcHeight(row), itemHeight(row));
		} catch (IllegalArgumentException e) {
			// only do this is this is the top level
			if (parentTable.getParentTable() == null &&
			item.getItemListModel() != tableData) {
				// this may be a subtable's item:
				ItemListModel subIL = item.getItemListModel();
				Item parentItem = subIL.getParentItem();
				if (parentItem != null) { // if it is the parent's sublist's item
					int row = subIL.getRowOf(item);
					// Parent row top plus (row+2) fixed row heights: a parent at y=100 with
					// rowHeight 20 and sub row 1 gives 100 + 3*20 = 160.
					int subRowPix =
						calcHeight(tableData.getRowOf(parentItem)) +
					(row+2) * tableDef.rowHeight;
					TableRow rowExt = subIL.getRowExtAt(row);
					// Height of the sub row itself plus its visible preview, as in itemHeight, so
					// the whole entry can be scrolled into view.
					int height = tableDef.getMultiRowHeight(rowExt.multiRowCount);
					if (tableDef.showPreview &&
					rowExt.previewComponent != null &&
					((Component)rowExt.previewComponent).isVisible())
						height += ((Component)rowExt.previewComponent).
						getSize().height + 1;
					center(subRowPix, height);
				}
			}
		}
	}

	/**
	 * One item uses centerItem and its sublist search; for several items those not found in this
	 * model are skipped and the span from the top of the lowest row to the bottom of the highest
	 * is centred. An empty Vector or no found items leaves the scroll position alone. Example:
	 * rows 3 and 5 give minY = calcHeight(3), height = calcHeight(5) + itemHeight(5) - minY.
	 */
	void centerItems(Vector items) {
		if (items.size() == 1) {
			centerItem( (Item)items.elementAt(0) );
		} else {
			int lowestRow = Integer.MAX_VALUE;
			int highestRow = Integer.MIN_VALUE;
			for (int i=0; i<items.size(); i++) {
				try {
					int r = tableData.getRowOf((Item)items.elementAt(i));
					if (r < lowestRow)	lowestRow = r;
					if (r > highestRow)	highestRow = r;
				} catch (IllegalArgumentException e) {
				}
			}
			if (lowestRow != Integer.MAX_VALUE) {
				int minY = calcHeight(lowestRow);
				int maxY = calcHeight(highestRow) + itemHeight(highestRow);
				center(minY, maxY - minY);
			}
		}
	}

	/**
	 * Scrolls only when the span is not fully visible. Above the view, its top becomes the top.
	 * Below, e.g. viewport 300 at scroll 200 and y=550, height 40: 590 > 500, so scroll to
	 * 550+40-300 = 290. A span taller than the viewport is aligned to its top.
	 */
	private void center(int y, int height) {
		// check  above or below viewport (scrolls if neccessary)
		int curY = scrollPane.getScrollPosition().y;
		int componentHeight = scrollPane.getViewportSize().height;
		if (y < curY) {
			scrollPane.setScrollPosition(
				scrollPane.getScrollPosition().x, y);
			((Container)scrollPane).validate();
		} else if (y + height > curY + componentHeight) {
			scrollPane.setScrollPosition(scrollPane.getScrollPosition().x,
				height > componentHeight ? y :
					y + height - componentHeight);
			((Container)scrollPane).validate();
		}
	}

	public BScrollPane getScrollPane() {
		return scrollPane;
	}

	/**
	 * Reports component size. Reports 0 size when no data are present.
	 */
	public Dimension getPreferredSize() {
		// Width from TableDef and height from the sum of all row heights, so the scroll pane's
		// range matches what paintFull draws; zero without data.
		if (tableData == null)
			return new Dimension(0, 0);
		int newWidth = tableDef.getWidthAll();
		int newHeight = calcHeight(-1);
		Dimension dim = new Dimension(newWidth, newHeight);
		return dim;
	}

	/**
	 * Returns Height of an Item in the list.
	 */
	private int itemHeight(int row) {
		// Row lines plus a visible preview and a one-pixel gap, plus, when titles are open, one
		// title row per subtable if there are several and the height of each open subtable.
		// Example: rowHeight 20, two open subtables of 60 and 40 → 20 + 20+60 + 20+40 = 160.
		TableRow rowExt = tableData.getRowExtAt(row);
		int height = tableDef.getMultiRowHeight(rowExt.multiRowCount);
		if (tableDef.showPreview && rowExt.previewComponent != null &&
		((Component)rowExt.previewComponent).isVisible())
			height += ((Component)rowExt.previewComponent).getSize().height + 1;
		if (rowExt.shallPaintTitles()) {
			for (int i=0; i<rowExt.subTableCount(); i++) {
				// several subtables: display a "table header"
				if (rowExt.subTableCount() > 1)
					height += tableDef.rowHeight;
				if (rowExt.shallPaintSubTable(i)) {
					// Polls every 200 ms until the lazily loaded subtable is in its slot; TableRow
					// flags a subtable open only after that, so this does not wait.
					while (rowExt.subTables.elementAt(i) == null) {
						try {
							Thread.sleep(200);	// lazy loading
						} catch (InterruptedException ie) { }
					}
					height += ((Component)rowExt.subTables.elementAt(i)).
						getSize().height;
				}
			}
		}
		return height;
	}

	/**
	 * Sum of itemHeight over rows before tillRow, i.e. the y of that row's top; -1 means all rows.
	 * Heights 20, 40, 20 give calcHeight(2) = 60 and calcHeight(-1) = 80.
	 */
	private int calcHeight(int tillRow) {
		if (tillRow == -1)
			tillRow = tableData.getRowCount();
		int height = 0;
		for (int row=0; row<tillRow; row++)
			height += itemHeight(row);
		return height;
	}

	/** Repaints itself and its subtables.
	*/
	public void repaint(long tm, int x, int y, int width, int height) {
		// Subtables are separate components with their own buffers, so the request is passed on to
		// each existing one; AWT's no-argument repaint() ends up here too.
		super.repaint(tm, x, y, width, height);
		if (tableData == null) return;
		for (int row = 0; row < tableData.getRowCount(); row++) {
			TableRow rowExt = tableData.getRowExtAt(row);
			if (rowExt.subTableCount() > 0) {
				Enumeration e = rowExt.subTables.elements();
				while (e.hasMoreElements()) {
					Table t = (Table)e.nextElement();
					if (t != null)
						t.getTableCanvas().repaint();
				}
			}
		}
	}

	/**
	 * Painting goes straight to update, which covers the whole viewport from the buffer, so the
	 * AWT default of clearing first is not used.
	 */
	public void paint(Graphics g) {
		update(g);
	}

	/** Updates canvas by painting a table in offscreen image and then rendering into g.
	*/
	public void update(Graphics g) {
		// The buffer matches the viewport, not the whole table; paintFull draws only the rows that
		// fall into it. Without a buffer nothing is painted.
		offImage = Toolbox.updateImageBuffer(
			offImage, scrollPane.getViewportSize(), 50, this);
		if (offImage == null) return;
		if (tableData == null || tableData.getRowCount() < 1)
			paintMsg( currentMessage );
		else {
			// Deferred centring: waits until every subtable slot of the item's row is filled and
			// none reports isParsing, trying again on each update.
			if (centerWhenSubListLoaded != null) {
				TableRow rowExt =
					tableData.getRowExtAt(
						tableData.getRowOf(centerWhenSubListLoaded) );
				if (rowExt != null) {
					Vector v = rowExt.subTables;
					boolean doItNow = true;
					for (int i=0; i<v.size(); i++) {
						Table current = (Table)v.elementAt(i);
						if (current == null || current.isParsing()) {
							doItNow = false;
							break;
						}
					}
					if (doItNow) {
						centerItem(centerWhenSubListLoaded);
						centerWhenSubListLoaded = null;
					}
				}
			}
			paintFull(g);
		}
	}

	/**
	 * Set back to true on every paint; paintRow clears it when the tooltip's cell is covered by a
	 * case that hides its text.
	 */
	private boolean paintToolTip = true;

	/** Renders the current offscreen image into g.
	*/
	private void paintFull(Graphics g) {
		try {
		paintToolTip = true;
		Graphics offG = offImage.getGraphics();
		offG.setColor(tableDef.bg);
		offG.fillRect(0, 0, offImage.getWidth(this), offImage.getHeight(this));
		int w = scrollPane.getViewportSize().width;
		// horizontal rules end at the table width
		if (tableDef.getWidthAll() < w)
			w = tableDef.getWidthAll();
		int xOff = 0;
		int yOff = -scrollPane.getScrollPosition().y;
		int lineHeight = calcHeight(-1);
		if (scrollPane.getViewportSize().height < lineHeight)
			lineHeight = scrollPane.getViewportSize().height-1;
		// row loop
		Hashtable colRules = new Hashtable();
		for (int row = 0; row < tableData.getRowCount(); row++) {
			xOff = -scrollPane.getScrollPosition().x;
			TableRow tmpRowExt = tableData.getRowExtAt(row);
			// Height of the row's text lines only; preview and subtable space is added after
			// painting.
			int rowHeight =
				tableDef.getMultiRowHeight(tableData.getRowExtAt(row).multiRowCount);
				// redraw full line:
			if (yOff + rowHeight > 0 && yOff < scrollPane.getViewportSize().height) {
				//-- attempt to set colors and fonts:
				Item p = tableData.getItemAt(row);
				boolean forceColRules = tableDef.forceLogCols;
				// Rows whose item is not in the current image are drawn with the out-of-drawing
				// colours unless TableDef forces the logic columns.
				boolean applyColRules =
					forceColRules || tableModule.itemInCurrentImage(p);
				Color fgColor = null;
				Color bgColor = null;
				Font stdFont = g.getFont();
				// Every case is tested against its column's value; a later match overrides earlier
				// row-wide colours and fonts, and among column cases for the same column the last
				// match wins.
				if (applyColRules && tableDef.logicColumns != null) {
					Enumeration cases = tableDef.logicColumns.getBTableLogicCases();
					while (cases.hasMoreElements()) {
						// this logic must be replicated for row filters:
						TableLogicCase aCase = (TableLogicCase)cases.nextElement();
						try {
							int fieldIdx = tableDef.getIndexOfField(aCase.getColId());
							// Cases naming a field missing from this TableDef are ignored; any
							// failure while testing is logged and the next case is tried.
							if (fieldIdx != -1) {
								String colVal =
									tableData.getStringValueAtNullIsNull(
										row, fieldIdx, manager.getCurrentDataLocale());
								if (aCase.matchesRule(colVal)) {
									if (aCase.columnName == null) {
										if (aCase.bgColor != null)
											bgColor = aCase.bgColor;
										if (aCase.fgColor != null)
											fgColor = aCase.fgColor;
										if (aCase.fontName != null ||
										aCase.fontStyle != null || aCase.fontSize > 0)
											stdFont = caseToFont(stdFont, aCase);
									} else
										colRules.put(aCase.columnName, aCase);
								}
							}
						} catch (Exception e) {
							((Module)tableModule).debug(
								"BTableCanvas:LogCols Err: Col:" + aCase.getColId() +
								",Detect:" + aCase.getDetectValue(), "Error");
						}
					}
				}
				if (!applyColRules) { // force draw as out of frame
					fgColor = tableDef.textOD;
					bgColor = tableDef.bgOD;
				}
				// A matching row rule with a foreground colour takes precedence over the selection
				// text colour.
				if (fgColor == null) { // no rule was matched
					if (! selectedItems.isEmpty() && // paint sel color
					selectedItems.containsItem(p))
						fgColor = tableDef.selectionText;
					else
						fgColor = tableDef.text; // std color
				}
				// Selection overrides the background and drops column rules, so a selected row is
				// painted in one colour.
				if (! selectedItems.isEmpty() && p != null &&
				selectedItems.containsItem(p)) {
					colRules.clear();
					bgColor = tableDef.selectionInside;
				}
				if (bgColor != null) {
					offG.setColor(bgColor);
					// sort of a hack: need start one pixel more to right
					offG.fillRect(xOff+1, yOff, tableDef.getWidthAll()-1, rowHeight);
				}
				// paint grid
				offG.setColor(tableDef.grid);
				offG.drawLine(xOff, yOff, xOff, yOff+rowHeight);
				// Cart column? 
				if (tableDef.showCartColumn) {
					// row shoppable?
					if (tableDef.logicColumns == null ||
					tableDef.logicColumns.partShoppableAtRow(
					row, tableData, manager.getCurrentDataLocale())) {
						offG.drawImage(tableDef.icons[2],
							xOff + tableDef.xPad, yOff + tableDef.yPad, this);
					}
					xOff+=tableDef.iconColumnWidth;
					offG.drawLine(xOff, yOff, xOff, yOff+rowHeight); // V-Line
				}
				// Note column?
				if (tableDef.showNoteColumn) {
					// icon available?
					if (tmpRowExt.noteID != null) {
						offG.drawImage(
							tableDef.icons[1], xOff + tableDef.xPad, yOff + tableDef.yPad, this);
					}
					xOff+=tableDef.iconColumnWidth;
						offG.drawLine(xOff, yOff, xOff, yOff+rowHeight); // V-Line
				}
				// SubList control column?
				if (tableDef.showSubListCtrlColumn()) {
					if (tmpRowExt.hasSubTables()) {
						Image img = tmpRowExt.isSubTableTitlesOpen() ?
							tableDef.icons[4] : tableDef.icons[3];
						offG.drawImage(img,	xOff + tableDef.xPad, yOff + tableDef.yPad, this);
					}
					xOff+=tableDef.iconColumnWidth;
					offG.drawLine(xOff, yOff, xOff, yOff+rowHeight); // V-Line
				}
				// Icon columns are drawn even for a null item, but data cells are drawn only for a
				// real item.
				if (p != null)
					paintRow(row, applyColRules, xOff, yOff, offG, fgColor,
						stdFont, colRules, rowHeight);
				colRules.clear();
				// paint hor. rule:
				offG.setColor(tableDef.grid);
				offG.drawLine(-scrollPane.getScrollPosition().x, yOff, w, yOff);
			} else if (yOff >= scrollPane.getViewportSize().height) {
				// Rows go downward, so nothing after this can be visible.
				break; // too far down
			}
			// Must add the same parts in the same order as itemHeight and doLayout, or the grid
			// and the child components drift apart.
			yOff += rowHeight;	//rowHeight multirow
			if (tableDef.showPreview && tmpRowExt.previewComponent != null &&
			((Component)tmpRowExt.previewComponent).isVisible())
				yOff += ((Component)tmpRowExt.previewComponent).getSize().height + 1;
			if (tmpRowExt.shallPaintTitles()) {
				for (int subtab=0; subtab<tmpRowExt.subTableCount(); subtab++) {
					if (yOff + tableDef.rowHeight > 0 &&	//under top
					yOff < scrollPane.getViewportSize().height) {	//above bottom
						offG.setColor(tableDef.grid);
						offG.drawLine(-scrollPane.getScrollPosition().x,
							yOff, w,yOff);
						// A title row is drawn only when a row has more than one subtable,
						// matching the extra rowHeight in itemHeight and doLayout; it starts after
						// all three icon columns.
						if (tmpRowExt.subTableCount() > 1) {
							xOff = -scrollPane.getScrollPosition().x;
							// offset for icon columns?
							if (tableDef.showCartColumn)
								xOff+=tableDef.iconColumnWidth;
							if (tableDef.showNoteColumn)
								xOff+=tableDef.iconColumnWidth;
							if (tableDef.showSubListCtrlColumn())
								xOff+=tableDef.iconColumnWidth;
							offG.setColor(tableDef.bg);
							offG.fillRect(xOff, yOff, getSize().width,
								tableDef.rowHeight);
							offG.setColor(tableDef.grid);
							offG.drawRect(xOff, yOff,
								tableDef.getWidthAll() - xOff - 1, tableDef.rowHeight);
							offG.setColor(tableDef.text);
							// Title for the current data locale from the row's LanguageData list.
							String title =
								(String)((LanguageData)tmpRowExt.subTableTitles.
								elementAt(subtab)).getUserObject(manager.getCurrentDataLocale());
							Image img =
								tmpRowExt.shallPaintSubTable(subtab) ?
									tableDef.icons[4] : tableDef.icons[3];
							offG.drawImage(img,
								xOff + tableDef.xPad, yOff + tableDef.yPad, this);
							offG.drawString(
								title,
								xOff + tableDef.iconColumnWidth + tableDef.xPad,
								yOff + g.getFontMetrics().getHeight() + tableDef.yPad);
						}
					} else if (yOff >= scrollPane.getViewportSize().height) {
						break; // too far down
					}
					if (tmpRowExt.subTableCount() > 1)
						yOff += tableDef.rowHeight;
					// Outside the visibility test, so the subtable's height is skipped even when
					// its title row is off screen.
					if (tmpRowExt.shallPaintSubTable(subtab))
						yOff += ((Component)tmpRowExt.subTables.elementAt(subtab)).
							getSize().height;
				}
			}
			// last line's hor. rule:
			if (row+1 == tableData.getRowCount()) {
				offG.setColor(tableDef.grid);
				offG.drawLine(-scrollPane.getScrollPosition().x, yOff, w,yOff);
			}
		}
		// end row loop
		if (paintToolTip)
			cellTooltip.paint(offG);
		g.drawImage(offImage, scrollPane.getScrollPosition().x, 
			scrollPane.getScrollPosition().y,  this);
		offG.dispose();
		} catch (Throwable t) {
			((Module)tableModule).debug("Could not paint table", "Error", t);
		}
	}

	/**
	 * Fills the case's missing name, style or size from stdFont and builds a "family;style;size"
	 * string for Toolbox.stringToFont. Example: stdFont Dialog bold 12 and a case with only
	 * fontSize 14 give "Dialog;bold;14".
	 */
	private static final Font caseToFont(Font stdFont, TableLogicCase aCase) {
		String familyName =
			aCase.fontName != null ? aCase.fontName : stdFont.getFamily();
		String styleName = aCase.fontStyle;
		if (styleName == null) {
			switch (stdFont.getStyle()) {
				case Font.BOLD:
					styleName = "bold"; break;
				case Font.ITALIC:
					styleName = "italic"; break;
				case Font.BOLD+Font.ITALIC:
					styleName = "bold+italic"; break;
				default:
					styleName = "plain";
			}
		}
		int sizeValue =
			aCase.fontSize != -1 ? aCase.fontSize : stdFont.getSize();
		return Toolbox.stringToFont(
			familyName + ";" + styleName + ";" + sizeValue);
	}

	/**
	 * Walks all columns, each one advancing columnOffset by tableDef.getWidth whether visible or
	 * not. Columns wholly left of the buffer are skipped, and the loop stops at the first one
	 * starting past its right edge. Cells with a column rule get its background, foreground and
	 * font; other cells use fgColor.
	 */
	private void paintRow(int rowIdx, boolean applyColRules, int x, int y, Graphics g,
	Color fgColor, Font font, Hashtable colRules, int rowHeight) {
		try {
		g.setFont(font);
		int colIdx = 0;
		int columnOffset = 0;
		while (colIdx < tableData.getColumnCount()) {
			if (tableDef.isVisible(colIdx)) {
				if (x + columnOffset + tableDef.getWidth(colIdx) <= 0) {
					// column left of the first visible column (scrolled away)
					columnOffset += tableDef.getWidth(colIdx++);
					continue;
				} else if (x + columnOffset >= offImage.getWidth(this)) {
					break; // no more columns visible
				} else {
					// paint vertical lines
					g.setColor(tableDef.grid);
					g.drawLine(x + columnOffset, y,
							x + columnOffset, y + rowHeight - 1);
					String colName = tableDef.getColumnName(colIdx);
					if (applyColRules && colRules.containsKey(colName)) {
						TableLogicCase aCase = (TableLogicCase)colRules.get(colName);
						// override color
						if (aCase.bgColor != null) {
							g.setColor(aCase.bgColor);
							g.fillRect(x + columnOffset + 1,
								y + 1,	tableDef.getWidth(colIdx) -1, 
								rowHeight - 1);
						}
						// With displayText off the cell shows only the case's background; a
						// tooltip on that cell is suppressed for this paint.
						if (aCase.displayText) {
							// fg color
							g.setColor(aCase.fgColor != null ? aCase.fgColor :
																fgColor);
							// override font for this col
							if (aCase.fontName != null || aCase.fontStyle != null ||
							aCase.fontSize > 0)
								g.setFont(caseToFont(font, aCase));
							// paint cell value
							paintCell(
								tableData.getValueAt(rowIdx, colIdx),
								tableData.getRowExtAt(rowIdx).getMultiRowCell(colIdx),
								colIdx, x + columnOffset, y, g, g.getFontMetrics() );
							if (aCase.fontName != null || aCase.fontStyle != null ||
							aCase.fontSize > 0) {
								g.setFont(font); // reset font
							}
						} else if (cellTooltip.getRow() == rowIdx &&
						cellTooltip.getColumn() == colIdx)
							// should make tooltip, which is 
							// always painted at the end of the image, invisible:
							paintToolTip = false;
					} else {
						// std col, do not process logicCols + fgColor
						g.setColor(fgColor);
						paintCell(
							tableData.getValueAt(rowIdx, colIdx),
							tableData.getRowExtAt(rowIdx).getMultiRowCell(colIdx),
							colIdx, x + columnOffset, y, g, g.getFontMetrics() );
					}
					// Moves a showing tooltip to the cell's position in buffer coordinates, so it
					// follows scrolling.
					if (cellTooltip.isVisible() &&
					cellTooltip.getRow() == rowIdx &&
					cellTooltip.getColumn() == colIdx) {
						cellTooltip.setX(x + columnOffset);
						cellTooltip.setY(y);
					}
				} // end if cell possibly visible
			} // end visible
			// The closing line at the right edge of the last column; a last column that was
			// scrolled away hits the continue above and gets none.
			if (colIdx == tableData.getColumnCount() - 1) {
				// draw at right border of last column
				g.setColor(tableDef.grid);
				g.drawLine(x + columnOffset + tableDef.getWidth(colIdx), y, 
					x + columnOffset + tableDef.getWidth(colIdx),
					y + rowHeight - 1);
			}
			columnOffset += tableDef.getWidth(colIdx++);
		}
		} catch (Throwable t) { }
	}

	/**
	 * Chooses drawing by content: column type 8 loads an icon from a URL resolved against the
	 * document base, multi-row text draws one line per string, LanguageData draws the
	 * current-locale string aligned by TableDef.align (-1 left, 0 centre, 1 right), and a Vector
	 * draws the extlink icon. Other values and null draw nothing.
	 */
	private void paintCell(Object cellData, String[] multiRowStr, int colIdx, int x,
	int y, Graphics g, FontMetrics met) {
		if (cellData == null)
			return;
		int colWidth = tableDef.getWidth(colIdx);
		if (tableData.getTableDef().getColumnType(colIdx) == 8) { // icon column
			String url = (String)
				((LanguageData)cellData).getUserObject(manager.getCurrentDataLocale());
			try {
				g.drawImage(Toolbox.getIcon(
					new URL(manager.getDocumentBase(), url)), x + tableDef.xPad,
					y + tableDef.yPad, this);
			} catch (Throwable t) {
				((Module)tableModule).debug(
					"Invalid URL for table icon: " + url, "Error", t);
			}
		}
		else if (multiRowStr != null) {
			// Moves to the baseline of the first line.
			y += tableDef.yPad + met.getAscent();
			for (int row=0; row<multiRowStr.length; row++) {
				String curRow = multiRowStr[row];
				int tabIdx = curRow.indexOf('\t');
				// A tab splits a line into a left and a right part. Example: width 100, xPad 3,
				// "M6\t10 mm": if "M6 10 mm" plus 6 is under 100, "M6" is drawn at x+3 and "10 mm"
				// ends at x+97; otherwise the joined string is truncated.
				if (tabIdx != -1) {
					String s1 = curRow.substring(0, tabIdx);
					String s2 = curRow.substring(tabIdx+1);
					curRow = s1 + " " + s2;
					int strWidth = met.stringWidth(curRow);
					if (strWidth + tableDef.xPad + tableDef.xPad >= colWidth)
						// (maybe right aligned s2 would fit...)
						g.drawString(prepString(curRow, colWidth, met),
							x + tableDef.xPad, y);
					else {
						// align s2 right
						g.drawString(s1, x + tableDef.xPad, y);
						g.drawString(s2, x + colWidth - met.stringWidth(s2)
							- tableDef.xPad, y);
					}
				} else {
					String preppedString = prepString(curRow, colWidth, met);
					int xPos = x;
					// only use alignment if necessary (else wasted space ...)
					if (!preppedString.equals(curRow)) {
						xPos += tableDef.xPad;
					} else {
						switch (tableDef.align[colIdx]) {
							case -1:
								xPos += tableDef.xPad;
								break;
							case 0:
								xPos += colWidth/2 - met.stringWidth(preppedString)/2;
								break;
							case 1:
								xPos += colWidth - met.stringWidth(preppedString)
									- tableDef.xPad;
								break;
							default:
								break;
						}
					}
					g.drawString(preppedString, xPos, y);
				}
				// Each following line sits one font height lower.
				y += met.getHeight();
			}
		} else if (cellData instanceof LanguageData) {
			String langStr = (String)
				((LanguageData)cellData).getUserObject(manager.getCurrentDataLocale());
			if (langStr != null) {
				String preppedString =
					prepString(langStr, tableDef.getWidth(colIdx), met);
				int xPos = x;
				switch (tableDef.align[colIdx]) {
					case -1:
						xPos += tableDef.xPad;
						break;
					case 0:
						xPos += colWidth/2 - met.stringWidth(preppedString)/2;
						break;
					case 1:
						xPos += colWidth - met.stringWidth(preppedString)
							- tableDef.xPad;
						break;
					default:
						break;
				}
				g.drawString(preppedString, xPos,
					y + tableDef.yPad + met.getAscent());
			}
		}
		else if (cellData instanceof Vector) {
			g.drawImage(tableDef.icons[0],
				x + tableDef.xPad, y + tableDef.yPad, this);		// draw Extlink
		}
	}

	/**
	 * Drops characters from the end, keeping a ".." tail, until the string fits the width minus
	 * padding on both sides. Example: "Hexagon" too wide becomes "Hexago..", then "Hexag.." — once
	 * the tail exists, three characters are cut and ".." re-added, so each pass removes one real
	 * character.
	 */
	private String prepString(String str, int width, FontMetrics met) {
		int strWidth = met.stringWidth(str);
		while (strWidth > width - 2*tableDef.xPad && !"..".equals(str)) {
			if (str.endsWith(".."))
				str = str.substring(0, Math.max(str.length()-3,0))	+ "..";
			else
				str = str.substring(0, Math.max(str.length()-1,0))	+ "..";
			strWidth = met.stringWidth(str);
		}
		return str;
	}

	/**
	 * Fills the viewport with the background, centres s on it, and draws straight to the screen; s
	 * is kept so update can show it again. A null s keeps the old message. Failures, e.g. before a
	 * buffer exists, are swallowed and nothing is drawn.
	 */
	public void paintMsg( String s ) {
		if (s == null) {
			return;
		}
		try {
			currentMessage = s;
			Graphics g = offImage.getGraphics();
			Dimension size = new Dimension(scrollPane.getViewportSize().width,
						scrollPane.getViewportSize().height);
			g.setColor(tableDef.bg);
			g.fillRect(0, 0, size.width, size.height);
			g.setColor(tableDef.text);
			g.drawString(s, size.width/2 -
						 getFontMetrics(getFont()).stringWidth(s)/2,
						 size.height/2);
			getGraphics().drawImage(offImage, scrollPane.getScrollPosition().x,
				scrollPane.getScrollPosition().y, this);
		} catch (Exception e) { }
	}

	/**
	 * Hides the cell tooltip, sets the bounds and updates the table header.
	 */
	public void setBounds(int x, int y, int w, int h) {
		cellTooltip.hide();
		// The header is refreshed after the new bounds are set.
		super.setBounds(x, y, w, h);
		parentTable.updateHeader();
	}

	/**
	 * Sets position and size of the visible preview components and the open subtables.
	 */
	public void doLayout() {
		if (tableData == null)
			return;
		// offSet covers the cart and note columns; the added iconColumnWidth below accounts for
		// the sublist control column, so children start where the data columns do.
		int rowPix = 0;
		int offSet = 0;	// Col offset
		offSet += tableDef.showCartColumn ? tableDef.iconColumnWidth : 0;
		offSet += tableDef.showNoteColumn ? tableDef.iconColumnWidth : 0;
		for (int i=0; i<tableData.getRowCount(); i++) {
			TableRow rowExt = tableData.getRowExtAt(i);
			int rowHeight = tableDef.getMultiRowHeight(
				tableData.getRowExtAt(i).multiRowCount);
			// Giving the width first (with a provisional height of 100) means the preview's
			// preferred height is asked for at its final width.
			if (tableDef.showPreview && rowExt.previewComponent != null &&
			((Component)rowExt.previewComponent).isVisible()) {
				//-- preview modified here, table list is smaller
				rowExt.previewComponent.setSize(
					scrollPane.getViewportSize().width - offSet - tableDef.iconColumnWidth, 100);
				rowExt.previewComponent.setSize(
					scrollPane.getViewportSize().width - offSet - tableDef.iconColumnWidth,
					rowExt.previewComponent.getPreferredSize().height);
				((Component)rowExt.previewComponent).setLocation(offSet +
					tableDef.iconColumnWidth, rowPix + rowHeight + 1);
				rowPix += ((Component)rowExt.previewComponent).getSize().height + 1;
			}
			// Adds preview and row height, then titles and subtables, in the amounts itemHeight
			// and paintFull use.
			rowPix += rowHeight;
			if (rowExt.hasSubTables() && rowExt.shallPaintTitles()) {
				for (int j=0; j<rowExt.subTables.size(); j++) {
					// only if 2 or more on one line, leave room for header
					if (rowExt.subTables.size() > 1)
						rowPix += tableDef.rowHeight;
					// Closed subtables get no space; an open one is sized to its preferred size,
					// which paintFull and itemHeight then read back through getSize.
					if (rowExt.shallPaintSubTable(j)) {
						Table tab = (Table)rowExt.subTables.elementAt(j);
						((Component)tab).setSize(tab.getPreferredSize());
						((Component)tab).setLocation(offSet + tableDef.iconColumnWidth, rowPix);
						rowPix += ((Component)tab).getSize().height;
					}
				}
			}
		}
	}

	/**
	 * Logged as "addPopupMenu0" so changeGUILanguage re-adds the separator at the same position.
	 */
	public void addPopupMenuItem() {
		if (addToPopupMenuItems)
			popupMenuItems.addElement(new String[] { "addPopupMenu0" });
		popup.addSeparator();
	}

	/**
	 * Adds a builtin entry: a data-language submenu only when there is more than one data locale,
	 * an Attachments submenu filled by showPopupMenu each time, a Preview checkbox, or a plain
	 * item with command "builtin:" plus the name. Entries go into menuItems under their name so
	 * they can be enabled later. An unknown name is still logged but adds nothing.
	 */
	public void addPopupMenuItem(String builtin) {
		if (addToPopupMenuItems)
			popupMenuItems.addElement(new String[] { "addPopupMenu1", builtin });
		String label = null;
		if ("SelectDataLanguage".equals(builtin)) {
			if (manager.getDataLocales().size() > 1) {
				Enumeration enumeration = manager.getDataLocales().elements();
				Menu langMenu = new Menu(
					manager.getLocalisedString("Table.switchDataLang"));
				while (enumeration.hasMoreElements()) {
					String localeStr = (String)enumeration.nextElement();
					CheckboxMenuItem mi =
						new CheckboxMenuItem(manager.getLocalisedString(
							"Global." + localeStr.toLowerCase(Locale.GERMAN)));
					// The locale string follows the fixed "builtin:SelectDataLanguage:" prefix,
					// which itemStateChanged strips again.
					mi.setActionCommand("builtin:" + "SelectDataLanguage:"
						+ localeStr);
					mi.addItemListener(this);
					if (localeStr.equals(manager.getCurrentDataLocale()))
						mi.setState(true);
					langMenu.add(mi);
				}
				popup.add(langMenu);
				menuItems.put("SelectDataLanguage", langMenu);
			}
		} else if ("Attachments".equals(builtin)) {
			PopupMenu m = new PopupMenu
				(manager.getLocalisedString("Table.attachments"));
			popup.add(m);
			menuItems.put("Attachments", m);
			// set menu items on demand
		} else if ("Preview".equals(builtin)) {
			CheckboxMenuItem preview =
				new CheckboxMenuItem(manager.getLocalisedString("Table.previews"));
			preview.setState(tableDef.showPreview);
			preview.setActionCommand("preview:");
			preview.addItemListener(this);
			popup.add(preview);
			menuItems.put("Preview", preview);
		} else if ("ToggleFilter".equals(builtin)) {
			label = manager.getLocalisedString(parentTable.isFilterVisible() ?
								  "Table.hideFilter" : "Table.showFilter");
		} else if ("AddCurrentToBasket".equals(builtin)) {
			label = manager.getLocalisedString("Table.orderCurrentPart");
		} else if ("AddSelectionToBasket".equals(builtin)) {
			label = manager.getLocalisedString("Table.orderSelectedParts");
		} else if ("ShowBasket".equals(builtin)) {
			label = manager.getLocalisedString("Table.lookAtBasket");
		} else if ("EditNote".equals(builtin)) {
			label = manager.getLocalisedString("Global.editNoteMenuLabel");
		} else if ("AddToFavorites".equals(builtin)) {
			label = manager.getLocalisedString("Global.addToFavoritesMenuLabel");
		}
		if (label != null) {
			MenuItem mi = new MenuItem(label);
			mi.addActionListener(this);
			mi.setActionCommand("builtin:" + builtin);
			popup.add(mi);
			menuItems.put(builtin, mi);
		}
	}

	/**
	 * The label is a localisation key; the "action:" prefix makes actionPerformed hand the rest to
	 * the module's popupMenuAction.
	 */
	public void addPopupMenuItem(String label, String action) {
		if (addToPopupMenuItems)
			popupMenuItems.addElement(new String[] { "addPopupMenu2", label, action });
		MenuItem mi = new MenuItem(manager.getLocalisedString(label));
		mi.addActionListener(this);
		mi.setActionCommand("action:" + action);
		popup.add(mi);
	}

	/**
	 * called when table filter changes visibility.
	 */
	void filterChanged(boolean shown) {
		// Relabels only if the ToggleFilter builtin was added.
		MenuItem mi = (MenuItem) menuItems.get("ToggleFilter");
		if (mi != null) {
			mi.setLabel(manager.getLocalisedString(
				shown ? "Table.hideFilter" : "Table.showFilter"));
		}
	}

	/**
	 * Dispatches on the command prefix; substring(8) drops "builtin:" or "extlink:", substring(7)
	 * drops "action:". Item-based actions use lastClickedRow, the row under the latest press, and
	 * have no item when that press missed all rows.
	 */
	public void actionPerformed(ActionEvent e) {
		MenuItem mi = (MenuItem)e.getSource();
		String action = mi.getActionCommand();
		Item lastClickedPart = lastClickedRow >= 0 ?
			tableData.getItemAt(lastClickedRow) : null;
		if (action.startsWith("builtin:")) {
			String builtin = action.substring(8);
			if ("AddCurrentToBasket".equals(builtin)) {
				tableModule.addItemToBasket(lastClickedPart);
			} else if ("AddSelectionToBasket".equals(builtin)) {
				tableModule.addSelectedItems();
			} else if ("ShowBasket".equals(builtin)) {
				((Module)tableModule).fireModuleEvent("ShowBasket");
			} else if ("ToggleFilter".equals(builtin)) {
				parentTable.showFilter( ! parentTable.isFilterVisible() );
			} else if ("EditNote".equals(builtin)) {
				if (lastClickedPart != null)
					parentTable.openNote( lastClickedPart.getContextID() );
			} else if ("AddToFavorites".equals(builtin)) {
				if (lastClickedPart != null) {
					// The favourite's label is the row's value in the table's personals title
					// field; a result starting with "success" gives the success text, any other
					// result is appended to the error text.
					int col = tableDef.getIndexOfField(
						parentTable.getPersonalsTitleField());
					String labelStr = tableData.getStringValueAt(lastClickedRow,
						col, manager.getCurrentDataLocale());
					String result = 
						((PersonalsManager)manager).addToFavorites(labelStr,
							lastClickedPart.getContextID());
					String message = result.startsWith("success") ?
						manager.getLocalisedString(
						"Global.addToFavoritesSuccess") :
						manager.getLocalisedString(
							"Global.addToFavoritesError") + result;
					String addToFavoritesStr = manager.getLocalisedString(
						"Global.addToFavoritesMenuLabel");
					new OKDialog(addToFavoritesStr, message);
				}
			}
		} else if (action.startsWith("preview:")) { // toggle
			// The toggle takes its new value from the checkbox state.
			setPreviewState(((CheckboxMenuItem)mi).getState());
		} else if (action.startsWith("extlink:")) { // select extlink
			// The number is an index into currentExtlinks, the links of the last clicked extlink
			// cell or of the row whose attachment submenu was filled.
			int idx = Integer.parseInt(action.substring(8));
			Extlink extlink = (Extlink)currentExtlinks.elementAt(idx);
			Anchor a = (Anchor)extlink.getA().getUserObject(
				manager.getCurrentDataLocale());
			Hashtable params = new Hashtable();
			params.put("URL", a.getHref());
			params.put("Target", "ExtLink");
			String mimetype = 
				Toolbox.guessMIMEType(a.getHref(), extlink.getType());
			if (mimetype != null)
				params.put("MIMEType", mimetype);
			((Module)tableModule).fireModuleEvent("OpenLink", params);
		} else if (action.startsWith("action:")) {
			((Module)tableModule).popupMenuAction(action.substring(7));
		}
	}

	/**
	 * Makes the language checkboxes act as a radio group: only the chosen one stays checked.
	 * substring(19) drops "SelectDataLanguage:", leaving the locale string sent in the
	 * ChangeDataLocale message.
	 */
	public void itemStateChanged(ItemEvent e) {
		MenuItem mi = (MenuItem) e.getSource();
		String action = mi.getActionCommand();		
		if (action.startsWith("builtin:")) {
			String builtin = action.substring(8);
			if (builtin.startsWith("SelectDataLanguage:")) {
				Menu langMenu = (Menu) menuItems.get("SelectDataLanguage");
				for (int i=0; i<langMenu.getItemCount(); i++) {
					CheckboxMenuItem cmi = (CheckboxMenuItem)langMenu.getItem(i);
					cmi.setState(cmi == mi);
				}
				Hashtable param = new Hashtable();
				param.put("Locale", builtin.substring(19));
				manager.sendMessage("Table", "ChangeDataLocale", param);
			}
		} else if (action.startsWith("preview:")) { // toggle
			setPreviewState(((CheckboxMenuItem)mi).getState());
		}
	}

	/**
	 * Turns the previews of all rows on or off.
	 */
	public void setPreviewState(boolean on) {
		// Does nothing when the state is unchanged; otherwise changes the flag on the TableDef,
		// syncs the menu checkbox, shows or hides every row's preview, and lays out again so
		// heights and scroll range follow.
		if (tableDef.showPreview == on)
			return; // nothing to change
		tableDef.showPreview = on; // change state
		CheckboxMenuItem pmi = (CheckboxMenuItem) menuItems.get("Preview");
		if (pmi != null) {
			pmi.setState(on); // check menu item
		}
		if (tableData != null) { // no data yet
			for (int i=0; i<tableData.getRowCount(); i++) {
				if (tableData.getRowExtAt(i).previewComponent != null)
					tableData.getRowExtAt(i).previewComponent.adjustVisibility(on);
			}
			doLayout();
			scrollPane.doLayout(); //show preview panel after been hidden
			repaint();
		}
	}

	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Before showing, enables entries from the current state: basket entries need shopping
	 * enabled, AddCurrentToBasket also needs the top-level table and a shoppable pressed row, and
	 * note, favourite and attachment entries need a pressed row. The attachment submenu is rebuilt
	 * from every column of that row and disabled when it would be empty.
	 */
	private void showPopupMenu(MouseEvent event) {
		boolean se = tableModule.shoppingEnabled();
		MenuItem mi = (MenuItem) menuItems.get("AddSelectionToBasket");
		if (mi != null) {
			mi.setEnabled(se && tableModule.isSelectionOrderable());
		}
		mi = (MenuItem) menuItems.get("AddCurrentToBasket");
		if (mi != null) {
			// only top level shopping 
			if (se && parentTable.getParentTable() == null) {
				mi.setEnabled(lastClickedRow != -1 &&
					(tableDef.logicColumns == null ||
					tableDef.logicColumns.partShoppableAtRow(
					 lastClickedRow, tableData, manager.getCurrentDataLocale())));
			} else
				mi.setEnabled(false);
		}
		// Attachment submenu
		PopupMenu attMenu = (PopupMenu) menuItems.get("Attachments");
		if (attMenu != null) {
			if (lastClickedRow != -1) {
				setAttachmentsMenu(attMenu, lastClickedRow, -555);
				attMenu.setEnabled( attMenu.getItemCount() > 0 );
			} else
				attMenu.setEnabled(false);
		}
		mi = (MenuItem) menuItems.get("ShowBasket");
		if (mi != null) {
			mi.setEnabled(se);
		}
		mi = (MenuItem) menuItems.get("EditNote");
		if (mi != null) {
			mi.setEnabled(lastClickedRow != -1);
		}
		mi = (MenuItem) menuItems.get("AddToFavorites");
		if (mi != null) {
			mi.setEnabled(lastClickedRow != -1);
		}
		try {
			popup.show(this, event.getX(), event.getY());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A popup trigger is tested on both press and release, since AWT platforms report it on one or
	 * the other.
	 */
	public void mousePressed(MouseEvent e) {
		if ( (e.getModifiers() & Manager.DEBUG_HOTKEY_EVENT_MASK)
			== Manager.DEBUG_HOTKEY_EVENT_MASK ) {
			// debug hotkey: enable debug messages
			((Module)tableModule).fireModuleEvent("SetDebugLevel", "Level", "Debug");
			((Module)tableModule).debug("Enabled debug messages", "Debug");
			((Module)tableModule).debug("Current ItemList: " +
				(tableData != null ? tableData.getCurrentItemList() : null), "Debug");
		}
		if (tableData == null)
			return;
		// The row is recorded before the popup is shown, so menu enabling and later actions refer
		// to the row under this press.
		mouseClickRow = getRow(e.getY());
		lastClickedRow = mouseClickRow;
		if (e.isPopupTrigger())
			showPopupMenu(e);
	}

		/**
		 * A popup trigger shows the menu; a left release handles a subtable title toggle first,
		 * otherwise selects or double-clicks and runs the icon-column or extlink action of the
		 * column under the pointer.
		 */
		public void mouseReleased(MouseEvent event) {
		Toolkit.getDefaultToolkit().sync();
		if (tableData == null)
			return;
		if (event.isPopupTrigger()) {
			showPopupMenu(event);
		} else { // left button - selection etc ...
			long timeSinceLastClick =
				System.currentTimeMillis() - lastLeftClickMillis;
			// Makes lastLeftClickMillis equal to the current time, reading the clock only once.
			lastLeftClickMillis += timeSinceLastClick;
			int prevLeftClickRow = lastLeftClickRow;
			lastLeftClickRow = mouseClickRow;
			// separate click handlers for the 3 icon columns:
			// first for subtable title toggles:
			if (clickOnSubTableRow != -1) { // subtable toggle
				int minX = tableDef.iconColumnWidth;
				if (tableDef.showCartColumn)
					minX+=tableDef.iconColumnWidth;
				if (tableDef.showNoteColumn)
					minX+=tableDef.iconColumnWidth;
				// in this column?
				if (event.getX() > minX && event.getX() <
				minX + tableDef.iconColumnWidth) {
					TableRow rowExt = tableData.getRowExtAt(mouseClickRow);
					// toggle title image:
					if (rowExt.isSubTableOpen(clickOnSubTableRow))
						rowExt.closeSubTable(clickOnSubTableRow);
					else if (rowExt.openSubTable(clickOnSubTableRow))
						centerItem(tableData.getItemAt(mouseClickRow));
					else
						// hack to center after sublists appear
						centerWhenSubListLoaded =
							tableData.getItemAt(mouseClickRow);
					scrollPane.doLayout();
					repaint();
				}
			} else if (mouseClickRow != -1) {
				// no subtable toggle, column sensitive,
				// detect clicked column
				int clickCol = tableDef.getColumn(event.getX());
				Item p = tableData.getItemAt(mouseClickRow);
				if (p != null && clickCol >= 0) { // select and maybe dblClick
					String columnName = clickCol < 0 ? "" :
						tableDef.getColumnName(clickCol);
					// double click only on the same row:
					if (prevLeftClickRow == mouseClickRow &&
					timeSinceLastClick <= dblClickMaxInterval) // fast second click
						tableModule.dblClick(p, columnName);
					else // first or slow double click
						tableModule.select(
							p, !event.isControlDown(), columnName, true);
				}
					// proceed with cart, note and subtable column
				if (clickCol == -3 && tableDef.showCartColumn && isShoppable(p) ) {
					tableModule.addItemToBasket(p);
				} else if (tableDef.showNoteColumn && clickCol == -2) {
					if (tableData.getRowExtAt(mouseClickRow).hasNote() &&
					tableData.getItemAt(mouseClickRow) != null) {
						parentTable.openNote(
							tableData.getItemAt(mouseClickRow).getContextID() );
					}
				} else if (clickCol == -1) {
					TableRow rowExt = tableData.getRowExtAt(mouseClickRow);
					// toggle title image:
					boolean wasOpen = rowExt.isSubTableTitlesOpen();
					// Opening the titles queues the row for centring once its subtables are
					// loaded.
					rowExt.setSubTableTitlesOpen(wasOpen ? false : true);
					if (! wasOpen)
						centerWhenSubListLoaded =
							tableData.getItemAt(mouseClickRow);
					doLayout();
					scrollPane.doLayout();
					repaint();
				} else if (clickCol >= 0 &&
				5 == tableDef.getColumnType(clickCol)) { // extlink column
					Object cell = tableData.getValueAt(mouseClickRow, clickCol);
					if (cell != null && cell instanceof Vector) {
						currentExtlinks = (Vector)cell;
						// One link opens at once through an OpenLink event carrying URL, Target
						// and, when one can be guessed, MIMEType; several links are listed in the
						// attachment popup.
						if (currentExtlinks.size() == 1) {
							Extlink extlink = (Extlink)currentExtlinks.elementAt(0);
							Anchor a = (Anchor)extlink.getA().getUserObject(
								manager.getCurrentDataLocale());
							Hashtable params = new Hashtable();
							params.put("URL", a.getHref());
							params.put("Target", "ExtLink");
							String mimetype = 
								Toolbox.guessMIMEType(a.getHref(), extlink.getType());
							if (mimetype != null)
								params.put("MIMEType", mimetype);
							((Module)tableModule).fireModuleEvent("OpenLink", params);
						} else { // multiple links: open attachment menu
							setAttachmentsMenu(attachPopup, mouseClickRow, clickCol);
							attachPopup.show(this, event.getX(), event.getY());
						}
					}
				}
			}
		}
		// Cleared so the next press has to find its own row.
		mouseClickRow = -1;
	}

	// clickCol index == -555 means find link in all columns
	private void setAttachmentsMenu(PopupMenu attMenu, int row, int clickCol) {
		// The menu is emptied first, so items from an earlier row never remain.
		attMenu.removeAll();
		if (clickCol != -555) {
			Object cell = tableData.getValueAt(row, clickCol);
			if (cell != null && cell instanceof Vector)
				addExtlinks(attMenu, ((Vector)cell).elements());
		} else {
			Vector rowLinks = new Vector();
			for (int col=0; col<tableDef.getColumnCount(); col++) {
				Object cell = tableData.getValueAt(row, col);
				if (cell != null && cell instanceof Vector) {
					Enumeration links = ((Vector)cell).elements();
					while (links.hasMoreElements())
						rowLinks.addElement(links.nextElement());
				}
			}
			currentExtlinks = rowLinks;
			addExtlinks(attMenu, rowLinks.elements());
		}
	}

	/**
	 * Adds one item per link that has an anchor for the current data locale, labelled with the
	 * anchor and commanded "extlink:" plus the link's position in the enumeration, from 0.
	 */
	private void addExtlinks(PopupMenu attMenu, Enumeration extlinks) {
		int i = 0;
		while (extlinks.hasMoreElements()) {
			Extlink extlink = (Extlink)extlinks.nextElement();
			Anchor a = (Anchor)extlink.getA().getUserObject(
				manager.getCurrentDataLocale());
			if (a != null) {
				MenuItem mi = new MenuItem(a.getLabel());
				mi.setActionCommand("extlink:" + i);
				mi.addActionListener(this);
				attMenu.add(mi);
			}
			i++;
		}
	}

	public void mouseExited(MouseEvent event) {
		cellTooltip.hide();
	}
	public void mouseEntered(MouseEvent event) { }
	public void mouseDragged(MouseEvent event) { }

	public void mouseMoved(MouseEvent event) {
		// Shows a hand cursor over cells a release would act on, using the same tests as
		// mouseReleased; an icon column with content may supply its own cursor type from TableDef
		// instead.
		boolean defCurs = true;	// cursor icon
		int cursorType = -1;
			// over a row?
		int row = getRow(event.getY());
		if (row != -1) {
			int clickCol = tableDef.getColumn(event.getX());
			// separate handlers for the icon columns:
			// first for cart icon column:
			Item p = tableData.getItemAt(row);
			if (clickCol == -3 && tableDef.showCartColumn && isShoppable(p)) {
				defCurs = false;
			} else if (tableDef.showNoteColumn && clickCol == -2) {
				if (tableData.getRowExtAt(row).hasNote() &&
				tableData.getItemAt(row) != null) {
					defCurs = false;
				}
			} else if (clickCol == -1) {
				TableRow rowExt = tableData.getRowExtAt(row);
				if (rowExt.hasSubTables())
					defCurs = false;
			} else if (clickCol >= 0 && 5 ==
					tableDef.getColumnType(clickCol)) { // extlink column
				Object cell = tableData.getValueAt(row, clickCol);
				if (cell != null && cell instanceof Vector) {
					defCurs = false;
				}
			} else if (clickCol >= 0 && 8 ==
					tableDef.getColumnType(clickCol)) { // icon column
				Object cell = tableData.getValueAt(row, clickCol);
				if (cell != null) {
					cursorType = tableDef.getIconCursor(clickCol);
				}
			}
		}
		if (cursorType == -1) { // no icon cursor
			cursorType = defCurs ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR;
		}
		// actually set cursor icon
		Cursor c = Cursor.getPredefinedCursor(cursorType);
		setCursor(c);
		// let tooltip react
		cellTooltip.parentMouseEvent(event);
	}

	// Given yPix (mouse click relative y position in this component)
	// returns the row that was clicked, -1 if not found.
	// If a subtable title row was clicked, clickOnSubTableRow is set to its index.
	int getRow(int yPix) {
		try {
			// Accumulates each row's line height to the bottom of its line and tests whether yPix
			// lies in the band above. Example: row 0 of 20 and row 1 of 40 with no previews: yPix
			// 25 gives 60 - 25 = 35 < 40, so row 1. Preview and subtable space is skipped without
			// a match, and a hit on a title row also sets clickOnSubTableRow. Rows past the
			// component height are not searched; a NullPointerException, e.g. with no data, gives
			// -1.
			clickOnSubTableRow = -1;
			int yOff = 0;
			int row = 0;
			while (yOff < getSize().height && row < tableData.getRowCount()) {
				TableRow rowExt = tableData.getRowExtAt(row);
				// is Y in the row itself?
				yOff += tableDef.getMultiRowHeight(rowExt.multiRowCount);
				if (yOff - yPix >= 0 &&
				yOff - yPix < tableDef.getMultiRowHeight(rowExt.multiRowCount)) {
					return row;
				}
				if (rowExt != null) {
					if (tableDef.showPreview && rowExt.previewComponent != null &&
					((Component)rowExt.previewComponent).isVisible()) {
						yOff += ((Component)rowExt.previewComponent).getSize().height + 1;
					}
					if (rowExt.shallPaintTitles()) {
						for (int i=0; i<rowExt.subTableCount(); i++) {
							if (rowExt.subTableCount() > 1) {
								yOff += tableDef.rowHeight;
								if (yOff - yPix >= 0 && yOff - yPix < tableDef.rowHeight) {
									clickOnSubTableRow = i;
									return row;
								}
							}
							if (rowExt.shallPaintSubTable(i)) {
								yOff += ((Component)
									rowExt.subTables.elementAt(i)).getSize().height;
							}
						}
					}
				}
				row++;
			}
			return -1;
		} catch (NullPointerException npe) {
			return -1;
		}
	}

}
