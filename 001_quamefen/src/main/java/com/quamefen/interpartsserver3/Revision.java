/*
 * Supplies a fixed revision string for the server and holds no other state.
 */
package com.quamefen.interpartsserver3;

public class Revision {

  public static String getRevision() {
    return "3.0.21 $Revision: 1.13 $ $Date: 2007/08/02 12:25:47 $";
  }
}
