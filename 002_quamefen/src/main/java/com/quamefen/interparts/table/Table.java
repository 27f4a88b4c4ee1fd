/*
 * Shows an item list as a table panel, either as the main table or as a subtable inside a row of
 * another table. The panel stacks a filter (only while visible), a column header and a scrollable
 * row canvas; header and canvas get the same TableDef, so the style setters here change that
 * object and then repaint. A main table must have init and then start called after construction,
 * while the subtable constructor runs both itself. update receives model, selection and drawing
 * events and turns them into relayouts, row previews, parse flags and error messages. Notes for a
 * row are read, created, saved and deleted through the manager, which must be a PersonalsManager.
 */
package com.quamefen.interparts.table;

import com.quamefen.interparts.core.BScrollPane;
import com.quamefen.interparts.core.Manager;
import com.quamefen.interparts.core.Module;
import com.quamefen.interparts.core.Multiline;
import com.quamefen.interparts.core.Note;
import com.quamefen.interparts.core.NoteListener;
import com.quamefen.interparts.core.NoteWindow;
import com.quamefen.interparts.core.OKDialog;
import com.quamefen.interparts.core.PersonalsManager;
import com.quamefen.interparts.table.logcol.TableLogic;
import com.quamefen.util.LanguageData;
import com.quamefen.util.Toolbox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Panel;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;
import java.util.Vector;

/**
 * The table ties together the TableHeader, the TableCanvas and the TableFilter. 
 */
public class Table extends Panel implements ItemListSelectionObserver, 
                                            NoteListener,
                                            ImageListModelObserver, 
                                            ItemListModelObserver { 
                                            
   /**The model of the table itself, can be filtered:**/
   private ItemListModel tableData = null;
   /**
    * Row area, built in initGUI inside scrollPane; subtables add themselves to it as child
    * components, so they are laid out within the parent's rows.
    */
   private TableCanvas tableCanvas;
   /**
    * Column header, kept in a separate scroll pane whose horizontal position updateHeader copies
    * from scrollPane.
    */
   private TableHeader headerCanvas;
   /**
    * Display settings handed to both canvases in initGUI, so one setter call here affects header
    * and rows alike.
    */
   private TableDef tableDef;
   /**
    * Many branches test this to decide whether a relayout must be done on the parent table instead
    * of on this one.
    */
   private Table superTable = null; //null for the main table
   /**
    * scrollPaneTop holds the header and stays hidden until the first rows arrive or reLayout runs.
    */
   private BScrollPane scrollPane, scrollPaneTop;
   private Panel tablePanel;
   /**
    * Built in initGUI but only added to this panel while showFilter(true) is in effect.
    */
   private TableFilter filter;
   /**See com.quamefen.interparts.core.Manager**/
   private Manager manager;
   /**
    * Assigned in init; getItemListSelection and the event handlers need it, so they may only run
    * after init.
    */
   private TableModule tableModule;
   /**
    * Set only by the subtable constructor; init loads the item list from it, resolved against the
    * manager's document base.
    */
   private String startupItemListURL = null;
   private boolean multiSelection = true;
   private boolean tightPartDrawingCoupling = true;
   private String initialSortColumn = null;
   /**
    * Tracks whether the filter is currently a child of this panel, so showFilter neither adds it
    * twice nor removes it when absent.
    */
   private boolean filterIsVisible = false;
   /**
    * Field name whose column supplies the default note title in openNote.
    */
   private String personalsTitleField = "description";
   private String dataLocale;
   private boolean sortImageList = false;
   private String openNoteFailed;
   private String noteHasBeenDeleted;
   /**
    * Handed to the model in init only when non-null, so it must be set before init.
    */
   private String imageOnlyPartRule = null;
   /**
    * Starts true and is switched by the parsing-started and parsing-finished events in update.
    */
   private boolean isParsing = true;
   /**
    * initGUI reads this while the constructor runs, before any setter can, so the filter always
    * starts with null here; later values reach it through setFilterColumns.
    */
   private String filterColumns = null;
   private URL iconDir = null;
   /**
    * Checked once at the end of init, so it has to be set beforehand.
    */
   private boolean fireComponentInitiatedEvent = false;
   
	/**
	 * Main-table constructor: it builds the GUI only; the caller must then call init and start.
	 */
	public Table(Manager manager) {
      this.manager = manager;
      // tableData is still null here, so setDataLocale only records the locale.
      setDataLocale(manager.getCurrentDataLocale());
 		// Created before initGUI, which passes this instance to the canvas and the header.
 		tableDef = new TableDef(manager);
      initGUI();
	} //end constructor
	
   /**
    * Constructor for subtables.
    * LanguageData is container with (String) locale / Anchor pairs.
    */
	public Table(Table mainTable, Item parentPart, LanguageData titleElement) {
      // Subtable constructor: it shares the main table's manager and reaches its locale, canvas,
      // table definition and model directly.
      this.manager = mainTable.manager;
      superTable = mainTable;
      iconDir = mainTable.iconDir;
      setDataLocale(manager.getCurrentDataLocale());
      // The subtable becomes a child component of the main table's row canvas.
      mainTable.tableCanvas.add(this);
      //create the listmodel
      tableData = new ItemListModel(manager.getDocumentBase(), parentPart);
      // Observing starts before init loads the list, so the parsing and row events of the first
      // load arrive here.
      tableData.addObserver(this);     
      //Get the URL to start up with 
      startupItemListURL = ((Anchor)titleElement.getUserObject(dataLocale)).getHref();
      //clone the main table's table definition
      tableDef = (TableDef) mainTable.tableDef.clone();
      tableDef.setLogicColumns(mainTable.tableDef.getLogicColumns());
      tableDef.showCartColumn = mainTable.tableData.getTableDef().showCartColumn; 
      // Unlike the main table, a subtable runs the whole lifecycle itself, so it starts loading as
      // soon as it is constructed.
      initGUI();
      init();
      start();
   } //end constructor

   /**
    * Set a new Locale in which to show the data.
    */
   public void setDataLocale(String locale) {
      // The locale is always stored; rows are only reworked once a model exists.
      dataLocale = locale;     
      if (tableData != null) {
         for (int i = 0; i < tableData.getRowCount(); i++) {
            // Only the main table resets previews and passes the locale on to subtables; a
            // subtable skips the loop body but still relayouts.
            if (superTable == null) {  //i.e., if this is the main table
               //Reset the preview to the new locale:
               if (((TableRow) tableData.getRowExtAt(i)).previewComponent != null) {
                  ((Multiline) ((TableRow) tableData.getRowExtAt(i)).previewComponent)
                     .setLocale(locale, tableDef.showPreview);
               }
               // "Pass on" locale change to subtables
               Vector subtables = ((TableRow)tableData.getRowExtAt(i)).subTables;
               // Null entries in a row's subtable list are skipped; each subtable relayouts itself
               // in its own call.
               for (int j = 0; j < subtables.size(); j++) {
                  Table tmpTab = (Table) subtables.elementAt(j);
                  if (tmpTab != null) {
                     tmpTab.setDataLocale(locale);
                  }
               }
            }
         } //end foreach
         // Layout and repaint follow so the texts of the new locale are shown.
         tableCanvas.doLayout();
         scrollPane.doLayout();
         headerCanvas.repaint();
         tableCanvas.repaint(); 
      }
   } //end method setDataLocale
   
	/**
    * Must be invoked *before* method start()
	 */
	public void init() {
      //get the singleton tablemodule
      tableModule = TableModule.getTableModule(manager);
      // The sort flag reaches the module only here, so setSortImageList has to be called before
      // init.
      tableModule.setSortDrawingList(sortImageList);
      // The main table takes the module's shared model; a subtable keeps its own model and
      // connects the module and the shared selection to it.
      if (tableData == null) { //this is the main table
         tableData = tableModule.getItemListModel();
      } else { //subtable
         tableData.addObserver(tableModule);
         tableModule.getItemListSelection().addObserver(this);
         if (iconDir != null) {
            headerCanvas.setIconDir(iconDir);
         }
      }
      // The rule must be on the model before the table definition and any list load.
      if (imageOnlyPartRule != null) {
         tableData.setImageOnlyPartRule(imageOnlyPartRule);
      }
      tableData.setTableDef(tableDef);            
      // Only subtables have a startup URL; if loading fails, the error is logged and the table
      // stays empty.
      if (startupItemListURL != null) {
         try {
            tableData.updateItemList(
                           Toolbox.stringToURL(
                              startupItemListURL, manager.getDocumentBase()));
         } catch (Exception e) {
            tableModule.debug("Failed to load and init subtable itemlist: " + 
                              startupItemListURL, "Error");
            e.printStackTrace();
         } //end try
      } //end if
      //Init the subcomponents:
      if (((PersonalsManager) manager).getNotesEnabled()) {
         // The note column is only ever switched on here, never off.
         tableDef.showNoteColumn = true;
      }
      // Canvas and header are initialised after the model has its table definition.
      tableCanvas.init();
		headerCanvas.init();

      filter.init();
      if (fireComponentInitiatedEvent) {
         tableModule.fireModuleEvent("ComponentInitiated");
      }
	} //end method init
   
   /**
    * Has to be invoked *after* method init.
    */
	public void start() {
      // A disabled shopping module turns the cart column off even if setShowCartColumn(true) was
      // called.
      if (!tableModule.shoppingEnabled()) {
         tableDef.showCartColumn = false;
      }
		headerCanvas.start();
      filter.start();
	} //end method start

	/**
	 * Tears down the three subcomponents; the model and observer links are left as they are.
	 */
	public void destroy() {
		headerCanvas.destroy();
		tableCanvas.destroy();
      filter.destroy();
	} //end method destroy
   
	public void stop() {
		headerCanvas.stop();
		tableCanvas.stop();
      filter.stop();
	} //end method stop   

   /**
    * Appends a trailing slash '/' to the directory if it is missing.
    */
   public void setIconDir(URL iconDir) {
      // A URL ending in "icons" becomes one ending in "icons/"; if the new URL cannot be built,
      // the original is passed on unchanged.
      if (!iconDir.toString().endsWith("/")) {
         try {
            iconDir = new URL(iconDir.toString() + "/");
         } catch (MalformedURLException mue) {
         }
      }
      // The filter and the header receive the directory; it is also kept for subtables.
      this.iconDir = iconDir;
      filter.setIconDir(iconDir);
      headerCanvas.setIconDir(iconDir);
   } //end method setIconDir

   /**
	 * Build the layout and the subcomponents
	 */ 
	private void initGUI() {
		// Layout: this panel holds tablePanel in the centre and, while shown, the filter to the
		// north; tablePanel has the header to the north and the rows in the centre.
		this.setLayout(new BorderLayout());  
      
      tablePanel = new Panel();
      tablePanel.setLayout(new BorderLayout(0,0));
        
      // Both texts are only used by openNote's deleted-note dialog; they are read once here and
      // changeGUILanguage does not read them again.
      openNoteFailed = manager.getLocalisedString("Global.openNoteFailed");
      noteHasBeenDeleted = 
               manager.getLocalisedString("Global.noteHasBeenDeleted");
      
		//Create the tableCanvas inside its scroll pane:
      scrollPane = new BScrollPane(1, 
		                                superTable == null);
      // The flag given to scrollPane above is true only for the main table, because the subtable
      // constructor sets superTable before it calls initGUI.
      tableCanvas = new TableCanvas(manager, this.scrollPane, tableDef, this);
		(scrollPane).add(tableCanvas);
		tablePanel.add(scrollPane, BorderLayout.CENTER);
		
		//Create the headerCanvas north of the table:
      scrollPaneTop = new BScrollPane(2, 
                                      false);
      // Hidden so an empty header does not show before any rows are loaded.
      scrollPaneTop.setVisible(false);
		// The last argument is true for subtables, for the same reason as the scroll pane flag.
		headerCanvas = new TableHeader(
                        manager, tableDef, tableCanvas, scrollPaneTop, 
                                                    superTable != null);
		(scrollPaneTop).add(headerCanvas);
		tablePanel.add(scrollPaneTop, BorderLayout.NORTH);
		
		this.add(tablePanel, BorderLayout.CENTER);

      // create the filter for later use:
      filter = new TableFilter(manager, filterColumns);
      // The table registers as an observer of the filter.
      filter.addObserver(this);
   } //end method initGUI   
   
   /**
    * @param columnNames comma-separated list of column names
    */
   public void setFilterColumns(String columnNames) {
      filterColumns = columnNames;
      // The field is kept as well; after construction the filter always exists, so the value is
      // forwarded at once.
      if (filter != null) {
         filter.setFilterColumns(filterColumns);
      }
   } //end method setFilterColumns

   boolean isFilterVisible() {
      return filterIsVisible;
   } //end method isFilterVisible

   public boolean isParsing() {
      return isParsing;
   } //end method isParsing
      
   /**
    * Adding and removing follow the visibility flag, then the canvas is told and the whole table
    * is laid out again.
    */
   void showFilter(boolean yeah) {
      if (yeah && !filterIsVisible) {
         this.add(filter, BorderLayout.NORTH);
      } else if (!yeah && filterIsVisible) {
         this.remove(filter);         
      }

      filterIsVisible = yeah;
      tableCanvas.filterChanged(yeah);
      filter.repaint();
      reLayout();
   } //end method showFilter
   
   public Dimension getPreferredSize() {
      // Example: 300 cell width plus 1, with cart and note columns of width 20 each and the main
      // table's sub-list icon column of width 20, gives 361.
      int w = this.tableDef.getCellsWidth() + 1; 
      w += this.tableDef.showCartColumn ? this.tableDef.iconColumnWidth : 0; 
      w += this.tableDef.showNoteColumn ? this.tableDef.iconColumnWidth : 0;
      if (superTable == null) {
         w += this.tableDef.iconColumnWidth; //the subparts icon
      }
      // The height is the sum of the preferred heights of rows and header, so the header height is
      // always included.
      return new Dimension(
   		w, 
   		tableCanvas.getPreferredSize().height + 
                           headerCanvas.getPreferredSize().height);
   } //end method getPreferredSize

   TableFilter getTableFilter() {
      return filter;
   } //end method getTableFilter

   public Table getParentTable() {
      return superTable;
   } //end method getParentTable
   
   public TableCanvas getTableCanvas() {
      return tableCanvas;
   } //end method getTableCanvas

   public TableHeader getTableHeader() {
      return headerCanvas;
   } //end method getTableHeader 
   
   public String getPersonalsTitleField() {
      return personalsTitleField;
   } //end getPersonalsTitleField
   
   public void updateHeader() {
      // Only x is copied so header columns line up with the cells; the header always stays at y 0.
      scrollPaneTop.setScrollPosition(scrollPane.getScrollPosition().x, 0);
      scrollPaneTop.doLayout();
   } //end method updateHeader
   
   public ItemListModel getItemListModel() {
      return tableData;
   } //end method getItemListModel

   public ItemListSelection getItemListSelection() {
      // Subtables share the module's selection rather than keeping their own.
      return tableModule.getItemListSelection();
   } //end method getItemListSelection

   //Setters for the default public colors:
   public void setBackground(Color c) {
      super.setBackground(c);
      // The colour is also stored in tableDef, from which the canvas and header read it when
      // painting.
      tableDef.bg = c;
      tableCanvas.setBackground(c);
      tableCanvas.repaint();
   } //end setBackground method
   
   public void setFont(Font f) {
      super.setFont(f);
      // Row height follows the font's point size, not measured text height: size 12 with yPad 3
      // gives 18.
      tableDef.rowHeight = f.getSize() + (2 * tableDef.yPad);
      tableCanvas.repaint();
		headerCanvas.repaint();
   } //end method setFont
   
   public void setGridColor(Color c) {
      tableDef.grid = c;
      tableCanvas.repaint();
   }
   
	public void setHeadGridColor(Color c) {
      tableDef.headingGrid= c;
      headerCanvas.repaint();
	}
   
	public void setHeadBackground(Color c) {
      tableDef.headingBG = c;
      headerCanvas.setBackground(c);
      headerCanvas.repaint();
	}
   
	public void setHeadTextColor(Color c) {
      tableDef.headingText = c;
      headerCanvas.repaint();
	}
      
   public void setSelGridColor(Color c) {
      tableDef.selectionEdge = c;
      tableCanvas.repaint();
   } //end method setSelGridColor

   public void setSelBackground(Color c) {
      tableDef.selectionInside = c;
      tableCanvas.repaint();
   } //end method setSelBackground
   
   public void setSelTextColor(Color c) {
      tableDef.selectionText = c;
      tableCanvas.repaint();
   } //end method setSelTextColor
   
   public void setTextColor(Color c) {
      tableDef.text = c;
      tableCanvas.repaint();
   } //end method setTextColor
   
   public void setTooltipTextColor(Color c) {
      // Tooltip colours are only stored; no repaint is requested.
      tableDef.tooltipTextColor = c;
   } //end method setTooltipTextColor
   
   public void setTooltipBorderColor(Color c) {
      tableDef.tooltipBorderColor = c;
   } //end method setTooltipBorderColor
   
   public void setTooltipBackground(Color c) {
      tableDef.tooltipBGColor = c;      
   } //end method setTooltipBackground
   
   public void setTextColorOD(Color c) {
      tableDef.textOD = c;
      tableCanvas.repaint();
   } //end method setTextColorOD
   
   public void setBackgroundOD(Color c) {
      tableDef.bgOD = c;
      tableCanvas.repaint();
   } //end method setBackgroundOD
   
   /**
    * @param force whether to force the display in logical columns only
    */
   public void setEnforceLogicalColumns(boolean force) {
      tableDef.forceLogCols = force;
      tableCanvas.repaint();
   } //end method setEnforceLogicalColumns

   public void setPreviewForeground(Color c) {
      tableDef.previewFGColor = c;
   }
   public void setPreviewBackground(Color c) {
      tableDef.previewBGColor = c;
   }
   
   /**
    * Set the logical columns
    */
   public void setLogicColumns(URL url) {
      // The logic columns are built from the URL when this is called.
      tableDef.setLogicColumns(new TableLogic(url));
   } //end method setLogicColumns
   
   public void setShowCartColumn(boolean value) {
      // start can turn this off again when shopping is disabled.
      tableDef.showCartColumn = value;
   }
   
   public void setSortImageList(boolean enabled) {
      // Read only in init.
      sortImageList = enabled;
   } //end method setSortImageList

   public void setPersonalsHeaderField(String pHF) {
      personalsTitleField = pHF;
   } //end setPersonalsHeaderField
   public void setPreviewState(boolean on) {
      tableCanvas.setPreviewState(on);
   } //end method setPreviewState

   /**
    * Enable multi-selection within the table?
    */
   public void setMultiSelectionEnabled(boolean enabled) {
      // Stored here and returned by getMultiSelectionEnabled; this class does not read it
      // otherwise.
      multiSelection = enabled;
   } //end method setMultiSelectionEnabled

   /**
    * @return true if multi-selection is enabled, false else 
    */
   public boolean getMultiSelectionEnabled() {
      return multiSelection;
   } //end method getMultiSelectionEnabled
   
   /**
    * Set the coupling rule between parts and drawings
    * @param enabled whether to use "tight coupling" or "loose coupling"
    */
   public void setConnectByPosnoAndImage(boolean enabled) {
      // The value is kept under the name tightPartDrawingCoupling and only returned by its getter.
      tightPartDrawingCoupling = enabled;
   } //end method setConnectByPosnoAndImage
   
   public boolean getTightPartDrawingCoupling() {
      return tightPartDrawingCoupling;
   } //end method getTightPartDrawingCoupling
   
   public void setInitialSortColumn(String s) {
      initialSortColumn = s;
   } //end method setInitialSortColumn
   
   public String getInitialSortColumn() {
      return initialSortColumn;
   } //end method getInitialSortColumn
   
   public void setImageOnlyPartRule(String columnCommaValue) {
      imageOnlyPartRule = columnCommaValue;
   } //end method setImageOnlyPartRule

   
   public void addPopupMenuItem() {
      tableCanvas.addPopupMenuItem();
   } //end method addPopupMenuItem

   public void addPopupMenuItem(String builtin) {
      tableCanvas.addPopupMenuItem(builtin);      
   } //end method addPopupMenuItem

   public void addPopupMenuItem(String label, String action) {
      tableCanvas.addPopupMenuItem(label, action);
   } //end method addPopupMenuItem

   
   //Filter methods, call the methods of the filter, so that
   //setter methods of the Table can be used for the filter
   public void setFilterFont(Font f) {
      filter.setFont(f);
   }    

   public void setFilterForeground(Color c) {
      filter.setForeground(c);
   }

   public void setFilterBackground(Color c) {
      filter.setBackground(c);
   }

   public void setFilterHoverBGColor(Color c) {
      filter.setHoverBGColor(c);
   }

   public void setFilterHoverFGColor(Color c) {
      filter.setHoverFGColor(c);
   }

   public void setFilterUnderlineOnHover(boolean b) {
      filter.setUnderlineOnHover(b);
   }
   
   public void setFilterButtonBGColor(Color c) {
      filter.setButtonBGColor(c);
   }
   public void setFilterButtonFGColor(Color c) {
      filter.setButtonFGColor(c);
   }
   public void setFilterButtonBorderColor(Color c) {
      filter.setButtonBorderColor(c);
   }   
   public void setFilterVisible(boolean b) {
      showFilter(b);
      // The filter's size is set again after it has been added to or removed from the panel.
      filter.setSize(filter.getSize());
   } //end method setFilterVisible
   
   public void setFireComponentInitiatedEvent(boolean enable) {
      fireComponentInitiatedEvent = enable;
   } //end method setFireComponentInitiatedEvent

   /**
    * Passes the language change on to header, canvas and filter.
    */
   public void changeGUILanguage() {
		headerCanvas.changeGUILanguage();
      tableCanvas.changeGUILanguage();
      filter.changeGUILanguage();
   }
   
   //////////////////////
   // OBSERVER METHODS //
   //////////////////////
   
	public void update(Observable observable, Object arg) {
      // Selection changes are handed to the canvas unchanged, including the notification argument.
      if (observable instanceof ItemListSelection) {
			tableCanvas.updateSelection((ItemListSelection) observable, arg);            
      } else if (observable instanceof ItemListModel) {
         ItemListModel il = (ItemListModel)observable;
         // For model notifications, arg must be an ItemListModelEvent or the cast throws.
         ItemListModelEvent evt = (ItemListModelEvent)arg;
         Object evtType = evt.getEventType();

         // A subtable that is cleared while still empty keeps listening; in every case the canvas
         // drops its data.
         if (evtType.equals(ItemListModelEvent.NOTIFY_CLEARED)) {
            // a subtable that already holds rows stops listening
            // once its list is cleared
            if ((superTable != null) && (tableData != null) 
                      && (tableData.getRowCount() != 0)) {
               observable.deleteObserver(this);
               tableModule.getItemListSelection().deleteObserver(this);
               tableData.deleteObserver(this);
            }
            tableCanvas.clearData();   
         } else if (evtType.equals(ItemListModelEvent.NOTIFY_PARTADDED)) {
            // The newest row gets a back reference to this table before it is checked for
            // subtables and previews.
            TableRow tr = (TableRow)((ItemListModel)observable).getLastAddedRowExt();
            tr.setSuperTable(this);
            // if the table contains a part with subtables, set the
            // subtable icon column visible
            if (tr.hasSubTables() && !tableDef.showSubListCtrlColumn()) {
               tableDef.setShowSubListCtrlColumn(true);
               headerCanvas.repaint();
            }
            // collect the preview fields of the added line:
            if (tr.previewComponent == null) {
               Vector previewData = new Vector(5,2);
               Object[] lastLine = ((ItemListModel)observable).getLastAddedLine();
               // Index 0 of previewMap is never used; each later entry above 0 is a column index
               // into the raw line, so entries {0, 0, 4, 7} read columns 4 and 7.
               for (int i = 1; i < tableDef.previewMap.length; i++) {
                  if (tableDef.previewMap[i] > 0) {
                     Object o = lastLine[tableDef.previewMap[i]];
                     LanguageData ld = null;
                     if (o != null) {  
                        // Only LanguageData values go into the preview; null and other types are
                        // skipped.
                        if (o instanceof LanguageData) {
                           ld = (LanguageData) o;
                           if (ld != null) {                          
                              previewData.addElement(ld);
                           }
                        } // end if type is LanguageData
                     } // end if field is not null                                           
                  } // end if field is preview field
               } // end foreach tableDef.previewMap field
               //only if there is data, initialize preview texts:
               if (! previewData.isEmpty()) {
                  // The preview uses the current data locale and becomes a child of the canvas;
                  // setDataLocale later resets its locale.
                  tr.previewComponent = 
                     new Multiline(previewData, dataLocale,
                                       tableDef.showPreview);
                  tr.previewComponent.setForeground(tableDef.previewFGColor);
                  tr.previewComponent.setBackground(tableDef.previewBGColor);
                  tableCanvas.add(tr.previewComponent);
               } // end if has data for preview component
            } else {
               // Tells if something went wrong during the data load
               throw new IllegalStateException(
                  "Preview Components shouldn't be there during parsing");
            }
		   } else if (evtType.equals(ItemListModelEvent.NOTIFY_BUNCHADDED)
                    || evtType.equals(ItemListModelEvent.NOTIFY_COMPLETED)) {
            // The first batch reveals the header, later ones invalidate the rows; the same
            // sequence as in reLayout.
            if (!scrollPaneTop.isVisible())
               scrollPaneTop.setVisible(true);
            else 
               scrollPane.invalidate();
            //validate and repaint has to be done when there's a new itemList
            if (superTable != null) {
               superTable.validate();
               superTable.tableCanvas.getScrollPane().doLayout();
               superTable.tableCanvas.repaint();
            } else {
                  validate();
                  tableCanvas.repaint();
            }
         } else if (evtType.equals(ItemListModelEvent.NOTIFY_NEW)) {
            //a new ItemList for this table
            if (tableData == observable) {
               filter.newItemList();
               tableDef.setShowSubListCtrlColumn(false);
               headerCanvas.setItemListModel(tableData);
               tableDef.showPreview = false;
               tableCanvas.tableData = tableData;
               // The canvas may now use the model's TableDef object, which need not be this
               // table's tableDef.
               tableCanvas.tableDef = (TableDef)tableData.getTableDef();
               scrollPaneTop.setScrollPosition(0,0);
               scrollPane.setScrollPosition(0,0);
               scrollPane.doLayout();
            } //end if model with new data in url-loaded table
         } else if (evtType.equals(ItemListModelEvent.NOTIFY_FILTERED)) {
            //also relayout the scroll pane of the TableCanvas, so that
            // there won't be any empty space
            headerCanvas.unsort();
            tableCanvas.doLayout();
            tableCanvas.getScrollPane().doLayout();
            tableCanvas.repaint();
         } else if (evtType.equals(ItemListModelEvent.NOTIFY_UNFILTERED)) {
            headerCanvas.unsort();
            // Unfiltering also applies the preview state again before the relayout.
            tableCanvas.setPreviewState(tableDef.showPreview);
            tableCanvas.doLayout();
            tableCanvas.getScrollPane().doLayout();
            tableCanvas.repaint();
         } else if (evtType.equals(ItemListModelEvent.NOTIFY_SORTED)) {
         	// The first selected item is centred only when it belongs to the model that has just
         	// been sorted.
         	if (tableModule.getItemListSelection().size() > 0) {
	            Item firstSel = 
                  (Item)tableModule.getItemListSelection().itemIterator().nextItem();
	         	if (observable == 
                  tableModule.getItemListSelection().itemIterator().nextItem()
                                                         .getItemListModel()) 
	            	tableCanvas.centerItem(firstSel);
         	}
            tableCanvas.doLayout();
            tableCanvas.repaint();
		   } else if (evtType.equals(ItemListModelEvent.NOTIFY_LOADING_ERROR)) {
            // catch ItemList loading problems
            tableCanvas.paintMsg("Error loading itemlist " 
                                    + il.getCurrentItemList());
            tableModule.debug("Error loading itemlist "
                                    + il.getCurrentItemList(), 
                               "Error", (Throwable)evt.getUserObject());
         } else if (evtType.equals(ItemListModelEvent.NOTIFY_PARSING_ERROR)) {
            // catch itemlist parsing problems
            tableCanvas.paintMsg("Error parsing itemlist " 
                                    + il.getCurrentItemList());
            tableModule.debug("Error parsing itemlist " 
                                    + il.getCurrentItemList(), 
                               "Error", (Throwable)evt.getUserObject());
         } else if (evtType.equals(ItemListModelEvent.NOTIFY_PARSING_STARTED)) {
            isParsing = true;
         } else if (evtType.equals(ItemListModelEvent.NOTIFY_PARSING_FINISHED)) {
            // When a subtable finishes parsing, its parent is relaid out because the subtable's
            // size has changed.
            isParsing = false;
            //relayout the superTable because the subtable has changed
            if (superTable != null) {
               superTable.validate();
               superTable.tableCanvas.scrollPane.doLayout();
               superTable.tableCanvas.repaint();
            }
            //center the first selected item if it belongs to this list
            if (tableModule.getItemListSelection().size() > 0) {
               Item firstSel = 
               (Item)tableModule.getItemListSelection().itemIterator().nextItem();
               if (observable == 
                  tableModule.getItemListSelection().itemIterator().nextItem()
                                                                  .getItemListModel()) 
                  tableCanvas.centerItem(firstSel);
            }
         }
      } else if (observable instanceof ImageListModel) {
         Object eventType = 
                  ((ImageListModelEvent) arg).getType();         
         // arg must be an ImageListModelEvent for drawing notifications.
         if (eventType.equals(ImageListModelEvent.DRAWING_CHANGED)) {
            ImageListModel dl = (ImageListModel)observable; 
            // The canvas keeps the current drawing ID and is repainted with it.
            tableCanvas.currentDrawingID = dl.getCurrentDrawing().getDrawingID(); //could be null
             tableCanvas.repaint();
         } else if (eventType.equals(ImageListModelEvent.CLEARED)){
            // On CLEARED the ID is dropped without a repaint.
            tableCanvas.currentDrawingID = null;
         } //end if DRAWING_CHANGED
      } // end if ImageListModel       
   } // end method update
   
   /**
    * Redoes the layout, e.g. after the shown subtables have changed.
    */
   public void reLayout() {
      // The first call reveals the header; later calls only invalidate the row scroll pane.
      if (!scrollPaneTop.isVisible())
         scrollPaneTop.setVisible(true);
      else 
         scrollPane.invalidate();
      // A subtable relayouts its parent, since it is placed inside the parent's canvas.
      if (superTable != null) {
         superTable.validate();
         superTable.tableCanvas.getScrollPane().doLayout();
         superTable.tableCanvas.repaint();
      } else {
         validate();
         tableCanvas.repaint();
      }      
   } //end method reLayout
   
   public void setAddPopupMenuItem(String params) {
      tableCanvas.setAddPopupMenuItem(params);
   } //end method setAddPopupMenuItem
   
   ////////////
   // NOTES  //
   ////////////
   public void noteDeleted(Note note) {
      // Only notes that have an ID are deleted from the store; the canvas is repainted in every
      // case.
      if (note.getID() != null) { //otherwise, the note has never been saved...
         try {
            ((PersonalsManager)manager).deleteNote(note.getID(), 
                                                   note.getObjectID());
            // The row's note link is cleared only when the note belongs to an item; store failures
            // are logged and the row keeps its link.
            if (note.getObjectID() != null) {
               TableRow itemRow = tableData.getRowExtAt(
                                    tableData.getRowOf(note.getObjectID()));
               itemRow.noteID = null;
            } //end if            
         } catch (MalformedURLException mue) {
            tableModule.debug("Could not delete note, URL malformed", 
                                "Error", mue);
         } catch (Exception e) {
            tableModule.debug("Could not delete note", "Error", e);
         } //end try
      } //end if      
      tableCanvas.repaint();
   } //end method noteDeleted
   
   public void noteChanged(Note note) {
      // With notes disabled, nothing is saved and only the repaint happens.
      if (((PersonalsManager)manager).getNotesEnabled()) {
         try {
            // The store returns the note's ID, which is copied onto the note and the item's row so
            // that openNote can read it later.
            String noteID = ((PersonalsManager)manager).writeNote(note);
            note.setID(noteID);
            TableRow itemRow = tableData.getRowExtAt(
                                 tableData.getRowOf(note.getObjectID()));
            itemRow.noteID = noteID;
         } catch (MalformedURLException mue) {
            tableModule.debug("Could not save note, URL malformed", 
                                "Error", mue);
         } catch (Exception e) {
            tableModule.debug("Could not save note", "Error", e);
         } //end try
      } //end if
      tableCanvas.repaint();
   } //end method noteChanged

   /**
    * Opens the note of the given item in a note window; creates a new
    * note if there is none and notes are editable.
    */
   public void openNote(String itemID) {
      // Three cases: read the row's existing note, create a blank one when notes are editable, or
      // do nothing.
      if (((PersonalsManager)manager).getNotesEnabled()) {
         TableRow itemRow = tableData.getRowExtAt(tableData.getRowOf(itemID));
         Note note = null;
         if (itemRow.noteID != null) {
            try {
               note = 
                  ((PersonalsManager)manager).readNote(itemRow.noteID, itemID);
               //the note has been deleted meanwhile:
               if (note.getID() == null) {
                  new OKDialog(openNoteFailed, 
                     noteHasBeenDeleted + 
                                 " (ID:  " + itemRow.noteID + ")");
                  itemRow.noteID = null;
                  return;
               } //end if
               //default the title to the item's title field
               if (note.getTitle() == null) {
                  // The default title is the item's value in the personals title column, in the
                  // current data locale.
                  int col = tableDef.getIndexOfField(personalsTitleField);
                  note.setTitle((String) tableData
                                          .getStringValueAt(
                                             tableData.getRowOf(itemID), 
                                             col, 
                                             dataLocale));
               } //end if
            } catch (MalformedURLException mue) {
               // If reading fails, note stays null and no window opens.
               tableModule.debug("Could not read note, URL malformed", 
                                    "Error", mue);
            } catch (Exception e) {
               tableModule.debug("Could not read note", "Error", e);
            } //end try
         } else if (
                  ((PersonalsManager)manager).getNotesEditable()) { 
            int col = tableDef.getIndexOfField(personalsTitleField);
            String itemLabel = (String) tableData.getStringValueAt(
                                                tableData.getRowOf(itemID), 
                                                col, dataLocale);
            // The new note has no ID yet, so noteChanged must save it before noteDeleted would
            // remove it from the store.
            note = new Note(null, itemLabel, null, itemID);
         } //end if-elseif
         
         if (note != null) {
            // Registering this table routes edits and deletions from the window back to
            // noteChanged and noteDeleted.
            note.addNoteListener(this);
            NoteWindow.create(
               note, 
               ((PersonalsManager)manager).getNotesEditable(),
               manager);
         } //end if not null
      } //end if 
   } //end method openNote

} //end class Table
