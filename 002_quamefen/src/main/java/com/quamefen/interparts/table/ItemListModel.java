/*
 * Holds a table of item rows read from an XML item list, and tells observers about each change
 * with ItemListModelEvent objects. updateItemList clears the current content and starts a
 * background thread; that thread's run() hands the shared XMLWrapper an ItemListParser built with
 * this model. Four structures stay aligned by row index: data holds the cells, tableRows holds one
 * TableRow per row, itemLookup maps a row to its Item, and rowLookup maps an Item back to its row.
 * Sorting moves all four together through swap. Filtering first saves the full set in the bu*
 * fields, then replaces the live structures with the matching rows.
 */
package com.quamefen.interparts.table;

import com.quamefen.util.LanguageData;
import com.quamefen.xml.XMLWrapper;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Observable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ItemListModel extends Observable implements Runnable {
	
	/**
	 * Static, so every instance shares it; startParserEngine creates it on the first start and
	 * reuses it afterwards.
	 */
	private static XMLWrapper xml;

	private Item parentItem = null;

	protected Object[][] data;
	protected TableRow[] tableRows;

	/**
	 * setItemAt requires both lookups to be non-null; rowLookup maps an Item to an Integer row
	 * index.
	 */
	protected Vector itemLookup;
	protected Hashtable rowLookup;

	private Item lastAddedItem = null;
	private TableRow lastAddedRowExt = null;
	private Object[] lastAddedLine = null;

	private ImageListModel drawings;

	private boolean finishedParsing = false;

	private String imageOnlyPartColumn = null;
	private String imageOnlyPartValue = null;

	/**
	 * Full-list snapshot taken on the first filter call. It is kept after unfiltering and only
	 * dropped by updateItemList, so the *Unfiltered getters read it whenever it exists.
	 */
	private Object[][] buData;
	private TableRow[] buTableRows;
	private Vector buItemLookup;
	private Hashtable buRowLookup;

	TableDef tableDef;

	private Thread myThread;

	private URL parserDocumentBase;

	private URL currentItemList;

	public String deviceID;

	/**
	 * True while data and the other live structures hold only the filtered subset.
	 */
	private boolean filtered = false;
	/**
	 * Holds the field index returned by TableDef.getSortfieldIdx, not the displayed column; -1
	 * means unsorted and is restored on every reload.
	 */
	private int sortColumn = -1;
	
	private boolean sortAscending = false;

	/**
	 * True only while run() executes; filter refuses to work while it is set.
	 */
	private boolean isRunning=false;
	protected boolean stopThread=false;

	public ItemListModel(URL parserDocumentBase) {
		this(parserDocumentBase, null);
	}

	public ItemListModel(URL parserDocumentBase, Item parentItem) {
		this.parserDocumentBase = parserDocumentBase;
		this.parentItem = parentItem;

		drawings = new ImageListModel();

	}

	public void setTableDef(TableDef tableDef) {
		this.tableDef = tableDef;
	}

	/**
	 * Splits at the first comma, so "A,b,c" gives column "A" and value "b,c". The argument must
	 * contain a comma: without one, indexOf returns -1 and the first substring throws.
	 */
	public void setImageOnlyPartRule(String columnCommaValue) {
		imageOnlyPartColumn = columnCommaValue.substring(
				0,
				columnCommaValue.indexOf(','));
		imageOnlyPartValue = columnCommaValue
				.substring(columnCommaValue.indexOf(',') + 1);
	}

	public String getImageOnlyPartColumn() {
		return imageOnlyPartColumn;
	}

	public String getImageOnlyPartValue() {
		return imageOnlyPartValue;
	}

	public int getSortColumn() {
		return sortColumn;
	}
	
	public boolean getSortAscending() {
		return sortAscending;
	}

	/**
	 * A non-null URL equal to the current one returns at once without reloading. A null URL clears
	 * everything but starts no parser and leaves finishedParsing unchanged.
	 */
	public void updateItemList(URL url) {

		if (url != null) {
			if (url.equals(currentItemList))
				return;
		}

		if (url != null) {
			finishedParsing = false;
		}

		sortColumn = -1;

		this.currentItemList = url;

		// With data null, getRowCount reports 0 to observers handling the cleared event.
		data = null;

		if (tableRows != null) {
			for (int i = 0; i < tableRows.length; i++) {
				tableRows[i].cleanUp();
			}
		}

		if (itemLookup != null) {
			itemLookup.removeAllElements();
		}

		if (rowLookup != null) {
			rowLookup.clear();
		}

		// Dropping the snapshot makes the next filter call capture the newly loaded rows.
		buData = null;

		buItemLookup = null;
		buRowLookup = null;
		buTableRows = null;

		filtered = false;

		if (drawings.size() > 0) {
			drawings.clearList();
		}

		lastAddedLine = null;
		lastAddedItem = null;
		lastAddedRowExt = null;

		setChanged();

		// The catch makes sure a throwing observer cannot stop the parser from being started
		// below.
		try {
			notifyObservers(new ItemListModelEvent(
					ItemListModelEvent.NOTIFY_CLEARED));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The parser starts only after observers have seen NOTIFY_CLEARED, so they never mix old
		// rows with new ones.
		if (url != null)
			startParserEngine();
	}

	/**
	 * Public callback that marks the start of a parse, notifies observers, and then passes the
	 * news on to the drawing list.
	 */
	public void startedParsing() {
		this.finishedParsing = false;

		setChanged();
		try {
			notifyObservers(new ItemListModelEvent(
					ItemListModelEvent.NOTIFY_PARSING_STARTED));
		} catch (Exception e) {
			e.printStackTrace();
		}

		drawings.startItemListParsing();
	}

	public void finishedParsing() {
		this.finishedParsing = true;

		setChanged();

		try {
			notifyObservers(new ItemListModelEvent(
					ItemListModelEvent.NOTIFY_PARSING_FINISHED));
		} catch (Exception e) {
			e.printStackTrace();
		}

		drawings.finishedItemListParsing();
	}

	public boolean isParsingFinished() {
		return finishedParsing;
	}

	public void setLastAdded(Item item, TableRow row, Object[] line) {
		this.lastAddedItem = item;
		this.lastAddedRowExt = row;
		this.lastAddedLine = line;
	}

	public Item getLastAddedItem() {
		return lastAddedItem;
	}

	public TableRow getLastAddedRowExt() {
		return lastAddedRowExt;
	}

	public Object[] getLastAddedLine() {
		return lastAddedLine;
	}

	/**
	 * Does nothing while the parser thread runs. A non-empty searchStr keeps only the rows where
	 * any chosen column contains it. An empty or null searchStr restores the saved full set; if no
	 * snapshot exists yet, that does nothing.
	 */
	public void filter(
		String searchStr,
		String columnNames,
		String locale,
		boolean ignoreCase) {

		if (isRunning) {
			System.out.println("ItemList.filter: ItemList is still loading!");
			return;
		}

		if (searchStr != null && !searchStr.equals("")) {

			Vector columns = new Vector(10);
			// Names that TableDef cannot resolve are skipped; if none resolve, the method returns
			// and the current view stays as it is.
			if (columnNames != null && !columnNames.equals("")) {
				StringTokenizer st = new StringTokenizer(columnNames, ",");
				while (st.hasMoreTokens()) {
					int i = tableDef.getIndexOfField(st.nextToken());
					if (i != -1)
						columns.addElement(new Integer(i));
				}
				if (columns.size() == 0) {
					System.out.println(
						"ItemList.filter: Can't find columns " + columnNames);
					return;
				}
			} else {
				// With no names given, every visible column of type 0 or 2 is searched; greater()
				// compares these two types as strings and as integers.
				for (int i = tableDef.getColumnCount() - 1; i >= 0; i--) {
					int ct = tableDef.getColumnType(i);
					if ((ct == 0 || ct == 2) && tableDef.isVisible(i)) {
						columns.addElement(new Integer(i));
					}
				}
			}

			// The search string is lowercased once here, and each cell is lowercased with the same
			// locale below, so both sides fold case the same way.
			if (ignoreCase)
				searchStr = searchStr.toLowerCase(Locale.GERMAN);

			// The snapshot is taken only on the first filter. Each later search therefore runs
			// over the full set, so searching "ab" and then "x" matches "x" among all rows, not
			// only among the earlier "ab" hits.
			if (!filtered) {
				if (data == null)
					return;
				buData = data;
				buTableRows = tableRows;
				buItemLookup = itemLookup;
				buRowLookup = rowLookup;
			}

			Vector rows = new Vector();
			Vector items = new Vector();
			Vector tmpTableRows = new Vector();

			for (int row = 0, cols = columns.size() - 1; row < buData.length;
				row++) {
				// Columns are tested from last to first. The first hit keeps the row and breaks
				// out of the loop, so handleFilter is reached only when column 0 also fails.
				for (int column = cols; column >= 0;) {
					String test = null;

					// cells hold LanguageData to support multiple languages
					try {
						int columnIdx = ((Integer) columns.elementAt(column))
							.intValue();
						test =
							((LanguageData) buData[row][columnIdx])
								.getUserObject(locale)
								.toString();
					} catch (NullPointerException npe) {
					}

					if (test != null
						&& ((ignoreCase
							&& test.toLowerCase(Locale.GERMAN).indexOf(
								searchStr) > -1
							|| (!ignoreCase && test.indexOf(searchStr) > -1)))) {

						rows.addElement(buData[row]);
						tmpTableRows.addElement(buTableRows[row]);

						buTableRows[row].handleUnfilter();
						items.addElement(buItemLookup.elementAt(row));
						break;
					}

					if (column == 0) {
						buTableRows[row].handleFilter();
					}
					column--;
				}
			}

			// Matches are renumbered from 0. If full rows 3 and 7 match, they become rows 0 and 1:
			// getRowOf now returns 0 and 1, while getRowOfUnfiltered still returns 3 and 7.
			data = new Object[rows.size()][];
			tableRows = new TableRow[rows.size()];
			itemLookup = new Vector(rows.size());
			rowLookup = new Hashtable(rows.size() + 1, 1);

			for (int i = 0; i < rows.size(); i++) {
				data[i] = (Object[]) rows.elementAt(i);
				tableRows[i] = (TableRow) tmpTableRows.elementAt(i);
				// itemLookup is empty here, so setItemAt appends each item and records its new
				// filtered index in rowLookup.
				this.setItemAt(i, (Item) items.elementAt(i));
			}

			filtered = true;

			setChanged();
			try {
				notifyObservers(new ItemListModelEvent(
						ItemListModelEvent.NOTIFY_FILTERED));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (buData != null) {
			// Restores the same objects that were saved, so rows and lookups go back exactly as
			// they were before filtering.
			data = buData;
			tableRows = buTableRows;
			itemLookup = buItemLookup;
			rowLookup = buRowLookup;

			for (int row = 0; row < buData.length; row++)
				tableRows[row].handleUnfilter();

			sortColumn = -1;

			setChanged();
			try {
				notifyObservers(new ItemListModelEvent(
						ItemListModelEvent.NOTIFY_UNFILTERED));
			} catch (Exception e) {
				e.printStackTrace();
			}
			filtered = false;
		}
	}

	/**
	 * Written by sort and read by greater, so comparisons follow the type of the column being
	 * sorted.
	 */
	private int currentSortType = -1;

	/**
	 * If the same field is requested in the opposite direction, the rows are simply reversed.
	 * Otherwise they are sorted fully, and the same field in the same direction is sorted again.
	 * Observers are notified in both cases.
	 */
	public void sort(int columnIndex, boolean upwards, String locale) {

		if (isRunning) {
			System.out.println("ItemList.sort: ItemList is still loading!");
			return;
		}

		columnIndex = tableDef.getSortfieldIdx(columnIndex);
		currentSortType = tableDef.getColumnType(columnIndex);

		if (columnIndex == sortColumn && upwards != sortAscending)
			invertOrder();
		else
			sortQuick(columnIndex, upwards, locale);

		sortColumn = columnIndex;
		sortAscending = upwards;

		setChanged();

		try {
			notifyObservers(new ItemListModelEvent(ItemListModelEvent.NOTIFY_SORTED));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Swaps each row with its mirror; with 5 rows it swaps 0 with 4 and 1 with 3, and row 2 stays
	 * in place.
	 */
	private void invertOrder() {
		for (int row = 0; row < getRowCount() / 2; row++)
			swap(row, getRowCount() - (row + 1));
	}

	/**
	 * Used when the quicksort reports a stall. After each pass the last compared position holds
	 * its final value, so n rows take n-1 passes.
	 */
	private void sortBubble(int columnIndex, boolean upwards, String locale) {

		// Check the values
		if (((columnIndex < 0) | (columnIndex > data[0].length))) {
			throw new IllegalArgumentException(
				"0 < columnIndex=" + columnIndex + " < " + data[0].length);
		}

		for (int max = data.length - 1; max > 0; max--) {
			// 'max' is the index of the last element to
			// be compared during this pass.
			for (int i = 1; i <= max; i++) {
				if (upwards) {
					if (greater(data[i - 1][columnIndex], data[i][columnIndex], locale))
										swap(i);
				} else {
					if (!greater(data[i - 1][columnIndex], data[i][columnIndex], locale))
										swap(i);
				}
			}
		}
	}

	/**
	 * Swaps a row with the one above it in all four aligned structures; setItemAt also updates
	 * rowLookup for both items.
	 */
	private void swap(int row) {
		Object[] save = data[row];
		data[row] = data[row - 1];
		data[row - 1] = save;

		TableRow saveRow = tableRows[row];
		tableRows[row] = tableRows[row - 1];
		tableRows[row - 1] = saveRow;

		Item saveItem = getItemAt(row);
		setItemAt(row, getItemAt(row - 1));
		setItemAt(row - 1, saveItem);
	}

	/**
	 * If the recursive partition returns false, the whole array is re-sorted with the bubble sort.
	 */
	private void sortQuick(int columnIndex, boolean upwards, String locale) {
		if (!sort(columnIndex, upwards, 0, data.length - 1, locale))
			sortBubble(columnIndex, upwards, locale);
	}

	/**
	 * Partitions the rows from lowStart to highStart around the value of the middle row and
	 * recurses on both sides. It returns false once a partition stalls.
	 */
	private boolean sort(
		int columnIndex,
		boolean upwards,
		int lowStart,
		int highStart,
		String locale) {

		boolean correct = true;
		int low = lowStart;
		int high = highStart;
		int highOld = high;
		int lowOld = low;
		int sameCount = 0;

		if (low >= high) {
			return correct;
		}

		// Choice of median element is arbitrary but who cares?
		Object mid = data[(low + high) / 2][columnIndex];

		// Loop through and compare each element with the median
		// until indeces reach median.

		while (low < high) {
			// Ascending: low skips values below the pivot and high skips values above it.
			// Descending reverses both tests.
			if (upwards) {
				while (low < high && greater(mid, data[low][columnIndex], locale))
					low++;
				while (low < high && greater(data[high][columnIndex], mid, locale))
					high--;
			} else {
				while (low < high && greater(data[low][columnIndex], mid, locale))
					low++;
				while (low < high && greater(mid, data[high][columnIndex], locale))
					high--;
			}

			if (low < high) { // swap the elements.
				swap(low, high);
			}

			// If indeces have not moved and they did not move last pass
			// through the loop, there is only one data element of median's value
			// left unsorted.
			if (highOld == high & lowOld == low) {
				if (sameCount > 0) {

					if (upwards) {
						if (greater(data[high - 1][columnIndex], mid, locale)) {
							high--;
						} else {
							low++;
						}
					} else {
						if (greater(mid, data[high - 1][columnIndex], locale)) {
							high--;
						} else {
							low++;
						}
					}

					correct = false;
					break;
				} else {
					sameCount++;
				}
			} else {
				sameCount = 0;
			}
			highOld = high;
			lowOld = low;
		}

		// If the indexes crossed, they are swapped so that low is again the smaller one.
		if (high < low) { // avoid overeager convergence
			int temp = high;
			high = low;
			low = temp;
		}

		// For the right part, low+1 is used when low never left lowStart, so each recursive call
		// gets a smaller range and the recursion ends.
		if (correct || low < high)
			correct &= sort(columnIndex, upwards, lowStart, low, locale);

		// If we didn't find a split (we're stuck comparing 2 elements)
		correct &= sort(
			columnIndex,
			upwards,
			(low == lowStart) ? low + 1 : low,
			highStart,
			locale);

		return correct;
	}

	/**
	 * Treats null as smallest: a null first value is never greater, and a null second value loses
	 * to any non-null first. Pairs of mixed or unknown types also return false, so they count as
	 * equal.
	 */
	private boolean greater(Object first, Object second, String locale) {

		if (first == null)
			return false;
		if (second == null)
			return true;

		if (first instanceof LanguageData && second instanceof LanguageData) {

			Object valueA=((LanguageData) first).getUserObject(locale);

			if (valueA ==null)
				return false;

			Object valueB = ((LanguageData) second).getUserObject(locale);
			
			if (valueB==null)
				return true;

			if (currentSortType == 0) {
				return ((String) valueA).compareTo((String) valueB) > 0;
			}

			// Text that is not a number parses as Integer.MIN_VALUE: "12" beats "abc", and "abc"
			// against "x" is MIN_VALUE against MIN_VALUE, which counts as equal.
			if (currentSortType == 2) {

				//any nonnumerical string considered as smallest integer value in java
				int val0;
				try {
					val0 = Integer.parseInt((String) valueA);
				} catch (Exception e) {
					val0 = Integer.MIN_VALUE;
				}

				int val1;
				try {
					val1 = Integer.parseInt((String) valueB);
				} catch (Exception e) {
					val1 = Integer.MIN_VALUE;
				}

				return val0 > val1;
			}
			
		} else if (first instanceof Vector && second instanceof Vector ) { 
			// Lists are ordered by their size.
			return ((Vector) first).size() > ((Vector) second).size();
		}

		return false;
	}

	/**
	 * Swaps two arbitrary rows in all four aligned structures, keeping rowLookup consistent with
	 * the new positions.
	 */
	private void swap(int first, int second) {

		Object[] save = data[first];
		data[first] = data[second];
		data[second] = save;

		TableRow saveRowExt = tableRows[first];
		tableRows[first] = tableRows[second];
		tableRows[second] = saveRowExt;

		Item saveItem = getItemAt(first);
		setItemAt(first, getItemAt(second));
		setItemAt(second, saveItem);
	}

	/**
	 * A parse still running is told to stop (stopThread, which its parser checks at each element)
	 * and waited for before the new thread starts, so only one thread at a time fills the model.
	 */
	protected void startParserEngine() {
		if (xml == null)
			xml = XMLWrapper.getDefaultXMLWrapper();

		try {

			if (isRunning) {
				stopThread = true;
				myThread.join();
			}

			myThread = new Thread(this);
			myThread.start();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * The first attempt holds this object's monitor while it parses. An IOException triggers one
	 * retry with a fresh ItemListParser outside the monitor. A second IOException reports
	 * NOTIFY_LOADING_ERROR; any other exception reports NOTIFY_PARSING_ERROR, unless the parse was
	 * told to stop. In both cases the exception is passed as the event's user object.
	 */
	public void run() {

		isRunning=true;
		stopThread=false;

		try {
			try { // retry once if opening the document fails
				synchronized (this) {
					xml.parseFile(
						currentItemList,
						new ItemListParser(parserDocumentBase, this));
				}
			} catch (IOException ioe) {
				System.out.println(
					"Error opening document \""
						+ currentItemList
						+ "\" - retrying once");
				xml.parseFile(
					currentItemList,
					new ItemListParser(parserDocumentBase, this));
			}

		} catch (IOException e) {
			setChanged();
			notifyObservers(
				new ItemListModelEvent(
					ItemListModelEvent.NOTIFY_LOADING_ERROR,
					e));
		} catch (Exception e) {
			// A parse stopped for the next list is no error of that list.
			if (!stopThread) {
				setChanged();
				notifyObservers(
					new ItemListModelEvent(
						ItemListModelEvent.NOTIFY_PARSING_ERROR,
						e));
			}
		}

		// These flags are set after every outcome. Setting the field directly sends no
		// NOTIFY_PARSING_FINISHED event, unlike finishedParsing().
		this.finishedParsing = true;
		isRunning=false;
	}

	public int getRowCount() {
		if (data == null)
			return 0;
		return data.length;
	}

	/**
	 * Column count comes from the first row, so a zero-length data array, such as the result of a
	 * filter with no matches, reports 0 columns.
	 */
	public int getColumnCount() {
		if (data == null || data.length == 0)
			return 0;
		return data[0].length;
	}

	/**
	 * A null data array or an index out of range yields null instead of an exception.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		Object result = null;
		try {
			result = data[rowIndex][columnIndex];
		} catch (Exception e) {
		}
		return result;
	}

	//PUBLIC
	public String getStringValueAt(int row, int col, String locale) {
		// Turns a missing value into the text "null"; the NullIsNull variants return a real null
		// instead.
		String tmp =
			getStringDataField(getValueAt(row, col), row, col, locale);
		return (tmp == null) ? "null" : tmp;
	}

	//PUBLIC
	public String getStringValueUnfilteredAt(int row, int col, String locale) {
		String tmp =
			getStringDataField(
				getValueUnfilteredAt(row, col),
				row,
				col,
				locale);
		return (tmp == null) ? "null" : tmp;
	}

	//PUBLIC
	public String getStringValueUnfilteredNullIsNullAt(int row, int col, String locale) {
		return getStringDataField(getValueUnfilteredAt(row, col), row, col, locale);
	}

	//PUBLIC
	public String getStringValueAtNullIsNull(int row, int col, String locale) {
		return getStringDataField(getValueAt(row, col), row, col, locale);
	}

	// PRIVATE
	private String getStringDataField(Object val, int row, int col, String locale) {
		if (val == null)
			return null;
		if (val instanceof LanguageData) {
			LanguageData ld = (LanguageData) val;
			Object o = ld.getUserObject(locale);
			return (o == null) ? null : o.toString();
		} else if (val instanceof Vector) {
			return "ExtLnk()";
		} else {
			return "???()";
		}
	}

	/* Ignores filters */
	private Object getValueUnfilteredAt(int rowIndex, int columnIndex) {
		Object result = null;
		try {
			if (filtered) {
				result = buData[rowIndex][columnIndex];
			} else {
				result = data[rowIndex][columnIndex];
			}
		} catch (Exception e) {
			System.out.println("getValueUnfilteredAt failed, row: "+rowIndex+", column: "+columnIndex);
		}

		return result;
	}

	public TableRow getRowExtAt(int i) {
		return tableRows[i];
	}

	/**
	 * Falls back to the live rows when no snapshot exists, which is when both hold the same rows.
	 */
	public TableRow getRowExtUnfilteredAt(int i) {
		if (buTableRows == null)
			return getRowExtAt(i);
		return buTableRows[i];
	}

	public TableDef getTableDef() {
		return tableDef;
	}

	public ImageListModel getDrawingList() {
		return this.drawings;
	}

	/**
	 * Returns null instead of throwing when itemLookup is null.
	 */
	public Enumeration getItems() {
		try {
			return itemLookup.elements();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Return items of itemList even if in case of filter
	 */
	public Enumeration getItemsUnfiltered() {
		if (buItemLookup == null)
			return getItems();

		try {
			return buItemLookup.elements();
		} catch (Exception e) {
			return null;
		}
	}

	public Item getParentItem() {
		return this.parentItem;
	}

	/**
	 * Accepts only 0 to size-1; anything else throws IllegalArgumentException.
	 */
	public Item getItemAt(int rowIndex) {
		if (rowIndex < 0 || rowIndex > itemLookup.size() - 1)
			throw new IllegalArgumentException(
				"0 < rowIndex = " + rowIndex + " < " + itemLookup.size());
		return (Item) itemLookup.elementAt(rowIndex);
	}

	public Item getItemUnfilteredAt(int rowIndex) {
		if (buItemLookup == null)
			return getItemAt(rowIndex);

		if (rowIndex < 0 || rowIndex > buItemLookup.size() - 1)
			throw new IllegalArgumentException(
				"0 < rowIndex = " + rowIndex + " < " + buItemLookup.size());
		return (Item) buItemLookup.elementAt(rowIndex);
	}

	/**
	 * Any index at or beyond the end appends. With 3 items, setItemAt(5, x) stores x at index 3,
	 * but rowLookup records 5. Null items are stored but never entered in rowLookup.
	 */
	public void setItemAt(int rowIndex, Item item) {
		if (rowIndex >= itemLookup.size())
			itemLookup.addElement(item);
		else
			itemLookup.setElementAt(item, rowIndex);

		if (item != null) {
			if (rowLookup.containsKey(item)) {
				rowLookup.remove(item);
			}
			rowLookup.put(item, new Integer(rowIndex));
		}
	}

	/**
	 * Linear scan by context ID that returns the row of the first match, or -1; every item must
	 * have a non-null context ID.
	 */
	public int getRowOf(String itemID) {
		Enumeration enumeration = getItems();
		while (enumeration.hasMoreElements()) {
			Item tmpItem = (Item) enumeration.nextElement();
			if (tmpItem.getContextID().equals(itemID)) {
				return getRowOf(tmpItem);
			}
		}

		return -1;
	}

	public int getRowOfUnfiltered(String itemID) {
		Enumeration enumeration = getItemsUnfiltered();
		while (enumeration.hasMoreElements()) {
			Item tmpItem = (Item) enumeration.nextElement();
			if (tmpItem.getContextID().equals(itemID))
				return getRowOfUnfiltered(tmpItem);
		}

		return -1;
	}

	/**
	 * An item that is not in the lookup makes this throw IllegalArgumentException rather than
	 * return -1.
	 */
	public int getRowOf(Item item) {
		if (rowLookup.containsKey(item) == false)
			throw new IllegalArgumentException(
				"Item '" + item + "' not in lookup table");
		return ((Integer) rowLookup.get(item)).intValue();
	}

	public int getRowOfUnfiltered(Item item) {
		if (buRowLookup == null)
			return getRowOf(item);

		if (buRowLookup.containsKey(item) == false)
			throw new IllegalArgumentException(
				"Item '" + item + "' not in lookup table");
		return ((Integer) buRowLookup.get(item)).intValue();
	}

	/**
	 * Makes the protected Observable.setChanged reachable, so collaborators can mark a change and
	 * then call notifyObservers themselves.
	 */
	public void setObservableChanged() {
		this.setChanged();
	}

	public URL getCurrentItemList() {
		return currentItemList;
	}

}
