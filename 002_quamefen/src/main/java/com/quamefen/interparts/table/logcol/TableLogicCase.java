/*
 * Holds one rule from the column-logic XML: which column to read, the value and Rule to test it
 * with, and the display, shop and event settings applied on a match. The parser first fills
 * rowProperties with raw strings, then prepare() converts them into the public typed fields and
 * drops the map. All properties must therefore be stored before prepare, and rowProperties is null
 * afterwards.
 */
package com.quamefen.interparts.table.logcol;

import com.quamefen.util.Toolbox;

import java.awt.Color;
import java.util.Hashtable;

public class TableLogicCase {
    
    private String colId = null;
    private String detectValue = null;
    private Rule rule;
    /**
     * Package-private scratch map written by TableLogic's parser; it is null once prepare has run.
     */
    Hashtable rowProperties = new Hashtable(5, 0.9f);
    
    public String columnName = null;
    public Color bgColor = null;
    public Color fgColor = null;
    public String fontName = null;
    public String fontStyle = null;
    public boolean displayText = true; // display/hide text cell
    /**
     * The value -1 means no fontsize attribute was given.
     */
    public int fontSize = -1;
    
    /**
     * Starts at the document default passed to the constructor; a shop element overrides it during
     * prepare.
     */
    public boolean shop;
    
    /**
     * Keyed by event type; a repeated type keeps the last action. Hashtable rejects null keys and
     * values, so an event element missing type or action throws.
     */
    public Hashtable events = new Hashtable(3, 0.9f);
    
    public void addEvent(String type, String action) {
        events.put(type, action);
    }
    
    public String getEventAction(String type) {
        return (String)events.get(type);
    }
    
    public String getColId() {
        return colId;
    }
    public void setColId(String colId) {
        this.colId = colId;
    }
    
    public String getDetectValue() {
        return detectValue;
    }
    public void setDetectValue(String detectValue) {
        this.detectValue = detectValue;
    }
    
    /**
     * A null or "equals" rule gives EqualsRule. Any unrecognised name, such as "contains", falls
     * through to SubstringRule.
     */
    public void setRule(String rule) {
        // poss. rule = equals | notempty | empty | substring
        if (rule==null || rule.equals("equals")) {
            this.rule = new EqualsRule();
        } else if (rule.equals("notempty")) {
            this.rule = new NotEmptyRule();
        } else if (rule.equals("empty")) {
            this.rule = new EmptyRule();
        } else {
            this.rule = new SubstringRule();
        }
    }
    
    public boolean matchesRule(String colValue) {
        // The cell value is the input and the detect value is the rule text, so Empty and NotEmpty
        // rules ignore detectValue.
        return this.rule.compare(colValue, this.detectValue);
    }
    
    void prepare() {
        this.columnName = (String)rowProperties.get("columnname");
        this.fgColor = Toolbox.stringToColor((String)rowProperties.get("fgcolor"));
        this.bgColor = Toolbox.stringToColor((String)rowProperties.get("bgcolor"));
        this.fontName = (String)rowProperties.get("fontname");
        this.fontStyle = (String)rowProperties.get("fontstyle");
        if (rowProperties.get("fontsize")!=null)
            this.fontSize = Integer.parseInt((String)rowProperties.get("fontsize"));
        if (rowProperties.get("shop")!=null)
            this.shop = ((Boolean)rowProperties.get("shop")).booleanValue();
        if (rowProperties.get("displaytext")!=null)
            this.displayText = new Boolean((String)rowProperties.get("displaytext")).booleanValue();
        
        rowProperties.clear();
        // After this the case cannot be prepared again, since a second call would dereference
        // null.
        rowProperties = null;
    }
    
    TableLogicCase(boolean shopdefault) {
        this.shop = shopdefault;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("TableLogicCase:[colId=").append(colId).append(",detectValue=").append(detectValue);
        sb.append(",bgColor=").append(bgColor).append(",fgColor=").append(fgColor);
        sb.append(",shop=").append(shop);
        sb.append("]");
        return sb.toString();
    }
}
