/*
 * Matches when the input is non-null and exactly equal to the rule text.
 */
package com.quamefen.interparts.table.logcol;

public class EqualsRule implements Rule {
    
    public boolean compare(String input, String rule) {
        return (input!=null && input.equals(rule));
    }
    
}
