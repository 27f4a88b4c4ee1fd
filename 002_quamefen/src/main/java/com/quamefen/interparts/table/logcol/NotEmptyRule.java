/*
 * Matches when the input is non-null and has at least one character.
 */
package com.quamefen.interparts.table.logcol;

public class NotEmptyRule implements Rule {
    public boolean compare(String input, String rule) {
        return (input!=null && input.length()>0);
    }
}
