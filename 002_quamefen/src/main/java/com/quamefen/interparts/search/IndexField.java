/*
 * Singly linked chain node tying one index entry to the Reference it came from.
 */
package com.quamefen.interparts.search;

public class IndexField {

  IndexField next;
  Reference reference;

}
