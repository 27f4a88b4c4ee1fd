/*
 * Reads column-logic XML from a URL into an ordered list of TableLogicCase objects, then answers
 * per-row questions from it: whether a row may be shopped, and which action an event triggers. The
 * inner SAX DocumentHandler keeps the current column id, rule and detect value across elements, so
 * nested elements inherit them. Both queries walk the cases in list order. For each case they find
 * its column in the list's table definition, read that row's value, and return the answer of the
 * first case whose rule matches.
 */
package com.quamefen.interparts.table.logcol;

import com.quamefen.interparts.table.ItemListModel;
import com.quamefen.xml.XMLWrapper;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;

public class TableLogic {
    
    private Vector cases = new Vector();
    /**
     * Set true only by a logiccolumns element with shop="always". It is passed to every case
     * created afterwards as that case's starting shop value.
     */
    public boolean shopAllowDefault = false;
    
    /**
     * If parsing fails, the exception is printed and the object keeps whatever cases were added
     * before the failure.
     */
    public TableLogic(URL url) {
        XMLWrapper xmlWrapper= XMLWrapper.getDefaultXMLWrapper();
        
        try {
            xmlWrapper.parseFile(url, new LogColParser());
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }

    public Enumeration getBTableLogicCases() {
        return cases.elements();
    }
    
    class LogColParser implements DocumentHandler {
        
        /**
         * The case opened by the last case element. The rowattr, shop and event elements write
         * into it, so they must come after a case start or c is null.
         */
        private TableLogicCase c;
        
        public void startDocument() {}
        public void endDocument() {}
        public void ignorableWhitespace(char[] ch,int start, int length) {}
        public void processingInstruction(String target, String data) {}
        public void setDocumentLocator(Locator l) {}
        public void characters(char ch[], int start, int length) {}
        
        /**
         * These are not reset at a case's end tag, so a later cellattr inherits the last case's
         * column, rule and detect value.
         */
        private String colId = "";
        private String curRule = null;
        private String curDetVal = null;
        
        public void startElement(String tag, AttributeList attList) {
            if (tag.equals("logiccolumns")) {
                // set overall logic
                if (attList.getValue("shop")!=null && attList.getValue("shop").equals("always")) {
                    shopAllowDefault = true;
                }
            } else if (tag.equals("column")) {
                // new one
                colId = attList.getValue("id");
                // take over id
            } else if (tag.equals("case")) {
                // new one
                c = new TableLogicCase(shopAllowDefault);
                // Copy the enclosing column's id so the case knows which field to read.
                c.setColId(colId); 
                // take over id
                c.setDetectValue(curDetVal=attList.getValue("value"));
                // The raw rule and value are also kept in curRule and curDetVal for cellattr
                // elements inside this case.
                c.setRule(curRule=attList.getValue("rule"));
            } else if (tag.equals("rowattr")) {
                // Several rowattr elements merge into the same map, and a repeated attribute keeps
                // the last value.
                storeDefinedRowAttrs(attList, c.rowProperties);
            } else if (tag.equals("cellattr")) {
                // A cellattr becomes its own case, prepared and added at once. Inside a case
                // element it therefore lands ahead of that case, which is added only at the end
                // tag.
                TableLogicCase x = new TableLogicCase(shopAllowDefault);
                x.setColId(colId);  // take over current col id
                x.setDetectValue(curDetVal);
                x.setRule(curRule);
                storeDefinedRowAttrs(attList, x.rowProperties);
                x.prepare();
                TableLogic.this.cases.addElement(x);
            } else if (tag.equals("shop")) {
                // Only "no" or "false" deny shopping; any other value, or a missing allow
                // attribute, allows it.
                if (attList.getValue("allow")!=null && (attList.getValue("allow").equals("no")||attList.getValue("allow").equals("false")))
                    c.rowProperties.put("shop", Boolean.FALSE);
                else
                    c.rowProperties.put("shop", Boolean.TRUE);
            } else if (tag.equals("event")) {
                // save event type and its action
                c.addEvent(attList.getValue("type"), attList.getValue("action"));
            }
        }
        
        public void endElement(String tag) {
            // prepare turns the collected strings into typed fields before the case becomes
            // visible to the queries.
            if (tag.equals("case")) {
                c.prepare();
                TableLogic.this.cases.addElement(c);
            }
        }
    }
    
    /**
     * Copies only these seven attributes, as strings, and silently ignores any others.
     */
    private void storeDefinedRowAttrs(AttributeList attList, Hashtable rowProps) {
        String[] attribs = {"bgcolor", "fgcolor", "fontname", "fontstyle", "fontsize", "columnname", "displaytext"};
        for (int i=0;i<attribs.length;i++) {
            if (attList.getValue(attribs[i])!=null)
                rowProps.put(attribs[i], attList.getValue(attribs[i]));
        }
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("TableLogic:[shopAllowDefault=").append(shopAllowDefault).append(",cases:{\n");
        for (int i=0;i<cases.size();i++) {
            sb.append((new StringBuffer()).append(cases.elementAt(i).toString()).append(",\n").toString());
        }
        sb.append("}]");
        return sb.toString();
    }
    
    /* Public method test if a row is allowed to shop
     */
    public boolean partShoppableAtRow(int row, ItemListModel list, String language) {
        return partShoppableAtRow(row,list,language,false);
    }
    
    /**
     * The unfiltered flag chooses which of the list's two value accessors reads the cell. With no
     * matching case, the result is the document default.
     */
    public boolean partShoppableAtRow(int row, ItemListModel list, String language, boolean unfiltered) {
        boolean result = this.shopAllowDefault;
        
        Enumeration cases = this.getBTableLogicCases();
        while (cases.hasMoreElements()) {
            TableLogicCase aCase = (TableLogicCase)cases.nextElement();
            // Cases whose shop equals the default cannot change the result, so they are skipped.
            // With default false and cases [A shop=false, B shop=true], only B is tested, and a
            // match returns true.
            if (aCase.shop==shopAllowDefault)
                continue;
            try {
                int fieldIdx = list.getTableDef().getIndexOfField(aCase.getColId());
                // A column the table definition does not know is skipped rather than treated as a
                // mismatch.
                if (fieldIdx==-1)
                    continue;
                String colVal = unfiltered ? list.getStringValueUnfilteredNullIsNullAt(row, fieldIdx, language)
                                   : list.getStringValueAtNullIsNull(row, fieldIdx, language);
                
                if (aCase.matchesRule(colVal)) {
                    return aCase.shop;
                }
            } catch (Exception e) {
                // A failing case is logged and the loop moves on to the next case.
                System.out.println((new StringBuffer()).append("BTableCanvas:LogCols Err: Col:").append(aCase.getColId()).append(",Detect:").append(aCase.getDetectValue()).toString());
            }
        }
        return result;
    }
    
    /**
     * Returns the action of the first matching case that defines eventType, or null if none does.
     * Cell values here are always read with the filtered accessor.
     */
    public String getEventAction(int row, ItemListModel list, String language, String eventType) {
        Enumeration cases = this.getBTableLogicCases(); 
        
        while (cases.hasMoreElements()) {
            TableLogicCase aCase = (TableLogicCase)cases.nextElement();
            if (aCase.getEventAction(eventType)==null)  
                continue;
            
            try {
                int fieldIdx = list.getTableDef().getIndexOfField(aCase.getColId());
                if (fieldIdx==-1)
                    continue;
                
                String colVal = list.getStringValueAtNullIsNull(row, fieldIdx, language);
                
                if (aCase.matchesRule(colVal)) {
                    String action = aCase.getEventAction(eventType);
                    // "jump" and "jumpid" get the case's column id appended. For column id "part",
                    // "jump" becomes "jump:part".
                    if ("jump".equals(action)) {
                        return (new StringBuffer()).append("jump:").append(aCase.getColId()).toString();
                    } else if ("jumpid".equals(action)) {
                        return (new StringBuffer()).append("jumpid:").append(aCase.getColId()).toString();
                    }
                    return action;
                }
            } catch (Exception e) {
                System.out.println((new StringBuffer()).append("BTableCanvas:LogCols Err: Col:").append(aCase.getColId()).append(",Detect:").append(aCase.getDetectValue()).toString());
            }
        }
        return null;
    }
}
