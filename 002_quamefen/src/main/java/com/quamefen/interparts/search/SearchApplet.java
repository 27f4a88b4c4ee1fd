/*
 * Applet that answers substring searches over an XML search index and returns the results as
 * escaped, query-string-like text. Calls from the page enter search, which hands the arguments to
 * a worker thread through shared fields and polls until realSearch has stored a result. On the
 * first search the index is loaded into searchHash, which maps field name to content to a chain of
 * IndexField nodes. destroy tears that structure down.
 */
package com.quamefen.interparts.search;

import com.quamefen.xml.XMLWrapper;

import java.applet.Applet;
import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import netscape.javascript.JSObject;

public class SearchApplet extends Applet implements Runnable {

  /**
   * Maps field name to a Hashtable of content value to head IndexField; null until the first
   * search loads it.
   */
  private Hashtable searchHash;

  private URL searchURL;

  private Color color;

  /**
   * Pending field name, expression and folder for the worker, plus searchR, the result that search
   * polls for; the worker clears the inputs after each query.
   */
  private String searchF = null;

  private String searchE = null;

  private String searchB = null;

  private String searchR = null;

  /**
   * Monitor the worker waits on; search and destroy notify it, to run a pending query or to stop.
   */
  private Object lock = new Object();

  private boolean running = true;

  /**
   * Worker loop: each wake-up runs a query only if an expression is pending, so the wake-up from
   * destroy just rechecks running and exits.
   */
  public void run() {
    synchronized (lock) {
      while (running) {
        try {
          if (searchE == null) {
            lock.wait();
          }
        } catch (InterruptedException ie) {
          ie.printStackTrace();
        }
        if (searchE != null) {
          searchR = realSearch(searchF, searchE, searchB);
          searchF = null;
          searchE = null;
          searchB = null;
        }
      }
    }
  }

  /**
   * Resolves the index location against the page's base URL, defaulting to data/searchindex.zip,
   * then sets the background and starts the worker.
   */
  public void init() {
    String searchindex = getParameter("searchindex");
    try {
      if (searchindex != null && !searchindex.equals("")) {
        searchURL = new URL(getDocumentBase(), searchindex);
      } else {
        searchURL = new URL(getDocumentBase(), "data/searchindex.zip");
      }
    } catch (MalformedURLException mue) {
      mue.printStackTrace(System.err);
    }
    try {
      // Colour is parsed as hex, so FF0000 gives red; a missing or non-hex value throws
      // NumberFormatException and falls back to white.
      int colorval = Integer.parseInt(getParameter("color"), 16);
      color = new Color(colorval);
    } catch (NumberFormatException e) {
      color = Color.white;
    }
    setBackground(color);
    new Thread(this).start();
  }

  /**
   * Runs the preload parameter as JavaScript in the browser window each time the applet starts.
   */
  public void start() {
    String preload = getParameter("preload");
    if (preload != null && !preload.equals("")) {
      JSObject window = JSObject.getWindow(this);
      window.eval(preload);
    }
  }

  /**
   * Stops the worker, then unlinks every chain node and nulls each reference's arrays so the
   * loaded index can be reclaimed.
   */
  public void destroy() {
    running = false;
    synchronized (lock) {
      lock.notifyAll();
    }
    if (searchHash != null) {
      Enumeration searchenum = searchHash.keys();
      while (searchenum.hasMoreElements()) {
        Hashtable fieldNameHash = (Hashtable)searchHash.get(searchenum.nextElement());
        if (fieldNameHash != null) {
          Enumeration fieldNameKeys = fieldNameHash.keys();
          while (fieldNameKeys.hasMoreElements()) {
            IndexField indexfield = (IndexField)fieldNameHash.get(fieldNameKeys.nextElement());
            IndexField previndexfield;
            Reference reference;
            do {
              reference = indexfield.reference;
              if (reference.names[0] != null) {
                for (int index = 0; index < reference.names.length; index++) {
                  reference.names[index] = null;
                  reference.contents[index] = null;
                }
              }
              indexfield.reference = null;
              previndexfield = indexfield;
              indexfield = indexfield.next;
              previndexfield.next = null;
            } while (indexfield != null);
          }
          fieldNameHash.clear();
        }
      }
      searchHash.clear();
      searchHash = null;
    }
  }

  /**
   * Keeps letters, digits and a fixed set of punctuation, and writes every other character as %u
   * plus four hex digits; a null string gives an empty result.
   */
  private static String escape(String str) {
    if (str == null) return "";
    StringBuffer sb = new StringBuffer();
    int sl = str.length();
    for (int i = 0; i < sl; i++) {
      char c = str.charAt(i);
      if ((c >= 'a' && c <= 'z')
          || (c >= 'A' && c <= 'Z')
          || (c >= '1' && c <= '9') 
          || c == '0'
          || c == '-' || c == '_'
          || c == '.' || c == '!' 
          || c == '~' || c == '*' 
          || c == '\''
          || c == '(' || c == ')' || c == ',' 
          || c == '/' || c == '?' 
          || c == ':' || c == '@' 
          || c == '+' || c == '$') {
        sb.append(c);
      } else {
        sb.append("%u");
        // Pads to four digits: a space, 0x20, gets two zeros and becomes %u0020; é, 0xE9, becomes
        // %u00e9, since toHexString uses lowercase.
        if (c <= 0x0FFF) {
          sb.append('0');
        }
        if (c <= 0xFF) {
          sb.append('0');
        }
        if (c <= 0xF) {
          sb.append('0');
        }
        sb.append(Integer.toHexString(c));
      }
    }
    return sb.toString();
  }

  public String search(String fieldName, String searchExpression) {
    return search(fieldName, searchExpression, "");
  }

  /**
   * Called from the page; blocks the caller, checking every 200 ms until the worker has set
   * searchR, which realSearch never leaves null.
   */
  public synchronized String search(String fieldName, String searchExpression, String belowFolder) {
    synchronized (lock) {
      searchF = fieldName;
      searchE = searchExpression;
      searchB = belowFolder;
      searchR = null;
      lock.notifyAll();
    }
    int tries = 0;
    while (searchR == null) {
      try {
        Thread.sleep(200);
        System.out.println(new StringBuffer().append("@search try: ").append(tries++).toString());
      } catch (InterruptedException ie) {
        ie.printStackTrace();
      }
    }
    return searchR;
  }

  /**
   * Matches the expression against every content key of the field and lists all references in
   * matching chains whose tree path contains belowFolder. Output starts with ColumnName0=ItemPath
   * and then ColumnName1..n, taken from the first match's field names. Each hit N then adds
   * ItemPathN and one entry per column, named after the field with N appended. Errors come back as
   * a single ErrorMessage entry.
   */
  public String realSearch(String fieldName, String searchExpression, String belowFolder) {
    System.out.println(new StringBuffer().append("<search fieldName=\"").append(fieldName).append("\" searchExpression=\"").append(searchExpression).append("\" belowFolder=\"").append(belowFolder).append("\">").toString());
    try {
      if (searchHash == null) {
        try {
          searchHash = new Hashtable(89, 0.4f);
          XMLWrapper xmlwrapper = XMLWrapper.getDefaultXMLWrapper();
          SearchListParser searchlistparser = new SearchListParser(searchHash);
          try {
            // Parse failures are only printed, so a broken index leaves whatever entries were read
            // before the error.
            xmlwrapper.parseFile(searchURL, searchlistparser);
          } catch (Throwable t) {
            t.printStackTrace();
          }
        } catch (Exception exc) {
          searchHash.clear();
          searchHash = null;
          return new StringBuffer().append("ErrorMessage=").append(escape(new StringBuffer().append("Could not process index: ").append(exc.getMessage()).toString())).toString();
        }
      }
      StringBuffer result = new StringBuffer();
      Hashtable fieldNameHash = (Hashtable)searchHash.get(fieldName);
      if (fieldNameHash == null) {
        return new StringBuffer().append("ErrorMessage=").append(escape(new StringBuffer().append("Unavailable Field: ").append(fieldName).toString())).toString();
      }
      Enumeration fieldNameHashKeys = fieldNameHash.keys();
      String[] fieldNamesSorting = null;
      // The leading slash is dropped because the folder is looked up as a substring of tree paths,
      // which may or may not start with one.
      if (belowFolder.startsWith("/")) {
        belowFolder = belowFolder.substring(1);
      }
      int resultCounter = 0;
      while (fieldNameHashKeys.hasMoreElements()) {
        String key = (String)fieldNameHashKeys.nextElement();
        if (isRequiredContent(searchExpression, key)) {
          IndexField indexfield = (IndexField)fieldNameHash.get(key);
          // Column order is fixed by the first matching key's first reference; later hits are
          // reported in that order, and their item paths always get a leading slash.
          if (fieldNamesSorting == null) {
            fieldNamesSorting = new String[indexfield.reference.names.length];
            System.arraycopy(indexfield.reference.names, 0, fieldNamesSorting, 0, fieldNamesSorting.length);
            result.append("ColumnName0=ItemPath");
            for (int index = 0; index < indexfield.reference.names.length; index++) {
              result.append("&ColumnName").append(index + 1).append("=").append(escape(indexfield.reference.names[index]));
            }
          }
          for (; indexfield != null; indexfield = indexfield.next) {
            if (isBelowFolder(indexfield.reference.treepath, belowFolder)) {
              String tp = indexfield.reference.treepath;
              if (tp == null) {
                // a reference with a url and no tree path is reported with its url
                tp = indexfield.reference.url;
              } else if (!tp.startsWith("/")) {
                tp = new StringBuffer().append('/').append(tp).toString();
              }
              result.append("&ItemPath").append(resultCounter).append("=").append(escape(tp));
              for (int index = 0; index < fieldNamesSorting.length; index++) {
                // find the position of the column's field within this reference
                int whichOne;
                for (whichOne = 0; whichOne < indexfield.reference.names.length && !indexfield.reference.names[whichOne].equals(fieldNamesSorting[index]); whichOne++) {
                }
                // Fields are looked up by name because references may list them in different
                // orders; a column this reference lacks gets a placeholder message.
                if (whichOne == indexfield.reference.names.length) {
                  result.append("&").append(fieldNamesSorting[index]).append(resultCounter).append("=").append(escape(new StringBuffer().append("Could not find field ").append(fieldNamesSorting[index]).toString()));
                } else {
                  result.append("&").append(fieldNamesSorting[index]).append(resultCounter).append("=").append(escape(indexfield.reference.contents[whichOne]));
                }
              }
              resultCounter++;
            }
          }
        }
      }
      System.out.println(new StringBuffer().append("Search: found ").append(resultCounter).append(" results").toString());
      return result.toString();
    } catch (Exception exc) {
      exc.printStackTrace();
      return new StringBuffer().append("ErrorMessage=").append(escape(new StringBuffer().append("Java Error: ").append(exc.getMessage()).toString())).toString();
    }
  }
  
  /**
   * Plain substring test, not a prefix test: below a/b matches x/a/b/c, and an empty or null
   * folder matches everything; a reference without a tree path is below no folder.
   */
  private final static boolean isBelowFolder(String treePath, String below) {
    if (below == null || "".equals(below)) return true;
    return treePath != null && treePath.indexOf(below) != -1;
  }

  /**
   * Case-insensitive substring match using German lowercasing, so expression Ventil matches
   * content Kugelventil; an empty expression matches every content.
   */
  private final static boolean isRequiredContent(String searchExpression, String content) {
    searchExpression = searchExpression.toLowerCase(Locale.GERMAN);
    content = content.toLowerCase(Locale.GERMAN);
    if (content.indexOf(searchExpression) != -1) {
      return true;
    }
    return false;
  }

}
