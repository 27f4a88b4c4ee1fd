/*
 * Matches when the non-null input contains the rule text anywhere.
 */
package com.quamefen.interparts.table.logcol;

public class SubstringRule implements Rule {
    
    public boolean compare(String input, String rule) {
        return (input!=null && input.indexOf(rule)!=-1);
    }
    
}
