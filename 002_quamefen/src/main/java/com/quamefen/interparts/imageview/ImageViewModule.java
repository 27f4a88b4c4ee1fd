/*
 * Connects an image viewer to the rest of the application: other modules send it string-named
 * messages, it answers string-named property queries and it reports its own changes as module
 * events. Messages are turned into calls on a shared ImageModel, and the model calls back into
 * update, which reports zoom changes and, once hotspots finish loading, applies any selection that
 * was requested while the image was loading. Hotspot hints and orderability are built from the
 * global Parts, ItemData and PartsOrderable properties, which return query-string encoded hashes.
 * Hint results are cached per image, and LoadImage resets that cache together with the hotspot and
 * selection state.
 */
package com.quamefen.interparts.imageview;

import com.quamefen.interparts.core.Manager;
import com.quamefen.interparts.core.Module;
import com.quamefen.util.Toolbox;

import java.awt.Component;
import java.awt.Container;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Observable;
import java.util.Vector;

/**
 * Acts as a Module for message dispatch and as an ImageModelObserver, so it receives the model
 * events that its own messages cause.
 */
public class ImageViewModule extends Module implements ImageModelObserver {
    
  // ID of the hotspot which should be selected when the image has loaded.
  // If the variable is null, nothing is selected.
  private String selectWhenLoaded = null;
  /**
   * Created in the constructor and never replaced, so observers registered there stay attached
   * across image loads.
   */
  private ImageModel imageModel;
  private ImageView imageView;
  // true after all Hotspots have been loaded.
  private boolean hotspotsLoaded = false;
  // true if shopping support for Parts has been enabled
  private boolean shoppingEnabled = true;

  // Localised definition of how hints are compiled.
  private String hintDef;
  // Captures the current imageID
  private String currentImageID = null;

  // We use a cache to minimise expensive ItemData calls.
  Hashtable hintCache;
  // Cached hotspots we couldn't get a hint for.
  Vector nullHints;
  // Localised String for Hint when a hotspot maps to multiple items.
  private String multiItemsHintStr;

  
  /**
   * The component must be an ImageView, because the cast below throws otherwise; the model is
   * created before the observer walk so that the observers have something to attach to.
   */
  public ImageViewModule(Manager _manager, Component _imageViewComp) {
    super(_manager);
    
    hintCache = new Hashtable(50);
    nullHints = new Vector(20);
    imageView = (ImageView)_imageViewComp;

    imageModel = new ImageModel(_manager); // Creates new ImageModel which manages image data.
    imageModel.addObserver(this); // Listen to the ImageModel altered by the mouseListeners

    // If we have any Components which listen to ImageModelEvents, add them
    recursiveAddObservers(_imageViewComp);
      
    hintDef = _manager.getLocalisedString("ImageView.hintDef");
    multiItemsHintStr = _manager.getLocalisedString("ImageView.multiItemsHint",
		   "Multiple items corresponding to this hotspot in itemlist");
  }

  /**
   * Walks the whole component tree depth first and registers every ImageModelObserver it finds;
   * children are visited from the last index to the first, which sets the order in which they are
   * added to the model.
   */
  private void recursiveAddObservers(Component comp) {
    if (comp instanceof ImageModelObserver) {
      imageModel.addObserver((ImageModelObserver)comp);
    }
    
    if (comp instanceof Container) {
      // Element implements Container, so we recursively process children
      Container cn = (Container)comp;
      for (int i=cn.getComponentCount()-1; i >= 0 ; i--) {
        recursiveAddObservers(cn.getComponent(i));
      }
    }
  }

  /**
   * Looks the module up under the same "ImageView" name that getName returns, so the two strings
   * must stay equal.
   */
  public static ImageViewModule getImageViewModule(Manager _manager) {
    return (ImageViewModule)_manager.getModule("ImageView");
  }

  public ImageModel getImageModel() {
    return imageModel;
  }

  public String getName() {
    return "ImageView";
  }

  /**
   * Promise to answer the following properties for inspection by other Modules: <br>
   * <ul> 
   *  <li> HotspotExists. Returns boolean converted to String "true" or "false", depending if a hotspot with ID exists. </li>
   *  <li> AllHotspots. Returns the currently loaded Hotspots as "Hotspot0=Hotspot-ID&Hotspot1=Hotspot-ID..." escaped HashTable </li>
   *  <li> CurrentState. Returns the encoded current state of the image view<li>
   * </ul>
   */
  public String getProperty(String property, Hashtable params) {
    if ("HotspotExists".equals(property)) {
      String _imageID = (String) params.get("ImageID");
      // A missing ImageID matches any image; an ID for some other image gives null rather than
      // "false", so callers can tell a stale query from a missing hotspot.
      if (_imageID == null  || _imageID.equals(currentImageID)) {
        return (new Boolean(imageModel.idExists((String)params.get("HotspotID")))).toString();
      } else {
        return null;
      }
    } else if ("AllHotspots".equals(property)) {

      String _imageID = (String) params.get("ImageID");
      if (!(_imageID == null || _imageID.equals(currentImageID))) {
        return null;
      }

      // A null enumeration gives null, while a model with no hotspots gives an empty string.
      Enumeration e = imageModel.getAllHotspots();
      if (e == null) {
        return null;
      }
      
      Vector allIDs = new Vector(40,10);
      StringBuffer resultStr = new StringBuffer();
      int i = 0;
      while (e.hasMoreElements()) {
        String id = ((Hotspot) e.nextElement()).getID();
        // Duplicate IDs are skipped and the counter only advances for new ones, so the numbering
        // has no gaps: hotspots a, b, a give "Hotspot0=a&Hotspot1=b".
        if (!allIDs.contains(id)) {
          allIDs.addElement(id);
          if (i > 0) {
            resultStr.append("&");
          }
          resultStr.append("Hotspot").append(i++).append("=").append(Toolbox.qsEscape(id));
        } 
      }

      return resultStr.toString();
    } else if ("CurrentState".equals(property)) {
      return Toolbox.qsEncode(imageView.getCurrentState());
    } else {
      return null;
    }
  }

  
  /**
   * Returns true if the hotspot corresponds to one and only one item which is orderable
   */
  protected boolean isOrderable(String hotspotID) { 
    Hashtable params = new Hashtable();
    params.put("Field", "HotspotID");
    params.put("Value", hotspotID);
    // PartsByField answers with an encoded hash holding ItemPath0, ItemPath1 and so on; a null
    // answer means no item is mapped to the hotspot.
    String correspItems = super.manager.getProperty("Global", "PartsByField", params);
    if (correspItems == null) {
      return false;
    } else {
      Hashtable items = Toolbox.qsDecode(correspItems);
      // Any ItemPath1 means at least two items, and only a single item can be judged orderable.
      if (items.get("ItemPath1") != null) {
        // this results in multiple items.
        return false;
      } else {
        // only one item.
        params.clear();
        params.put("ItemPath", items.get("ItemPath0"));
        return "true".equals(super.manager.getProperty("Global", "PartsOrderable", params));
      }
    }
  }

  /**
   * Returns true if all selected items are orderable.
   */
  protected boolean isSelectionOrderable() {
  
    // An empty selection counts as not orderable, so a shopping action is never offered for
    // nothing.
    Vector v = imageModel.getSelectedHotspots();
    if (v.isEmpty()) {
      return false;
    }

    Hashtable params = new Hashtable();
    Enumeration e = v.elements();
    while (e.hasMoreElements()) { 
      // The same table is reused for both lookups of each hotspot, so it is cleared before every
      // round to keep stale keys out.
      params.clear();
      Hotspot tmpHS = (Hotspot)e.nextElement();

      params.put("Field", "HotspotID");
      params.put("Value", tmpHS.getID());

      String correspItems = super.manager.getProperty("Global", "PartsByField", params);
      if (correspItems == null) {
        return false;
      }
      Hashtable itemHash = Toolbox.qsDecode(correspItems);
      if (itemHash.get("ItemPath1") != null) {
        // this results in more than one item.
	      return false;
      }
      params.clear();
      params.put("ItemPath", itemHash.get("ItemPath0"));
      if (!("true".equals(super.manager.getProperty("Global", "PartsOrderable", params)))) {
        return false;
      }
    } // end while
    // Reached only when every selected hotspot maps to exactly one item and each of those items is
    // reported orderable.
    return true;
  }


  
  /** Returns true if shopping support for Parts has been enabled
   */
  protected boolean shoppingEnabled() {
    return shoppingEnabled;
  }

  protected String getHint(String hotspotID) {

    // Checks both caches first; a hint that came out null is remembered in nullHints so that it is
    // not looked up again, until LoadImage clears the caches.
    if (hintCache.containsKey(hotspotID)) {
      return(String)hintCache.get(hotspotID);
    } else if (nullHints.contains(hotspotID)) {
      return null;
    } else {
      String hint = null;
      Hashtable params = new Hashtable();
      params.put("Field", "HotspotID");
      params.put("Value", hotspotID);
      String partsByField = super.manager.getProperty("Global", "PartsByField", params);
      // When PartsByField itself answers null, nothing is cached, so the same lookup runs again on
      // the next call.
      if (partsByField != null) { // we got ItemPaths
        Hashtable itemPaths = Toolbox.qsDecode(partsByField);
        if (itemPaths.get("ItemPath1") != null) {
          hint = multiItemsHintStr;
        } else {
          
          String itemPath = (String) itemPaths.get("ItemPath0");
          if (itemPath != null) {
            // hintDef is simply a definition on how to compile the hint:
            // the placeholders are surounded by $ and get replaced with the
            // field in the ItemData hash, e.g. $ImageID$_$HotspotID$
            params.clear();
            params.put("ItemPath", itemPath);
            String itemData = super.manager.getProperty("Global", "ItemData", params);
            // The ItemData answer is encoded twice: its "ItemData" entry is itself a query string,
            // which holds the part fields that the placeholders name.
            Hashtable qsDecodedItemData = Toolbox.qsDecode(itemData);
            Hashtable partData = Toolbox.qsDecode((String) qsDecodedItemData.get("ItemData"));
            
            char varMarker = '$';
            
            StringBuffer result = new StringBuffer();
            int index = 0;
            int markerIndex;
            int length = hintDef.length();
            // Copies literal text and swaps each $name$ pair for a value. For example, with "$A$ /
            // $B$" where A=7 and B is missing, the result is "7 / ", because unknown fields add
            // nothing.
            while (index < length) {
              markerIndex = hintDef.indexOf(varMarker, index);
              if (markerIndex == -1) {
                result.append(hintDef.substring(index));
                index = length;
              } else {
                if (markerIndex != index) {
                  result.append(hintDef.substring(index, markerIndex));
                }
                index = markerIndex + 1;
                if (index < length) {
                  markerIndex = hintDef.indexOf(varMarker, index);
                  if (markerIndex == -1) {	
                    // A $ with no closing partner is copied as literal text together with
                    // everything after it: "x $A" stays "x $A".
                    result.append(hintDef.substring(index-1));
                    index = length;
                  } else {
                    String var = hintDef.substring(index, markerIndex);
                    // The reserved name newline adds a line break instead of a field value.
                    if (var.equals("newline")){
                      result.append("\n");
                    } else {
                      String fieldData = (String) partData.get(var);
                      if (fieldData != null) {
                        // A field stored as the text "null" is shown as a dash.
                        if ("null".equals(fieldData)) {
                          result.append("-");
                        } else {
                          result.append(fieldData);
                        } 
                      }
                      // else, don't, as that would indicate a field was not found, and that's best hidden.
                    }
                    index = markerIndex + 1;
                  } // if markerIndex == -1
                } // if index < length
              } // if markerIndex == -1
            } // while
            hint = result.toString();
          } else {
            hint = null;
          } // if itemPath != null
        } // if no more items
        if (hint == null) {
          nullHints.addElement(hotspotID);
        } else {
          hintCache.put(hotspotID, hint);
        }
      }
      return hint;
    }
  }
      
  
  public void update(Observable obs, Object obj) { 
    if (obs instanceof ImageModel) {
      ImageModelEvent de = (ImageModelEvent)obj;
      Object eventType = de.getType();
          
      // Worker variables for the ImageModel state:
      ImageModel dm = imageModel;
      // The zoom flags are worked out for every model event but are only sent with the zoom events
      // below.
      boolean canZIn = dm.getCurrentScaleFactor() < dm.getMaxScaleFactor();
      boolean canZOut = dm.getCurrentScaleFactor() > dm.getMinScaleFactor();
      boolean zoomToFitActive  = dm.getCurrentScaleFactor() == dm.getFitToWindowScaleFactor();
      boolean zoomToWidthActive = dm.getCurrentScaleFactor() == dm.getFitToWidthScaleFactor();
      
      if (eventType.equals("ZoomIn") || eventType.equals("ZoomOut") ||
          eventType.equals("FitToWidth") || eventType.equals("FitToWindow") ||
          eventType.equals("FreeScaleOff") || eventType.equals("FreeScaleOn") ||
          eventType.equals("LensOff") || eventType.equals("LensOn") 
          ) {
        
        // Event was a zoom event.
        Hashtable params = new Hashtable();

        // The event type object is passed on as the ZoomType, so listeners get the same names as
        // the message names.
        params.put("ZoomType", eventType); 
        params.put("CanZoomIn", ""+canZIn );
        params.put("CanZoomOut", ""+canZOut );
        params.put("FitToWindowActive", ""+ zoomToFitActive);
        params.put("FitToWidthActive", ""+ zoomToWidthActive);
        params.put("LensActive", ""+ dm.isLensActive());
        params.put("LensAvailable", ""+ dm.canDoLens());
        params.put("FreeScaleActive", ""+ dm.isFreeScaleActive());
        params.put("ZoomFactor", ""+ dm.getCurrentScaleFactor());
        
        fireModuleEvent("Zoomed", params);
      } else if (eventType.equals("HotspotLoadingFinished")) {
        hotspotsLoaded = true;
        // Select the requested hotspot now that the hotspots are loaded
        if (selectWhenLoaded != null) {
          // A selection requested by LoadImage is applied only now, because hotspot IDs can't be
          // resolved before loading ends; a null source and exclusive true replace any earlier
          // selection.
          imageModel.addSelectedHotspot(null, selectWhenLoaded, true);
          imageView.centerSelection();
        }
        // Cleared on every load finish, so a later finish can't select the hotspot again.
        selectWhenLoaded = null;
        Hashtable params = new Hashtable();
        if (currentImageID != null) {
          params.put("ImageID", currentImageID);
        }

        // Put the available hotspots into the parameter hash
        Enumeration e = imageModel.getAllHotspots();
        // Builds the same gap-free Hotspot0, Hotspot1 list as the AllHotspots property.
        Vector allIDs = new Vector(40,10);
        StringBuffer resultStr = new StringBuffer();
        int i = 0;
        while (e.hasMoreElements()) {
          String id = ((Hotspot) e.nextElement()).getID();
          if (!allIDs.contains(id)) {
            allIDs.addElement(id);
            if (i > 0) {
              resultStr.append("&");
            }
            resultStr.append("Hotspot").append(i++).append("=");
            resultStr.append(Toolbox.qsEscape(id));
          }
        }
        params.put("Hotspots", resultStr.toString());        
        fireModuleEvent("HotspotsLoadingFinished", params);
        
      }
    } // if ImageModelEvent
  }


  /**
   Handles the messages sent to the ImageView module.
   @see com.quamefen.interparts.core.Module
  */
  public void messageHandler(String message, Hashtable paramHash){

    if ("SetGUIParam".equals(message)){
      // The setter name is built as "set" plus the Name parameter, so Name must match a setter on
      // the view; the document base is passed along with the value.
      Toolbox.callMethod(imageView,
                         "set"+paramHash.get("Name"),
                         (String)paramHash.get("Value"),
                         super.manager.getDocumentBase());  

    } else if ("EnableShopping".equals(message)){
      shoppingEnabled = "true".equals(paramHash.get("Enable"));

    } else if ("SetGUILanguage".equals(message)){
      super.manager.changeGUILanguage((String)paramHash.get("Language"),
                                            (String)paramHash.get("URL"));

        // Only the hint cache is cleared; hintDef is reloaded for the new language, and hotspots
        // listed in nullHints stay without a hint.
        hintCache.clear();
        hintDef = super.manager.getLocalisedString("ImageView.hintDef");
        
        imageView.changeGUILanguage();
        
        fireModuleEvent("GUILanguageChanged", paramHash);

    } else if ("LoadImage".equals(message)){
        // All per-image state is reset before the load starts, so hints, hotspots and pending
        // selections from the previous image can't leak into the new one.
        hintCache.clear();
        nullHints.removeAllElements();
        imageModel.removeAllHotspots();
        currentImageID = (String)paramHash.get("ImageID");
        imageView.showMessage(super.manager.getLocalisedString("ImageView.loadingImage"));
        selectWhenLoaded = null;
        hotspotsLoaded = false;
        try {
          // A relative URL is resolved against the document base; if it is malformed the load is
          // skipped, and selectWhenLoaded stays null because it is only set after parsing
          // succeeds.
          URL url = new URL(super.manager.getDocumentBase(), (String) paramHash.get("URL"));
          // Record which ID to select after the image has loaded, if any.
          selectWhenLoaded = (String)paramHash.get("SelectHotspotID");
          imageModel.loadImage(url, (String)paramHash.get("MIMEType"));
        } catch (MalformedURLException mue) {
          super.debug("Could not load image! URL: " + paramHash.get("URL"), "Error");
        }

    } else if ("SelectHotspots".equals(message)){
      // Requests that arrive before HotspotLoadingFinished are dropped with only a debug message;
      // they are not queued.
      if (hotspotsLoaded) {
        // First leg of the job: get the IDs into a Vector.
        Vector ids = new Vector();
        String id = null;
        int i = 0;
        // Reads HotspotID0, HotspotID1 and so on until the first missing index, so HotspotID0 and
        // HotspotID2 without HotspotID1 select only the first.
        while ((id = (String)paramHash.get("HotspotID" + i)) != null) {
          ids.addElement(id);
          i++;
        }
        // Exclusive is true unless the parameter is exactly "false", so a missing value replaces
        // the current selection.
        imageModel.addSelectedHotspot("NotImageView", ids, 
                                      !"false".equals(paramHash.get("Exclusive")));

      } else {
        super.debug("Image not yet loaded, cannot select id(s)", "Debug");
      }

    } else if ("DeselectHotspots".equals(message)){

      // Before loading finishes this message is ignored silently, unlike SelectHotspots.
      if (hotspotsLoaded) {
        // First leg of the job: get the IDs into a Vector.
        Vector ids = new Vector();
        String id = null;
        int i = 0;
        while ((id = (String)paramHash.get("HotspotID" + i)) != null) {
          ids.addElement(id);
          i++;
        }

        imageModel.removeSelectedHotspots((String)paramHash.get("ClickedColumnName"),  ids);
      }
      
    } else if ("ClearSelection".equals(message)){
      imageModel.clearSelection();

    } else if ("ClearImageView".equals(message)){
      imageModel.clearImageView();

    } else if ("ZoomIn".equals(message)){
      imageModel.zoom(true);

    } else if ("ZoomOut".equals(message)){
      imageModel.zoom(false);

    } else if ("FitToWidth".equals(message)){
      imageModel.zoomFitToWidth(false);

    } else if ("FitToWindow".equals(message)){
      imageModel.zoomFitToWindow();

    } else if ("ToggleLens".equals(message)){
      // Both toggles read the current model state and set its opposite, so sending one twice
      // undoes it.
      imageModel.activateLens(!imageModel.isLensActive());

    } else if ("ToggleFreeScale".equals(message)){
      imageModel.activateFreeScale(!imageModel.isFreeScaleActive());


    
    } else if ("AppInit".equals(message)){
      imageView.init();

    } else if ("AppStart".equals(message)){
      imageView.start();

    } else if ("AppStop".equals(message)){
      imageView.stop();

    } else if ("AppDestroy".equals(message)){
      imageView.destroy();

    } else if ("ChangeDataLocale".equals(message)) {
      // Hints depend on the data locale, so cached text is dropped before the locale changes;
      // nullHints is kept.
      hintCache.clear();
      super.manager.setCurrentDataLocale((String)paramHash.get("Locale"));
    
    } else if ("ChangedDataLocale".equals(message)) {
      fireModuleEvent("DataLocaleChanged", paramHash);
      
    } else if ("AlwaysVisibleHotspots".equals(message)) {
      String enable = (String)paramHash.get("Enable");
      if (enable != null) {
        // Lowercasing with a fixed locale makes the comparison independent of the default locale,
        // so "TRUE" and "True" both enable it; a missing Enable leaves the setting unchanged.
        enable = enable.toLowerCase(Locale.GERMAN); // make case insensitive
        imageView.setHotspotAlwaysVisible(enable.equals("true"));
      }
    }  
  }
}
