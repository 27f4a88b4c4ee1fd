/*
 * Holds the state of one displayed image (its hotspots, which of them are selected or hovered, the
 * zoom factors and the lens and free-scale modes) and reports every change to Observers as an
 * ImageModelEvent. loadImage starts a load: plain images announce ChangeImage at once, while HD3
 * files go to the HD3Parser, and parsingStateChanged later reads its results by state bits to
 * choose an image and install the parsed hotspots. Clicks and hover calls resolve coordinates or
 * IDs to Hotspot objects in the shared hotspots vector and fill the selected and highlighted
 * vectors, which the paint methods draw into a viewport pixel array. Zoom calls move
 * currentScaleFactor between the fit-to-window and maximum factors, snapping near both ends. Link,
 * selection, double-click and hover events also go out as module events through the
 * ImageViewModule looked up via the Manager.
 */
package com.quamefen.interparts.imageview;

import com.quamefen.interparts.core.Manager;
import com.quamefen.interparts.core.Module;
import com.quamefen.util.Toolbox;

import java.awt.Color;
import java.awt.Dimension;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Vector;

/**
 * Stores all the Data of the image.
 */
public class ImageModel extends Observable {

  /**
   * Used only to look up the ImageViewModule through which module events and debug output are
   * sent.
   */
  private Manager manager;

  public ImageModel(Manager manager) {
    this.manager = manager;
  }

  /**
   * Class which takes care of parsing HD3 files
   */
  public HD3Parser hD3Parser = new HD3Parser(this);

  /**
   * All hotspots on this image.
   */
  private Vector hotspots;

  /**
   * All current highlighted (Individual) hotspots.
   * This field can be seen as a buffer of hotspots.
   */
  private Vector highlightedHotspots = new Vector(6);

  /**
   * All current hightlighted (marked) hotspots.
   * This field stores pointers to the according hotspots
   * stored in the hotspots field.
   */
  private Vector selectedHotspots = new Vector(20);

  /**
   * All available images in different sizes.
   * This is only loaded, when images are available as HD3.
   */
  public Vector imageURLs = null;

  /**
   * All available image-sizes in the same order as the imageURLs.
   * This is only loaded, when images are available as HD3.
   */
  public Vector imageDimensions = null;

  /**
   * The size of the image (in pixels without scaling).
   */
  public int globalX = 1000, globalY = 1000;

  /**
   * The color of the image's background.
   */
  public Color background = Color.white;

  /**
   * Set by loadImage on every load, HD3 or not, and read back through the package-private getters.
   */
  private URL currentImageURL = null;
  private String currentImageType = null;

  /**
   * This is the flag indicating, that the free scaling mode is active.
   */
  private boolean freeScaleActive = false;

  /**
   * Can the current picture be free-scaled?
   */
  private boolean canFreeScale = true;

  /**
   * This is the flag indicating, that the magnifying glass is active.
   */
  private boolean lensActive = false;

  /**
   * Starts at -1, below every positive factor, until a zoom or fit call assigns a real value;
   * zoom(boolean) and the lens and free-scale checks compare against it.
   */
  private float currentScaleFactor = -1f;

  /**
   * This is the lens factor used by the lens to render the image.
   * Currently this parameter can not be changed during run-time.
   */
  private float lensFactor = 2f;

  /**
   * Never changed after construction, while maxScaleFactor is replaced by setMaxScaleFactor and
   * setZoomScalar; getDefaultMaxScaleFactor exposes it.
   */
  private float defaultMaxScaleFactor = 2f;
  private float maxScaleFactor = defaultMaxScaleFactor;
  /**
   * Zoom-out snaps to this value; setFitToWindowScaleFactor keeps it equal to the fit-to-window
   * factor.
   */
  private float minScaleFactor = 1f;
  private float fitToWindowScaleFactor = 1f;
  private float fitToWidthScaleFactor = 1f;

  /**
   * Each zoom(boolean) step multiplies or divides the current factor by this value; both snap
   * limits depend on it, so changing it must recompute them.
   */
  private float zoomScalar = 1.25f;

  /**
   * Zooming in to a factor at or above this limit snaps to the maxScaleFactor.
   */
  private float almostMaxLimit = maxScaleFactor * (1f + 1f/zoomScalar) / 2f;

  /**
   * Zooming out to a factor at or below this limit snaps to the minScaleFactor,
   * so that rounding errors do not leave the fit-to-window mode.
   */
  private float almostMinLimit = fitToWindowScaleFactor * (1f + zoomScalar) / 2f;

  /**
   * When set, the HD3 image is located by replacing the last four characters of the HD3 URL with
   * this text instead of using the parsed image list.
   */
  private String ignoreHD3HRefExtension = null;
  /**
   * Makes getHotspots and idExists also accept IDs that differ only in letter case; isSelected and
   * isHighlighted still compare exactly.
   */
  private boolean ignoreCaseHotspotIds = false;

  private boolean differentColoredHotspots = false;

  /**
   * When true, setHighlightedHotspot fires a HotspotHovered module event on every call.
   */
  private boolean hotspotHoveredEventNotification = false;

  public void setIgnoreHD3HRefExtension(String ext) {
    this.ignoreHD3HRefExtension = ext;
  }

  public void setIgnoreCaseHotspotIds(boolean ignore) {
    this.ignoreCaseHotspotIds = ignore;
  }

  /**
   * The new scalar also becomes the maximum scale factor; zoomScalar must be assigned first
   * because setMaxScaleFactor derives almostMaxLimit from it. With 1.5 the maximum is 1.5 and
   * almostMaxLimit becomes 1.5*(1+1/1.5)/2 = 1.25.
   */
  public void setZoomScalar(float newZoomScalar){

    zoomScalar = newZoomScalar;

    setMaxScaleFactor(newZoomScalar);
    // With fit-to-window factor 1 and scalar 1.5 this limit becomes 1.25.
    almostMinLimit = fitToWindowScaleFactor * (1f + zoomScalar) / 2f;
  }


  /**
   * Removes all hotspots on this image.
   */
  public synchronized void removeAllHotspots() {
    // When no hotspot list exists nothing happens and no event is sent, so a second call is
    // silent.
    if (hotspots != null) {
      hotspots.removeAllElements();
      highlightedHotspots.removeAllElements();
      selectedHotspots.removeAllElements();
      // Setting the list to null, not just emptying it, makes getHotspots and getAllHotspots
      // return null until a new list is loaded.
      hotspots = null;
      setChanged();
      notifyObservers(new ImageModelEvent("HotspotSelectionChanged", null));
    }
  }

  /**
   * This method takes a search string as argument and checks if this string equals to
   * any of the current hotspot IDs. If so it returns true, otherwise false is returned.
   */
  public boolean idExists(String posno) {

    if (hotspots == null) {
      return false;
    };

    Enumeration enHS = hotspots.elements();
    while (enHS.hasMoreElements()) {

      Hotspot tmpHS = (Hotspot)enHS.nextElement();
      // With ignoreCaseHotspotIds the case-insensitive test matches; when it is off only the exact
      // test can. A null posno matches nothing.
      if ((ignoreCaseHotspotIds && tmpHS.getID().equalsIgnoreCase(posno)) || tmpHS.getID().equals(posno)) {
        return true;
      };
    };

    return false;
  }

  /**
   * This method returns an enumeration containing all hotspots of this image.
   */
  public Enumeration getAllHotspots() {
    // Null, not an empty enumeration, when no hotspot list has been loaded, so callers must check.
    return hotspots == null ? null : hotspots.elements();
  }

  /**
   * Returns all hotspots with a specified ID.
   */
  public Vector getHotspots(String ID) {

    // Returns null when no list is loaded or ID is null, but an empty vector when nothing matches;
    // several hotspots may share one ID and all are returned in list order.
    if ((hotspots != null) && (ID != null)) {

      Vector hSVec = new Vector(10);

      Enumeration enHS = hotspots.elements();
      while (enHS.hasMoreElements()) {

        Hotspot tmpHS = (Hotspot)enHS.nextElement();
        if ((ignoreCaseHotspotIds && tmpHS.getID().equalsIgnoreCase(ID)) || tmpHS.getID().equals(ID)) {
          hSVec.addElement(tmpHS);
        };
      };

      return hSVec;
    } else {
      return null;
    }
  }

  /**
   * Returns the live vector, so changes made by the caller alter the selection without any
   * notification.
   */
  public Vector getSelectedHotspots() {
    return selectedHotspots;
  }

  /**
   * returns the color of the background.
   */
  public Color getBackgroundColor() {
    return background;
  }

  /**
   * Returns the first hotspot in list order whose area contains the point, so where hotspots
   * overlap the earlier one wins; any exception during the search yields null.
   */
  public Hotspot getHotspotAtCoordinate(int x, int y) {
    try {
      if (hotspots == null) {
        return null;
      }
      Enumeration en = hotspots.elements();
      Hotspot tmp;
      while (en.hasMoreElements()) {
        tmp = (Hotspot)en.nextElement();
        if (tmp.contains(x, y)) return tmp;
      }
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * This method scales all hotspots with the factors wFact and hFact
   * relative to wRel and hRel.
   */
  public void scale(int wFact, int hFact, int wRel, int hRel, boolean lupe) {

    // Each hotspot scales itself; this only forwards the arguments to every one in the list.
    if (hotspots == null) {
      return;
    }

    Enumeration hotspotsEn = hotspots.elements();
    while (hotspotsEn.hasMoreElements()) {
      ((Hotspot)hotspotsEn.nextElement()).scale(wFact, hFact, wRel, hRel, lupe);
    };
  }

  public boolean highlightedHotspotsIsEmpty() {
    return highlightedHotspots.isEmpty();
  }

  public boolean selectedHotspotsIsEmpty() {
    return selectedHotspots.isEmpty();
  }

  /**
   * Looks only at the first highlighted entry, since setHighlightedHotspot fills the list from a
   * single ID lookup; the comparison is exact even when case is ignored elsewhere.
   */
  public boolean isHighlighted(String id) {
    if (highlightedHotspots.size() > 0 &&
            ((Hotspot)highlightedHotspots.elementAt(0)).getID().equals(id)) {

      return true;
    };
    return false;
  }

  /**
   * Two clicks on an already selected hotspot less than this many milliseconds apart count as a
   * double click.
   */
  private long dblClickMax = 500;
  /**
   * Starting one full interval in the past keeps the very first click from counting as a double
   * click.
   */
  private long lastClick = System.currentTimeMillis() - dblClickMax;

  /**
   * This method is called when the image is clicked. The clicked hotspot
   * is added to or removed from the currently selected hotspots and the
   * according module events are fired, carrying the id of the clicked hotspot.
   */
  public void clickEvent(int x, int y, boolean exclusive, boolean isPopupTrigger) {

    //first find out, if a double click has occurred
    long curMill = System.currentTimeMillis();

    // Clicks outside every hotspot do nothing at all, not even update lastClick.
    Hotspot hs = getHotspotAtCoordinate(x, y);
    if (hs != null) {

      Hashtable params = new Hashtable();
      params.put("Exclusive", exclusive+"");

      // A hotspot with a non-empty href fires OpenLink before any selection handling, even if it
      // has no ID.
      if (hs.getHRef() != null && !"".equals(hs.getHRef())) {

        params.put("URL", hs.getHRef());
          ((Module)ImageViewModule.getImageViewModule(this.manager)).fireModuleEvent("OpenLink", params);
      };

      String hsID = hs.getID();
      // Without an ID the click ends after the possible link event, so such hotspots can never be
      // selected by clicking.
      if (hsID == null || "".equals(hsID)) {
        return;
      };

      params.put("HotspotID0", hsID);

      //is there a double-click?
      if (((curMill - lastClick) < dblClickMax) && isSelected(hsID)) {
        // Example: a first click at t=1000 selects the hotspot; a second at t=1300 finds it
        // selected within 500 ms, fires HotspotDblClicked and leaves the selection unchanged.
        lastClick = curMill;
          ((Module)ImageViewModule.getImageViewModule(this.manager)).fireModuleEvent("HotspotDblClicked", params);
        return;
      } else {
        // Every click on an identified hotspot resets the timer, so the interval is always
        // measured from the previous click, whichever branch it took.
        lastClick = curMill;
      };

      //deselect an already selected hotspot (or on popup trigger), otherwise select it
      if (((exclusive == false) && isSelected(hsID)) || isPopupTrigger == true) {
        // An exclusive popup-trigger click leaves the selection alone and fires nothing; a
        // non-exclusive popup trigger deselects and fires HotspotsDeselected even for a hotspot
        // that was not selected.
        if ((exclusive == true) && (isPopupTrigger == true)) {
          //do nothing
        } else {
          removeSelectedHotspot("ImageView", hsID);
          ((Module)ImageViewModule.getImageViewModule(this.manager)).fireModuleEvent("HotspotsDeselected", params);
        };

      } else {

        // An exclusive click first clears all other selections; a non-exclusive one adds to them.
        addSelectedHotspot("ImageView", hsID, exclusive);
          ((Module)ImageViewModule.getImageViewModule(this.manager)).fireModuleEvent("HotspotsSelected", params);
      };
    };
  }


  /**
   * The hotspot, which corresponds to id will be removed
   * from the vector with the selectedHotspots.
   */
  public void removeSelectedHotspot(String sender, String id) {

    // Removes every hotspot sharing the ID, then notifies even if nothing was selected;
    // removeElement drops only the first occurrence of each object.
    Vector v = getHotspots(id);
    if (v != null) {
      for (int i = v.size() - 1; i >= 0; i--) {
        selectedHotspots.removeElement(v.elementAt(i));
      };
    };
    setChanged();
    notifyObservers(new ImageModelEvent(sender, "HotspotSelectionChanged", id, false));
  }

  /**
   * Same as removeSelectedHotspot for each ID, but observers get one event carrying the whole ids
   * vector.
   */
  public void removeSelectedHotspots(String sender, Vector ids) {

    for (int j = ids.size() - 1; j >= 0; j--) {

      Vector v = getHotspots((String)ids.elementAt(j));
      if (v != null) {
        for (int i = v.size() - 1; i >= 0; i--) {
          selectedHotspots.removeElement(v.elementAt(i));
        };
      };
    };
    setChanged();
    notifyObservers(new ImageModelEvent(sender, "HotspotSelectionChanged", ids, false));
  }

  /**
   * The hotspot, which corresponds to id will be marked.
   * If the flag exclusive is set, the vector of hotspots
   * will be cleared before the hotspot is added.
   */
  public void addSelectedHotspot (String sender, String id, boolean exclusive) {
    // Hotspots are appended without checking whether they are already selected, so a repeated
    // non-exclusive add lists them twice.
    if (exclusive) {
      selectedHotspots.removeAllElements();
    };

    Vector v = getHotspots(id);

    if (v != null) {
      for (int i = v.size() - 1; i >= 0; i--) {
        selectedHotspots.addElement(v.elementAt(i));
      };
    };
    // A null sender changes the selection silently, without notifying observers.
    if (sender != null) {
      setChanged();
      notifyObservers(new ImageModelEvent(sender, "HotspotSelectionChanged", id, exclusive));
    };
  }

  /**
   * The exclusive clear happens once before all IDs are added, and one event carries the whole ids
   * vector.
   */
  public void addSelectedHotspot (String sender, Vector ids, boolean exclusive) {
    if (exclusive) {
      selectedHotspots.removeAllElements();
    };

    for (int j = ids.size() - 1; j >= 0; j--) {

      Vector v = getHotspots((String)ids.elementAt(j));
      if (v != null) {
        for (int i = v.size() - 1; i >= 0; i--) {
          selectedHotspots.addElement(v.elementAt(i));
        };
      };
    };
    if (sender != null) {
      setChanged();
      notifyObservers(new ImageModelEvent(sender, "HotspotSelectionChanged", ids, exclusive));
    };
  }

  /**
   * This method checks if a hotspot corresponding to "hotspotID"
   * is marked or not.
   *
   * @return true if marked, otherwise false
   */
  private boolean isSelected(String hotspotID) {

    // Exact ID comparison, independent of ignoreCaseHotspotIds; hotspotID must not be null, and
    // clickEvent only passes non-empty IDs.
    for (int i = selectedHotspots.size() - 1; i >= 0; i--) {
      if (hotspotID.equals(((Hotspot)selectedHotspots.elementAt(i)).getID())) {
        return true;
      };
    };
    return false;
  }

  /**
   * This method removes all currently highlighted hotspots and
   * adds every hotspot, which corresponds to id to the
   * internal vector of highlightedHotspots.
   *
   * If hotspot hovered notification is enabled, a "HotspotHovered"
   * module event is fired with the id as parameter.
   */
  public void setHighlightedHotspot(String id) {

    // The previous highlight is always dropped, so an ID that matches nothing, or null, just
    // clears the highlight.
    highlightedHotspots.removeAllElements();

    Vector v = getHotspots(id);
    if (v != null) {
      for (int i = v.size() - 1; i >= 0; i--) {
        highlightedHotspots.addElement(v.elementAt(i));
      };
    };
    // id+"" turns a null id into the text null.
    if (hotspotHoveredEventNotification) {
        ((Module)ImageViewModule.getImageViewModule(this.manager)).fireModuleEvent("HotspotHovered", "id", id+"");
    };


  }
  /**
   * This method is used to set some colors for some individual hotspots.
   * It takes a vector, where each entry contains an array of exactly two strings,
   * which contain the <br>
   * Id of the Hotspot for which the color must be set <br>
   * together with the color as a string ("null" leaves the color unchanged)
   **/
  public void setIndividualHotspotColors(Vector hotspotColorInformations) {
     // Every hotspot whose ID matches the first string exactly gets the color, so hotspots sharing
     // an ID are all recolored.
     for (int i=0;i<hotspotColorInformations.size();i++){
       String[] hotspot = (String[])hotspotColorInformations.elementAt(i);

       //first check if the color of this hotspot must be set
       if (!hotspot[1].equals("null")){

         for(int j=0;j<hotspots.size();j++){

           if (((Hotspot)hotspots.elementAt(j)).getID().equals(hotspot[0])){
             ((Hotspot)hotspots.elementAt(j)).setAllPossibleHotspotStatesColor(Toolbox.stringToColor(hotspot[1]));
           }

         }
       }
     }
  }

  public void setDifferentColoredHotspots(boolean enable){

    differentColoredHotspots = enable;
  }

  public void setHotspotHoveredEventNotification(boolean notify){

    hotspotHoveredEventNotification = notify;
  }

  /**
   * This method draws all marked (selected) hotspots.
   *
   * @param viewportPixels is the pixel array of the viewport
   * @param w is the width of the viewport.
   * @param lupe is true during drawing a magnifying glass.
   * @param offX is the x-offset, because of an active magnifying glass
   * @param offY is the y-offset, because of an active magnifying glass
   */
  public void paintSelectedHotspots(int[] viewportPixels, int w, boolean lupe, int offX, int offY, float trans) {

    // Selected hotspots are painted with mode argument 1 and the flag true; a trans above zero
    // picks the paint overload that also takes it.
    Enumeration enHS = selectedHotspots.elements();
    while (enHS.hasMoreElements()) {

      Hotspot tmpHS = (Hotspot)enHS.nextElement();
      if (trans>0f){
        tmpHS.paint(viewportPixels, w, 1, true, lupe, offX, offY,trans);
      }else{
        tmpHS.paint(viewportPixels, w, 1,  true, lupe, offX, offY);
      };
    };
  }

  /**
   * This method draws all highlighted (hovered) hotspots.
   *
   * @param viewportPixels is the pixel array of the viewport
   * @param w is the width of the viewport.
   * @param lupe is true during drawing a magnifying glass.
   * @param offX is the x-offset, because of an active magnifying glass
   * @param offY is the y-offset, because of an active magnifying glass
   */
  public void paintHighlightedHotspots(int[] viewportPixels, int w, boolean lupe, int offX, int offY, float trans) {

    // Same scheme as the selected hotspots, but with mode argument 0 and the flag false.
    Enumeration enHS = highlightedHotspots.elements();
    while (enHS.hasMoreElements()) {

      Hotspot tmpHS = (Hotspot)enHS.nextElement();

      if (trans>0f){
         tmpHS.paint(viewportPixels, w, 0, false, lupe, offX, offY,trans);
      }else{
        tmpHS.paint(viewportPixels, w, 0,  false, lupe, offX, offY);
      };
    }
  }

  /**
   * This method draws all Hotspots.
   *
   * @param viewportPixels is the pixel array of the viewport
   * @param w is the width of the viewport.
   * @param lupe is true during drawing a magnifying glass.
   * @param offX is the x-offset, because of an active magnifying glass
   * @param offY is the y-offset, because of an active magnifying glass
   */
  public void paintAllHotspots(int[] viewportPixels, int w, boolean  lupe, int offX, int offY, float trans) {

    // Uses mode argument 2; the hotspot list must be loaded, since there is no null check here.
    Enumeration enHS = hotspots.elements();
    while (enHS.hasMoreElements()) {

      Hotspot tmpHS = (Hotspot)enHS.nextElement();
      if (trans>0f){
         tmpHS.paint(viewportPixels, w, 2, false, lupe, offX, offY,trans);
      }else{
        tmpHS.paint(viewportPixels, w, 2,  false, lupe, offX, offY);
      };
    };
  }
  /**
   * One step multiplies or divides by zoomScalar, and only while the factor is below the maximum
   * or above fit-to-window. Example with the defaults: 1.6 zooms in to 2.0, at or above
   * almostMaxLimit 1.8, and snaps to the maximum 2; 1.25 zooms out to 1.0, at or below
   * almostMinLimit 1.125, and snaps to the minimum 1.
   */
  public void zoom(boolean in){
    if(in && currentScaleFactor<maxScaleFactor){
      zoomIn(currentScaleFactor*zoomScalar,false);
    }else if(!in && currentScaleFactor>fitToWindowScaleFactor){
      zoomOut(currentScaleFactor/zoomScalar,false);
    };
  }

  /**
   * An equal factor goes to zoomIn, so observers still receive a ZoomIn event; the snap limits
   * apply here too, so with the defaults asking for 1.9 from a lower factor yields 2.
   */
  public void zoom(float newScaleFactor, boolean centerSelection) {
    if (newScaleFactor >= currentScaleFactor) {
      zoomIn(newScaleFactor,centerSelection);
    } else if (newScaleFactor < currentScaleFactor){
      zoomOut(newScaleFactor,centerSelection);
    };
  }
  /**
   * Zooms in on the image. A factor at or above the almostMaxLimit
   * is replaced by the maximum scale factor.
   */
  private void zoomIn(float newFac, boolean centerSelection) {

    // almostMaxLimit lies halfway between the maximum and one step below it, so the factor lands
    // exactly on the maximum instead of just short of it.
    if (newFac >= almostMaxLimit) {
      currentScaleFactor = maxScaleFactor;
    } else {
      currentScaleFactor = newFac;
    };

    setChanged();
    notifyObservers(new ImageModelEvent("ZoomIn", new Float(currentScaleFactor), centerSelection));
  }

  /**
   * Zooms out on the image. A factor at or below the almostMinLimit
   * is replaced by the minimum scale factor.
   */
  private void zoomOut(float newFac, boolean centerSelection) {

    // almostMinLimit lies halfway between fit-to-window and one step above it; the result snaps to
    // minScaleFactor, which setFitToWindowScaleFactor keeps equal to the fit-to-window factor.
    if (newFac <= almostMinLimit) {
      currentScaleFactor = minScaleFactor;
    } else {
      currentScaleFactor = newFac;
    };
    setChanged();
    notifyObservers(new ImageModelEvent("ZoomOut", new Float(currentScaleFactor), centerSelection));
  }

  /**
   * Sets the scale factor to zoom out to a value which makes the image fit
   * completely into the view area.
   */
  public void zoomFitToWindow() {

    // Assigns the factor directly, bypassing the snap limits, and sends FitToWindow rather than
    // ZoomOut.
    currentScaleFactor = fitToWindowScaleFactor;
    setChanged();
    notifyObservers(new ImageModelEvent("FitToWindow", new Float(currentScaleFactor)));
  }

  /**
   * Sets the scale factor to zoom out to a value which makes the image fit
   * completely just into the width of the view area.
   */
  public synchronized void zoomFitToWidth(boolean centerSelection) {

    currentScaleFactor = fitToWidthScaleFactor;
    setChanged();
    notifyObservers(new ImageModelEvent("FitToWidth", new Float(currentScaleFactor), centerSelection));
  }

  /**
   * This method notifies all registered observers
   * about different image events.
   */
  private void notify(Object eventType) {
    // Observable delivers notifyObservers only after setChanged and resets the flag each time, so
    // every notification in this class is preceded by setChanged.
    setChanged();
    notifyObservers(new ImageModelEvent(eventType, null));
  }

  /**
   * This method tries to activate the magnifying glass.
   *
   * (lensActive false->true) == LensOn():
   * - canDoLens() is true, which means the lens factor applied to the
   *   current scale factor does not exceed the maximum scale factor.
   * - an active free scaling is turned off
   *
   * (lensActive true->false) == LensOff():
   * - always
   *
   */
  public void activateLens(boolean activate) {

    if (activate == true) {

      // When the lens would exceed the maximum factor the call returns without any event.
      if (canDoLens() != true) {
        return;
      };

      // FreeScaleOff is sent while freeScaleActive is still true, so observers reacting to it
      // still see free scaling as active.
      if (freeScaleActive) {
        notify("FreeScaleOff");
        freeScaleActive = false;
      };

      lensActive = true;
      notify("LensOn");
    } else {
      lensActive = false;
      notify("LensOff");
    }
  }

  /**
   * Returns whether the lens mode is currently activated or not.
   */
  public boolean isLensActive() {
    return lensActive;
  }

  /**
   * Indicates, whether the image can be scaled freely.
   * That requires, that
   *  - freeScaleActive is on
   *  - free scaling is allowed (see setCanFreeScale)
   */
  public boolean isFreeScaleActive() {
    return ((freeScaleActive) && (canFreeScale));
  }

  /**
   * This method tries to activate the free scaling mode.
   *
   * (freeScaleActive false->true) == freeScaleOn():
   * - currentScaleFactor is below the maxScaleFactor
   * - an active lens is turned off
   *
   * (freeScaleActive true->false) == freeScaleOff():
   * - always
   *
   */
  public void activateFreeScale(boolean activate) {

    // Asking to activate at or above the maximum factor falls into the else branch and sends
    // FreeScaleOff instead of being ignored.
    if ((activate == true) && ((getCurrentScaleFactor() < getMaxScaleFactor()))) {
      if (lensActive == true) {
        // LensOff is sent while lensActive is still true.
        notify("LensOff");
        lensActive = false;
      };
      freeScaleActive = true;
      notify("FreeScaleOn");
    } else {
      freeScaleActive = false;
      notify("FreeScaleOff");
    }
  }


  /**
   * Returns the factor of the lens, which is currently set to 2.
   * Currently the lens factor can only be set hard-coded during
   * initializing this application.
   */
  public float getLensFactor() {
    return lensFactor;
  }

  /**
   * This method returns true if the magnifying glass is
   * possible (depending on the zoom-level).
   */
  public boolean canDoLens() {
    // Example with the defaults: at factor 1 the lens reaches 2, equal to the maximum, so it is
    // allowed; at 1.25 it would reach 2.5 and is refused.
    if ((currentScaleFactor * lensFactor) <= maxScaleFactor) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the full resolution of the loaded image.
   *
   * @returns float : highest allowed scale-factor
   */
  public float getMaxScaleFactor() {
    return maxScaleFactor;
  }

  /**
   * Returns the lowest possible resolution of the loaded image.
   *
   * @returns float : lowest allowed scale-factor
   */
  public float getMinScaleFactor() {
    return minScaleFactor;
  }

  /**
   * This method returns what you expect it to return.
   * When this factor equals 1, the image is scaled to original size.
   * A scaleFactor of 2 means, that the image is scaled up twice.
   *
   * @return float : currentScaleFactor
   */
  public float getCurrentScaleFactor() {
    return currentScaleFactor;
  }

  /**
   * @return float: the highest factor the image can use to fit into the screen
   */
  public float getFitToWindowScaleFactor() {
    return fitToWindowScaleFactor;
  }

  /**
   * @return float: the highest factor the image can use to fit into the screens width
   */
  public float getFitToWidthScaleFactor() {
    return fitToWidthScaleFactor;
  }

  public float getDefaultMaxScaleFactor(){
    return defaultMaxScaleFactor;
  }

  public void setMaxScaleFactor(float fac) {
    // Non-positive factors are ignored; a new maximum moves almostMaxLimit with it, so 4 with
    // scalar 1.25 gives 3.6.
    if (fac > 0) {
      maxScaleFactor = fac;
      
      almostMaxLimit = maxScaleFactor * (1f + 1f/zoomScalar) / 2f;
    };
  }

  public void setFitToWindowScaleFactor(float fac) {
    // Also resets minScaleFactor, so zoom-out snapping ends at this factor; with 0.5 and scalar
    // 1.25 almostMinLimit becomes 0.5625.
    if (fac > 0) {

      fitToWindowScaleFactor = fac;
      almostMinLimit = fitToWindowScaleFactor * (1f + zoomScalar) / 2f;

      minScaleFactor = fac;
    };
  }

  public void setFitToWidthScaleFactor(float fac) {
    // Non-positive values are ignored; no snap limit depends on this factor.
    if (fac > 0) {
      fitToWidthScaleFactor = fac;
    };
  }

  /**
   * set to false, if free scaling is not allowed for the current image.
   */
  public void setCanFreeScale(boolean b) {
    // Only affects isFreeScaleActive; activateFreeScale still sets its flag and sends events
    // regardless.
    canFreeScale = b;
  }

  /**
   * This method fires the event "HotspotLoadingFinished". When this happend
   * all of the important image-attributes are loaded and set.
   */
  void fireHotspotLoadingFinished() {
    setChanged();
    notifyObservers(new ImageModelEvent("HotspotLoadingFinished", null));
  }

  URL getCurrentImageURL() {
    return currentImageURL;
  }

  String getCurrentImageType() {
    return currentImageType;
  }

  /**
   * This method is used by other classes to report a new file-to-load event.
   * It takes the URL to load and a type description of what to load
   * ("application/x-hd3" is parsed as HD3, anything else is loaded as image).
   */
  public void loadImage(URL url, String type) {

    // The URL and type are stored before parsing starts, so the getters report the file being
    // loaded.
    currentImageURL = url;
    currentImageType = type;

    // Clearing imageURLs re-arms the bit-4 branch of parsingStateChanged, which runs only while it
    // is null.
    imageURLs = null;
    highlightedHotspots.removeAllElements();
    selectedHotspots.removeAllElements();

    // Both modes are switched off without LensOff or FreeScaleOff events.
    lensActive = false;
    freeScaleActive = false;

    // For HD3 the old hotspot list stays in place until a parsing state with bit 8 replaces it,
    // and no ChangeImage is sent here.
    if ("application/x-hd3".equals(type)) {
      //parse the HD3 in order to get the imageURL
      hD3Parser.parseHD3(url);
    } else {
      // Other images start with an empty hotspot list, which setHotspots can replace afterwards.
      if (hotspots != null) {
        hotspots.removeAllElements();
      } else {
        hotspots = new Vector(10, 20);
      }
      setChanged();
      notifyObservers(new ImageModelEvent("ChangeImage", url.toString()));
    };
  }

  /**
   * This method is called if the clear selection option has been
   * chosen in the GUI. It clears all highlighted as well as selected
   * hotspots but not the hotspots itself.
   */
  public void clearSelection() {
    // Unlike removeAllHotspots, the hotspot list itself survives and the event is sent
    // unconditionally.
    highlightedHotspots.removeAllElements();
    selectedHotspots.removeAllElements();
    setChanged();
    notifyObservers(new ImageModelEvent("HotspotSelectionChanged", null));
  }

  /**
   * This method is called if there should be cleared the whole image view.
   * It removed all selected and highlighted hotspots.
   * The displayed image is cleared afterwards.
   */
  public void clearImageView() {

    // Hotspots stay loaded; only the selection is dropped before observers are told to clear the
    // view.
    highlightedHotspots.removeAllElements();
    selectedHotspots.removeAllElements();

    setChanged();
    notifyObservers(new ImageModelEvent("ClearImageView", null));
  }

  //called by the HD3 parser when its parsing state changes
  public void parsingStateChanged(int newState) {

    //bit 4: the image list of the HD3 is available
    if (imageURLs == null && ((newState & 4) != 0)) {

      //one image is selected and announced to the observers
      imageDimensions = hD3Parser.getImageDimensions();
      imageURLs = hD3Parser.getImageURLs();

      int biggest;
      String imgURL = null;

      //the image url may be derived from the HD3 url instead of the hRefs
      if (ignoreHD3HRefExtension != null) {

        // setChanged is called once before the try, so either the ChangeImage or the
        // NoImageSpecified notification is delivered.
        setChanged();

        String hd3URL = hD3Parser.getHD3URL().toExternalForm();
        try {
          // Example: with extension .gif, an HD3 URL ending in plan.hd3 yields one ending in
          // plan.gif; exactly four characters are cut, whatever they are.
          imgURL = new URL(hd3URL.substring(0, hd3URL.length() - 4) + ignoreHD3HRefExtension).toString();
          notifyObservers(new ImageModelEvent("ChangeImage", imgURL));
        } catch (MalformedURLException mue) {
            ((Module)ImageViewModule.getImageViewModule(this.manager)).debug("Could not build image url", "Error", mue);

          // A URL that cannot be built is logged and reported as NoImageSpecified instead of
          // ChangeImage.
          notifyObservers(new ImageModelEvent("NoImageSpecified", null));
        }
      } else if (imageDimensions.size() > 0) {
        //parse the dimensions to find the largest image
        biggest = -2;

        // The widest image wins; starting below zero lets any width be chosen, and a tie keeps the
        // earlier entry, so widths 800, 1600, 1600 pick index 1.
        for (int i = 0; i < imageDimensions.size(); i++) {
          Dimension d = (Dimension)imageDimensions.elementAt(i);
          if (d.width > biggest) {
            biggest = d.width;
            imgURL = (String)imageURLs.elementAt(i);
          };
        };
        setChanged();
        notifyObservers(new ImageModelEvent("ChangeImage", imgURL));
      } else {
        // An empty image list leaves nothing to show.
        setChanged();
        notifyObservers(new ImageModelEvent("NoImageSpecified", null));
      };

    };

    //bit 8: the hotspots are parsed; 16 and 32 signal loading and parsing errors
    if ( (newState & 8) != 0) {

      // Parsed results replace the current hotspots and image settings before
      // HotspotLoadingFinished tells observers they are ready.
      hotspots = hD3Parser.getHotspots();
      globalX = hD3Parser.getGlobalY();//globalX und globalY sind gekreuzt, klar
      globalY = hD3Parser.getGlobalX(); //globalX und globalY sind gekreuzt, klar
      background = hD3Parser.getBackgroundColor();

      fireHotspotLoadingFinished();
    } else if (newState == 16) {
      // Reached only when the state is exactly 16; combined with other bits it reports nothing,
      // and bit 8 always takes precedence.
      setChanged();
      notifyObservers(new ImageModelEvent("LoadingError", null));
    } else if (newState == 32) {
      setChanged();
      notifyObservers(new ImageModelEvent("ParsingError", null));
    };
  }

  /** a setter (just necessary for outside hotspot loaders) **/
  public void setHotspots(Vector hotspots) {
    // Replaces the list without clearing selections or notifying; selected and highlighted entries
    // may still refer to hotspots of the previous list.
    this.hotspots = hotspots;
  }

  /** a setter (just necessary for outside hotspot loaders) **/
  public void setGlobalX(int globalX) {
    this.globalX = globalX;
  }

  /** a setter (just necessary for outside hotspot loaders) **/
  public void setGlobalY(int globalY) {
    this.globalY = globalY;
  }

  /** a setter (just necessary for outside hotspot loaders) **/
  public void setBackground(Color background) {
    this.background = background;
  }
}
