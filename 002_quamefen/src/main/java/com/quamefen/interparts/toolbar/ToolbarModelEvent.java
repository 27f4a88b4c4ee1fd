/*
 * Holds an event type string and an optional payload that ToolbarModel delivers to its observers.
 * The constants name the click events posted by the Toolbar and the NOTIFY_* events it listens
 * for, and receivers compare them with equals.
 */
package com.quamefen.interparts.toolbar;

/**
 * The <code>ToolbarModelEvent</code> class
 * wraps the possible types of events (see constants)
 * and possible corresponding data.
 */

public class ToolbarModelEvent
{

  // Statical stuff for all toolbar actions

  public static final String ZOOM_IN_CLICKED = "ZoomIn";

  public static final String ZOOM_OUT_CLICKED = "ZoomOut";

  public static final String FIT_TO_WINDOW_CLICKED = "FitToWin";

  public static final String FIT_TO_WIDTH_CLICKED = "FitToWidth";

  public static final String LENS_CLICKED = "Lens";

  public static final String FREESCALE_CLICKED = "FreeScale";

  public static final String BROWSE_NEXT_CLICKED = "NextImage";

  public static final String BROWSE_PREV_CLICKED = "PreviousImage";

  public static final String BROWSE_MAIN_CLICKED = "MainImage";

  /**
   * Its value must stay "ChangeImage", because ToolbarModule compares against that literal rather
   * than this constant.
   */
  public static final String CHANGE_IMAGE = "ChangeImage";

  public static final String NOTIFY_IMAGE_CHANGED = "ImageChanged";

  public static final String NOTIFY_IMAGE_LIST_CHANGED = "ImageListChanged";

  public static final String NOTIFY_BUTTON_STATES_CHANGED = "ButtonStatesChanged";


  /**
   * The payload is null for click events; receivers cast it to the type they expect.
   */
  Object object;

  String type;


  public ToolbarModelEvent(String type, Object object)
  {
    this.type = type;
    this.object = object;

  }

  /**
   * Same as passing null as the object.
   */
  public ToolbarModelEvent(String type)
  {
    this.type = type;
    this.object = null;
  }

  public String getType()
  {
    return type;
  }

  public Object getObject()
  {
    return object;
  }


} // EOF
