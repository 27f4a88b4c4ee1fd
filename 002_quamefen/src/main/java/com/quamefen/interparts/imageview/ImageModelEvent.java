/*
 * Carries one ImageModel notification to its observers: a type, passed as Object and matching one
 * of the string constants, an optional payload such as an image URL string, a Float scale factor,
 * or a hotspot ID or vector of IDs, plus the sender and flags for exclusive selection and
 * centering.
 */
package com.quamefen.interparts.imageview;

public class ImageModelEvent {

  public static final String HOTSPOT_SELECTION_CHANGED = "HotspotSelectionChanged";
  public static final String FREESCALE_ON = "FreeScaleOn";
  public static final String FREESCALE_OFF = "FreeScaleOff";
  public static final String LENS_ON = "LensOn";
  public static final String LENS_OFF = "LensOff";
  public static final String ZOOM_FIT_TO_WINDOW = "FitToWindow";
  public static final String ZOOM_FIT_TO_WIDTH = "FitToWidth";
  public static final String ZOOM_IN = "ZoomIn";
  public static final String ZOOM_OUT = "ZoomOut";
  public static final String CHANGE_IMAGE = "ChangeImage";
  public static final String HOTSPOT_LOADING_FINISHED = "HotspotLoadingFinished";
  public static final String CLEAR_IMAGE_VIEW = "ClearImageView";
  public static final String NO_IMAGE_SPECIFIED = "NoImageSpecified";
  public static final String LOADING_ERROR = "LoadingError";
  public static final String PARSING_ERROR = "ParsingError";
  public static final String HOTSPOT_HOVERED = "HotspotHovered";

  private String sender;
  private Object object;
  private Object type;
  private boolean exclusive;
  private boolean centerSelection = false;

  /**
   * Without a sender the event always counts as exclusive and does not center the selection.
   */
  public ImageModelEvent(Object eventType, Object object) {
    this(null, eventType, object, true);
  }

  /**
   * Only this form can request centering; the sender stays null.
   */
  public ImageModelEvent(Object eventType, Object object, boolean centerSelection) {
    this(null, eventType, object, true);
    this.centerSelection = centerSelection;
  }

  /**
   * The only form that carries a sender and a chosen exclusive flag; the selection add and remove
   * methods use it.
   */
  public ImageModelEvent(String sender, Object eventType, Object object, boolean exclusive) {
    this.sender = sender;
    type = eventType;
    this.object = object;
    this.exclusive = exclusive;
  }

  public boolean isExclusive() {
    return exclusive;
  }

  public boolean centerSelection() {
    return centerSelection;
  }

  public String getSender() {
    return sender;
  }

  public Object getType() {
    return type;
  }

  public Object getObject() {
    return object;
  }
}
