/*
 * Runs TreeModel.staticSearch on its own thread, started by the constructor, and publishes the
 * hits as hash once the search ends.
 */
package com.quamefen.interparts.tree;

import java.util.Hashtable;

class SearchThread extends Thread {

  public volatile Hashtable hash=null;
  TreeNode root; boolean caseSensitive;
  int maxHits; String searchString, language, country, belowFolder;
  TreeModel atm;

  public SearchThread(TreeModel atm, TreeNode root, boolean caseSensitive, int maxHits, String searchString, String language, String country, String belowFolder) {
    this.atm=atm;
    this.root=root;this.caseSensitive=caseSensitive;this.maxHits=maxHits;this.searchString=searchString;
    this.language=language;this.country=country;this.belowFolder=belowFolder;
    start();
  }

  public void run() {
    // Hits fill a private table that is exposed only at the end, so a null hash means the search
    // is still running.
    Hashtable workHash=new Hashtable(20);
    atm.staticSearch(root,workHash,caseSensitive,maxHits,searchString,language,country,belowFolder);
    hash=workHash;
  }
}
