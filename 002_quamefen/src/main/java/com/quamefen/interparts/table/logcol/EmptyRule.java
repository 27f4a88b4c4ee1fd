/*
 * Matches when the input is null or has no characters, and ignores the rule text.
 */
package com.quamefen.interparts.table.logcol;

public class EmptyRule implements Rule {
    public boolean compare(String input, String rule) {
        return (input==null || input.length()==0);
    }
}
