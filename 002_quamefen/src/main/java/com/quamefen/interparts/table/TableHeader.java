/*
 * Paints the header row of a table in an AWT component and turns mouse input on it into sorting
 * and column resizing. Painting is double-buffered: update draws the optional icon columns, each
 * visible column's title (an image, a preview icon or text cut to fit with ".."), the sort arrow
 * and the grid lines into an off-screen image, then may draw a tooltip straight on screen over a
 * cut-off title. Only columns inside the scroll pane's viewport are drawn. Column positions come
 * from the shared TableDef, which mouseDragged also changes when a column is resized. init or
 * setIconDir has to run before start, because start resolves every icon file against that
 * directory. Sorting goes through the model given to setItemListModel.
 */
package com.quamefen.interparts.table;

import com.quamefen.interparts.core.BScrollPane;
import com.quamefen.interparts.core.Manager;
import com.quamefen.interparts.core.Module;
import com.quamefen.util.LanguageData;
import com.quamefen.util.Toolbox;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import java.net.URL;

public class TableHeader extends Component implements MouseListener, MouseMotionListener {
    private Manager manager;

    private ItemListModel tableData;
    private TableCanvas tableCanvas;
    private BScrollPane scrollPane;
    private TableDef tableDef;
    /**
     * Passed back to Toolbox.updateImageBuffer on each update, which hands back the buffer to draw
     * into for the current size.
     */
    private Image offImage;
    private boolean isSubTableHeader=false;
    /**
     * Sort direction flag: mousePressed flips it on repeated clicks of the same column. True
     * selects sortIcons[0] for the sorted column, false selects sortIcons[1].
     */
    private boolean twist = false;
    /**
     * -1 means no column is sorted; it is reset by unsort and setItemListModel.
     */
    private int highColumn = -1; // sort highlight
    /**
     * Column whose right border is under the pointer, set by mouseMoved; -1 means a press sorts
     * instead of starting a resize.
     */
    private int dragColumn=-1;
    private URL iconDir;
    /**
     * True while the pointer is inside the header (mouseEntered and mouseExited); the tooltip is
     * drawn only then.
     */
    private boolean paintToolTip=false;
    /**
     * Column under the pointer as given by tableDef.getColumn; a negative value suppresses the
     * tooltip.
     */
    private int colForToolTip=-16;



/**
 * Loaded in start; which of the two is drawn depends on twist.
 */
Image[] sortIcons=new Image[2];

/**
 * Set only in the resize branch of mousePressed and read by the tooltip test in update. Until a
 * resize has begun it is 0.
 */
int sortIconWidth;
int lastColumn;
/**
 * Width of the sort icon when the column being dragged is the sorted one, else 0. mouseDragged
 * uses it so a resize never squeezes the column below minWidth plus its icon.
 */
int dragColSortIconSpace;
int lastColSortIconSpace;

    //
    // Constructor
    //
    public TableHeader(Manager manager, TableDef tableDef, TableCanvas tableCanvas, BScrollPane scrollPane,boolean isSubTableHeader) {
        this.isSubTableHeader=isSubTableHeader;
        this.manager = manager;
        this.scrollPane = scrollPane;
        this.tableDef = tableDef;
        this.tableCanvas = tableCanvas;
        addMouseListener(this); // events
        addMouseMotionListener(this);
    }

    /**
     * Builds the directory only when none is set, so a value given earlier through setIconDir
     * takes precedence. If the URL is malformed the error is logged and iconDir stays null.
     */
    public void init() {
        if(iconDir == null) {
            try {
                iconDir = new URL(manager.getDocumentBase(),
                        "custom/images/");
            } catch(MalformedURLException mue) {
                ((Module)TableModule.getTableModule(manager)).debug("Invalid URL for table header icons", "Error", mue);
            }
        }
    }

    public void destroy() {
    }

    public void stop() {
    }


    /**
     * Loads the five table icons and the two sort icons. Each load has its own try block, so one
     * missing file does not stop the others. prepareImage starts the download with this component
     * as observer, so the header repaints as the images arrive. paintRow draws icons[2] for the
     * cart column, icons[1] for the note column, icons[3] for the sub-list control column and
     * icons[0] for an untitled preview column.
     */
    public void start() {
			try {
			tableDef.icons[0] = Toolbox.getRasterImage(new URL(iconDir, tableDef.iconFiles[0]));
			prepareImage(tableDef.icons[0], this);
		    } catch (Throwable t) { t.printStackTrace(); }
			try {
			tableDef.icons[1] = Toolbox.getRasterImage(new URL(iconDir, tableDef.iconFiles[1]));
			prepareImage(tableDef.icons[1], this);
		    } catch (Throwable t) { t.printStackTrace(); }
			try {
			tableDef.icons[2] = Toolbox.getRasterImage(new URL(iconDir, tableDef.iconFiles[2]));
			prepareImage(tableDef.icons[2], this);
            } catch (Throwable t) { t.printStackTrace(); }

			try {
			tableDef.icons[3] = Toolbox.getRasterImage(new URL(iconDir, tableDef.iconFiles[3]));
			prepareImage(tableDef.icons[3], this);
		    } catch (Throwable t) { t.printStackTrace(); }

			try {
			tableDef.icons[4] = Toolbox.getRasterImage(new URL(iconDir, tableDef.iconFiles[4]));
			prepareImage(tableDef.icons[4], this);
		    } catch (Throwable t) { t.printStackTrace(); }


            try{
                 sortIcons[0] = Toolbox.getRasterImage(new URL(iconDir, tableDef.sortFiles[0]));
                 sortIcons[1] = Toolbox.getRasterImage(new URL(iconDir, tableDef.sortFiles[1]));
                 prepareImage(sortIcons[0], this);
                 prepareImage(sortIcons[1], this);
             } catch (Throwable t) { t.printStackTrace(); }
    }


    public void setIconDir(URL iconDir) {
        this.iconDir = iconDir;
    } // setIconDir


    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    /**
     * The width covers all columns plus the scroll bar, so the header stays as wide as the body
     * including its vertical bar. The height is one row. The minimum and maximum sizes return the
     * same value, so layouts keep this size fixed.
     */
    public Dimension getPreferredSize() {
        return new Dimension(tableDef.getWidthAll()
                + scrollPane.getBarWidth(),
                tableDef.rowHeight);
    }


    /**
     * The model's TableDef replaces the one from the constructor. The sort highlight is cleared
     * because the old column index may not apply to the new data.
     */
    public void setItemListModel(ItemListModel tableData) {
        this.tableData = tableData;
        this.tableDef = tableData.getTableDef();
        highColumn = -1;
        repaint();
    }


    /**
     * Both paint and update go through the off-screen buffer.
     */
    public void paint(Graphics g) {
        update(g);
    }

    /*
     * Build an image in offImage w/ double-buffering and display it
     */
    public void update(Graphics gfx) {
        offImage = Toolbox.updateImageBuffer(offImage, getSize(), 50, this);
        // No buffer means nothing is drawn this time.
        if(offImage == null) return;
        int sw = getSize().width;
        int sh = getSize().height;
        Graphics g = offImage.getGraphics();

        // bg of whole header
        g.setColor(tableDef.bg);
        g.fillRect(0, 0, sw, sh);


        // bg of heading
        int w = sw;
        // Keeps the heading fill from going past the last column. Example: scroll x 100, header
        // width 400, total column width 450 gives w 350, so the fill covers x 100 to 450.
        if(scrollPane.getScrollPosition().x+w>tableDef.getWidthAll()) w= tableDef.getWidthAll()-scrollPane.getScrollPosition().x;
        g.setColor(tableDef.headingBG);
        g.fillRect(scrollPane.getScrollPosition().x, 0, w, sh);


        if(tableData != null) {

            paintRow(g);
            paintVLines(g);
            //horizontal line always painted
            g.drawLine(scrollPane.getScrollPosition().x, 0, scrollPane.getScrollPosition().x+w, 0);

        }

        gfx.drawImage(offImage, 0, 0, this);


        // The tooltip is drawn on the screen graphics after the buffer is copied, so it is not
        // part of offImage and disappears on the next plain update.
        if(this.paintToolTip && (colForToolTip>=0)){
            String colTitle=(String)tableDef.getColumnTitle(colForToolTip).getUserObject(manager.getCurrentGUILocale());
            FontMetrics met = gfx.getFontMetrics(g.getFont());
            int isSortCol=(this.highColumn==colForToolTip)?sortIcons[(twist)?0:1].getWidth(this):0;

            // The tooltip is shown only when the full title, its padding and any sort icon exceed
            // the column width, that is, when prepString would have cut the title.
            if(colTitle!=null&&isSortCol+met.stringWidth(colTitle)+2*tableDef.xPad>tableDef.getWidth(colForToolTip)){
            //paint tooltip
            int tooltipWidth=met.stringWidth(colTitle)+tableDef.xPad*2+1;
            // The x position is found the same way paintRow lays out columns: icon columns first,
            // then the widths of the columns before the hovered one.
            int xPos=0;

            if (tableDef.showCartColumn)  xPos+=tableDef.iconColumnWidth;
            if (tableDef.showNoteColumn)  xPos+=tableDef.iconColumnWidth;
            if (tableDef.showSubListCtrlColumn) xPos+= tableDef.iconColumnWidth;

            for ( int col=0;col<tableDef.getColumnCount()&&col<colForToolTip;col++){
                xPos+=tableDef.getWidth(col);
            }
            // Shifts the tooltip left by the amount it would overrun the table, but not past 0.
            // Example: xPos 400, tooltip 80 and total width 450 overrun by 30, so xPos becomes
            // 370.
            if(xPos+tooltipWidth>tableDef.getWidthAll()){
                xPos=xPos-Math.abs(tableDef.getWidthAll()-(xPos+tooltipWidth));
                if(xPos<0) xPos=0;
            }
            gfx.setColor(tableDef.tooltipBGColor);
            gfx.fillRect(xPos,0,tooltipWidth, tableDef.rowHeight);
            gfx.setColor(tableDef.headingGrid);
            gfx.drawRect(xPos,0,tooltipWidth, tableDef.rowHeight);
            gfx.setColor(tableDef.tooltipTextColor);
            gfx.drawString(colTitle,xPos+tableDef.xPad+2,tableDef.rowHeight-tableDef.yPad);
            gfx.setColor(tableDef.headingText);
        }
        }
        g.dispose();
    } // update

    /**
     * Draws a line at the left edge and after each icon column, then one at the left border of
     * every column inside the viewport. The loop stops at the first column beyond the viewport's
     * right edge, and a final line is drawn wherever the position ended.
     */
    protected void paintVLines(Graphics g) {
        int currXPos = 0;

        g.setColor(tableDef.headingGrid);

        // first
        g.drawLine(0, 0, 0, tableDef.rowHeight);

        if (tableDef.showCartColumn) {
            currXPos+=tableDef.iconColumnWidth;
            g.drawLine(currXPos, 0, currXPos, tableDef.rowHeight);
        }
        if (tableDef.showNoteColumn) {
            currXPos+=tableDef.iconColumnWidth;
            g.drawLine(currXPos, 0, currXPos, tableDef.rowHeight);
        }
        if (tableDef.showSubListCtrlColumn()) {
            currXPos+=tableDef.iconColumnWidth;
            g.drawLine(currXPos, 0, currXPos, tableDef.rowHeight);
        }

        for(int col=0; col<tableDef.getColumnCount(); col++) {

            if((currXPos < scrollPane.getViewportSize().width
                        + scrollPane.getScrollPosition().x)
                    &&(currXPos >= scrollPane.getScrollPosition().x)) g.drawLine(currXPos, 0,
                            currXPos,
                            getSize().height);
            else if(currXPos>=scrollPane.getViewportSize().width
                    + scrollPane.getScrollPosition().x) break;
            currXPos+=tableDef.getWidth(col);
        }

        // last
        g.drawLine(currXPos, 0, currXPos, getSize().height);
    } // paintVLines


    /**
     * Draws the icon-column headings, then each column marked visible. Hidden columns take no
     * width. The method returns at the first column that starts past the viewport's right edge.
     */
    protected void paintRow(Graphics g) {
        int currXPos = 0;

        if (tableDef.showCartColumn) {
            g.drawImage(tableDef.icons[2], currXPos + tableDef.xPad,
                    tableDef.yPad, this);
            currXPos += tableDef.iconColumnWidth;
        }

        if (tableDef.showNoteColumn) {
            g.drawImage(tableDef.icons[1], currXPos + tableDef.xPad,
                    tableDef.yPad, this);
            currXPos += tableDef.iconColumnWidth;
        }

        if (tableDef.showSubListCtrlColumn) {
            g.drawImage(tableDef.icons[3], currXPos + tableDef.xPad,
                    tableDef.yPad, this);
            currXPos += tableDef.iconColumnWidth;
        }

        //
        // paint and adjust strings
        //

        g.setColor(tableDef.headingText);
        FontMetrics met = g.getFontMetrics(g.getFont());

        for(int column=0; column<tableDef.getColumnCount(); column++) {
            if(tableDef.isVisible(column)) {
                int originalWidth=tableDef.getWidth(column);


                // A column is painted when it overlaps the viewport. Example: scroll x 200 and
                // viewport 300: a column spanning 150 to 250 is drawn, and one starting at 500
                // ends the loop.
                if((currXPos < scrollPane.getViewportSize().width
                            + scrollPane.getScrollPosition().x) && ((currXPos+originalWidth)>scrollPane.getScrollPosition().x)) { // dont try to paint what nobody will see
                    String colTitle = (String)tableDef.
                                      getColumnTitle(column).
                                      getUserObject(manager.getCurrentGUILocale());
                    // isIcon is read for the data locale. When it is TRUE, the title text is a
                    // path resolved against the document base, and that image is centred in the
                    // column.
                    if(Boolean.TRUE.equals(tableDef.isIcon(column)
                                .getUserObject(manager.getCurrentDataLocale()))) {
                        try {
                            Image i = Toolbox.getIcon(new URL(manager.getDocumentBase(),
                                    colTitle), true);
                            g.drawImage(i, currXPos
                                    +(tableDef.getWidth(column)-i.getWidth(null))/2, tableDef.yPad, this);
                        } catch(Throwable t) {
                            ((Module)TableModule.getTableModule(manager)).debug("Invalid URL "
                                    + "for table header icon: "
                                    + colTitle, "Error", t);
                        }
                    } else if(5
                            == tableDef.getColumnType(column)  && (colTitle==null|| "".equals(colTitle))) {
                        // preview col without title: draw the preview icon instead

                            g.drawImage(tableDef.icons[0],
                                        currXPos + tableDef.xPad,
                                        tableDef.yPad, this);

                    } else {
                        // normal string
                        //
                        // this checks for string width and will adjust it if it is too long (puts at the end "..").Start of string is always visible
                        //
                        String preppedString=prepString(column, met);



                        int xPos;
                        // The sort icon sits against the right padding, and the text is centred in
                        // the width left of it. Example: column at 100, width 120, icon 10, xPad
                        // 4: the icon goes at 206, and 40-pixel text starts at 100+55-20=135.
                        if(column==highColumn) { // paint sort icon for this column

                        Image sortIcon=sortIcons[(twist)?0:1];
                        int sortIconWidth=sortIcon.getWidth(this);
                        xPos=currXPos + originalWidth - tableDef.xPad-sortIconWidth;
                        g.drawImage(sortIcon, xPos, tableDef.yPad, this);
                        xPos=currXPos+(tableDef.getWidth(column)-sortIconWidth)/2-met.stringWidth(preppedString)/2;
                        }else
                        xPos=currXPos+tableDef.getWidth(column)/2- met.stringWidth(preppedString)/2;


                        // The baseline is the component's font size plus yPad.
                        g.drawString(preppedString
                                , xPos,
                                getFont().getSize() + tableDef.yPad);
                    }
                } else if(currXPos>=scrollPane.getViewportSize().width
                        + scrollPane.getScrollPosition().x)
                    return;
                currXPos+=originalWidth;
            }
        }
    } // paintRow


      /**
       * Shortens the title until it is narrower than the column minus both paddings, and minus the
       * sort icon for the sorted column. The first pass swaps the last character for "..". Each
       * later pass removes one more character before the "..". It stops once the text fits or is
       * just "..". Example: "Price" becomes "Pric..", "Pri..", "Pr..", "P.." and then "..". A null
       * title gives "".
       */
      protected String prepString(int column, FontMetrics met){

           LanguageData coltitle = tableDef.getColumnTitle(column);
                        String str=(String)coltitle.getUserObject(manager.getCurrentGUILocale());
                        int width=tableDef.getWidth(column);

                        if(highColumn==column) width=width-sortIcons[(twist)?0:1].getWidth(this);

                        String points="..";

                        if(str!=null){
     			   int strWidth = met.stringWidth(str);

            	                            while(strWidth>=width-2*tableDef.xPad&&!(str.startsWith(points))){

            	                              	 if(str.endsWith(points))str = str.substring(0, str.length()-3)+points;
            	                              	 else str = str.substring(0, str.length()-1)+points;
            	                        		        		 strWidth = met.stringWidth(str);
            	                        	}
                        }
                        else 	str="";
                        return str;


                }

    /**
     * Clears only the header's sort state and repaints; the model's row order is left as it is.
     */
    public void unsort() {
        this.highColumn=-1;
        this.twist=false;

        repaint();
    }

    // EVENTS
    public void mouseClicked(MouseEvent event) {
    }


    /**
     * Sort mode applies when the pointer is not on a column border. Clicks on one column alternate
     * the direction: a new column sorts with true, the second click with false, the third with
     * true again, and so on. The sort runs synchronously under a wait cursor, after which the
     * canvas is laid out and repainted. In resize mode the press only records the icon widths that
     * mouseDragged needs.
     */
    public void mousePressed(MouseEvent event) {
        if(dragColumn < 0) { // sort mode
            int col = tableDef.getColumn(event.getX());
            if((col < 0)||!(tableDef.isSortable(col))) return;
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            boolean upwards = (this.highColumn == col);
            if(upwards) {
                if(twist) {
                    upwards = false;
                    twist = false;
                } else {
                    twist = true;
                }
            } else {
                twist = false;
            }
            this.highColumn = tableDef.getColumn(event.getX());
            repaint();
            tableData.sort(this.highColumn,
                    !upwards,
                    manager.getCurrentDataLocale());
            setCursor(Cursor.getDefaultCursor());
            tableCanvas.doLayout();
            tableCanvas.repaint();
        }//sort
        else { //we are in resize mode
            //figure out widths of icons in order to enable correct resizing
            sortIconWidth= sortIcons[(twist)?0:1].getWidth(this);
            lastColumn=tableDef.getColumnCount()-1;
           dragColSortIconSpace=(dragColumn==highColumn)?sortIconWidth:0;
           lastColSortIconSpace=(lastColumn==highColumn)?sortIconWidth:0;
        }
    } // mousePressed

    /**
     * Runs after both sort and resize clicks. The canvas's scroll pane is laid out first. The
     * header's scroll pane is then set to the canvas's horizontal position so header and body line
     * up.
     */
    public void mouseReleased(MouseEvent event) {
       //the width of tableCanvas has changed, make it fit in scrollPane
      tableCanvas.scrollPane.doLayout();
      tableCanvas.repaint();

      //the scrollpanel's width changed as well, make it reflect the new position of table
      scrollPane.setScrollPosition(tableCanvas.scrollPane.getScrollPosition().x, 0);
      scrollPane.doLayout();
      scrollPane.repaint();
    } // mouseReleased

    public void mouseExited(MouseEvent event) {
        setCursor(Cursor.getDefaultCursor());
        // The repaint clears a tooltip that was drawn straight onto the screen.
        paintToolTip=false;
        repaint();
    }
    public void mouseEntered(MouseEvent event){
        paintToolTip=true;
    }

    // dragging: resize
    public void mouseDragged(MouseEvent event) {
            if(isSubTableHeader) return;

        if(dragColumn>-1) {
            // figure out left border offset of currently dragged col
            int offset=0;
            offset += (tableDef.showCartColumn) ? tableDef.iconColumnWidth:0;
            offset += (tableDef.showNoteColumn) ? tableDef.iconColumnWidth:0;
            offset += (tableDef.showSubListCtrlColumn()) ? tableDef.iconColumnWidth:0;
            for(int i=0; i<dragColumn; i++) {
                offset += tableDef.getWidth(i);
            }
                if(((event.getX() - offset-dragColSortIconSpace)>tableDef.minWidth)) {
                    tableDef.setWidthOf(dragColumn,
                            event.getX() - offset);
                    repaint();
                }
        }
    } // mouseDragged


    // change cursor near sizeable column borders and track the column for the tooltip
    public void mouseMoved(MouseEvent event) {
            if(isSubTableHeader) return;
        int x = event.getX();

        dragColumn = -1;
        int sum=0;

        sum += (tableDef.showCartColumn) ? tableDef.iconColumnWidth:0;
        sum += (tableDef.showNoteColumn) ? tableDef.iconColumnWidth:0;
        sum += (tableDef.showSubListCtrlColumn()) ? tableDef.iconColumnWidth:0;

        for(int col=0; col<tableDef.getColumnCount(); col++) {
            sum += tableDef.getWidth(col);
            if (tableDef.isSizeable(col)&&(( (sum-4<x) && (x< sum+4))
                    )) {
                dragColumn = col;
            }
        }
        if(dragColumn>-1) {
            setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
        } else {
            setCursor(Cursor.getDefaultCursor());
        }
        colForToolTip=tableDef.getColumn(event.getX());
        if(paintToolTip&&colForToolTip>=-1){
            Graphics sg=getGraphics();
            update(sg);
            sg.dispose();
        }
    } // mouseMoved


    /**
     * Redraws at once so that titles are read again for the new GUI locale.
     */
    public void changeGUILanguage() {
      update(getGraphics());
    } // changeGUILanguage

} // end class TableHeader
