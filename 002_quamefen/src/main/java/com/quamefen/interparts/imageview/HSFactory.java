/*
 * Builds a rectangle, round-rectangle or ellipse hotspot for a given bounding box, choosing the
 * type from the shape string the factory holds. Matching is exact and case-sensitive: only
 * "Ellipse" and "RoundRect" select those types, any other value, the empty string included, yields
 * a RectangleHS, and a null shape makes generateHotspot throw NullPointerException.
 */
package com.quamefen.interparts.imageview;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * Factories produce objects (hotspots) 
 */
public class HSFactory {

	/**
	 * which type of hotspot to use
	 */
	private String hotspotShape="";
	
	HSFactory(String hotspotShape) {
		this.hotspotShape = hotspotShape;
	}
	
	/**
	 * sets the chosen hotspot shape
	 * @param	hotspotShape	shape of the hotspot
	 */
	public void setHotspotShape(String hotspotShape) {
		this.hotspotShape = hotspotShape;
	}
	
	/**
	 * gives back the chosen hotspot shape
	 * @return hotspot shape
	 */
	public String getHostspotShape() {
		return hotspotShape;		
	}

  /**
   * constructs and returns a hotspot
   * @param   key    the id of the hotspot
   * @param   href   the original click string of the hotspot
   * @param   color  the selected color of the hotspot
   * @param   rect   the hotspot's bounding box
   */  
  public Hotspot generateHotspot(String key, String href, Color color, Rectangle rect) 
  {
    Hotspot hotspot;
    // rect is stored by reference, so later changes to it by the caller move the hotspot.
    if (hotspotShape.equals("Ellipse")) 
		{
      hotspot = new EllipseHS(key,href,color);
			((EllipseHS) hotspot).normR=rect;
	}
	  else if (hotspotShape.equals("RoundRect")) 
		{
      hotspot = new RoundRectHS(key,href,color);
			((RoundRectHS) hotspot).normR=rect;
    }
    else 
		{
      hotspot = new RectangleHS(key,href,color);
			((RectangleHS) hotspot).normR=rect;
    }
	return hotspot;
  }
	
}
