/*
 * Tests a cell value (input) against a case's detect value (rule).
 */
package com.quamefen.interparts.table.logcol;

public interface Rule {
    
    public boolean compare(String input, String rule);
    
}
