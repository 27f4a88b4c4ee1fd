/*
 * SAX handler that fills the search table while an index document is parsed. Each reference
 * element creates a Reference, its indexfield elements add fields and register the reference under
 * field name and content, and the closing reference tag validates it. Text inside url or treepath
 * elements is routed to the current reference by the state field.
 */
package com.quamefen.interparts.search;

import java.util.Hashtable;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class SearchListParser implements DocumentHandler {

  private final int OUT_THERE = 0;
  private final int WITHIN_TREEPATH = 1;
  private final int WITHIN_URL = 2;

  /**
   * Tells characters which Reference property the current text belongs to.
   */
  private int state = OUT_THERE;

  private Hashtable searchHash;

  private Reference reference;

  String primaryKey;

  public SearchListParser(Hashtable aSearchHash) {
    searchHash = aSearchHash;
  }

  public void setDocumentLocator(Locator l) {
  }

  public void startDocument() {
  }

  public void endDocument() {
  }

  /**
   * indexfield, url and treepath elements are expected inside a reference, since they act on the
   * most recently created one.
   */
  public void startElement(String name, AttributeList attrs) {
    if (name.equalsIgnoreCase("index")) {
      primaryKey = attrs.getValue("pkey");
    } else if (name.equalsIgnoreCase("reference")) {
      reference = new Reference();
      reference.pvalue = attrs.getValue("pvalue");
    } else if (name.equalsIgnoreCase("url")) {
      state = WITHIN_URL;
    } else if (name.equalsIgnoreCase("treepath")) {
      state = WITHIN_TREEPATH;
    } else if (name.equalsIgnoreCase("indexfield")) {
      addIndexField(attrs.getValue("name"), attrs.getValue("content"));
    }
  }

  public void endElement(String name) throws SAXException {
    if (name.equals("index")) {
    } else if (name.equalsIgnoreCase("reference")) {
      reference.validate();
    } else if (name.equalsIgnoreCase("url")) {
      state = OUT_THERE;
    } else if (name.equalsIgnoreCase("treepath")) {
      state = OUT_THERE;
    } else if (name.equalsIgnoreCase("indexfield")) {
    }
  }

  /**
   * Each property accepts a single text chunk; a later call that finds it already set raises
   * SAXException, which aborts the parse.
   */
  public void characters(char[] buf, int offset, int len) throws SAXException {
    if (state == WITHIN_TREEPATH) {
      if (reference.treepath != null) {
        throw new SAXException(new StringBuffer().append("Search only accepts one TreePath in index. Secondary given TreePath: ").append(new String(buf, offset, len)).toString());
      }
      reference.treepath = new String(buf, offset, len);
    } else if (state == WITHIN_URL) {
      if (reference.url != null) {
        throw new SAXException(new StringBuffer().append("Search only accepts one URL in index. Secondary given URL: ").append(new String(buf, offset, len)).toString());
      }
      reference.url = new String(buf, offset, len);
    }
  }

  public void ignorableWhitespace(char[] buf, int offset, int len) {
  }

  public void processingInstruction(String target, String data) {
  }

  /**
   * A null content is stored as an empty string. Nodes sharing a content form one chain: the first
   * stays as the table's head and later ones are inserted right after it, so references A, B, C
   * with equal content give the chain A, C, B.
   */
  private void addIndexField(String name, String content) {
    if (content == null) content = "";
    reference.addField(name, content);
    Hashtable namehash = (Hashtable)searchHash.get(name);
    if (namehash == null) {
      namehash = new Hashtable();
      searchHash.put(name, namehash);
    }
    IndexField indexfield = new IndexField();
    indexfield.reference = reference;
    Object contentreference = namehash.get(content);
    if (contentreference == null) {
      namehash.put(content, indexfield);
    } else {
      IndexField indexfieldreference = (IndexField)contentreference;
      indexfield.next = indexfieldreference.next;
      indexfieldreference.next = indexfield;
    }
  }

}
