/*
 * Displays a raster image in an AWT panel with zoom, scrolling, an overview thumbnail, a
 * magnifying lens and hotspot highlighting, all driven by ImageModel events arriving through
 * update(Observable, Object). A ChangeImage event flushes the old state and starts run() on a new
 * thread. run() reads the whole file into memory and starts image production with a redirector,
 * and the ImageConsumer callbacks then fill origImgPixels or the bilevel array. paintBuffer scales
 * the visible region into scImagePixels, and each paint copies that into viewportPixels, draws
 * hotspots, the overview and the lens on top, and pushes the frame through the MemoryImageSource.
 * offX/offY, centeredX/centeredY and scaledImgW/H are shared by every path, and buffer writes
 * synchronise on drawingLock.
 */
package com.quamefen.interparts.imageview;

import com.quamefen.interparts.core.Manager;
import com.quamefen.interparts.core.Module;
import com.quamefen.util.BMouseWheelListener;
import com.quamefen.util.Toolbox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * ImageView component.
 */
public class ImageView extends Panel implements Runnable, ComponentListener, KeyListener, MouseListener, MouseMotionListener, ActionListener, ImageModelObserver, ImageConsumer, BMouseWheelListener {
	
	// --- member variables -----------------------------------------------------------------------
	private Manager manager = null;
	/**
	 * Stays null until init() runs; nearly every event path calls debug or fireModuleEvent on it,
	 * so init must come before any image event.
	 */
	private ImageViewModule imageViewModule = null;
	
	/**
	 * Obtained from the module in init(); the configuration setters store their values in fields
	 * first, and init forwards them here.
	 */
	private ImageModel imageModel = null;
	

	/**
	 * Base for image paths that start with the "$PICTURE$" prefix in run(); set through
	 * setImageDir.
	 */
	private URL imageBaseURL = null;
	
	/**
	 * Set in the constructor from the java.vendor property. When true, mouseMoved redraws the
	 * whole viewport image after a lens move instead of only the union of the old and new lens
	 * rectangles.
	 */
	private boolean msLensBug = false;
	// ---------------------------------------------------------------------------------------------
	//
	// Positioning and zoom status/info
	// magic numbers - could be improved ...
	private float focusX = 0.5f, focusY = 0.5f;
	/**
	 * Pending focus consumed by centerOnFocus only when newFocusX is nonzero, after which both are
	 * reset to 0, so a pending x focus of exactly 0 is never applied.
	 */
	private float newFocusX = 0, newFocusY = 0;
	/**
	 * Pixels moved per arrow key press or per mouse wheel notch.
	 */
	private int scrollDist = 20;
	
	// --- image properties & raw image data ------------------------------------------------------
	private DirectColorModel colorModel = new DirectColorModel(32, 0xFF0000, 0x00FF00, 0x0000FF);
	/**
	 * Built in createViewPortBuffer over viewportPixels with animation on, so each newPixels()
	 * call pushes the array's current contents into viewportImage.
	 */
	private MemoryImageSource mis = null;
	// src image pixels already scaled to this components size with top and left padding
	private int[] viewportPixels = null;
	// all scimage contains after paintbuffer method only the visible area of the img
	// needed to make real smartScale
	private int[] scImagePixels = null;
	/**
	 * Created from mis and drawn at 0,0 by update; flushed in destroy.
	 */
	private Image viewportImage = null;

	/**
	 * Bytes handed to Toolbox.startImageProduction: the same array as fileData, unless lexHS is
	 * set, in which case it is whatever HSfinder.readFile returns.
	 */
	private byte imageData[];
	/**
	 * Raw bytes of the file exactly as read by run().
	 */
	private byte fileData[];
	
	// Img in this comp will hold this dimensions (after scale) :
	private int scaledImgW = -1, scaledImgH = -1;
	
	/**
	 * Scaled image size multiplied by the model's lens factor; paintLens samples the lens content
	 * from a virtual image of this size.
	 */
	private int lensImgW = -1, lensImgH = -1; // dimension of img in lens
	
	// actual zoom factor (default 1.0)
	private float scaleFactor = 1;

	
	// old image producer - needed so that if the image is reset and this
	// previous image hasn't finished loading it is rejected
	private ImageConsumerRedirector imgConsRedir = null;
	/**
	 * Returned by Toolbox.startImageProduction; resetOrigImage removes imgConsRedir from it so a
	 * superseded load stops delivering to this view.
	 */
	private ImageProducer imageProducer = null;

	// original image data :
	private int origImgW = -1, origImgH = -1, origImgWH = -1;
	/**
	 * Full-resolution pixels in row-major order with origImgW per row, allocated lazily by the
	 * first setPixels call. It is null for bilevel images.
	 */
	private int[] origImgPixels = null;
    
	// half image data (to speed up scaling)
	private int origHalfW = -1, origHalfH = -1, origHalfWH = -1;
	/**
	 * Half-resolution copy built in imageComplete; every scaling path uses it instead of the full
	 * array once scaledImgW <= origHalfW.
	 */
	private int[] origHalfPixels = null;
	
    /**
     * When this is set, setProperties nulls origImgPixels, the max scale factor is forced to 1,
     * and every scaling path switches to its 1Bit variant.
     */
    private byte[] origImgBiLevelPixels = null; // applies if Bilevel images
	/**
	 * Set only in imageComplete, after contrast, smoothing and convolution have run; paintHS and
	 * the full-image branch of paintBuffer wait for it.
	 */
	private boolean origImgComplete = false;
	/**
	 * Kept as given, possibly relative; run() and getDrawingURL resolve it against the document
	 * base or imageBaseURL.
	 */
	private String origImgURL = null;
	/**
	 * Loaded once by imageError when a different URL fails; loading it sets feignDeath.
	 */
	private String errorImgURL = null;
	/**
	 * Set by setErrorImage; a ClearImageView event then goes through imageError so that the error
	 * image is shown.
	 */
	private boolean showErrorImageWhenNoImageSpecified = false;
	
	// Image Overview
	private boolean overVEnabled = true;
	/**
	 * Recomputed by zoom and initializeOverview; it is true only when the thumbnail fits with 2
	 * pixels to spare and the scaled image is larger than the component in at least one direction.
	 */
	private boolean overVVisible = false;
	/**
	 * Thumbnail pixel array of overVW*overVH, copied into the top-right corner of the viewport by
	 * paintOverview; overVMaxExtent caps its longer side.
	 */
	private int overVMaxExtent = 100, overVPixels[] = null, overVW = -1, overVH = -1;
	private int overVBorderColor = Color.red.getRGB();
    /**
     * 0xFF000000 acts as an off value here: the setter maps null to it and paintOverview skips the
     * frame when the colour equals it, so choosing opaque black also hides the frame.
     */
    private int overVFrameColor = 0xFF000000;
    /**
     * A nonzero value runs contrastImage over the thumbnail using cThreshold.
     */
    private int overVContrast = 0;
    /**
     * Uses the same 0xFF000000 off value as overVFrameColor: when it matches, no tint is drawn in
     * the overview.
     */
    private int overVBoxColor = Color.red.getRGB();
    /**
     * True tints only the position box. False tints the whole thumbnail and then copies the box
     * area back from overVPixels, leaving the box untinted.
     */
    private boolean overVCutoutSemi = false;
    /**
     * A value of 1 or more fills the area solid, a value from 0 up to 1 tints it
     * semi-transparently, and a negative value draws no tint.
     */
    private float overVOpacity = 0.3f;
	/**
	 * Set by a press inside the overview; while it is non-null, drags and the release handle
	 * overview navigation instead of image drags.
	 */
	private Point overVDragPoint = null;
	// factors to calculate position-box on overV  from imagePos
    private float overVXFac = 1, overVYFac = 1;
    /* hotspots */
    private String defaultHotspotShape = "Rectangle";
    /**
     * When true, paintHS draws every hotspot before the highlighted and selected ones.
     */
    private boolean hotspotAlwaysVisible = false;
    /**
     * When true, the HotspotLoadingFinished event reads per-hotspot colours from the Global
     * HotspotsWithColor property.
     */
    private boolean differentColoredHotspots = false;
    /**
     * Passed unchanged to every ImageModel hotspot paint call.
     */
    private float filledHotspotOpacity = 0f;
    /**
     * Forwarded to the model in init() only; changing it after init does not reach the model.
     */
    private boolean hotspotHoveredEventNotification = false;

    /**
     * Forwarded to the model in init() only; setZoomScalar after init updates just this field.
     */
    private float zoomScalar = 1.25f;
    /**
     * When true, imageComplete smooths origImgPixels once, after contrast and before convolution.
     */
    private boolean smoothImages = false;
    
 	// Image Manipulation
	private int contrast = 0;
	/**
	 * Threshold passed to contrastImage for both the full image and the thumbnail.
	 */
	private int cThreshold = 250;
	/**
	 * Parsed in imageComplete as eleven integers separated by spaces, commas or semicolons; if
	 * parsing fails, the error is logged and the image is left unconvolved.
	 */
	private String convolutionMatrix = null;
	
	// --- mouse events ---------------------------------------------------------------------------
	private Point mousePos = null; //current mouse position
	/**
	 * Lens centre in scaled-image coordinates (the mouse position minus the offset), not in
	 * viewport coordinates.
	 */
	private Point lensPos = null;
	/**
	 * Allocated together with lensBk at lensWidth*lensHeight on the first LensOn event and reused
	 * after that.
	 */
	private int[] lensPixels = null;
	/**
	 * Changed only by LensOn and LensOff events from the model; zoom turns it off through the
	 * model before rescaling.
	 */
	private boolean lensActive = false;
	private boolean canFreeScale = true;	// whether free scaling allowed (applet param)
	private boolean freeScaleActive = false; //whether free scaling activated
	/**
	 * Read when the lens buffers are allocated on the first LensOn and on every paintLens call.
	 */
	private int lensWidth = 150;
	private int lensHeight = 150;
	
	// lens border color
	private int lensColor = Color.lightGray.getRGB();
	/**
	 * Colour of the status text that update draws while the view is not running.
	 */
	private Color textColor = Color.black;
	
	/**
	 * When true and the overview is visible, the horizontal scroll range grows by overVW, so image
	 * parts lying under the thumbnail can be scrolled clear of it.
	 */
	private boolean scrollOverOverView = false;

	/**
	 * True while the error image is the current image. Mouse handlers and selection, lens and
	 * free-scale events then return early, and zoom events fall back to fit to window.
	 */
	private boolean feignDeath = false;
	/**
	 * Component x/y of the image origin: a scroll part that is always 0 or less, plus
	 * centeredX/centeredY.
	 */
	private int offX = 0, offY = 0; //current offset of the image origin from (0,0) of comp
	/**
	 * Last drag position; each mouseDragged moves the image by the difference from this point.
	 */
	private Point dragPoint = null;
	/**
	 * Anchor corner of the zoom rectangle; cleared once a drag turns into a plain scroll.
	 */
	private Point dragStart = null;
	private Point mpPoint = null;	// mouse press point - used to prevent click event after drag event
	/**
	 * Rectangle currently drawn in XOR mode; drawing it a second time erases it, so every draw
	 * must be paired with a later redraw before it is cleared.
	 */
	private Rectangle lastZoomRect = null;
	/**
	 * True while a left-button drag draws a zoom rectangle instead of scrolling.
	 */
	private boolean scaleDrag = false;
	
	// centered image
	private boolean centered = true;
	/**
	 * Centering offsets recomputed by zoom, paintBuffer and componentResized. They are 0 when
	 * centering is off or the image fills that direction.
	 */
	private int centeredY = 0, centeredX = 0; //track offset w.r.t. above
	
	// --- other ----------------------------------------------------------------------------------
	private boolean lexHS = false;
	/**
	 * Created by run() for each load when lexHS is set; setProperties reads hotspot availability
	 * from it.
	 */
	private HSfinder hsfinder = null;
	/**
	 * Becomes false when hotspots came from image properties or HSfinder; imageComplete then fires
	 * fireHotspotLoadingFinished itself.
	 */
	private boolean externalHotspots = true;
	private boolean ignoreCaseHotspotIds = false;
	/**
	 * Changed only through setRunning, which also toggles the component's enabled state. While it
	 * is false, update draws imgLoadStr and paintBuffer does nothing.
	 */
	private boolean running = false;
	
	// other vars
	private int popupX, popupY;
	/**
	 * Replaced by a new instance in changeGUILanguage; the old one is removed from the panel
	 * first.
	 */
	private PopupMenu popup = new PopupMenu();
    /**
     * Maps builtin names to their MenuItem so the zoom, basket, lens and hotspot handlers can
     * enable or relabel them later.
     */
    private Hashtable menuItems = new Hashtable();
	/**
	 * When true, a hovered hotspot without its own hint shows a localised cannot-order text
	 * instead.
	 */
	private boolean showCannotOrderThisPart = false;
	private boolean hideHintForOverlappingHotspotWithMissingListEntry = false;

	// menu items
    private Vector popupMenuItems = new Vector(0, 1);
	/**
	 * False only during the replay in changeGUILanguage, so replayed add calls are not recorded a
	 * second time.
	 */
	private boolean addToPopupMenuItems = true;

	// hint
    private Hint hint;
    /**
     * Status text split on newline characters and drawn line by line while the view is not
     * running.
     */
    private String imgLoadStr = "";
	/**
	 * Selected hotspots are painted only while this is true; blinkUpdate switches it.
	 */
	private boolean blinkOn = true;
	/**
	 * Started by start(); stop() only clears its active flag.
	 */
	private Timer timer = new Timer(this);
	
	//Standard Zoom Modes
	private static final int ZOOM_MODE_NONE = 0;
	private static final int ZOOM_MODE_TO_WINDOW = 1;
	private static final int ZOOM_MODE_TO_WIDTH = 2;
    private static final int ZOOM_MODE_FACTOR = 3;
	/**
	 * Used when an image or its hotspots load (setDimensions, setHotspots), and on resize once the
	 * image becomes smaller than the window.
	 */
	private int standardZoomMode = ZOOM_MODE_TO_WINDOW;	// default init 
	/**
	 * Kind of the last zoom event; componentResized keeps the fit-to-width and fit-to-window modes
	 * and treats any other mode as none.
	 */
	private int currentZoomMode = ZOOM_MODE_TO_WINDOW;
    /**
     * Set by setStartupZoomMode when the string contains a dot, and applied by setScalingVars in
     * factor mode.
     */
    private float standardZoomFactor = 0;
    
    /**
     * When true, centerSelection also refocuses on a selection that is already visible, unless a
     * hotspot was just clicked.
     */
    private boolean centerOnSelection = true;
    /**
     * Hotspot under the last left press or popup trigger; reset to null when the mouse enters or
     * leaves.
     */
    private Hotspot lastClickedHotspot = null;
    /**
     * Hotspot under the cursor at the last mouseMoved.
     */
    private Hotspot lastHoveredHotspot = null;
    /**
     * When true, a Ctrl-click adds to the selection instead of replacing it.
     */
    private boolean multiSelection = true;
	
    /**
     * Forwarded to the model in init(), or immediately by setIgnoreHD3HRef once the model exists.
     */
    private String ignoreHD3HRefExtension = null;

    /**
     * When true, imageComplete fires ImageLoaded with the resolved drawing URL.
     */
    private boolean fireImageLoadedEvent = false;
    /**
     * When true, init() fires ComponentInitiated at its end.
     */
    private boolean fireComponentInitiatedEvent = false;
    
    //---------------------------------------------------------------------------------------------

    public ImageView(Manager manager)
	{
    	
        // Read once here; the result only decides msLensBug.
        String vendor = System.getProperty("java.vendor");
    	
        // An exact match against a single vendor string turns on the full-image redraw path used
        // after lens moves.
        if(vendor.equals("Microsoft Corp."))
	 	{
	 		msLensBug = true;
	 	}
	 	
		this.manager = manager;
		
		// register listeners
		addMouseListener(this);
		addMouseMotionListener(this);
		addComponentListener(this);
		addKeyListener(this);
		// The panel stays disabled until setRunning(true) in run() or setRunning(false) switches
		// it.
		setEnabled(false);

		// The hint is created before the mouse listeners can fire, because mouseExited and paint
		// call it.
		hint = new Hint(this);

        //Add mouse wheel support
        Toolbox.setupMouseWheelSupport(this, this);

	}

    /**
     * Must be called after construction and before any image event. It fetches the module and
     * model, forwards the settings stored by earlier setter calls, and switches to absolute
     * layout, so children such as the popup are not laid out.
     */
    public void init()
    {
        imageViewModule = ImageViewModule.getImageViewModule(manager);

        imageModel = imageViewModule.getImageModel();

        imageModel.setIgnoreHD3HRefExtension(ignoreHD3HRefExtension);
        imageModel.setIgnoreCaseHotspotIds(ignoreCaseHotspotIds);
        imageModel.setHotspotHoveredEventNotification(hotspotHoveredEventNotification);
        imageModel.setZoomScalar(zoomScalar);
        
        // The popup must be added to the panel before popup.show can be used in showPopupMenu.
        add(popup);

        setLayout(null);

        //Fire module.componentInitiated if the relevant flag is true
        if (fireComponentInitiatedEvent) {
            imageViewModule.fireModuleEvent("ComponentInitiated");
        }
    }

	/**
	 * Starts the timer thread; stop() only clears its active flag and does not join the thread.
	 */
	public void start() {
		// start timer thread
		timer.start();
	}

	public void stop() {
		// stop timer thread
		timer.active = false;
	}

	/**
	 * Synchronized with update, so the buffers are not flushed during a paint.
	 */
	public synchronized void destroy() {
		setRunning(false);
		
		if(viewportImage != null)
		{
			viewportImage.flush();
		}
		
		flushData();
	}

	/**
	 * Rebuilds the popup with labels in the current language by replaying every recorded add call.
	 * Builtin menu items are re-registered in menuItems, because the map is cleared first.
	 */
	public void changeGUILanguage()
	{
		// disable the addition of menu items since otherwise
		// they will be added multiple times to the underlying Vector
		// which is used to regenerate menu items with different
		// language labels
		addToPopupMenuItems = false;
		
		try
		{
			// create new popup with new labels
			remove(popup);
			popup = new PopupMenu();
			menuItems.clear();
			
			int j = popupMenuItems.size();
	
			String[] storedMenu;
			int l;
			
			for(int i = 0; i < j; i++)
			{
				storedMenu = (String[])popupMenuItems.elementAt(i);
				l = storedMenu.length;
				
				// A record's first element names the add method it replays, and its length must
				// match the number of arguments; records of any other shape are skipped.
				if(l == 1 && storedMenu[0].equals("addPopupMenu0"))
				{
					addPopupMenuItem();
				}
				else if(l == 2)
				{
					if(storedMenu[0].equals("addPopupMenu1"))
					{
						addPopupMenuItem(storedMenu[1]);
					}
					else if(storedMenu[0].equals("setAddPopupMenu"))
					{
						setAddPopupMenuItem(storedMenu[1]);
					}
				}
				else if(l == 3 && storedMenu[0].equals("addPopupMenu2"))
				{
					addPopupMenuItem(storedMenu[1], storedMenu[2]);
				}
			}
			
			add(popup);
		}
		catch(Exception e)
		{
			imageViewModule.debug("Could not change GUI Language", "Error", e);
		}
		finally
		{
			addToPopupMenuItems = true;
			
			// Repaints even after a failure, and addToPopupMenuItems is restored in every case.
			update(getGraphics());
		}
	}
	// loading / flushing
	// flush all data
	private void resetOrigImage() {
		// Detaching the consumer and stopping the redirector comes first, so pixels from a load
		// still in progress cannot land in the arrays that follow.
		if (imageProducer != null) imageProducer.removeConsumer(imgConsRedir);
		if (imgConsRedir != null) imgConsRedir.stopProduction();
		imageData = null;// full image data
        fileData = null;
        origImgComplete = false;
		origImgPixels = null;
		origHalfPixels = null;
        origImgBiLevelPixels = null;
		origImgW = -1;
		origImgH = -1;
		origImgWH = -1;
		origHalfW = -1;
		origHalfH = -1;
		origHalfWH = -1;
		origImgURL = null;
		// -------------------------------------------------------------------
		offX = 0;
		offY = 0;
		overVPixels = null;
		overVVisible = false;
		focusX = 0.5f;
        focusY = 0.5f;
		// -------------------------------------------------------------------
		
		lensPixels = null;
		lensBk = null;
		lensPos = null;
		lensActive = false;
		lastLens = null;
		
		centeredX = 0;
		centeredY = 0;
		
		// -------------------------------------------------------------------
		int i;
		// The buffers keep their size and are only painted white; flushData is what drops them.
		if (viewportPixels != null) {
			try {
				for (i = viewportPixels.length-1; i >= 0; i--) viewportPixels[i] = 0xFFFFFFFF;
			} catch (Exception e) {}
		}
		
		if (scImagePixels != null) {
            try {
                for (i = scImagePixels.length-1; i >= 0; i--) scImagePixels[i] = 0xFFFFFFFF;
            } catch (Exception e) {}
        }
        // -------------------------------------------------------------------
	}
	
	/**
	 * Also drops both viewport buffers, so the next paintBuffer or resize builds new ones at the
	 * current size, and clears the model's hotspots.
	 */
	private void flushData() {
		resetOrigImage();
		viewportPixels = null;
		scImagePixels = null;
		if (imageModel != null) imageModel.removeAllHotspots();
	}

	// ---------------------------------------------------------------------------------------------
    public void run() {
        // A fresh redirector for every load, so resetOrigImage can stop this load without
        // affecting the next one.
        ImageConsumerRedirector redir = new ImageConsumerRedirector(this);
        imgConsRedir = redir;

        try {
            // Loading the error image puts the view into feignDeath mode, in which user input is
            // ignored.
            feignDeath = (origImgURL != null && origImgURL.equals(errorImgURL));
            setRunning(true);

            URL u = new URL(manager.getDocumentBase(), origImgURL);

            String USE_HD3_DIR_VAR = "$PICTURE$";

            // Paths with the "$PICTURE$" prefix resolve against imageBaseURL with the prefix
            // stripped; all others resolve against the document base.
            if (origImgURL.startsWith(USE_HD3_DIR_VAR)) {
                // relative to the image directory
                u = Toolbox.stringToURL(
                        origImgURL.substring(USE_HD3_DIR_VAR.length()), imageBaseURL);
            } else {
                // relative to the document base
                u = Toolbox.stringToURL(origImgURL, manager.getDocumentBase());
            }
            InputStream imageStream = null;

            // Any failure from here on, including a bad URL or a failed open, ends in imageError.
            imageStream = u.openStream();

            // read data
            int position = 0;

            boolean eof = false;
            int value = 0;

            long timestart = System.currentTimeMillis();
            fileData = new byte[1];

            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // Reads one byte per call until read() returns -1, collecting everything in the
                // ByteArrayOutputStream.
                while (!eof) {
                    value = imageStream.read();

                    if (value == -1) {
                        eof = true;
                    } else {
                        baos.write(value);
                        position++;
                    }
                }

                // A newer load has replaced this one, so its data must not reach the shared fields.
                if (redir != imgConsRedir) return;

                fileData = baos.toByteArray();

                // With lexHS, HSfinder gets the raw bytes and returns the image bytes;
                // setProperties later asks it for hotspots.
                if (lexHS) { //Lexcom hotspots
                    hsfinder = new HSfinder(fileData, this);
                    imageData = hsfinder.readFile();
                } else {
                    imageData = fileData;
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                try {
                    imageStream.close();
                } catch (IOException ce) {}
            }

            long timeend = System.currentTimeMillis();

            System.out.println("File read in: " + (timeend - timestart) + " ms");

            // Pixels arrive later through imgConsRedir, which redirects them to this view's
            // ImageConsumer methods.
            if (redir != imgConsRedir) return;
            imageProducer = Toolbox.startImageProduction(u, imageData, redir);
            setZoomMenuItems();
        }

        catch (MalformedURLException mue) {
            // Each failure kind gets its own message, and all of them go through imageError, so
            // the error-image fallback applies to each.
            imageError("Not a valid URL: " + origImgURL, null);
        }
        catch(InvocationTargetException ite)
        {
            imageError("Invocation Target Exception loading image " + origImgURL + " " + ite.getTargetException(), ite);
        } catch (Throwable t) {
            imageError("Could not load raster image " + origImgURL, t);
        }
    }

	/**
	 * Logs, stops running and fires ErrorLoadingImage. The error image is retried only when it
	 * differs from the failing URL, so a failing error image cannot loop; otherwise the view is
	 * flushed and shows the no-image text.
	 */
	private void imageError(String message, Throwable t) {
		if (t != null) imageViewModule.debug(message, "Error", t);
		else imageViewModule.debug(message, "Error");
		setRunning(false);
		imageViewModule.fireModuleEvent("ErrorLoadingImage");

		 // try loading error image
		 if (errorImgURL != null && !errorImgURL.equals(origImgURL)) {
			 origImgURL = errorImgURL;
			 new Thread(this).start();
		 }
		 else {
			 flushData();
			 setRunning(false);
			 imgLoadStr = manager.getLocalisedString("ImageView.noImage");
			 repaint();
		 }
	}

	/**
	 * Text shows only while the view is not running, because update draws imgLoadStr only in that
	 * state.
	 */
	void showMessage(String message) {
		imgLoadStr = message;
		repaint();
	}

	// ---------------------------------------------------------------------------------------------
	// OTHER

	public void blinkUpdate(boolean on) {
		// Blinking changes blinkOn only when a complete image has selected hotspots and no drag
		// zoom, hint or lens is active, so overlays are not repainted under those.
		if (running && origImgComplete && !scaleDrag && !hint.isVisible() && !lensActive && !imageModel.selectedHotspotsIsEmpty()) {
			blinkOn = on;
			tryPaintForHSBlink();
		}
	}

	/**
	 * The else branch covers every false value; enabling and running always change together.
	 */
	private void setRunning(boolean run) {
		if (run) {
			setEnabled(true);
			running = true;
		}
		else if (!run) {
			setEnabled(false);
			running = false;
		}
	}

	/**
	 * Hotspot coordinates are scaled twice: once for the viewport size and once for the lens image
	 * size.
	 */
	private void scaleHotspots() {
		imageModel.scale(scaledImgW, scaledImgH, imageModel.globalX, imageModel.globalY, false);
		imageModel.scale(lensImgW, lensImgH, imageModel.globalX, imageModel.globalY, true);
	}

	/**
	 * Rescales the view to newScaleFactor. Free scale and lens are switched off first, the focus
	 * is taken from the current view centre unless a selection is to be centred, and sizes,
	 * hotspots, overview and centering are then recomputed before the view is repositioned and
	 * repainted.
	 */
	private void zoom(float newScaleFactor, boolean centerSelection) {
    	if (freeScaleActive && canFreeScale) imageModel.activateFreeScale(false);
    	if (lensActive) imageModel.activateLens(false);
		
		int w = getSize().width;
		int h = getSize().height;
		
		if (!centerSelection) {
			focusX = xCoordToFocus(-offX + w / 2);
			focusY = yCoordToFocus(-offY + h / 2);
		}

		// Bilevel images are never enlarged beyond their original size.
		if (origImgBiLevelPixels != null && newScaleFactor > 1f) newScaleFactor = 1f;

		scaledImgW = (int) (origImgW * newScaleFactor);
		scaledImgH = (int) (origImgH * newScaleFactor);
		
		// The lens image size follows the new scale, so the lens magnifies relative to the current
		// zoom.
		lensImgW = (int)(scaledImgW * imageModel.getLensFactor());
		lensImgH = (int)(scaledImgH * imageModel.getLensFactor());
		
		scaleHotspots();
		
		// The overview shows only when it fits with 2 pixels to spare and the scaled image
		// overflows the component.
		overVVisible = overVEnabled && overVPixels != null && w >= overVW + 2 && h >= overVH + 2 && (scaledImgW > w || scaledImgH > h);
		if (overVVisible) {
			overVXFac = scaledImgW / (float) overVW;
			overVYFac = scaledImgH / (float) overVH;
		}
		
		scaleFactor = newScaleFactor;
        
        // Example: w=500, scaledImgW=400 gives centeredX=50; a visible 100-pixel overview makes
        // that max(50-(100-50),0)=0, so the image moves left, away from the thumbnail.
        if (centered) {
			centeredX = Math.max(0, (w - scaledImgW) / 2);
			if (overVVisible && centeredX < overVW) centeredX = Math.max(centeredX - (overVW - centeredX), 0);
			centeredY = Math.max(0, (h - scaledImgH) / 2);
        }
        else {
			centeredX = 0;
			centeredY = 0;
        }

		// centerSelection paints itself through setNewFocus, freeScale or paintBuffer, so only the
		// focus branch needs an explicit paintBuffer.
		if (centerSelection) {
			centerSelection();
		}
		else {
            centerOnFocus();
            paintBuffer();
        }
		setZoomMenuItems();
	}

	public void setZoomScalar(float zoomScalar) {
		this.zoomScalar = zoomScalar;
	}

	/**
	 * Items are looked up by builtin name; if an item was never added, its check is skipped.
	 */
	private void setZoomMenuItems() {
		MenuItem mi = (MenuItem)menuItems.get("ZoomIn");
		//  prevent over-autozooming
		if (mi != null) mi.setEnabled(imageModel.getCurrentScaleFactor() < imageModel.getMaxScaleFactor());
		mi = (MenuItem)menuItems.get("ZoomOut");
		if (mi != null) mi.setEnabled(imageModel.getCurrentScaleFactor() > imageModel.getMinScaleFactor());
	}

	/**
	 * Accepts FitToWidth, FitToWindow or a decimal number. A number must contain a dot ("2" is
	 * ignored, "2.0" sets factor mode), and other strings leave the mode unchanged.
	 */
	public void setStartupZoomMode(String s) {
		if ("FitToWidth".equals(s)) {
			standardZoomMode = ZOOM_MODE_TO_WIDTH;
		}
		else if ("FitToWindow".equals(s)) {
			standardZoomMode = ZOOM_MODE_TO_WINDOW;
		}
		else if (s.indexOf('.') != -1) //Must be a number
        {
			try
			{
				standardZoomFactor = Float.valueOf(s).floatValue();
				standardZoomMode = ZOOM_MODE_FACTOR;
			}
			catch(Throwable t)
			{
				imageViewModule.debug("Error setting startup zoom mode factor", "Warning", t);
			}
		}
	}

	/**
	 * When true, every mouse release fires ComponentMouseReleased with x, y and isPopupTrigger,
	 * even in feignDeath mode.
	 */
	private boolean mouseReleasedNotification = false;

	public void setMouseReleasedNotification(boolean enable) {
		mouseReleasedNotification = enable;
	}

	public void setCenterOnSelection(boolean enable) {
		centerOnSelection = enable;
	}

	/**
	 * Acts only when the model has a selection and the image overflows the viewport. It builds one
	 * polygon from all selected bounding boxes padded by 3 pixels, then pans to the union if it
	 * fits or free-scales to it if it does not; otherwise it just repaints.
	 */
	void centerSelection() {
		if (!imageModel.selectedHotspotsIsEmpty() && (scaledImgH > getSize().height || (scaledImgW > getSize().width - overVW && (scrollOverOverView || scaledImgW > getSize().width)))) {

			Vector selectedHotspots = imageModel.getSelectedHotspots();
			if (selectedHotspots.isEmpty()) {
				imageViewModule.debug("No hotspots found - cannot center selection!", "Warning");
				return;
			}

			Enumeration enHS = selectedHotspots.elements();
			Polygon tmpP = new Polygon();
			while (enHS.hasMoreElements()) {
				Hotspot tmpHS = (Hotspot)enHS.nextElement();
				try {
					Rectangle bb = tmpHS.getBoundingBox();
					tmpP.addPoint(bb.x, bb.y);
					tmpP.addPoint(bb.x + bb.width + 3, bb.y);
					tmpP.addPoint(bb.x + bb.width + 3, bb.y + bb.height + 3);
					tmpP.addPoint(bb.x, bb.y + bb.height + 3);
				}
				catch (Exception e) {
					imageViewModule.debug("Failed to get selected hotspot coordinates: " + tmpHS, "Warning");
				}
			}
			// The bounds of the collected corner points give the smallest rectangle covering every
			// selected hotspot, in scaled-image coordinates.
			Rectangle boundBox = tmpP.getBounds();
			// Refocuses when the union is partly out of view, or always when centerOnSelection is
			// on and the change did not come from a click in this view.
			if (!isSelectionVisible(boundBox) || (centerOnSelection && lastClickedHotspot == null)) {
				int w = getSize().width, h = getSize().height;

				if (boundBox.width <= w && boundBox.height <= h) {
					setNewFocus(boundBox);
				}
				else {
					// freeScale expects viewport coordinates, so the image-space box is shifted by
					// the current offset first.
					boundBox.x=boundBox.x+offX;
					boundBox.y=boundBox.y+offY;
					freeScale(boundBox);
				}
			}
		}
		else paintBuffer();
	}

	/**
	 * Checks that all four edges of the rectangle lie inside the visible image range, -offX to
	 * w-offX horizontally; with zero tolerance, a box touching the edge still counts as visible.
	 */
	private boolean isSelectionVisible(Rectangle selection) {
		int tolerance = 0;

		if (selection.x + tolerance < -offX) return false;
		if (selection.x - tolerance > getSize().width - offX) return false;
		if (selection.y + tolerance < -offY) return false;
		if (selection.y - tolerance > getSize().height - offY) return false;
		if (selection.x + selection.width + tolerance < -offX) return false;
		if (selection.x + selection.width - tolerance > getSize().width - offX) return false;
		if (selection.y + selection.height + tolerance < -offY) return false;
		if (selection.y + selection.height - tolerance > getSize().height - offY) return false;
		return true;
	}

	private void setNewFocus(Rectangle boundBox) {
		int scaledImgW = this.scaledImgW;

		if (scrollOverOverView && overVVisible) scaledImgW = scaledImgW + overVW;
		int focX = boundBox.x + boundBox.width / 2;
		int focY = boundBox.y + boundBox.height / 2;
		int w = getSize().width, h = getSize().height;
		int x = w/2 - focX;
		int y = h/2 - focY;

		if (scaledImgW <= w) x = (w - scaledImgW) / 2;
		else if (x < 0 && x + scaledImgW < w) x = w - scaledImgW;
		else if (x > 0) x = 0;

		if (scaledImgH <= h) y = (h - scaledImgH) / 2;
		else if (y < 0 && y + scaledImgH < h) y = h - scaledImgH;
		else if (y > 0) y = 0;

		// Focus is stored as a fraction of the scaled size; centerOnFocus then turns it back into
		// an offset.
		focusX = xCoordToFocus(focX);
		focusY = yCoordToFocus(focY);

		centerOnFocus();
		paintBuffer();
	}

	/**
	 * Example: x=800 with scaledImgW=1600 gives a focus of 0.5.
	 */
	private float xCoordToFocus(int x) {
		return ((float)x) / scaledImgW;
	}

	private float yCoordToFocus(int y) {
		return ((float)y) / scaledImgH;
	}
	
	// suppose:
	// 1: scaledImgW/H set
	// 2: origImgW/H set
	// 3: focusX/Y set
	// 4: size set
	// 5: offX/Y set to old image offset if centered
	private final void centerOnFocus() {
        // A pending focus from freeScale or setScalingVars overrides the current one once, then is
        // cleared.
        if(newFocusX != 0) {
            focusX = newFocusX;
            focusY = newFocusY;
            newFocusX = 0;
            newFocusY = 0;
        }
		int w = getSize().width;
        int h = getSize().height;
        
        // Example: w=800, scaledImgW=1600, focusX=0.9 gives focX=1440 and newX=400-1440=-1040,
        // which the clamp below raises to 800-1600=-800.
        int focX = (int) (scaledImgW * focusX);
        int focY = (int) (scaledImgH * focusY);
        
        int newX = (w / 2) - focX;
        int newY = (h / 2) - focY;
        
        // Clamping keeps the image edges from scrolling past the component edges; the later checks
        // stop positive offsets, so smaller images sit at 0.
        if (newX < w - scaledImgW) newX = w - scaledImgW;
    	if (newY < h - scaledImgH) newY = h - scaledImgH;
		if (newX > 0) newX = 0;
    	if (newY > 0) newY = 0;
        
        // Centering is added only after clamping, so the clamp works on the scroll part alone.
        offX = newX + centeredX;
        offY = newY + centeredY;
	}
	
	/**
	 * getGraphics returns null while the component is not displayable, and painting is skipped in
	 * that case.
	 */
	private final void tryPaint() {
		if (getGraphics() != null) update(getGraphics());
	}

	/**
	 * Blink repaints are skipped while paintBuffer is rebuilding the buffer, so a blink never
	 * shows a half-scaled frame.
	 */
	private final void tryPaintForHSBlink() {
		if (getGraphics() != null && !isCalculatingTheNewImagePos) update(getGraphics());
	}

	/**
	 * Sizes the thumbnail so its longer side is overVMaxExtent; example: a 2000x1000 image with
	 * extent 100 gives 100x50. It also shrinks the thumbnail to fit the component and renders it
	 * from whichever pixel array is loaded.
	 */
	private void initializeOverview() {
		if (!overVEnabled) return;

		if (origImgW > origImgH) {
			overVW = overVMaxExtent;
			overVH = (int) (overVW * (origImgH/(float)origImgW));
		}
		else {
			overVH = overVMaxExtent;
			overVW = (int) (overVH * (origImgW/(float)origImgH));
		}

		int w = getSize().width, h = getSize().height;
		// Below 20 pixels in either direction, only the size is set to 30x30 and no pixels are
		// rendered; the visibility check at the end then hides the overview.
		if (w < 20 || h < 20) {
			overVW = 30; overVH = 30;
		}
		else {
			// prevent overview exceeding comp dimensions
			if (overVW >= w) {
				// Shrinking one side recomputes the other from the image aspect ratio, so the
				// thumbnail is never distorted.
				overVW = w - 2;
				overVH = (int) (overVW * (origImgH/(float)origImgW));
			}
			if (overVH >= h) {
				overVH = h - 2;
				overVW = (int) (overVH * (origImgW/(float)origImgH));
			}
			// These factors map thumbnail pixels to scaled-image pixels; paintOverview divides by
			// them to place the position box.
			overVXFac = scaledImgW / (float) overVW;
			overVYFac = scaledImgH / (float) overVH;

			// now generate image itself
			int overVWH = overVW * overVH;
			
			// The array is reused when the size is unchanged, which avoids reallocating on each
			// resize.
			if (overVPixels == null || overVWH != overVPixels.length) overVPixels = new int[overVWH];
	
			if (origImgPixels != null) {
                synchronized(drawingLock) {
                    PixelTools.scaleImage(origImgPixels, origImgW, origImgH, overVPixels, overVW, overVW, overVH);
                }
            } else if (origImgBiLevelPixels != null) {
                synchronized(drawingLock) {
                    PixelTools.scaleImage1Bit(origImgBiLevelPixels, origImgW, origImgH, overVPixels, overVW, overVW, overVH);
                }
            }
            
			if (overVContrast != 0) PixelTools.contrastImage(overVPixels, cThreshold, overVContrast);
            // The border is drawn into the thumbnail pixels themselves, so later copies carry it
            // along.
            PixelTools.drawRect(overVPixels, overVW, overVBorderColor, 0, 0, overVW, overVH);
		}

		// overview is only visible if it fits and the image exceeds the component
		overVVisible = w >= overVW + 2 && h >= overVH + 2 && (scaledImgW > getSize().width || scaledImgH > getSize().height);
	}
	
	/**
	 * Allocates both viewport buffers filled with white under the RGB colour model and wraps
	 * viewportPixels in a new animated image; a zero or negative area leaves the old buffers in
	 * place.
	 */
	private void createViewPortBuffer(int w, int h) {
		int wh = w*h;
		if(wh > 0)
		{
			scImagePixels = new int[wh];
			
			for (int i = wh-1; i>=0; i--) scImagePixels[i] = 0xFFFFFFFF;
	
			viewportPixels = new int[wh];
			for (int i = wh-1; i>=0; i--) viewportPixels[i] = 0xFFFFFFFF;
	
			mis = new MemoryImageSource(w, h, colorModel, viewportPixels, 0, w);
			mis.setAnimated(true);
			viewportImage = createImage(mis);
		}
	}
	
	// renders image region specified by offX/Y and scaledImgW/H to viewport
	// offX/Y <= 0
	private final void paintBuffer() {
        // Rebuilds scImagePixels for the current offset and scale, copies it into viewportPixels
        // and repaints. The isCalculatingTheNewImagePos flag stays set meanwhile, so blink paints
        // wait.
        if (!running) return;

        isCalculatingTheNewImagePos = true;

        try {
            int w = getSize().width, h = getSize().height;

            // Lazily creates buffers after flushData or before the first resize.
            if (viewportPixels == null) {
                createViewPortBuffer(w, h);
            }

            // Nothing can be drawn until the size is known, some pixels exist and the scale is
            // positive.
            if (((origImgPixels == null && origImgBiLevelPixels == null) || viewportPixels == null) || (scaledImgW <= 0 || origImgW <= 0)) return;

            if (centered) {
                centeredX = Math.max(0, (w - scaledImgW) / 2);
                if (overVVisible && centeredX < overVW) centeredX = Math.max(centeredX - (overVW - centeredX), 0);
                centeredY = Math.max(0, (h - scaledImgH) / 2);
            }
            else {
                centeredX = 0;
                centeredY = 0;
            }

            synchronized (drawingLock) {
                // Offsets are clamped to zero or less before the visible width and height are
                // derived from them.
                if(offX > 0 ) offX = 0;
                if(offY > 0 ) offY = 0;
                // Example: w=800, offX=-100, scaledImgW=600 gives 900>600, so useW=500 and the 300
                // columns to its right are filled white.
                int useW = (w - offX > scaledImgW) ? (scaledImgW + offX) : w;
                int useH = (h - offY > scaledImgH) ? (scaledImgH + offY) : h;
                if (w > useW) PixelTools.fillRect(scImagePixels, w, -1, useW, 0, w-useW, h);
                if (h > useH) PixelTools.fillRect(scImagePixels, w, -1, 0, useH, w, h-useH);
                // At the fit-to-window factor of a complete image, the whole image is scaled in
                // one pass with no offset; any other case scales only the visible area.
                if (origImgComplete && (imageModel.getCurrentScaleFactor() == imageModel.getFitToWindowScaleFactor())) {
                    if (origImgPixels != null) PixelTools.scaleImage(origImgPixels, origImgW, origImgH, scImagePixels, w, scaledImgW, scaledImgH);
                    else
                    if (origImgBiLevelPixels != null) PixelTools.scaleImage1Bit(origImgBiLevelPixels, origImgW, origImgH, scImagePixels, w, scaledImgW, scaledImgH);
                    if (centered && (centeredX != 0 || centeredY != 0)) {
                        // System.arraycopy handles the overlapping source and target correctly,
                        // shifting the frame right and down by the centering offsets; the strips
                        // left uncovered are then filled white.
                        System.arraycopy(scImagePixels, 0, scImagePixels, centeredX + centeredY * w, scImagePixels.length - centeredX - centeredY * w);
                        if (centeredX != 0) PixelTools.fillRect(scImagePixels, w, -1, 0, 0, centeredX, h);
                        if (centeredY != 0) PixelTools.fillRect(scImagePixels, w, -1, 0, 0, w, centeredY);
                        // An image scrolled to 0 takes the centering offsets as its origin.
                        if (offX == 0) offX = centeredX;
                        if (offY == 0) offY = centeredY;
                    }
                    // copy
                    System.arraycopy(scImagePixels, 0, viewportPixels, 0, scImagePixels.length);
                }
                else {
                    if (origImgPixels != null) {
                        // The half-resolution source is used once the output is no wider than it,
                        // which halves the source pixels read per frame.
                        if (scaledImgW <= origHalfW && origHalfPixels != null)
                            PixelTools.scaleArea(origHalfPixels, origHalfW, origHalfH, scImagePixels, 0, w, scaledImgW, scaledImgH, -offX, -offY, useW, useH);
                        else
                            PixelTools.scaleArea(origImgPixels, origImgW, origImgH, scImagePixels, 0, w, scaledImgW, scaledImgH, -offX, -offY, useW, useH);
                    }
                    else
                    if (origImgBiLevelPixels != null) {
                        PixelTools.scaleArea1Bit(origImgBiLevelPixels, origImgW, origImgH, scImagePixels, 0, w, scaledImgW, scaledImgH, -offX, -offY, useW, useH);
                    }
                    if (centered && (centeredX != 0 || centeredY != 0)) {
                        System.arraycopy(scImagePixels, 0, scImagePixels, centeredX + centeredY * w, scImagePixels.length - centeredX - centeredY * w);
                        if (centeredX != 0) PixelTools.fillRect(scImagePixels, w, -1, 0, 0, centeredX, h);
                        if (centeredY != 0) PixelTools.fillRect(scImagePixels, w, -1, 0, 0, w, centeredY);
                        if (offX == 0) offX = centeredX;
                        if (offY == 0) offY = centeredY;
                    }
                    // copy
                    System.arraycopy(scImagePixels, 0, viewportPixels, 0, scImagePixels.length);
                    // Only the area-scaling branch draws the overview here; update draws it on
                    // every paint anyway.
                    paintOverview();
                }
            }

            // push the new pixels to the viewport image
            mis.newPixels();
        } catch (Exception e) {
            imageViewModule.debug("paintBuffer", "Error", e);
        } finally {
            isCalculatingTheNewImagePos = false;
        }

        // Repaints even if scaling failed, so the last frame is still shown.
        repaint();
    }

	// suppose buffreinited
	private final void paintOverview() {
		// Copies the thumbnail into the top-right corner and marks the visible region on it. The
		// box is clipped one pixel inside the thumbnail so it stays visible at the edges.
		if (!overVVisible) return;

		int w = getSize().width, h = getSize().height;
		// The destination starts at column w-overVW of row 0 and advances one component row per
		// thumbnail row.
		int srcIdx = 0, dstIdx = w-overVW, i;

		for (i = 0; i < overVH; i++) {
			System.arraycopy(overVPixels, srcIdx, viewportPixels, dstIdx, overVW);
			srcIdx += overVW; dstIdx += w;
		}

		// draw overview position box
		int fx = (int)((-offX + centeredX) / overVXFac);
		int fy = (int)((-offY + centeredY) / overVYFac);
		int fw = (int)(w / overVXFac);
		int fh = (int)(h / overVYFac);
		
		// kludge to make sure we can still see the box
		if (fx == 0) { fx = 1; fw--; }
		if (fy == 0) { fy = 1; fh--; }
		if (fx + fw > overVW - 1) fw = overVW - fx - 1;
		if (fy + fh > overVH - 1) fh = overVH - fy - 1;
        
        // Tinting is skipped when the box colour holds the off value.
        if(overVBoxColor != 0xFF000000) {
            if (overVCutoutSemi) {
                if (overVOpacity >= 1f) PixelTools.fillRect(viewportPixels, w, overVBoxColor, fx + w - overVW, fy, fw, fh);
                else if (overVOpacity >= 0f) PixelTools.semiTransRect(viewportPixels, w, overVBoxColor, fx + w - overVW, fy, fw, fh, overVOpacity);
            }
            else {
                if (overVOpacity >= 1f) PixelTools.fillRect(viewportPixels, w, overVBoxColor, w-overVW, 0, overVW, overVH);
                else if (overVOpacity >= 0f) PixelTools.semiTransRect(viewportPixels, w, overVBoxColor, w-overVW, 0, overVW, overVH, overVOpacity);
                
                // if drawing non-transparent cutouts: necessary to repaint cutout rect with overVPixels
                srcIdx = fy * overVW + fx;
                // Row fy of the thumbnail begins at fy*w+(w-overVW) in the viewport; this
                // expression adds fx to that.
                dstIdx = (fy + 1) * w - overVW + fx;
                for (i = 0; i < fh; i++) {
                    System.arraycopy(overVPixels, srcIdx, viewportPixels, dstIdx, fw);
                    srcIdx += overVW; dstIdx += w;
                }
            }
        }
        // The frame is drawn last, on top of any tint.
        if(overVFrameColor != 0xFF000000) PixelTools.drawRect(viewportPixels, w, overVFrameColor, fx + w - overVW, fy, fw, fh);
	}

	// suppose paintbuffer && overview called
    private final void paintHS(int b[], int bw, boolean lens, boolean selectedHSOnly) {
        // Draws hotspots into buffer b with row width bw, using either viewport offsets or lens
        // offsets. The lens offset places the lens-scaled lensPos at the lens centre.
        if (!origImgComplete) return;
        
        // kludge for nullpointers deep inside hs.paintHotspot
        try {
            int oX = lens ? (-(int)(lensPos.x * imageModel.getLensFactor()) + (lensWidth >>> 1)) : offX;
            int oY = lens ? (-(int)(lensPos.y * imageModel.getLensFactor()) + (lensHeight >>> 1)) : offY;
            // Layer order: all hotspots, then highlighted ones, then selected ones only while
            // blinkOn is set, so the selection always ends on top.
            if (hotspotAlwaysVisible) {
                imageModel.paintAllHotspots(b, bw, lens, oX, oY, filledHotspotOpacity);
            }
            if (!selectedHSOnly) {
                imageModel.paintHighlightedHotspots(b, bw, lens, oX, oY, filledHotspotOpacity);
            }
            if (blinkOn)
            {
                imageModel.paintSelectedHotspots(b, bw, lens, oX, oY, filledHotspotOpacity);
            }
        }
        catch (NullPointerException npe) {
            // Missing coordinates are recomputed, so the next paint can draw the hotspots.
            scaleHotspots();// need hs coords sometime
        }
        
    }

	/**
	 * Routing paint through update skips the default background clear, so the frame does not
	 * flicker.
	 */
	public void paint(Graphics g) {
		update(g);
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#update(java.awt.Graphics)
	 */
	public synchronized void update(Graphics g) {
		// Not running: clears the panel and draws imgLoadStr one line per newline, starting at
		// (10,40) and moving down by the font height.
		if (!running) {
			g.clearRect(0, 0, getSize().width, getSize().height);
			g.setColor(textColor);
			int y, x, height = g.getFontMetrics().getHeight();
			
			// loop through lines in imgLoadStr
			StringTokenizer st = new StringTokenizer(imgLoadStr, "\n");
			
			x = 10;
			y = 40;

			String s;
			
			while (st.hasMoreTokens()) {
				s = st.nextToken();
				g.drawString(s, x, y);
				y += height;
			}
		}
		else if (scImagePixels != null && viewportPixels != null) {
			// Every paint starts from the clean scaled image, so overlays from the previous frame
			// such as old highlights or the lens are dropped.
			System.arraycopy(scImagePixels, 0, viewportPixels, 0, scImagePixels.length);
			paintHS(viewportPixels, this.getSize().width, false, false);
			paintOverview();
			if (lensPos != null) paintLens();
			mis.newPixels();
			g.drawImage(viewportImage, 0, 0, null);
			if (hint.isVisible()) hint.paint(g, offX, offY);
			// The XOR zoom rectangle is redrawn after the image overwrites it; with no rectangle
			// and a zoomed view, the cursor shows a move shape.
			if (lastZoomRect != null)paintZoomRect(lastZoomRect);
			else if(!hint.isVisible() && (imageModel.getCurrentScaleFactor() != imageModel.getFitToWindowScaleFactor())){
				setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			}
		}
	}

	/**
	 * Both fit factors are capped at 1, so small images are never enlarged; example: 800x600 for a
	 * 2000x1000 image gives width 0.4 and window min(0.4,0.6)=0.4. It then applies the given mode
	 * through the model.
	 */
	private void setScalingVars(int zoomMode) {
		if(imageModel != null)
		{
			imageModel.setFitToWidthScaleFactor(Math.min(1f, (float)getSize().width / origImgW));
			imageModel.setFitToWindowScaleFactor(Math.min(1f, Math.min((float)getSize().width / origImgW, (float)getSize().height / origImgH)));
		
            if(zoomMode == ZOOM_MODE_TO_WIDTH)
			{
				imageModel.zoomFitToWidth(true);
			}
            else if(zoomMode == ZOOM_MODE_TO_WINDOW)
			{
				imageModel.zoomFitToWindow();
			}
            else if(zoomMode == ZOOM_MODE_FACTOR)
            {
                // Factor mode zooms without centering on the selection; with no selection, the
                // focus is queued at the image centre before repositioning.
                imageModel.zoom(standardZoomFactor, true);
                
                if (imageModel.getSelectedHotspots().isEmpty()) {
                    newFocusX = 0.5f;
                    newFocusY = 0.5f;
                }
                centerOnFocus();
                paintBuffer();
            }
		}
	}
	// overriden image consumer methods ------------------------------------------------------------

	/* (non-Javadoc)
	 * @see java.awt.image.ImageConsumer#imageComplete(int)
	 */
	public void imageComplete(int status) {
    	// Errors count only before the image is complete. On STATICIMAGEDONE, the loaded pixels
    	// are post-processed, the half copy and the overview are built, and the image is marked
    	// complete before the first full paint.
    	if (status == IMAGEERROR && !origImgComplete)
    	{
    		imageError("Error loading image: " + origImgURL, null);
		}
    	else if (status == STATICIMAGEDONE) {
			// Max scale is 1 for bilevel images and the model default for RGB images, matching the
			// check in setDimensions.
			if(origImgBiLevelPixels != null && origImgPixels == null) { // bilevel
                imageModel.setMaxScaleFactor(1.0f);
            } else
            if(origImgBiLevelPixels == null && origImgPixels != null) { // orig
                imageModel.setMaxScaleFactor(imageModel.getDefaultMaxScaleFactor());
            }
  		    // With hotspots taken from properties or HSfinder, there is no separate hotspot load,
  		    // so completion is announced here.
  		    if (!externalHotspots) imageModel.fireHotspotLoadingFinished();
			// size & image complete :
			if(origImgW > 0 && (origImgPixels != null || origImgBiLevelPixels != null)) {
		        if (origImgPixels != null) {
            		// apply contrast
					if (contrast != 0) PixelTools.contrastImage(origImgPixels, cThreshold, contrast);
                    
					if (smoothImages) PixelTools.smoothImage(origImgPixels, origImgW);
		            
					// A missing token throws and goes to the catch, leaving the image without
					// convolution.
					if (convolutionMatrix != null) try {
                        StringTokenizer st = new StringTokenizer(convolutionMatrix, " ,;");
                        int cm[] = new int[11]; // 0 - 8 matrix / 9,10 divisor,offset
                        for (int i = 0; i < cm.length; i++) cm[i] = Integer.parseInt(st.nextToken());
                        PixelTools.convolveImage3x3(origImgPixels, origImgW, cm[0], cm[1], cm[2], cm[3], cm[4], cm[5], cm[6], cm[7], cm[8], cm[9], cm[10]);
                    } catch (Exception e) { imageViewModule.debug("Error '" + e.toString() + "' parsing convolution matrix! Syntax: \"aa ab ac ba bb bc ca cb cc divisor offset\" (all signed numbers)\nMatrix:\naa ab ac\nba bb bc\nca cb cc", "Error"); }
		            
                    // half size copy, used when the image is scaled down
		            origHalfPixels = new int[origHalfWH];
		            // The half copy is built after the filters, so both resolutions show the same
		            // processed image.
		            PixelTools.scaleImage(origImgPixels, origImgW, origImgH, origHalfPixels, origHalfW, origHalfW, origHalfH);
				}
				
				// The overview is built before origImgComplete is set, and paintBuffer runs last,
				// so the first complete frame includes the overview.
				initializeOverview();
				origImgComplete = true;
				paintBuffer();
			}
            
            if (fireImageLoadedEvent) {
                imageViewModule.fireModuleEvent("ImageLoaded", "URL", getDrawingURL());
            }
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.image.ImageConsumer#setColorModel(java.awt.image.ColorModel)
	 */
	public void setColorModel(ColorModel model) {
		// not used
	}

    /**
     * Halves use integer division; example: 1001x601 gives 500x300. The full array starts white,
     * so parts not yet delivered show blank.
     */
    private void initializeOrigImgPixels() {
        origImgWH = origImgW * origImgH;
                    
        origHalfW = origImgW / 2; 
        origHalfH = origImgH / 2;
        origHalfWH = origHalfW * origHalfH;
        origImgPixels = new int[origImgWH];
        origHalfPixels = null;
        for (int j = origImgWH-1; j >= 0; j--) origImgPixels[j] = 0xFFFFFFFF;
    }
	
	/* (non-Javadoc)
	 * @see java.awt.image.ImageConsumer#setDimensions(int, int)
	 */
	public void setDimensions(int w, int h) {
        // variables shared between image and event threads : 
		origImgH = h;
		// Set before setScalingVars, because the fit factors divide by these sizes.
		origImgW = w;
		
        // The startup zoom is applied as soon as the size is known, before any pixels arrive.
        setScalingVars(standardZoomMode);
        
        if(origImgBiLevelPixels != null) { // bilevel
            imageModel.setMaxScaleFactor(1.0f);
        } else { // orig
            imageModel.setMaxScaleFactor(imageModel.getDefaultMaxScaleFactor());
        }
        // Cursor reset to default because a new image has its size.
        setCursor(Cursor.getDefaultCursor());
	}

	/* (non-Javadoc)
	 * @see java.awt.image.ImageConsumer#setHints(int)
	 */
	public void setHints(int hintflags) {
	}

    /**
     * Throttle for progressive repaints while pixels arrive: paintBuffer runs at most once per
     * repaintInterval milliseconds.
     */
    private long lastRepaint = System.currentTimeMillis();
    private long repaintInterval = 1000;

    /* (non-Javadoc)
     * @see java.awt.image.ImageConsumer#setPixels(int, int, int, int, java.awt.image.ColorModel, byte[], int, int)
     */
    public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
        // Bilevel images are drawn from the property array, so RGB deliveries are ignored once it
        // exists.
        if (origImgBiLevelPixels != null) return;
        
        int i, j, oOff, rgb, idx;
        // The first delivery allocates the full array from the sizes set in setDimensions.
        if (origImgPixels == null) {
            initializeOrigImgPixels();
        }
        if (origImgPixels == null) return;
        
        long cur = System.currentTimeMillis();
        // handle special case ?
        try {
            // Bulk path when a block taller than one row holds the whole image from off: copied
            // directly when the model is direct and maps 0xFFFFFFFF unchanged, otherwise converted
            // pixel by pixel through the model.
            if (h > 1 && pixels.length - off >= origImgWH) {
                if (model instanceof DirectColorModel && model.getRGB(0xFFFFFFFF) == 0xFFFFFFFF) System.arraycopy(pixels, off, origImgPixels, 0, origImgWH);
                else for (i = 0; i < origImgWH; i++) origImgPixels[i] = model.getRGB(pixels[i] & 0xFF);
                if ((cur - lastRepaint) > repaintInterval) { lastRepaint = cur; paintBuffer(); }
            } else {
                // normal case : w=1, h=1 ... could be optimized
                oOff = y * origImgW + x;
                // Per-block path: row j of the block is read from off + j*scansize and written to
                // row y+j, starting at column x.
                for (i = w-1; i >= 0; i--) {
                    idx = oOff + i;
                    for (j = 0; j < h; j++) {
                        rgb = model.getRGB(pixels[off + j * scansize + i] & 0xFF);
                        origImgPixels[idx] = rgb;
                        idx += origImgW;
                    }
                }
                if ((cur - lastRepaint) > repaintInterval) { lastRepaint = cur; paintBuffer(); }
            }
        } catch (NullPointerException npe) {}
    }
    
    /* (non-Javadoc)
     * @see java.awt.image.ImageConsumer#setPixels(int, int, int, int, java.awt.image.ColorModel, int[], int, int)
     */
    public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
        // Same as the byte variant, except that pixel values go to getRGB unmasked.
        if (origImgBiLevelPixels != null) return;
        
        int i, j, oOff, rgb, idx;
        if (origImgPixels == null) {
            initializeOrigImgPixels();
        }
        if (origImgPixels == null) return;

        long cur = System.currentTimeMillis();
        // handle special case ?
        try {
            if (h > 1 && pixels.length - off >= origImgWH) {
                if (model instanceof DirectColorModel && model.getRGB(0xFFFFFFFF) == 0xFFFFFFFF) System.arraycopy(pixels, off, origImgPixels, 0, origImgWH);
                else for(i = 0; i < origImgWH; i++) origImgPixels[i] = model.getRGB(pixels[i]);
                if ((cur - lastRepaint) > repaintInterval) { lastRepaint = cur; paintBuffer(); }
            }
            else {
                // normal case : w=1, h=1 ... could be optimized
                oOff = y * origImgW + x;
                for (i = w-1; i >= 0; i--) {
                    idx = oOff + i;
                    for (j = 0; j < h; j++) {
                        rgb = model.getRGB(pixels[off + j * scansize + i]);
                        origImgPixels[idx] = rgb;
                        idx += origImgW;
                    }
                }
                if ((cur - lastRepaint) > repaintInterval) { lastRepaint = cur; paintBuffer(); }
            }
        } catch (NullPointerException npe) {}
    }

    /* (non-Javadoc)
	 * @see java.awt.image.ImageConsumer#setProperties(java.util.Hashtable)
	 */
	public void setProperties(Hashtable props) {
		//check to see if hotspots added
		imageModel.setDifferentColoredHotspots(differentColoredHotspots);
        // Bilevel data arrives as a property; when it is present, the RGB arrays are dropped and
        // max scale is locked at 1.
        origImgBiLevelPixels = (byte[]) props.get("BilevelData");
        Vector hotspots = new Vector();
		if (origImgBiLevelPixels != null) {
            imageModel.setMaxScaleFactor(1.0f);
            origImgPixels = null;
            origHalfPixels = null;
            PixelTools.init1BitImage(origImgBiLevelPixels, origImgW, origImgH);
        }
		Rectangle rects[] = (Rectangle[]) props.get("HotspotRects");
		
		// Hotspot rectangles in the properties mean the hotspots come with the image, so
		// externalHotspots turns false.
		externalHotspots = rects == null;
		if (rects != null) {
            // construct all hotspots now and put them in the hotspot vector
            String keys[] = (String[]) props.get("HotspotKeys");
            Color hsColor = Hotspot.defaultHighlightedColor;
            Color hsSelColor = Hotspot.defaultSelectedColor;
            for (int i = 0; i < rects.length; i++) {
				// Each rectangle becomes a hotspot of defaultHotspotShape with its key, the
				// default highlighted colour and the default selected colour.
				HSFactory hotspotFactory = new HSFactory(defaultHotspotShape);
				Hotspot hotspot = hotspotFactory.generateHotspot(keys[i], null, hsColor, rects[i]);
                hotspot.selectedColor = hsSelColor;
                hotspots.addElement(hotspot);
            }
            
            setHotspots(hotspots, origImgW, origImgH, getBackground());
        }

		// Hotspots from HSfinder replace any set from the properties, because setHotspots runs
		// again.
		if (lexHS && hsfinder.getHSAvailible()) {
			externalHotspots = false;
			hotspots = hsfinder.getHotspots();
			setHotspots(hotspots, origImgW, origImgH, getBackground());
		}

	} // setProperties

    /* (non-Javadoc)
     * @see com.quamefen.util.BMouseWheelListener#mouseWheelMoved(java.awt.Point, int)
     */
    public void mouseWheelMoved(Point p, int wheelRotation) {
        // Example: w=800 gives a threshold of 80; a pointer between x=80 and x=720 scrolls
        // vertically, and one notch with scrollDist 20 shifts offY by 20.
        int w = getSize().width;
        int scrollHorizThres = w/10; // 10%
        if(p.x > scrollHorizThres && p.x + scrollHorizThres < w) { // pointer in the middle scrolls vertically
            moveImage(offX, offY - (wheelRotation * scrollDist));
        } else { // pointer near the left or right edge scrolls horizontally
            moveImage(offX - (wheelRotation * scrollDist), offY);
        }
    }

    // ---------------------------------------------------------------------------------------------
	// EVENT HANDLING
	
	private void moveImageC(int newCX, int newCY) {
		// Turns a negated image point into an offset that puts the point at the viewport centre;
		// example: image x 1000 in an 800-wide view gives -1000+400=-600.
		moveImage(newCX + (getSize().width / 2), newCY + (getSize().height / 2));
	}

	// newX/Y is the viewport offset and given in relation to centered starting position
    private void moveImage(int newX, int newY) {
		// Scrolls to the requested offset. Small moves reuse the pixels already scaled through
		// smartScale, large jumps rescale everything through paintBuffer, and a
		// NullPointerException before the buffers exist is ignored.
		try {
			// a little hack to adjust centered images :
			newX -= centeredX;
			// Both the new and the old offset lose the centering part, so clamping and the
			// smartScale call work on pure scroll offsets.
			newY -= centeredY;
			offX -= centeredX;
			offY -= centeredY;
			
			int w = getSize().width, h = getSize().height;
	
			// in case we're centered we don't have the full scrolling range
			if (scrollOverOverView && overVVisible) {
				// Scrolling over the overview allows overVW more pixels to the left.
				if (newX < w - scaledImgW - overVW) newX = w - scaledImgW - overVW;
			}
			else if (newX < w - scaledImgW) newX = w - scaledImgW;
			// Same clamp as centerOnFocus: no gap at the far edges and no positive scroll offset.
			if (newY < h - scaledImgH) newY = h - scaledImgH;
			if (newX > 0) newX = 0;
			if (newY > 0) newY = 0;
			
			// escape if we aren't to move
			if (newX == offX && newY == offY) {
				// Unchanged position: the centering part is added back, and nothing is repainted.
				if (offX != centeredX) offX += centeredX;
				if (offY != centeredY) offY += centeredY;
			}
			else if (Math.abs(newX - offX) < w && Math.abs(newY - offY) < h) {
                synchronized(drawingLock) {
                    // cut out rectangle from image that starts moved camera
				if (centered && (centeredX != 0 || centeredY != 0)) {
					// Undoes the centering shift first, so the buffer lines up with the scroll
					// offsets smartScale expects.
					System.arraycopy(scImagePixels, centeredX + centeredY * w, scImagePixels, 0, scImagePixels.length - centeredX - centeredY * w);
				}
				
                // if visible part expanded store time by not scaling these scanlines
                if (w + -newX > scaledImgW) PixelTools.fillRect(scImagePixels, w, -1, scaledImgW - -newX, 0, w - scaledImgW + -newX, h);
                // Rows below the end of the image become white and are not scaled.
                if (h + -newY > scaledImgH) PixelTools.fillRect(scImagePixels, w, -1, 0, scaledImgH - -newY, w, h - scaledImgH + -newY);
                
                if (origImgPixels != null) {
                    // smartScale gets both the old and the new offset, so it can move the
                    // overlapping part and rescale only the newly exposed strips.
                    if (scaledImgW <= origHalfW && origHalfPixels != null) PixelTools.smartScale(origHalfPixels, origHalfW, origHalfH, scImagePixels, scaledImgW, scaledImgH, -offX, -offY, -newX, -newY, w, h);
                    else PixelTools.smartScale(origImgPixels, origImgW, origImgH, scImagePixels, scaledImgW, scaledImgH, -offX, -offY, -newX, -newY, w, h);
                }
                else
                if (origImgBiLevelPixels != null) {
                    PixelTools.smartScale1Bit(origImgBiLevelPixels, origImgW, origImgH, scImagePixels, scaledImgW, scaledImgH, -offX, -offY, -newX, -newY, w, h);
                }
                if (centered && (centeredX != 0 || centeredY != 0)) {
                    System.arraycopy(scImagePixels, 0, scImagePixels, centeredX + centeredY * w, scImagePixels.length - centeredX - centeredY * w);
                    if (centeredX != 0) PixelTools.fillRect(scImagePixels, w, -1, 0, 0, centeredX, h);
                    if (centeredY != 0) PixelTools.fillRect(scImagePixels, w, -1, 0, 0, w, centeredY);
                    // clear the area right of a centered image when scrolling after shrinking
                    if (offX < 0 && w > scaledImgW + newX && offX - newX > 0) PixelTools.fillRect(scImagePixels, w, -1, scaledImgW + newX, 0, w - scaledImgW - newX, h);
                    if (offX == 0) offX = centeredX;
                    if (offY == 0) offY = centeredY;
                }
                // copy
                offX = newX + centeredX;
                // Offsets are updated only after smartScale has used the old ones.
                offY = newY + centeredY;
				// The scaled frame becomes the visible frame before the overview is drawn on it.
				System.arraycopy(scImagePixels, 0, viewportPixels, 0, scImagePixels.length);

				paintOverview();
                }
				// Pushes the new pixels and repaints at once, outside the drawing lock.
				mis.newPixels();
				tryPaint();
			}
			else {
				// A jump of a full component size or more leaves nothing to reuse, so the whole
				// view is rescaled.
				offX = newX + centeredX;
				offY = newY + centeredY;
                paintBuffer();
            }
		} catch (NullPointerException npe) {}
    }

	/**
	 * Arrow keys scroll by scrollDist; Up raises offY, which moves the image down to reveal its
	 * upper part. Escape ends a drag zoom through the model.
	 */
	public void keyPressed(KeyEvent e) {
		int key = e.getKeyCode();
		
		if (key == KeyEvent.VK_UP) moveImage(offX, offY + scrollDist);
		else if (key == KeyEvent.VK_DOWN) moveImage(offX, offY - scrollDist);
		else if (key == KeyEvent.VK_LEFT) moveImage(offX + scrollDist, offY);
		else if (key == KeyEvent.VK_RIGHT) moveImage(offX - scrollDist, offY);
		else if (key == KeyEvent.VK_ESCAPE && scaleDrag) imageModel.activateFreeScale(false);

		// A move cursor appears whenever the view is not at the fit-to-window factor, meaning it
		// can be dragged.
		if(imageModel.getCurrentScaleFactor() != imageModel.getFitToWindowScaleFactor()){
			setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		}
		else{
			setCursor(Cursor.getDefaultCursor());
		}
	}
	
	public void keyReleased(KeyEvent e) {
		if(imageModel.getCurrentScaleFactor() != imageModel.getFitToWindowScaleFactor()){
			setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		}
		else{
			setCursor(Cursor.getDefaultCursor());
		}
	}

	public void keyTyped(KeyEvent e){
	}

	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}
	
	/**
	 * Acts only when the pixel area changes. It rebuilds the buffers, reapplies fit modes (or the
	 * standard mode once the image no longer fills the window), rebuilds the overview and reclamps
	 * the offset.
	 */
	public void componentResized(ComponentEvent e) {
		// readjust buffer
		int w = getSize().width;
        int h = getSize().height;
		int newWH = w * h;
		if (newWH > 0 && (viewportPixels == null || viewportPixels.length != newWH)) {
			createViewPortBuffer(w, h);
			
			if (origImgPixels != null || origImgBiLevelPixels != null) {
				// keep fit to width/window modes, otherwise no zoom mode
				int zoomMode = ZOOM_MODE_NONE;

				// Only the two fit modes carry over; after any other zoom the current factor is
				// kept.
				if(currentZoomMode == ZOOM_MODE_TO_WIDTH){
					zoomMode = ZOOM_MODE_TO_WIDTH;
				} else if(currentZoomMode == ZOOM_MODE_TO_WINDOW){
					zoomMode = ZOOM_MODE_TO_WINDOW;
				}
				
				// when the actual image starts not filling the window anymore the zoom factor should be calculated
				if(zoomMode == ZOOM_MODE_NONE && w > scaledImgW && h > scaledImgH){
					// Example: after zooming to 600x400, enlarging the window to 800x600 switches
					// back to the startup mode.
					zoomMode = standardZoomMode;
				}
							
				setScalingVars(zoomMode);	// to readjust Fit to Width/Window
				initializeOverview();
				// Moving to the current offset reclamps it to the new size and repaints.
				moveImage(offX, offY);
                
                // readjust center offset
				if (centered) {
					centeredX = Math.max(0, (w - scaledImgW) / 2);
					if (overVVisible && centeredX < overVW) centeredX = Math.max(centeredX - (overVW - centeredX), 0);
					centeredY = Math.max(0, (h - scaledImgH) / 2);
				}
				else {
					centeredX = 0;
					centeredY = 0;
				}
				// The fit modes repaint through the model's zoom event; with no mode, paintBuffer
				// has to run here.
				if (zoomMode == ZOOM_MODE_NONE) paintBuffer();
			}
		}
	}

	/**
	 * Always rebuilds the buffers at the current size, dropping the previous frame.
	 */
	public void componentShown(ComponentEvent e) {
		createViewPortBuffer(getSize().width, getSize().height);
    }

    /**
     * Each add method records its arguments while recording is on, so changeGUILanguage can replay
     * the menu.
     */
    public void addPopupMenuItem() {
		if(addToPopupMenuItems)
		{
			popupMenuItems.addElement(new String[] {"addPopupMenu0"});
		}
		popup.addSeparator();
	}
	
	public void addPopupMenuItem(String builtin) {
		if(addToPopupMenuItems)
		{
			popupMenuItems.addElement(new String[] {"addPopupMenu1", builtin});
		}

		String label = null;
        // Unknown builtin names get no label and add nothing to the menu; AllHotspots takes its
        // label from the current visibility.
        if ("ToggleLens".equals(builtin)) label = manager.getLocalisedString("ImageView.startMag");
        else if("ZoomIn".equals(builtin)) label = manager.getLocalisedString("ImageView.zoomIn");
        else if("ZoomOut".equals(builtin)) label = manager.getLocalisedString("ImageView.zoomOut");
        else if("AddCurrentToBasket".equals(builtin)) label = manager.getLocalisedString("ImageView.orderCurrentPart");
        else if("AddSelectionToBasket".equals(builtin)) label = manager.getLocalisedString("ImageView.orderSelectedParts");
        else if("ShowBasket".equals(builtin)) label = manager.getLocalisedString("ImageView.lookAtBasket");
		else if("AllHotspots".equals(builtin)) label = manager.getLocalisedString(isHotspotAlwaysVisible() ? "ImageView.hideAllHotspots" : "ImageView.showAllHotspots");

		if (label != null)
        {
            MenuItem mi = new MenuItem(label);
            mi.addActionListener(this);    			
            // The builtin: prefix sends the item to the builtin branch of actionPerformed.
            mi.setActionCommand("builtin:" + builtin);
            popup.add(mi);
            menuItems.put(builtin, mi);
        }
    }

    public void addPopupMenuItem(String label, String action)
    {
		if(addToPopupMenuItems)
		{
			popupMenuItems.addElement(new String[] {"addPopupMenu2", label, action});
		}

		// The label is a localisation key; the action: prefix forwards the action to the module's
		// popupMenuAction.
		MenuItem mi = new MenuItem(manager.getLocalisedString(label));
        mi.addActionListener(this);
        mi.setActionCommand("action:" + action);
		popup.add(mi);
    }

    /**
     * Menu actions are ignored while no image is running. Builtin commands are handled here, and
     * action commands are passed on to the module.
     */
    public void actionPerformed(ActionEvent e) {
    	if (!running) return;
    	MenuItem mi = (MenuItem) e.getSource();
        String action = mi.getActionCommand();

		if (action.startsWith("builtin:")) {
			// 8 is the length of "builtin:".
			String builtin = action.substring(8);
            if ("ToggleLens".equals(builtin)) {
				imageModel.activateLens(!imageModel.isLensActive());
			}
			else if("ZoomIn".equals(builtin)) {
                // centerOnFocus first moves the point under the popup to the viewport centre,
                // clamped to the image edges; zoom(float,false) in this class derives its focus
                // from that centre.
                focusX = xCoordToFocus(-offX + popupX);
                focusY = yCoordToFocus(-offY + popupY);
                centerOnFocus();
				imageModel.zoom(true);
            } else if ("ZoomOut".equals(builtin)) {
                focusX = xCoordToFocus(-offX + popupX);
                focusY = yCoordToFocus(-offY + popupY);
                centerOnFocus();
                imageModel.zoom(false);
            } else if (builtin.startsWith("AddCurrentToBasket:")) {
        		// 19 is the length of "AddCurrentToBasket:"; showPopupMenu appends the hotspot id
        		// when it sets the command.
        		String id = builtin.substring(19);
                Hashtable params = new Hashtable();
                params.put("AddBy", "HotspotIDs");
                params.put("HotspotID0", id);
                imageViewModule.fireModuleEvent("AddToBasket", params);
            } else if ("AddSelectionToBasket".equals(builtin)) {
				imageViewModule.fireModuleEvent("AddSelectionToBasket");
			} else if ("ShowBasket".equals(builtin)) {
				imageViewModule.fireModuleEvent("ShowBasket");
			} else if ("AllHotspots".equals(builtin)) {
				setHotspotAlwaysVisible(!isHotspotAlwaysVisible());
        	}
        }
        else
        if(action.startsWith("action:"))
		{
			// 7 is the length of "action:".
			imageViewModule.popupMenuAction(action.substring(7));
		}
    }

	// ---------------------------------------------------------------------------------------------
	// MOUSE EVENTS
	
	// suppose mouseevent occured in overviewbox, return point in overview coords
	private final Point getOverVPoint(Point viewportP) {
		// Maps a viewport point inside the thumbnail to scaled-image coordinates; example: a
		// 100-pixel thumbnail for a 2000-pixel image gives a factor of 20, so thumbnail x 10
		// becomes 200. The same factor is applied to y.
		int w = getSize().width;
		int ox = w - overVW;
		float fac = scaledImgW / (float) overVW;
		int newX = (int) ((viewportP.x - ox) * fac);
		int newY = (int) (viewportP.y * fac);

		return new Point(newX, newY);
	}

	/**
	 * Hit test against the top-right thumbnail rectangle, edges included; always false while the
	 * overview is hidden.
	 */
	private final boolean isInOverV(Point viewportP) {
		if (!overVVisible) return false;
		int w = getSize().width;
		int ox = w - overVW;
		
		if (viewportP.x <= w && viewportP.x >= ox)
			if (viewportP.y <= overVH && viewportP.y >= 0) return true;
		
		return false;
	}

	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Resets the per-visit hotspot state, redraws any highlights so they show at once, and then
	 * treats the entry as a move.
	 */
	public void mouseEntered(MouseEvent e) {
		if (feignDeath) return;
		lastClickedHotspot = null;
		lastHoveredHotspot = null;
		mousePos = new Point(e.getX(), e.getY());
		lensPos = null;
		if (!imageModel.highlightedHotspotsIsEmpty() || !imageModel.selectedHotspotsIsEmpty()) {
			blinkOn = true;
			paintHS(viewportPixels, getSize().width, false, false);
		} 
		mouseMoved(e);
	}
	
	/**
	 * Clears highlight, lens and hint, and rebuilds the frame so no overlay is left after the
	 * mouse leaves.
	 */
	public void mouseExited(MouseEvent e) {
        if (feignDeath) return;
		lastClickedHotspot = null;
		lastHoveredHotspot = null;
		mousePos = null;
		imageModel.setHighlightedHotspot(null);
		lensPos = null;
		hint.hideHint();
		paintBuffer();
		tryPaint();
	}
    
	/**
	 * Records the press point for click detection. It handles the debug hotkey, popups and
	 * overview presses, and otherwise starts a drag scroll or a drag zoom and remembers the
	 * hotspot under the press.
	 */
	public void mousePressed(MouseEvent e) {
        mpPoint = e.getPoint(); // used to tell a click from a drag on mouse release
		// The debug hotkey dumps the view state and works even in feignDeath mode.
		if ((e.getModifiers() & Manager.DEBUG_HOTKEY_EVENT_MASK) == Manager.DEBUG_HOTKEY_EVENT_MASK) {
			imageViewModule.fireModuleEvent("SetDebugLevel", "Level", "Debug");
			imageViewModule.debug("Enabled debug messages", "Debug");
			imageViewModule.debug("Current image URL: " + origImgURL, "Debug");
			imageViewModule.debug("origImgSize: " + origImgW + "x" + origImgH, "Debug");
			imageViewModule.debug("scaledImgSize: " + scaledImgW + "x" + scaledImgH, "Debug");
			imageViewModule.debug("scaleFactor: " + scaleFactor, "Debug");
		}

        if (feignDeath) return;

		// On platforms where the popup trigger comes with the press, the menu opens here and the
		// press is not treated as a drag.
		if (e.isPopupTrigger()) {
			showPopupMenu(e);
        	return;
		}
        Point p = e.getPoint();

		if (isInOverV(p)) overVDragPoint = getOverVPoint(p);

		if (overVDragPoint == null) {
			if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
				// A drag zoom needs free scaling allowed, room to zoom in further, and either Ctrl
				// held or free-scale mode on.
				scaleDrag = imageModel.getCurrentScaleFactor() < imageModel.getMaxScaleFactor() && ((e.getModifiers() & InputEvent.CTRL_MASK) != 0 || freeScaleActive) && canFreeScale; // activate drag scaling
				dragPoint = e.getPoint();
				dragStart = e.getPoint(); // starting point of dragzoom rectangle
				popupX = e.getX();
				popupY = e.getY();
				// 1.) highlight hs
				p.translate(-offX, -offY);
				lastClickedHotspot = imageModel.getHotspotAtCoordinate(p.x, p.y);
			}
		}
		else {
			// mouse event occured in overview box
			// center image around this position
			moveImageC(-overVDragPoint.x, -overVDragPoint.y);
		}
	}
	
	/**
	 * Before showing the menu, updates the basket items for the hotspot under the cursor and for
	 * the shopping state, and enables the lens item only when the model can show a lens.
	 */
	private void showPopupMenu(MouseEvent e) {
		if(popup.getItemCount() > 0) {
            boolean se = imageViewModule.shoppingEnabled();

			// show popup if access given ...
            MenuItem mi = (MenuItem) menuItems.get("AddCurrentToBasket");
            if (mi != null) {
				Point p = e.getPoint();
				p.translate(-offX, -offY);
				lastClickedHotspot = imageModel.getHotspotAtCoordinate(p.x, p.y);
				// The hotspot id is placed in the action command, so actionPerformed can read it
				// back after the menu closes.
				if (lastClickedHotspot != null && se) {//record the last clicked hotspot id
					mi.setActionCommand("builtin:AddCurrentToBasket:" + lastClickedHotspot.getID());
					mi.setEnabled(imageViewModule.isOrderable(lastClickedHotspot.getID()));
				}
				else {
					mi.setActionCommand("builtin:AddCurrentToBasket");
					mi.setEnabled(false);
				}
			}
			mi = (MenuItem) menuItems.get("AddSelectionToBasket");
			if (mi != null) {
                mi.setEnabled(se && imageViewModule.isSelectionOrderable());
            }
            
            mi = (MenuItem) menuItems.get("ShowBasket");
			if (mi != null) mi.setEnabled(se);
    		mi = (MenuItem) menuItems.get("ToggleLens");
			if (mi != null) mi.setEnabled(imageModel.canDoLens());
			popup.show(this, e.getX(), e.getY());
		}
	}
	
	/**
	 * A release at the press point counts as a click on hotspots. A pending zoom rectangle is
	 * erased and applied; otherwise free-scale mode ends and a popup trigger opens the menu. Drag
	 * state is cleared at the end.
	 */
	public void mouseReleased(MouseEvent e) {
		if (mouseReleasedNotification) {
            Hashtable params = new Hashtable();
            params.put("x", Integer.toString(e.getX()));
            params.put("y", Integer.toString(e.getY()));
            params.put("isPopupTrigger", e.isPopupTrigger() + "");
            imageViewModule.fireModuleEvent("ComponentMouseReleased", params);
        }
        
        if (feignDeath) return;
		if (overVDragPoint != null) {
			overVDragPoint = null;
			mpPoint = null;
			return;
		}
        
		Point p = e.getPoint();
        // A release inside the overview never selects hotspots.
        if (p.equals(mpPoint) && !isInOverV(p)) {
			// 1.) click hs
			p.translate(-offX, -offY);
			// The third argument is true (replace the selection) unless multi-selection is on and
			// Ctrl is held.
			imageModel.clickEvent(p.x, p.y, !multiSelection || !e.isControlDown(), e.isPopupTrigger());
		}
        
        scaleDrag = false;
		// The XOR rectangle is erased before zooming to it, so it is not left on screen.
		if (lastZoomRect != null) {
			paintZoomRect(lastZoomRect);
			if(imageModel.getCurrentScaleFactor() != imageModel.getFitToWindowScaleFactor()){
				setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			}
			else{
				setCursor(Cursor.getDefaultCursor());
			}
			freeScale(lastZoomRect);
			lastZoomRect = null;
			mpPoint = null;
			return;
		}
		if (freeScaleActive) imageModel.activateFreeScale(false);
		// Handles platforms where the popup trigger arrives with the release.
		if (e.isPopupTrigger()) {
			showPopupMenu(e);
        }
		mpPoint = null;
		dragPoint = null;
		dragStart = null;
		lastZoomRect = null;
	}

    // buffer access synchronisation
    private Object drawingLock = new Object();
    /**
     * Pixels saved from under the lens by paintLens, indexed like lensPixels; mouseMoved copies
     * them back before the lens moves.
     */
    int[] lensBk;

	/**
	 * In the overview, a drag keeps the image centred on the pointer. Otherwise it either draws
	 * the XOR zoom rectangle from dragStart or scrolls by the pointer delta, but only when the
	 * view is not at the fit-to-window factor.
	 */
	public void mouseDragged(MouseEvent e) {
		if (feignDeath) return;
		// At the fit-to-window factor the whole image is visible, so dragging does not scroll.
		boolean canMove = imageModel.getCurrentScaleFactor() != imageModel.getFitToWindowScaleFactor();

		Point p = e.getPoint();
		if (overVDragPoint != null) {
			Point newOVDP = getOverVPoint(p);	// point in overview where the drag occured now
			// suppose mouse dragged inside overview area
			// adjust image position
			moveImageC(-newOVDP.x, -newOVDP.y);

			// mouseclick and resulting hotspot activation happen in mousePressed method
		}
		else if (dragPoint != null) {
			// The previous XOR rectangle is drawn again to erase it before the new one is drawn.
			if(lastZoomRect != null)
			{
				paintZoomRect(lastZoomRect);
				lastZoomRect = null;
			}
			if (scaleDrag) {
				if(!lensActive && dragStart!=null)
				{
					lastZoomRect = getRect(dragStart.x, dragStart.y, p.x, p.y);
					paintZoomRect(lastZoomRect);
				}
				else
				{
					dragStart = null;
				}
			}
			else if (canMove) {
                dragStart = null;
				int w = getSize().width, h = getSize().height;
				
				// The thumbnail area counts as unavailable unless scrolling over it is allowed.
				if (scrollOverOverView && overVVisible) w -= overVW;
				
				// An image that already fits the usable area is not scrolled.
				if (scaledImgW <= w && scaledImgH <= h) return;
				
				// Pointer delta since the last event, added to the current offset.
				int newX = offX + p.x - dragPoint.x;
				int newY = offY + p.y - dragPoint.y;

				moveImage(newX, newY);
			}
			dragPoint = p;
		}
	}

	/**
	 * Normalises two corners into a rectangle with positive size; example: (100,100) to (40,150)
	 * gives x=40, y=100, width 60, height 50.
	 */
	private Rectangle getRect(int x1, int y1, int x2, int y2) {
		int w = Math.abs(x2-x1);
		int h = Math.abs(y2-y1);
		
		if(x1 > x2) {
			x1 -= w;
		}
		
		if(y1 > y2) {
		y1 -= h;
		}
		
		return new Rectangle(x1, y1, w, h);
	}

	/**
	 * XOR mode with yellow makes a second identical draw restore the pixels underneath.
	 */
	private void paintZoomRect(Rectangle rect){
		Graphics g = getGraphics();
		g.setXORMode(Color.yellow);
		g.drawRect(rect.x, rect.y, rect.width, rect.height);
	}
    
    /**
     * Queues the rectangle centre as the new focus and asks the model to zoom so the rectangle
     * fills the view. Example: w=800, scaledImgW=1000, rect width 200 gives 4000 pixels, and with
     * origImgW=2000 a factor of 2.0, clamped to the model's range.
     */
    private void freeScale(Rectangle rect) {
        newFocusX = xCoordToFocus(-offX + rect.x + (rect.width / 2));
        newFocusY = yCoordToFocus(-offY + rect.y + (rect.height / 2));
        
        // get requested width and height (for their factors)
        float requestedWidth = (float)getSize().width * scaledImgW / rect.width;
        float requestedHeight = (float)getSize().height * scaledImgH / rect.height;
        
        float reqScaleX = requestedWidth / origImgW;
        if(reqScaleX > imageModel.getMaxScaleFactor()) reqScaleX = imageModel.getMaxScaleFactor();
        else if(reqScaleX < imageModel.getMinScaleFactor()) reqScaleX = imageModel.getMinScaleFactor();
        float reqScaleY = requestedHeight / origImgH;
        if(reqScaleY > imageModel.getMaxScaleFactor()) reqScaleY = imageModel.getMaxScaleFactor();
        else if(reqScaleY < imageModel.getMinScaleFactor()) reqScaleY = imageModel.getMinScaleFactor();
        
        // The smaller factor keeps the whole rectangle visible in both directions.
        imageModel.zoom(reqScaleX < reqScaleY ? reqScaleX : reqScaleY, false);
    }

    /**
     * Tracks the pointer. It clears highlights on entering the overview, highlights the hotspot
     * under the pointer and shows its hint, or moves the lens while restoring the pixels it
     * covered.
     */
    public void mouseMoved(MouseEvent e) {
		if (feignDeath) return;
		
		if (mousePos == null) {
			// The first move only records the position, so later events have a previous point to
			// compare with.
			mousePos = new Point(e.getX(), e.getY());	// because mouseMoved happens before mouseEntered
			return;
		}
        
        Point lastMouseP = new Point(mousePos.x, mousePos.y);
		mousePos.setLocation(e.getX(), e.getY());
        
		// During free-scale mode, moves update only the position, with no hover handling.
		if (freeScaleActive) return;
		
		Point p = e.getPoint();
		
		// check if mouse position inside overview
		if (isInOverV(p) && getOverVPoint(p) != null) {
			// Highlight, hint and lens are cleared only when the pointer crosses into the
			// overview, not on every move inside it.
			if (!isInOverV(lastMouseP) || getOverVPoint(lastMouseP) == null) {
				imageModel.setHighlightedHotspot(null);
				hint.hideHint();
				lensPos = null;
				tryPaint();
			}
		}
		else {
			p.translate(-offX, -offY);
			// A lens follows the pointer in scaled-image coordinates.
			lastHoveredHotspot = imageModel.getHotspotAtCoordinate(p.x, p.y);

            if (lensActive) {
                lensPos = new Point(p.x, p.y);
            }
            
            // Acts only on a change: leaving every hotspot while one is highlighted, or hovering a
            // hotspot that is not highlighted yet.
            if ((lastHoveredHotspot == null && !imageModel.highlightedHotspotsIsEmpty()) || (lastHoveredHotspot != null && !imageModel.isHighlighted(lastHoveredHotspot.getID()))) {
                if(lastHoveredHotspot == null){ // unhighlight hotspot
                    
                    imageModel.setHighlightedHotspot(null);
                    hint.hideHint();

			        if(running && imageModel.getCurrentScaleFactor() != imageModel.getFitToWindowScaleFactor()){
        			setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        			}
                    else{
                    	setCursor(Cursor.getDefaultCursor());
                    }

        			tryPaint();
                }
                else { // new highlight
                    // The module supplies the hint text; without one and with
                    // showCannotOrderThisPart set, a localised fallback is used whose $newline$
                    // markers become line breaks.
                    imageModel.setHighlightedHotspot(lastHoveredHotspot.getID());
                    String hintText = imageViewModule.getHint(lastHoveredHotspot.getID());
                    if (hintText == null && showCannotOrderThisPart) {
                        hintText = manager.getLocalisedString("ImageView.cannotOrderThisPart");
                        if (hintText != null) hintText = Toolbox.replace(hintText, "$newline$", "\n");
                    }
                    if (hintText != null) {
                        timer.didSelect();
                        blinkOn = true;
                        hint.setText(hintText);
                        
                        // Example: a 100-wide hint centred on pointer x 30 would start at -20, so
                        // it is moved to 1; at the right edge it is pulled back inside the
                        // component.
                        int x = p.x + offX - (hint.w / 2);
                        
				        if (x + hint.w >= getSize().width) x = getSize().width - hint.w - 1;
				        else if(x <= 0) x = 1;
				        
				        // Placed 20 pixels below the hotspot's box, or above the box when it would
				        // run past the bottom.
				        int y = lastHoveredHotspot.getBoundingBox().y + lastHoveredHotspot.getBoundingBox().height + 20 + offY;
				        
				        if (y + hint.h > getSize().height) y = (lastHoveredHotspot.getBoundingBox().y - hint.h - 2 + offY);
                        
				        // The hint receives image-relative coordinates; hint.paint adds the offset
				        // back.
				        hint.showHint(x - offX, y - offY);
                    }
                    else if(hideHintForOverlappingHotspotWithMissingListEntry) 
                    {
                    	hint.hideHint();
                    }
			        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			        
			        // repaint for immediate top box highlight
			        tryPaint();
                }
            }
            else if (lensPos != null) {
                // restore the area below the last lens, then repaint only the changed region
                Rectangle r = null;
                int x1, y1, x2, y2, srcIdx, dstIdx, i;
                // The saved pixels from under the old lens are copied back row by row, using the
                // source start recorded when the lens was clipped.
                if (lastLens != null) {
                    r = new Rectangle(lastLens.x, lastLens.y, lastLens.width, lastLens.height);
                    srcIdx = lastLensSrcI;
                    dstIdx = lastLens.x + lastLens.y * getSize().width;
                    for (i = 0; i < lastLens.height; i++) {
                        System.arraycopy(lensBk, srcIdx, viewportPixels, dstIdx, lastLens.width);
                        srcIdx += lensWidth;
                        dstIdx += getSize().width; 
                    }
                }
                paintLens();
                // On that runtime the whole image is redrawn; otherwise only the rectangle
                // covering both lens positions is redrawn.
                if (msLensBug){
                	getGraphics().drawImage(viewportImage, 0, 0, null);
				    }
                else {
						// Starts from the new lens rectangle set by paintLens and grows it to
						// include the old one.
						x1 = lastLens.x;
						x2 = x1 + lastLens.width;
						y1 = lastLens.y;
						y2 = y1 + lastLens.height;
						
						if (r != null) {
							if (r.x < x1) x1 = r.x;
							if (r.y < y1) y1 = r.y;
							if (r.x + r.width > x2) x2 = r.x + r.width;
							if (r.y + r.height > y2) y2 = r.y + r.height;
						}

						getGraphics().drawImage(viewportImage, x1, y1, x2, y2, x1, y1, x2, y2, null);
				}
                if (hint.isVisible()) hint.paint(getGraphics(), offX, offY);
            }
        }
    }
	
    /**
     * Renders the magnified area around lensPos into lensPixels, adds hotspots and a border, then
     * copies it into viewportPixels clipped to the component, saving the covered pixels in lensBk
     * first.
     */
    private void paintLens() {
		if (lensPixels == null) return;
        
        // half width/height for convenience (for center calculation)
		int lw2 = lensWidth >>> 1;
		int lh2 = lensHeight >>> 1;
        
        // Example: lensWidth 150 gives lw2=75; lensPos.x 20 with lens factor 2 gives cx=-35, so
        // the first 35 lens columns stay white and cw drops to 115.
        int cx = (int)(lensPos.x * imageModel.getLensFactor()) - lw2;
        int cy = (int)(lensPos.y * imageModel.getLensFactor()) - lh2;
        int cw = lensWidth;
        int ch = lensHeight;
        int xOff = 0;
        int yOff = 0;
		
		// Clips the source window to the lens image; xOff and yOff shift where in the lens the
		// clipped content begins.
		if (cx < 0) {
			xOff = -cx;
			cw += cx;
			cx = 0;
		}
		
        if (cx + cw > lensImgW && cw > 0) {
            cw = lensImgW - cx;
        }
		else if (cw < 0) cw = 0;
		
		if (cy < 0) {
			yOff = -cy;
			ch += cy;
			cy = 0;
		}
		
		if (cy + ch > lensImgH && ch > 0) {
			ch = lensImgH - cy;
		}
		else if (ch < 0) ch = 0;

		int off = yOff * lensWidth + xOff;

		int i;
		// The lens is cleared to white each time, so areas outside the image stay blank.
		for (i = lensPixels.length-1; i >= 0; i--) lensPixels[i] = 0xFFFFFFFF;

		// scale the visible part of the image into the lens
		if (cx < lensImgW && cy < lensImgH && (ch != 0 || cw != 0)) {
            // Same choice of half or full resolution source as in paintBuffer.
            if (origImgPixels != null) {
                if (scaledImgW <= origHalfW && origHalfPixels != null) PixelTools.scaleArea(origHalfPixels, origHalfW, origHalfH, lensPixels, off, lensWidth, lensImgW, lensImgH, cx, cy, cw, ch);
                else PixelTools.scaleArea(origImgPixels, origImgW, origImgH, lensPixels, off, lensWidth, lensImgW, lensImgH, cx, cy, cw, ch);
            }
            else if (origImgBiLevelPixels != null) PixelTools.scaleArea1Bit(origImgBiLevelPixels, origImgW, origImgH, lensPixels, off, lensWidth, lensImgW, lensImgH, cx, cy, cw, ch);
		}
		// Hotspots are drawn into the lens only when some are highlighted or selected.
		if (!imageModel.highlightedHotspotsIsEmpty() || !imageModel.selectedHotspotsIsEmpty()) paintHS(lensPixels, lensWidth, true, false);
        PixelTools.drawRect(lensPixels, lensWidth, lensColor, 0, 0, lensWidth, lensHeight);
        
		// copy into viewportPixels
        int lx = lensPos.x - lw2 + offX;
		// The lens is centred on the pointer in viewport coordinates.
		int ly = lensPos.y - lh2 + offY;
		
		int w = getSize().width, h = getSize().height;
		int lw = lensWidth;
		int lh = lensHeight;

		int srcIdx = 0, dstIdx;
		
		// Clipping at the left or top edge advances srcIdx, so the copy starts inside the lens
		// buffer.
		if (lx < 0) {
			lw = lw + lx;
			srcIdx = -lx;
			lx = 0;
		} else if (lx + lw > w) lw = w - lx;

		if (ly < 0) {
			lh = lh + ly;
			srcIdx += -ly * lensWidth;
			ly = 0;
		} else if (ly + lh > h) lh = h - ly;

		dstIdx = ly * w + lx;
        
		// Stores where the lens landed and where its source rows start, so the next move can
		// restore exactly those pixels.
		lastLens = new Rectangle(lx, ly, lw, lh);
		lastLensSrcI = srcIdx; // reuse vars :-)
        
        
		for (i = 0; i < lh; i++) {
			// Save first, then overwrite: lensBk receives what was under the lens, at the same
			// indices as the lens pixels.
			System.arraycopy(viewportPixels, dstIdx, lensBk, srcIdx, lw); // save the area below the lens
			System.arraycopy(lensPixels, srcIdx, viewportPixels, dstIdx, lw);
			srcIdx += lensWidth;
			dstIdx += w;
		}
		
        mis.newPixels();
    }
    
	/**
	 * Start index into lensBk of the first saved row for the current lastLens.
	 */
	int lastLensSrcI = 0;
    /**
     * Viewport rectangle covered by the lens after clipping; null when no lens has been drawn
     * since the reset.
     */
    Rectangle lastLens = null;
	
	// --- observer interface ---------------------------------------------------------------------
	private boolean isCalculatingTheNewImagePos = false;

	/* (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	public void update(Observable obs, Object obj) {
		// Handles events from the ImageModel only, dispatching on the event type string; the casts
		// assume obj is an ImageModelEvent.
		if(obs instanceof ImageModel)
		{
			ImageModelEvent dEvent = (ImageModelEvent)obj;
			Object eventType = dEvent.getType();
				
			if(eventType.equals("HotspotSelectionChanged"))
			{
				if (feignDeath) return;
				if (!imageModel.selectedHotspotsIsEmpty()) {
					timer.didSelect();
					blinkOn = true;
				    // Selections made by this view itself are not recentred, so clicking does not
				    // move the image.
				    if (!"ImageView".equals(dEvent.getSender())) centerSelection();
				}
				tryPaint();
			}
			else if(eventType.equals("HotspotLoadingFinished"))
			{
				if(imageModel.getCurrentScaleFactor() != imageModel.getFitToWindowScaleFactor()){
					setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
				}

				if(differentColoredHotspots)
				{
					imageViewModule.debug("Getting differentColoredHotspots Information", "Debug");
				
					// The decoded table holds HotspotN and ColorN pairs, so the count is half its
					// size; a missing key throws, is logged, and keeps only the pairs read before
					// it.
					String hsc = manager.getProperty("Global","HotspotsWithColor");
					Hashtable hash = Toolbox.qsDecode(hsc);
					Vector v=new Vector(hash.size()/2);
					String[] hotspot = null;
					
					try
					{
						for(int i = 0; i <= (hash.size()/2)-1; i++)
						{
							hotspot = new String[2];
							
							hotspot[0]=hash.get("Hotspot"+i).toString();
							hotspot[1] = hash.get("Color"+i).toString();

							v.addElement(hotspot);
						}
					}
					catch(Throwable t)
					{
						imageViewModule.debug("Setting diffrentColoredHotspots", "Error", t);
					}

					imageModel.setIndividualHotspotColors(v);
				}
				
				// Hotspots are rescaled after loading, so they match the current zoom and lens
				// sizes.
				scaleHotspots();
			}
			else if(eventType.equals("ClearImageView"))
			{
				// With an error image configured, clearing shows it through imageError; otherwise
				// the view stops and shows a cleared-view text.
				if(showErrorImageWhenNoImageSpecified) {
                    flushData();
                    imageError("No image specified", null);
                } else {
                    flushData();
                    setRunning(false);
                    
                    imgLoadStr = manager.getLocalisedString("ImageView.clearedImageViewNoImage");
                    // If the lookup returns the key itself, the general no-image text is used.
                    if(imgLoadStr.equals("ImageView.clearedImageViewNoImage")) imgLoadStr = manager.getLocalisedString("ImageView.noImage");
                    repaint();
                }
            }
            else if(eventType.equals("ZoomIn") || eventType.equals("ZoomOut") ||
                    eventType.equals("FitToWidth") || eventType.equals("FitToWindow")) {
				// While the error image is shown, every zoom request becomes fit to window.
				if(feignDeath) {
                    currentZoomMode = ZOOM_MODE_TO_WINDOW;
                    zoom(imageModel.getFitToWindowScaleFactor(), false);
				}
				else {
                    if(eventType.equals("FitToWidth")) currentZoomMode = ZOOM_MODE_TO_WIDTH;
                    else if(eventType.equals("FitToWindow")) currentZoomMode = ZOOM_MODE_TO_WINDOW;
                    else currentZoomMode = ZOOM_MODE_NONE;
                    ImageModelEvent ime = (ImageModelEvent) obj;
                    
                    // The event carries the target factor as a Float and says whether to centre
                    // the selection.
                    Float f = (Float) ime.getObject();
                    zoom(f.floatValue(), ime.centerSelection());
                }

		        if(imageModel.getCurrentScaleFactor() != imageModel.getFitToWindowScaleFactor()){
					setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
				}
			}
			else if(eventType.equals("FreeScaleOn") || eventType.equals("FreeScaleOff")) {
                if (feignDeath) return;
                // Free-scale mode shows a resize cursor; leaving it erases any XOR rectangle and
                // ends the drag state.
                freeScaleActive = eventType.equals("FreeScaleOn");
                if (freeScaleActive) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
                }
                else {
                    if(lastZoomRect != null)
                    {
                        paintZoomRect(lastZoomRect);
                        lastZoomRect = null;
                    }
                    if(imageModel.getCurrentScaleFactor() != imageModel.getFitToWindowScaleFactor()){
                        setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                    }
                    else{
                        setCursor(Cursor.getDefaultCursor());
                    }
                    scaleDrag = false;
                    dragPoint = null;
                }
            } else if(eventType.equals("LensOn") || eventType.equals("LensOff")) {
                if (feignDeath) return;
                // The menu label follows the lens state, and the lens appears at once at the last
                // pointer position.
                lensActive = eventType.equals("LensOn");
                MenuItem mi = (MenuItem) menuItems.get("ToggleLens");
                if (mi != null) mi.setLabel(lensActive ? manager.getLocalisedString("ImageView.stopMag") : manager.getLocalisedString("ImageView.startMag"));
                if (lensActive) {
                    // Buffers are allocated once, so later lens size changes do not resize them.
                    if (lensPixels == null) {
                        lensPixels = new int[lensWidth * lensHeight];
                        lensBk = new int[lensWidth * lensHeight];
                    }
                    if (mousePos != null) {
                        lensPos = new Point(mousePos.x - offX, mousePos.y - offY);
                        paintLens();
                    }
                }
                else lensPos = null;
                tryPaint();
			}
			else if(eventType.equals("ChangeImage"))
			{
				// The old image is flushed before the new URL is set; loading then runs on its own
				// thread.
				flushData();

				origImgURL = (String)((ImageModelEvent)obj).getObject();
                imageModel.setCanFreeScale(canFreeScale);
				new Thread(this).start();
			}
			else if(eventType.equals("LoadingError"))
			{
				// Hotspot file failures reuse the image error path, including the error-image
				// fallback.
				imageError("Cannot load hotspot file: " + getDrawingURL(), null);
			}
			else if(eventType.equals("ParsingError"))
			{
				imageError("Cannot parse hotspot file: " + getDrawingURL(), null);
			}
		}
	}

//  used to get saved version of current applet state

	Hashtable getCurrentState() {
		// Image-specific values appear only while a URL is set; X and Y are the negated offsets,
		// and the processing settings are always present.
		Hashtable params = new Hashtable();
		
		if(origImgURL != null)
		{
			params.put("MIMEType", imageModel.getCurrentImageType());
			params.put("URL", origImgURL);
			params.put("X",  "" + (-offX));
     		params.put("Y",  "" + (-offY));
			params.put("W",  "" + getSize().width);
    		params.put("H",  "" + getSize().height);
    		params.put("Factor", "" + scaleFactor);
    		params.put("OrigW",  "" + origImgW);
    		params.put("OrigH",  "" + origImgH);
		}

		params.put("Contrast", "" + contrast);
  		params.put("CThreshold", "" + cThreshold);
  		params.put("Smooth", "" + smoothImages);

		return params;
	}
    
    public void setHintBackgroundColor(Color c) {
        hint.setBackground(c);
    }
    
    public void setHintTextColor(Color c) {
        hint.setTextColor(c);
    }
    
    public void setHintBorderColor(Color c) {
        hint.setBorderColor(c);
    }
    
	// --- initialisation parameters --------------------------------------------------------------
	public void setIgnoreHD3HRef(String extension){
		ignoreHD3HRefExtension = extension;
		if(imageModel != null){
			imageModel.setIgnoreHD3HRefExtension(extension);
		}
	}

	public void setIgnoreCaseHotspotIds(boolean ignoreCase) {
		ignoreCaseHotspotIds = ignoreCase;
		
		if(imageModel != null)
		{
			imageModel.setIgnoreCaseHotspotIds(ignoreCase);
		}
	}
	
	/**
	 * Resolves against the document base only, without the "$PICTURE$" handling in run(); returns
	 * null when resolving fails.
	 */
	public String getDrawingURL() {
        String url = null;
        try {
            url = new URL(manager.getDocumentBase(), origImgURL).toExternalForm();
        } catch (Exception e) {}
        return url;
	}
	
	/**
	 * Configuring an error image also makes ClearImageView show it.
	 */
	public void setErrorImage(URL u) {
		showErrorImageWhenNoImageSpecified = true;
		errorImgURL = u.toExternalForm();
	}
	  
	/**
	 * Stored directly on the timer.
	 */
	public void setBlinkPause(int i) {
		timer.blinkPause = i;
	}
	
	public void setCentered(boolean b) {
		centered = b;
	}

	public void setLexcomHotspots(boolean b) {
		lexHS = b;
	}
	
	/**
	 * Takes effect for the buffers only if called before the first LensOn, which allocates them.
	 */
	public void setLensWidth(int i) {
		lensWidth = i;
	}
	
	public void setLensHeight(int i) {
		lensHeight = i;
	}

	public void setLensColor(Color c) {
		lensColor = c.getRGB();
	}
	
	public void setTextColor(Color c) {
		textColor = c;
	}
	
    public void setSmoothImages(boolean smooth) {
        smoothImages = smooth;
    }
        
    public void setContrastImages(int contrast) {
		this.contrast = contrast;
    }
        
    public void setContrastThreshold(int thres) {
		cThreshold = thres;
    }

	public void setScrollOverOverView(boolean b) {
		scrollOverOverView = b;
	}
	
	public void setImageOverviewMaxExtent(int i) {
		overVMaxExtent = i;
	}

	public void setImageOverviewEnabled(boolean b) {
		overVEnabled = b;
	}

    public void setImageOverviewBorderColor(Color c) {
		overVBorderColor = c.getRGB();
	}

    public void setImageOverviewFrameColor(Color c) {
        // A null colour maps to the off value that paintOverview checks for.
        overVFrameColor = c != null ? c.getRGB() : 0xFF000000;
    }
    
    public void setImageOverviewBoxColor(Color c) {
        overVBoxColor = c != null ? c.getRGB() : 0xFF000000;
    }

    /**
     * See overVOpacity for how each range is drawn.
     */
    public void setImageOverviewOpacity(float f) {
        overVOpacity = f;
    }

    public void setImageOverviewContrast(int inc) {
		overVContrast = inc;
	}

    /**
     * These colour setters change static defaults in Hotspot, so they apply to every hotspot
     * created afterwards.
     */
    public void setHighlightedColor(Color c) {
        Hotspot.setDefaultHighlightedColor(c);
    }

    public void setSelectedColor(Color c) {
        Hotspot.setDefaultSelectedColor(c);
	}
	
	public void setAlwaysVisibleColor(Color c) {
		Hotspot.setDefaultAlwaysVisibleColor(c);
	}

    public void setConvolutionMatrix(String matrix) {
        convolutionMatrix = matrix;
    }

    public void setDefaultHotspotShape(String s) {
        defaultHotspotShape = s;
    }
    
    /**
     * Returns the shape name setProperties uses for hotspots created from image rectangles.
     */
    public String getDefaultHostspotShape()
    {
        return defaultHotspotShape;
    }

    public void setMultiSelectionEnabled(boolean enabled) {
        multiSelection = enabled;
    }

    public void setImageDir(URL u) {
        imageBaseURL = u; 
    }

    public void setIconDir(URL u) {
        // not used
    }

    public void setShowCannotOrderThisPart(boolean enable) {
        showCannotOrderThisPart = enable;
    }

    public void setHideHintForOverlappingHotspotWithMissingListEntry(boolean enable) {
        hideHintForOverlappingHotspotWithMissingListEntry = enable;
    }

	/**
	 * Updates the menu label and repaints; paintHS reads the flag on the next frame.
	 */
	public void setHotspotAlwaysVisible(boolean enable) {
		hotspotAlwaysVisible = enable;
		hotspotAlwaysVisibleChanged(hotspotAlwaysVisible);
		repaint();
	}

	public void setFilledHotspotOpacity(float trans) {
        filledHotspotOpacity = trans;
	}
	
    public void setFireImageLoadedEvent(boolean enable) {
        fireImageLoadedEvent = enable;
    }
    
    public void setFireComponentInitiatedEvent(boolean enable) {
        fireComponentInitiatedEvent = enable;
    }
    
    /**
     * Checked in zoom, in mousePressed and in ChangeImage, where it is passed to the model.
     */
    public void setDisableFreeScale(boolean disable)
    {
        canFreeScale  = !disable;
    }
    
    private void hotspotAlwaysVisibleChanged(boolean enable)
    {
        MenuItem mi = (MenuItem)menuItems.get("AllHotspots");
        if (mi != null) {
            mi.setLabel(manager.getLocalisedString(enable ? "ImageView.hideAllHotspots" : "ImageView.showAllHotspots"));
        }
    }
    
    /**
     * Hands hotspots and the original image size to the model, then reapplies the startup zoom
     * mode so the hotspots are scaled.
     */
    private void setHotspots(Vector hotspots, int origImgW, int origImgH, Color color)
    {
        this.imageModel.setHotspots(hotspots);
        this.imageModel.setGlobalX(origImgW);
        this.imageModel.setGlobalY(origImgH);
        this.imageModel.setBackground(color);
        setScalingVars(this.standardZoomMode);
    }

    public boolean isHotspotAlwaysVisible() {
        return hotspotAlwaysVisible;
    }

    /**
     * @param enable The differentColoredHotspots to set.
     */
    public void setDifferentColoredHotspots(boolean enable)
    {
        differentColoredHotspots = enable;
    }
    
    /**
     * Set individual items in the popup menu
     * 
     * @param params
     * Parameters are:
     * Label  - What will be displayed in the menu
     * Action - Action command of the menu item
     * Index  - Insertion into the menu index
     * eg. Label=MENU&Action=ACTION&Index=0
     */
    public void setAddPopupMenuItem(String params) {
		// Decodes query-style Label, Action and Index parameters. An item without Action gets no
		// listener, and a non-numeric Index throws NumberFormatException from Integer.parseInt.
		if(addToPopupMenuItems)
		{
			popupMenuItems.addElement(new String[] {"setAddPopupMenu", params});
		}

		Hashtable paramHash = Toolbox.qsDecode(params);
		
		MenuItem mi = new MenuItem(manager.getLocalisedString((String)paramHash.get("Label")));
		// no action listener if no Action parameter is given
		String action = (String)paramHash.get("Action");
		
		if(action != null)
		{
			mi.setActionCommand("action:" + action);
			mi.addActionListener(this);
		}

		// without Index the item is added at the end
		String index  = (String)paramHash.get("Index");
		
		if(index == null)
		{
			popup.add(mi);
		}
		else
		{
			popup.insert(mi, Integer.parseInt(index));
		}
	}

    /**
     * Read only by init(), which forwards it to the model.
     */
    public void setHotspotHoveredEventNotification(boolean notify) {
        hotspotHoveredEventNotification = notify;
    }

}
