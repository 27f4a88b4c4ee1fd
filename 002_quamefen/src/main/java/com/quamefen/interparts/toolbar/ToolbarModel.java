/*
 * Acts as the hub for toolbar events: each method wraps its argument in a ToolbarModelEvent and at
 * once notifies all registered observers, which are the Toolbar and the ToolbarModule.
 */
package com.quamefen.interparts.toolbar;

import com.quamefen.util.Toolbox;

import java.util.Observable;
import java.util.Vector;

public class ToolbarModel extends Observable
{
  /**
   * Sets and notifies Observers with a complete
   * <code>ToolbarModelEvent</code />
   */

  public void
  setChanged(ToolbarModelEvent tme)
  {
    // Observable.notifyObservers does nothing unless the changed flag is set, and it clears the
    // flag afterwards, so each call delivers exactly one event.
    super.setChanged();

    this.notifyObservers(tme);
  }

  /**
   <p>Converts the argument to a <tt>ToolbarModelEvent</tt> of
   <code>type <tt>ToolbarModelEvent.NOTIFY_BUTTON_STATES_CHANGED</tt>
   information</code>. The String is a concatenation of encoded buttons and their status
   (on or disabled, otherwise the buttons are just enabled.

   @param s A String containing possible toggle states, e.g.
   <tt>zoomin=disabled&zoomout=on&</tt>
   */
  public void
  buttonStatesChanged(String s)
  {
    // The string is passed on unparsed; Toolbar.buttonsChanged splits it into name and state
    // pairs.
    ToolbarModel.this.setChanged(
         new ToolbarModelEvent (ToolbarModelEvent.NOTIFY_BUTTON_STATES_CHANGED, s));
  }

  /**
   <p>Converts the argument to a <tt><a
   href="com.quamefen.interparts.toolbar.ToolbarModelEvent.html">ToolbarModelEvent</a></tt> of
   <code>type <tt>ToolbarModelEvent.NOTIFY_IMAGE_LIST_CHANGED</tt>
   information</code>.

   @param v A Vector containing image names as Strings.
   */

  public void
  setImageListChanged(Vector v)
  {
    // The Toolbar reads the names as one "&"-separated string of JavaScript-escaped names.
    StringBuffer names = new StringBuffer();
    for (int i = 0; i < v.size(); i++)
      names.append(i > 0 ? "&" : "").append(Toolbox.jsEscape((String) v.elementAt(i)));
    ToolbarModel.this.setChanged(
        new ToolbarModelEvent (ToolbarModelEvent.NOTIFY_IMAGE_LIST_CHANGED, names.toString()));
  }

  /**
   <p>Converts the argument to a <tt><a
   href="com.quamefen.interparts.toolbar.ToolbarModelEvent.html">ToolbarModelEvent</a></tt> of
   <code>type <tt>ToolbarModelEvent.NOTIFY_IMAGE_CHANGED</tt>
   information</code>.
   Known values for the String argument are <em>name of image file</em>.

   @param s The image name that has been set, e.g. newcrowd.jpg
   */
  public void
  imageChanged(String s)
  {
      // Observers receive the name unchanged; the Toolbar selects the list entry with that text.
      ToolbarModel.this.setChanged(
          new ToolbarModelEvent (ToolbarModelEvent.NOTIFY_IMAGE_CHANGED, s));
  }

} // EOF
