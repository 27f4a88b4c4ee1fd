/*
 * Carries one tree model notification: a type string, normally one of the constants below, plus
 * either the affected node or a source URL with an optional failure.
 */
package com.quamefen.interparts.tree;

import java.net.URL;

public class TreeModelEvent {
TreeNode node;
String type;
URL url;
Object o;
Throwable t;
public final static String NODES_INSERTED="nodes inserted";
public final static String NODES_REMOVED="nodes removed";
public final static String STARTED_LOADING="started loading";
public final static String FINISHED_LOADING="finished loading";
public final static String PARSING_ERROR="error parsing tree document";
public final static String LOADING_IO_ERROR="io error loading document";
public final static String LOAD_CHILDREN="load children";

  /**
   * Used for loading outcomes; the node stays null, so getNode returns null for these events.
   */
  public TreeModelEvent(String t, URL url, Throwable thr) {
  type=t;
  this.url = url;
  this.t=thr;
  }

  /**
   * Used for node changes; the URL and the throwable stay null.
   */
  public TreeModelEvent(String t, TreeNode n) {
  type=t;
  node=n;
  }

public Throwable getThrowable () { return t;
  
  }

  public String getType() {
  return type;
  }

  public TreeNode getNode() {
  return node;
  }

public URL getURL() { return url;
  }

  public String toString() {
  return type;
  }

}
