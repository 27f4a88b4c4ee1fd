/*
 * Holds the per-row state of a table item: the sub-tables attached to the row with their titles,
 * links and open flags, a note id, an optional preview component and multi-line cell text.
 * Sub-tables are built lazily. addSubTable stores a title, a link and a null slot, and the Table
 * is built from the link the first time the slot is opened. subTables, subTableTitles and
 * subTableExtlinks are parallel by index. setSuperTable should come before any opening, because
 * each new sub-table is given the super table. setMultiRowColCount must come before addMultiRowCol
 * and getMultiRowCell.
 */
package com.quamefen.interparts.table;

import com.quamefen.interparts.core.Multiline;
import com.quamefen.util.LanguageData;

import java.awt.Component;
import java.util.Vector;

public class TableRow {

    // VARIABLES
    private Item parentPart;
    private Table superTable = null;


    public TableRow(Item parentPart) {
        this.parentPart = parentPart;
    }

    public Vector subTableTitles = new Vector(5); // titles of the subtables, Vector of LanguageData objects
    public Vector subTableExtlinks = new Vector(5); // links of the subtables, Vector of Extlink objects
    private boolean subTableTitlesOpen = false; // whether the subtable titles are shown
    // Vector of Table objects, an entry stays null until the subtable is first opened
    public Vector subTables = new Vector(5);

    /**
     * open state per subtable
     */
    private boolean[] subTableOpen= new boolean[0];


    /**
       * returns true if subtables exist and if are open
       */
      public boolean shallPaintTitles() {
          // True only when at least one sub-table exists and the titles have been opened.
          if (hasSubTables() && subTableTitlesOpen)
              return true;
          else
              return false;
      }

      public int subTableCount(){
        return subTables.size();
        }


    public boolean hasSubTables(){
        if(subTables.size()>0) return true;
        else return false;
    }

    public boolean shallPaintSubTable(int listIdx) {
        return subTableOpen[listIdx];
    }

    public void setSuperTable(Table table){
        superTable=table;
    } // setSuperTable

    /** adds a new, closed subtable linked to the first of the given extlinks;
     * all subtables are reset to closed
     */
    public void addSubTable(LanguageData title, Vector extlinks){
        subTableTitles.addElement(title);
        // Only the first link is kept. An empty vector makes firstElement throw
        // NoSuchElementException.
        subTableExtlinks.addElement(extlinks.firstElement());
        subTables.addElement(null);
        subTableOpen=new boolean[subTables.size()];
        for(int i=0; i<subTableOpen.length;i++){
            subTableOpen[i]=false;
        }
    }

    public boolean isSubTableTitlesOpen(){

    return subTableTitlesOpen;
    }

    public boolean isSubTableOpen(int index){
            return subTableOpen[index];

    }

    /**
     * Opening shows the titles. When there is exactly one sub-table, it is also opened, built
     * first if needed and made visible. With several, only the titles appear. Closing hides every
     * built sub-table.
     */
    public void setSubTableTitlesOpen( boolean open) {

        if (open){
                       subTableTitlesOpen = true; //we open a subtable

        //if it is the first one and the only one just open it!
            if(subTableCount()==1){

                Table subtable;
                if(subTables.elementAt(0)==null){
                subtable = new Table(superTable, parentPart,
                    ((Extlink)subTableExtlinks.elementAt(0)).getA()); // inner link

                    subTables.setElementAt(subtable,0);
                }else subtable=(Table)subTables.elementAt(0);

                // Flagged open only once the subtable is in its slot, which the canvas reads.
                this.subTableOpen[0]=true;

                subtable.setVisible(true);
            }
        }else hideSubTabs();
    }

    /**
     * Hides the built sub-tables but leaves their open flags set, so openSubTable can show them
     * again. The parent canvas is laid out through the table in the last slot, and only when that
     * slot has been built.
     */
    private void hideSubTabs(){
        subTableTitlesOpen=false;
        Component c=null;
        for (int i=0; i<subTableOpen.length;i++){
             c=(Component)subTables.elementAt(i);
            if(c!=null)c.setVisible(false); // hide the subtable
        }
        if (c!=null)((Table)c).getParentTable().getTableCanvas().doLayout(); // re-layout the parent table's canvas
    }



    /**
     * An index out of range throws. Every sub-table flagged open is shown again first, which
     * restores them after hideSubTabs. The result is true when the target table already existed,
     * and false when it had to be built now or is flagged open with no table yet.
     */
    public boolean openSubTable(int index) {
        if(index<0 || index>=subTables.size()){
            throw new ArrayIndexOutOfBoundsException(index+" >= "+subTables.size());
        }

        boolean ret=false;
        subTableTitlesOpen=true;
        for (int i=0;i<subTables.size(); i++){
            if (subTableOpen[i] && subTables.elementAt(i)!=null) ((Component)subTables.elementAt(i)).setVisible(true);
        }
        if(!subTableOpen[index]){
            Component c=(Component)subTables.elementAt(index);
            if(c!=null){
                ret=true;
               c.setVisible(true);
            }else{//the subtable does not exist yet, so build it
                Table subtable = new Table(superTable, parentPart,
                ((Extlink)subTableExtlinks.elementAt(index)).getA());

            subTables.setElementAt(subtable,index);
            }
        // Flagged open only once the subtable is in its slot, which the canvas reads.
        subTableOpen[index]=true;
        }
        else if ((Component)subTables.elementAt(index)!=null) ret=true;
        return ret;
    }

    //with this you can find the subtable by the id of its extlink
      public int getIndexOfSubTable(String id){
            for(int i=0;i<subTableExtlinks.size();i++){
                if (((Extlink)subTableExtlinks.elementAt(i)).getID().equals(id)) return i;
            }
      return -1;
      }


      /**
       * An unknown id yields -1, which makes openSubTable throw.
       */
      public void openSubTable(String id){
             openSubTable(getIndexOfSubTable(id));
            }

//sets a subtable invisible
    public void closeSubTable(int index) {
        if(index<0 || index>=subTables.size()){
            return;
        }

        if(subTableOpen[index]){
            subTableOpen[index]=false;
                       Component c=(Component)subTables.elementAt(index);
                            if(c!=null){
                               c.setVisible(false);
                            }
                   }

    }

    public String noteID = null;

    public boolean hasNote() {
        return (noteID != null);
    } // hasNote


    public boolean shoppable() {
        return false;
    }

    public Multiline previewComponent;

    /**
     * One array of lines per column, or null for a single-line cell.
     */
    private String[][] multiRowRow;
    /**
     * Largest line count of any cell added so far. It starts at 1 and never decreases.
     */
    public int multiRowCount=1;

    public void setMultiRowColCount(int count) {
        // Reallocating drops every cell added before.
        multiRowRow=new String[count][];
    }

    // interpret \n and convert to String[]
    public void addMultiRowCol(int col, String string) {
        // Newlines are counted up to the next-to-last character, so a trailing newline adds no
        // row. Example: "a\nb" has 2 rows and splits into "a" and "b". "a\n" has 1 row and is
        // stored as null.
        int rows=1;
        for(int i=0; (string!=null)&&i<string.length()-1; i++){
            if(string.charAt(i)=='\n') rows++;
        }
       if(rows>this.multiRowCount) this.multiRowCount=rows;

       if(rows>1) {
           if(multiRowRow==null) throw new IllegalStateException("MultiRowRow not allocated");
           multiRowRow[col]=new String[rows];
           int i=0;
           int j=0;
           int index=0;
           while (j<string.length()){
           while(j<string.length() && string.charAt(j)!='\n') j++;
           multiRowRow[col][index++]=string.substring(i,(j++));
           i=j;
           }
       }
       else
           multiRowRow[col]=null;
    }

    public String[] getMultiRowCell(int col) {
        if(multiRowRow==null) throw new IllegalStateException("MultiRowRow not allocated");
        // Returns null for single-line cells.
        return multiRowRow[col];
    }

    /**
     * Hides the row's sub-tables and preview when the row is filtered; the open flags stay set.
     */
    public void handleFilter() {
        if (hasSubTables())   hideSubTabs();
        if(previewComponent!=null)  previewComponent.setVisible(false);
    }

    public void handleUnfilter() {
        if (hasSubTables()){
        }
    }

    /**
     * Drops the preview reference and empties the sub-table vectors. The tables themselves are not
     * hidden here.
     */
    public void cleanUp() {
        previewComponent=null;
        subTableExtlinks.removeAllElements();
        subTables.removeAllElements();
        subTableTitles.removeAllElements();
    }

} // TableRow
