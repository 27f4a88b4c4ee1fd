/*
 * Holds one indexed item: its pvalue, its tree path or URL, and parallel name and content arrays.
 * These arrays are filled from class-wide vectors, which the constructor empties and validate
 * copies out, so each Reference must be validated before the next one is built.
 */
package com.quamefen.interparts.search;

import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * Represents a full insert inside a search index.
 */
public class Reference {

  private static Vector namesStatic;
  private static Vector contentsStatic;

  static {
    namesStatic = new Vector(256, 256);
    contentsStatic = new Vector(256, 256);
  }

  String pvalue;

  String treepath;
  String url;

  String[] names;
  String[] contents;

  void addField(String name, String content) {
    namesStatic.addElement(name);
    contentsStatic.addElement(content);
  }

  /**
   * Needs a tree path or URL. Fields added since construction end up at matching indexes in names
   * and contents.
   */
  void validate() throws SAXException {
    if (treepath == null && url == null) {
      throw new SAXException("The reference is malformed (URL or TreePath required)");
    }
    names = new String[namesStatic.size()];
    namesStatic.copyInto(names);
    contents = new String[contentsStatic.size()];
    contentsStatic.copyInto(contents);
  }

  Reference() {
    namesStatic.removeAllElements();
    contentsStatic.removeAllElements();
  }

  public String toString() {
    return new StringBuffer().append("Reference[pvalue=").append(pvalue).append("]").toString();
  }

}
