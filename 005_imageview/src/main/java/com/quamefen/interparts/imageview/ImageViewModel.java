/*
 * Keeps the state behind an image viewer with clickable hotspots: the list of hotspots, which of
 * them are hovered or selected, and the zoom, lens and free-scale settings. Every change is
 * reported to observers as an ImageViewEvent, through the usual setChanged then notifyObservers
 * pair. Hotspots and image details come either straight from setImage or, for the
 * application/x-hd3 type, from the HotspotLoader, which reports back through onLoadStatus. Clicks
 * and hovers are turned into module events through the ImageViewModule looked up from the manager.
 * The paint methods hand each hotspot an int pixel buffer to fill.
 */
package com.quamefen.interparts.imageview;

import com.quamefen.interparts.core.BaseModule;
import com.quamefen.interparts.core.Manager;

import java.awt.Color;
import java.awt.Dimension;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Vector;

public class ImageViewModel extends Observable {
    /**
     * Null until setImage or onLoadStatus supplies a list, and set back to null by clearHotspots;
     * the lookup methods check for null first.
     */
    private Vector hotspots;
    /**
     * Hovered and selected hold Hotspot objects, not ids, and one id can add several entries
     * because many hotspots may share an id.
     */
    private Vector hovered = new Vector(6);
    private Vector selected = new Vector(20);

    /**
     * Reset to null by setImage so that onLoadStatus chooses the image to show once per load.
     */
    public Vector imageNames = null;
    public Vector imageDimensions = null;
    public int imageWidth = 1000;
    public int imageHeight = 1000;
    public Color background = Color.white;
    
    private Manager manager;
    private URL url = null;
    private String mimeType = null;

    public HotspotLoader loader = new HotspotLoader(this);
    
    private boolean freeScale = false;
    private boolean freeScaleAllowed = true;
    private boolean lensOn = false;
    
    /**
     * Starts at -1, so the first setZoom call, whatever the value, goes through zoomIn.
     */
    private float zoom = -1;
    private float defaultMaxZoom = 2f;
    private float maxZoom = defaultMaxZoom;
    private float minZoom = 1;
    private float fitZoom = 1;
    private float fitWidthZoom = 1;
    private float zoomStep = 1.25f;
    /**
     * With the defaults, 2 * (1 + 0.8) / 2 = 1.8, so any zoom-in target of 1.8 or more snaps to
     * maxZoom.
     */
    private float zoomInThreshold = maxZoom * (1+1/zoomStep)/2;
    /**
     * With fitZoom 1 and step 1.25 this is 1.125, so a zoom-out target of 1.125 or less snaps to
     * minZoom.
     */
    private float zoomOutThreshold = fitZoom * (1+zoomStep)/2;
    private float lensFactor = 2;

    private String imageSuffix = null;

    private boolean exclusive = false;
    private boolean hoverEnabled = false;
    
    private long doubleClickInterval = 500L;
    /**
     * Set one interval in the past so that the first click can never count as a double click.
     */
    private long lastClickTime = System.currentTimeMillis() - doubleClickInterval;

    public ImageViewModel(Manager manager) {
        this.manager = manager;
    }

    public void setImageSuffix(String suffix) {
        imageSuffix = suffix;
    }

    /**
     * Sets hotspots to null instead of leaving an empty list, so getHotspots then returns null; it
     * notifies only when there were hotspots to clear.
     */
    public synchronized void clearHotspots() {
        if (hotspots != null) {
            hotspots.removeAllElements();
            hovered.removeAllElements();
            selected.removeAllElements();
            hotspots = null;
            setChanged();
            notifyObservers(
                new ImageViewEvent("HotspotSelectionChanged", null));
        }
    }

    public boolean containsHotspot(String hotspotId) {
        if (hotspots == null) return false;
        Enumeration e = hotspots.elements();
        while(e.hasMoreElements()) {
            Hotspot hs = (Hotspot)e.nextElement();
            if (hs.getId().equals(hotspotId)) return true;
        }
        return false;
    }

    /**
     * Returns null, not an empty enumeration, when no hotspots are loaded.
     */
    public Enumeration getHotspots() {
        return (hotspots == null) ? null : hotspots.elements();
    }

    /**
     * Returns null when no hotspots are loaded or id is null, and otherwise a new vector, possibly
     * empty, holding every hotspot with that id.
     */
    public Vector getHotspotsById(String id) {
        if (hotspots == null || id == null) return null;
        Vector fit = new Vector(10);
        Enumeration e = hotspots.elements();
        while(e.hasMoreElements()) {
            Hotspot hs = (Hotspot)e.nextElement();
            if (hs.getId().equals(id)) {
                fit.addElement(hs);
            }
        }
        return fit;
    }

    /**
     * Returns the model's own selection vector, so callers see later changes to it.
     */
    public Vector getSelectedHotspots() {
        return selected;
    }

    public Color getBackground() {
        return background;
    }

    /**
     * The first hotspot in list order that contains the point wins when hotspots overlap; any
     * exception during the search also yields null.
     */
    public Hotspot hotspotAt(int x, int y) {
        try {
            if (hotspots == null) return null;
            Enumeration e = hotspots.elements();
            Hotspot hs;
            while(e.hasMoreElements()) {
                hs = (Hotspot)e.nextElement();
                if (hs.contains(x, y)) return hs;
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Passes the target size (w, h) and source size (iw, ih) to each hotspot; cache picks which of
     * the hotspot's two scaled rectangles is written.
     */
    public void scaleHotspots(int w, int h, int iw, int ih, boolean cache) {
        if (hotspots == null) return;
        Enumeration e = hotspots.elements();
        while(e.hasMoreElements()) {
            Hotspot hs = (Hotspot)e.nextElement();
            hs.scaleRect(w, h, iw, ih, cache);
        }
    }

    public boolean noneHovered() {
        return hovered.isEmpty();
    }

    public boolean noneSelected() {
        return selected.isEmpty();
    }

    /**
     * Checks only the first hovered entry, which is enough because hoverHotspot fills the list
     * from a single id.
     */
    public boolean isHovered(String id) {
        if (hovered.size() > 0 &&
            ((Hotspot)hovered.elementAt(0)).getId().equals(id)) {
            return true;
        }
        return false;
    }

    /**
     * Resolves a click at (x, y) into module events: OpenLink for a hotspot with a URL, then, for
     * a hotspot with an id, either HotspotDblClicked or a selection change with HotspotsSelected
     * or HotspotsDeselected. The same info table, carrying Exclusive and HotspotID0, goes with
     * each event.
     */
    public void clickHotspot(int x, int y, boolean exclusiveClick, 
                             boolean alwaysDeselect) {
        long timeStamp = System.currentTimeMillis();
        Hotspot hs = hotspotAt(x, y);

        if (hs == null) return;

        Hashtable info = new Hashtable();
        info.put("Exclusive", ""+exclusiveClick);

        BaseModule mod;

        // The link is opened before the id check, so a hotspot with a URL but no id still fires
        // OpenLink.
        if (hs.getUrl() != null && !"".equals(hs.getUrl())) {
            info.put("URL", hs.getUrl());
            mod = (BaseModule)ImageViewModule.getImageViewModule(manager);
            mod.fireModuleEvent("OpenLink", info);
        }

        String id = hs.getId();
        if (id == null || "".equals(id)) return;
        info.put("HotspotID0", id);

        // a second click within the interval counts as a double click
        if (timeStamp - lastClickTime < doubleClickInterval) {
            lastClickTime = timeStamp;
            mod = (BaseModule)ImageViewModule.getImageViewModule(manager);
            mod.fireModuleEvent("HotspotDblClicked", info);
            return;
        } else {
            lastClickTime = timeStamp;
        }

        // Cases: an exclusive click selects (clearing the rest) unless alwaysDeselect is set; a
        // plain click selects an unselected id and deselects a selected one; alwaysDeselect alone
        // deselects; exclusive plus alwaysDeselect does nothing.
        if ((exclusiveClick || !isSelected(id)) && !alwaysDeselect) {
            selectHotspot("ImageView", id, exclusiveClick);
            mod = (BaseModule) ImageViewModule.getImageViewModule(manager);
            mod.fireModuleEvent("HotspotsSelected", info);
        } else {
            if (exclusiveClick && alwaysDeselect) return;
            deselectHotspot("ImageView", id);
            mod = (BaseModule)ImageViewModule.getImageViewModule(manager);
            mod.fireModuleEvent("HotspotsDeselected", info);
        }
    }

    /**
     * Unlike selectHotspot, this always notifies, even when nothing was selected.
     */
    public void deselectHotspot(String sender, String id) {
        Vector hs = getHotspotsById(id);
        if (hs != null) {
            for (int i = hs.size()-1; i>=0; i--) {
                selected.removeElement(hs.elementAt(i));
            }
        }
        setChanged();
        notifyObservers(
                new ImageViewEvent(sender, "HotspotSelectionChanged",
                                   id, false));
    }

    public void deselectHotspots(String sender, Vector ids) {
        for (int j=ids.size()-1; j>=0; j--) {
            Vector hs = getHotspotsById((String)ids.elementAt(j));
            if (hs != null) {
                for (int i = hs.size()-1; i>=0; i--) {
                    selected.removeElement(hs.elementAt(i));
                }
            }
        }
        setChanged();
        notifyObservers(
            new ImageViewEvent(sender, "HotspotSelectionChanged",
                               ids, false));
    }

    /**
     * A null sender changes the selection without notifying observers; clearFirst empties the
     * selection before the id's hotspots are added.
     */
    public void selectHotspot(String sender, String id, boolean clearFirst) {
        if (clearFirst) selected.removeAllElements();
        Vector hs = getHotspotsById(id);
        if (hs != null) {
            for (int i = hs.size()-1; i>=0; i--) {
                selected.addElement(hs.elementAt(i));
            }
        }
        if (sender != null) {
            setChanged();
            notifyObservers(
                new ImageViewEvent(sender, "HotspotSelectionChanged",
                                   id, clearFirst));
        }
    }

    public void selectHotspots(String sender, Vector ids, boolean clearFirst) {
        if (clearFirst) selected.removeAllElements();
        for (int j=ids.size()-1; j>=0; j--) {
            Vector hs = getHotspotsById((String)ids.elementAt(j));
            if (hs != null) {
                for (int i = hs.size()-1; i>=0; i--) {
                    selected.addElement(hs.elementAt(i));
                }
            }
        }
        if (sender != null) {
            setChanged();
            notifyObservers(
                new ImageViewEvent(sender, "HotspotSelectionChanged",
                                   ids, clearFirst));
        }
    }

    /**
     * The id must not be null, since equals is called on it; clickHotspot returns early for null
     * ids.
     */
    private boolean isSelected(String id) {
        for (int i = selected.size()-1; i>=0; i--) {
            if (id.equals(((Hotspot)selected.elementAt(i)).getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The hovered list is always replaced, but the HotspotHovered module event is sent only while
     * hoverEnabled is true.
     */
    public void hoverHotspot(String id) {
        hovered.removeAllElements();
        Vector hs = getHotspotsById(id);
        if (hs != null) {
            for (int i = hs.size()-1; i>=0; i--) {
                hovered.addElement(hs.elementAt(i));
            }
        }
        if (hoverEnabled) {
            BaseModule im =
                    (BaseModule)ImageViewModule.getImageViewModule(manager);
            im.fireModuleEvent("HotspotHovered", "id", ""+id);
        }
    }


    // each element is a String[] of {hotspot id, colour}
    public void setHotspotColors(Vector println) {
        // An entry whose colour is the text "null" is skipped; otherwise every hotspot with the
        // matching id gets the parsed colour.
        for (int i = 0; i < println.size(); i++) {
            String[] idcol = (String[])println.elementAt(i);
            if (idcol[1].equals("null")) continue;
            for (int j = 0; j < hotspots.size(); j++) {
                if (((Hotspot)hotspots.elementAt(j)).getId().equals(idcol[0])) {
                    ((Hotspot)hotspots.elementAt(j)).setColor(
                            com.quamefen.util.Util.parseColor(idcol[1]));
                }
           }
        }
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    public void setHoverEnabled(boolean hoverEnabled) {
        this.hoverEnabled = hoverEnabled;
    }

    /**
     * The three paint methods differ only in the list they walk and in the type and asHovered
     * values passed on: selected uses 1 and true, hovered 0 and false, all hotspots 2 and false.
     * An alpha above zero switches to blended filling.
     */
    public void paintSelected(int[] pixels, int width, boolean cache,
                              int offsetX, int offsetY, float alpha) {
        Enumeration e = selected.elements();
        Hotspot hs;
        while (e.hasMoreElements()) {
            hs = (Hotspot)e.nextElement();
            if (alpha > 0) {
                hs.fillPixelsBlended(pixels, width, 1, true,
                                     cache, offsetX, offsetY, alpha);
            } else {
                hs.fillPixels(pixels, width, 1, true,
                              cache, offsetX, offsetY);
            }
        }
    }

    public void paintHovered(int[] pixels, int width, boolean cache,
                             int offsetX, int offsetY, float alpha) {
        Enumeration e = hovered.elements();
        Hotspot hs;
        while (e.hasMoreElements()) {
            hs = (Hotspot)e.nextElement();
            if (alpha > 0) {
                hs.fillPixelsBlended(pixels, width, 0, false,
                                     cache, offsetX, offsetY, alpha);
            } else {
                hs.fillPixels(pixels, width, 0, false,
                              cache, offsetX, offsetY);
            }
        }
    }

    public void paintAll(int[] pixels, int width, boolean cache,
                         int offsetX, int offsetY, float alpha) {
        Enumeration e = hotspots.elements();
        Hotspot hs;
        while (e.hasMoreElements()) {
            hs = (Hotspot)e.nextElement();
            if (alpha > 0) {
                hs.fillPixelsBlended(pixels, width, 2, false,
                                     cache, offsetX, offsetY, alpha);
            } else {
                hs.fillPixels(pixels, width, 2, false,
                              cache, offsetX, offsetY);
            }
        }
    }

    /**
     * Example: from zoom 1.5 a step up asks for 1.875, which is past the 1.8 threshold and becomes
     * 2; nothing happens at maxZoom or, going down, at fitZoom.
     */
    public void stepZoom(boolean up) {
        if (up && zoom < maxZoom) {
            zoomIn(zoom * zoomStep, false);
        } else if (!up && zoom > fitZoom) {
            zoomOut(zoom / zoomStep, false);
        }
    }
    
    /**
     * An equal zoom goes through zoomIn, so observers still receive a ZoomIn event.
     */
    public void setZoom(float zoom, boolean asynch) {
        if (zoom >= this.zoom) {
            zoomIn(zoom, asynch);
        } else if (zoom < this.zoom) {
            zoomOut(zoom, asynch);
        }
    }
    
    /**
     * The value is snapped to maxZoom but not otherwise limited, so targets above maxZoom also end
     * at maxZoom.
     */
    private void zoomIn(float zoom, boolean asynch) {
        this.zoom = (zoom >= zoomInThreshold) ? maxZoom : zoom;
        setChanged();
        notifyObservers(
            new ImageViewEvent("ZoomIn", new Float(this.zoom),
                               asynch));
    }

    /**
     * Snaps to minZoom, which setFitZoom keeps equal to fitZoom; targets below minZoom also end
     * there.
     */
    private void zoomOut(float zoom, boolean asynch) {
        this.zoom = (zoom <= zoomOutThreshold) ? minZoom : zoom;
        setChanged();
        notifyObservers(
            new ImageViewEvent("ZoomOut", new Float(this.zoom),
                               asynch));
    }

    public void zoomToFit() {
        zoom = fitZoom;
        setChanged();
        notifyObservers(
                new ImageViewEvent("FitToWindow", new Float(zoom)));
    }

    public synchronized void fitToWidth(boolean asynch) {
        zoom = fitWidthZoom;
        setChanged();
        notifyObservers(
            new ImageViewEvent("FitToWidth", new Float(zoom),
                               asynch));
    }
    
    private void fireChange(Object action) {
        setChanged();
        notifyObservers(new ImageViewEvent(action, null));
    }

    /**
     * Lens and free scale exclude each other: turning the lens on first switches free scale off,
     * and canLens can refuse the lens.
     */
    public void setLens(boolean var) {
        if (var) {
            if (!canLens()) return;
            if (freeScale) {
                fireChange("FreeScaleOff");
                freeScale = false;
            }
            lensOn = true;
            fireChange("LensOn");
        } else {
            lensOn = false;
            fireChange("LensOff");
        }
    }

    public boolean isLensOn() {
        return lensOn;
    }

    public boolean isFreeScale() {
        return freeScale && freeScaleAllowed;
    }

    /**
     * Refuses free scale at or above maxZoom and switches the lens off first; in both cases the
     * Off event is fired before the flag changes.
     */
    public void setFreeScale(boolean var) {
        if (!var || getZoom() >= getMaxZoom()) {
            freeScale = false;
            fireChange("FreeScaleOff");
            return;
        }
        if (lensOn) {
            fireChange("LensOff");
            lensOn = false;
        }
        freeScale = true;
        fireChange("FreeScaleOn");
    }
                
    public float getLensFactor() {
        return lensFactor;
    }

    /**
     * Example with factor 2 and maxZoom 2: zoom 1 gives 2 and allows the lens, zoom 1.25 gives 2.5
     * and refuses it.
     */
    public boolean canLens() {
        return zoom * lensFactor <= maxZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public float getZoom() {
        return zoom;
    }

    public float getFitZoom() {
        return fitZoom;
    }

    public float getFitWidthZoom() {
        return fitWidthZoom;
    }
    
    public float getDefaultMaxZoom() {
        return defaultMaxZoom;
    }

    /**
     * Non-positive values are ignored; the zoom-in threshold is recomputed so that snapping
     * follows the new maximum.
     */
    public void setMaxZoom(float var) {
        if (var > 0) {
            maxZoom = var;
            zoomInThreshold = maxZoom * (1+1/zoomStep)/2;
        }
    }

    /**
     * Also moves minZoom and the zoom-out threshold, so zooming out never goes below the fit
     * value.
     */
    public void setFitZoom(float var) {
        if (var > 0) {
            fitZoom = var;
            zoomOutThreshold = fitZoom * (1+zoomStep)/2;
            minZoom = var;
        }
    }

    public void setFitWidthZoom(float var) {
        if (var > 0) {
            fitWidthZoom = var;
        }
    }
            
    public void setFreeScaleAllowed(boolean var) {
        freeScaleAllowed = var;
    }

    void fireLoadingFinished() {
        setChanged();
        notifyObservers(new ImageViewEvent("HotspotLoadingFinished", null));
    }

    URL getUrl() {
        return url;
    }

    String getMimeType() {
        return mimeType;
    }
    
    /**
     * Clears hover, selection, lens and free scale for the new image before choosing how hotspots
     * arrive.
     */
    public void setImage(URL url, String mimeType) {
        this.url = url;
        this.mimeType = mimeType;

        imageNames = null;

        hovered.removeAllElements();
        selected.removeAllElements();
        lensOn = false;
        freeScale = false;
        // This type is loaded asynchronously and the old hotspot list stays in place until
        // onLoadStatus replaces it; any other type gets an empty list and an immediate
        // ChangeImage.
        if ("application/x-hd3".equals(mimeType)) {
            loader.load(url);
        } else {
            if (hotspots != null) {
                hotspots.removeAllElements();
            } else {
                hotspots = new Vector(10,20);
            }
            setChanged();
            notifyObservers(new ImageViewEvent("ChangeImage", 
                                               url.toString()));
        }
    }

    public void clearSelection() {
        hovered.removeAllElements();
        selected.removeAllElements();
        setChanged();
        notifyObservers(
            new ImageViewEvent("HotspotSelectionChanged", null));
    }
    
    public void clearImage() {
        hovered.removeAllElements();
        selected.removeAllElements();
        setChanged();
        notifyObservers(new ImageViewEvent("ClearImageView", null));
    }
    
    // status is a set of bit flags reported by the hotspot loader
    public void onLoadStatus(int status) {
        // Chooses the image to show at most once per setImage, on the first status that has bit
        // 0x04 set.
        if (imageNames == null && (status & 0x04) != 0) {
            imageDimensions = loader.getDimensions();
            imageNames = loader.getImageNames();
            if (imageSuffix != null) {
                // Marked changed before the try block, so the notification in the catch branch is
                // still delivered if the URL cannot be built.
                setChanged();
                String datUrl = loader.getSourceUrl().toExternalForm();
                try {
                    // Drops the last four characters of the source URL and appends the suffix, so
                    // a source ending in map.abc with suffix .jpg gives map.jpg beside it.
                    String url = new URL(
                        datUrl.substring(0,datUrl.length()-4)+imageSuffix)
                                        .toString();
                    notifyObservers(
                        new ImageViewEvent("ChangeImage", url));
                } catch (MalformedURLException e) {
                    BaseModule mod =
                            (BaseModule)ImageViewModule
                                    .getImageViewModule(manager);
                    mod.debug("Could not build image url", "Error", e);
                    notifyObservers(
                        new ImageViewEvent("NoImageSpecified",
                                           null));
                }
            } else if (imageDimensions.size() > 0) {
                // pick the widest image
                int maxWidth = -2;
                String selImage = null;
                // The strict comparison keeps the earlier image when widths tie, and the start
                // value of -2 lets the first entry always be chosen.
                for (int i = 0; i < imageDimensions.size(); i++) {
                    Dimension d = (Dimension)imageDimensions.elementAt(i);
                    if (d.width > maxWidth) {
                        maxWidth = d.width;
                        selImage = (String)imageNames.elementAt(i);
                    }
                }
                setChanged();
                notifyObservers(new ImageViewEvent("ChangeImage", 
                                                   selImage));
            } else {
                setChanged();
                notifyObservers(
                    new ImageViewEvent("NoImageSpecified", 
                                       null));
            }
        }

        // Without bit 0x08 the error events fire only when status equals 0x10 or 0x20 exactly;
        // combined bits fire nothing.
        if ((status & 0x08) == 0) {
            if (status == 0x10) {
                setChanged();
                notifyObservers(
                    new ImageViewEvent("LoadingError", null));
            } else if (status == 0x20) {
                setChanged();
                notifyObservers(
                    new ImageViewEvent("ParsingError", null));
            }
        } else {
            // Replaces the hotspot list and image details with the loader's results before
            // announcing HotspotLoadingFinished.
            hotspots = loader.getHotspots();
            imageWidth = loader.getWidth();
            imageHeight = loader.getHeight();
            background = loader.getBackground();
            fireLoadingFinished();
        }
    }

    public void setHotspots(Vector hotspots) {
        this.hotspots = hotspots;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setBackground(Color background) {
        this.background = background;
    }
}
