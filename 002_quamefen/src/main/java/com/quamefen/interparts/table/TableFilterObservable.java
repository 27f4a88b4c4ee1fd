/*
 * Adds nothing to java.util.Observable, so observers register and are notified exactly as in the
 * base class.
 */
package com.quamefen.interparts.table;

import java.util.Observable;

public class TableFilterObservable extends Observable{
}
