/*
 * Loads a hotspot description in XML from a URL on a background thread and exposes the hotspots,
 * image names, image sizes, global values and background color found in it. parseHD3 aborts any
 * earlier run, stores the URL and sets STATE_PARSING. A single worker thread, started on first
 * use, polls the state every 300 ms and runs the inner SAX handler when it sees that bit. The
 * handler fills its public vectors as elements arrive and adds STATE_IMGREADY at the definition
 * element; the worker sets STATE_READY when the parse returns. Every state change is reported to
 * the ImageModel, and getters return null or 0 until the matching bit is set.
 */
package com.quamefen.interparts.imageview;

import com.quamefen.util.Toolbox;
import com.quamefen.xml.XMLWrapper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * This class does content creation for ImageView<br>
 * In order to parse the hotspotdescriptions in a new thread<br>
 * there is a consecutive run() method<br>
 */
public class HD3Parser implements Runnable {

  /*************************
   * States of the parser: *
   *************************/
  public static final int STATE_WAITING       =  1;
  /**
   * The states are distinct bits, so STATE_IMGREADY and STATE_READY can be combined and tested
   * with masks.
   */
  public static final int STATE_PARSING       =  2;
  public static final int STATE_IMGREADY      =  4;
  public static final int STATE_READY         =  8;
  public static final int STATE_LOADING_ERROR = 16;
  public static final int STATE_PARSING_ERROR = 32;

  /**
   * The state of the parser (one of the states defined above).
   */
  volatile int parserState = STATE_WAITING;

  /**
   * Counts aborts, so a worker can tell whether the parse it finished is still the current one.
   */
  volatile int parseGeneration = 0;

  /**
   * The url whose hd3-file will be processed.
   */
  URL hotspotURL = null;

  /**
   * A reference to the xml-wrapper.
   */
  XMLWrapper xMLWrapper = XMLWrapper.getDefaultXMLWrapper();

  /**
   * The hd3-parser (derived from xml's documenthandler).
   */
  HD3XMLParser hD3XMLParser;

  /***
   * Reference to the ImageModel (to notify about parser-state-changes).
   */
  ImageModel drawingModel;

  /**
   * Set when the worker is started and never cleared, so parseHD3 starts a new thread only while no
   * worker has been started yet.
   */
  boolean running=false;

  /**
   * The handler is created once and reused for every parse; its startDocument resets the results.
   */
  public HD3Parser(ImageModel drawingModel) {
    this.drawingModel = drawingModel;
    hD3XMLParser = new HD3XMLParser(this);
  }


  /**
   * The loop has no exit, so the worker keeps polling for new work after every parse.
   */
  public void run() {

    running=true;

    while (true) {
      if ((parserState & STATE_PARSING) != 0) {
        int generation = parseGeneration;
        try {
          // parseFile returns only after the whole document is handled; the state then becomes
          // STATE_IMGREADY|STATE_READY (12), which lacks the parsing bit, so the loop goes back to
          // sleeping.
          xMLWrapper.parseFile(hotspotURL,hD3XMLParser);
          finishParse(generation, STATE_IMGREADY | STATE_READY);
        }
        catch (IOException ioe) {
          // IOException is caught before Throwable so that an unreadable file gets its own state,
          // STATE_LOADING_ERROR.
          System.out.println(
            "Hotspot file loading error: "+hotspotURL+
            " ("+ioe+
            ")");
          finishParse(generation, STATE_LOADING_ERROR);
        }
        catch (Throwable t) {
          System.out.println(
            "Hotspot file parsing error: "+hotspotURL+
            " ("+t+
            ")");
          finishParse(generation, STATE_PARSING_ERROR);
        }
      }
      else {
        try {
          // Polling interval while idle; an interrupt only cuts the sleep short.
          Thread.sleep(300);
        }
        catch (InterruptedException ie) {}
      }
    }
  }


  /**
   * Stores the final state of a parse unless it was aborted meanwhile.
   */
  private synchronized void finishParse(int generation, int state) {
    if (generation != parseGeneration) return;
    parserState = state;
    drawingModel.parsingStateChanged(parserState);
  }


  /**
   * Returns the current state of the parser.<br>
   * Possible return values are: <br>
   * STATE_WAITING (1), <br>
   * STATE_PARSING (2), <br>
   * STATE_IMGREADY (4), <br>
   * STATE_READY   (8), <br>
   * STATE_LOADING_ERROR (16), <br>
   * STATE_PARSING_ERROR (32)
   * @return int
   */
  public int getState() {
    return parserState;
  }


  /**
   * End parsing.
   */
  public synchronized void abort() {
    // Acts only when not already waiting: it tells the handler to stop at its next callback and
    // resets the state at once, without waiting for the worker to leave parseFile.
    if ((parserState&STATE_WAITING)==0) {
      hD3XMLParser.abortParsing=true;
      parseGeneration++;
      parserState=STATE_WAITING;
      drawingModel.parsingStateChanged(parserState);
    }
  }


  /**
   * Set the url of the source document and start parsing.
   */
  protected synchronized void parseHD3(URL hotspotURL) {
    // Because abort leaves the state at STATE_WAITING, the branch below is taken unless the worker
    // changes the state in between.
    abort();
    if ((parserState&STATE_WAITING)!=0) {
      this.hotspotURL=hotspotURL;
      // The parsing bit is what the polling worker reacts to; the abort flag left by abort() is
      // cleared again by startDocument when the new parse begins.
      parserState=STATE_PARSING;
      drawingModel.parsingStateChanged(parserState);
      if (!running) { running=true; new Thread(this).start(); }
    }
  }


  /**
   * Return the url of the source document.
   */
  public URL getHD3URL() { return hotspotURL; }


  /** get global values **/
  public int getGlobalX() { return ((parserState&(STATE_IMGREADY|STATE_READY))!=0) ? hD3XMLParser.globalx : 0; }
  /**
   * Global values are exposed once either IMGREADY or READY is set, otherwise 0; the background
   * color getter has no such guard and returns white until a header sets it.
   */
  public int getGlobalY() { return ((parserState&(STATE_IMGREADY|STATE_READY))!=0) ? hD3XMLParser.globaly : 0; }

  /** background color **/
  public Color getBackgroundColor() { return hD3XMLParser.background; }

  /** get the resulting hotspots **/
  public Vector getHotspots() {
    // Hotspots are returned only after the whole document has been parsed; the Vector is the
    // handler's own, which the next parse empties.
    return ((parserState&STATE_READY)!=0) ? hD3XMLParser.hotspots : null;
  }

  /** get the images referenced in the hotspot file **/
  public Vector getImageURLs() {
    // Image names become available as soon as the definition element raises STATE_IMGREADY, before
    // the hotspots are complete.
    return ((parserState&(STATE_IMGREADY|STATE_READY))!=0) ? hD3XMLParser.images : null;
  }

  /** get the dimensions of the images referenced in the hotspot file **/
  public Vector getImageDimensions() {
    return ((parserState&(STATE_IMGREADY|STATE_READY))!=0) ? hD3XMLParser.imageDimensions : null;
  }


  /**
   * This class receives the events thrown by the xml parser.
   * It extracts the hotspot information from the hd3-file
   * and generates the necessary hotspot objects from it.
   * <br>
   */
  class HD3XMLParser implements DocumentHandler {

    /**
     * quit parsing when this has been set to true
     */
    public boolean abortParsing;

    /**
     * the global values
     */
    public int globalx, globaly;
    
    /**
     * the background color
     */
    public Color background;

    /**
     * the hotspots found in the hd3 document
     */
    public Vector hotspots;

    /**
     * the urls of the images referenced in the hd3 description file
     */
    public Vector images;

    /**
     * the sizes of the images referenced in the hd3 description file
     */
    public Vector imageDimensions;
    
    /**
     * the hotspotparser
     */
    private HD3Parser hD3Parser=null;

    /**
     * the type of the currently parsed hotspot
     */
    private String currentHotspotType;

    /**
     * the id of the currently parsed hotspot
     */
    private String currentHotspotID;

    /**
     * the href of the currently parsed hotspot
     */
    private String currentHotspotHRef;

    /**
     * the color of the currently parsed hotspot
     */
    private String currentHotspotColor;

    /**
     * the coordinates of the currently parsed hotspot
     */
    private Vector currentHotspotCoordinates;


    /**
     * create a new HD3XMLParser
     */
    public HD3XMLParser(HD3Parser hD3Parser) {
      // The back-reference lets the handler raise STATE_IMGREADY on the outer parser and notify
      // its model.
      this.hD3Parser = hD3Parser;
      abortParsing = false;

      // default global values (nonsense though)
      globalx = 1000; globaly = 1000;

      // default background color
      background = Color.white;

      // globally used vectors
      hotspots = new Vector(25,8);
      // These Vectors are allocated once and emptied at each startDocument, so references handed
      // out by the getters are reused across parses.
      images = new Vector(4);
      imageDimensions = new Vector(4);

      // "local" hotspot variables and vector for coordinates
      currentHotspotType        = "";
      currentHotspotID          = "";
      currentHotspotHRef        = "";
      currentHotspotColor       = "";
      // Collects Point objects from co elements until the closing hotspot tag consumes them.
      currentHotspotCoordinates = new Vector(4,3);
    }


    ////////////////////////////////////////
    // Implementation of DocumentHandler: //
    ////////////////////////////////////////

    public void startDocument() {

      // Clearing the abort flag here lets a new parse run after an abort; the defaults and vectors
      // are reset so nothing carries over from the previous document.
      abortParsing=false;

      // fill default global values (nonsense though)
      globalx = 1000; globaly = 1000;

      // fill default background color
      background = Color.white;

        // init current vars
      clearCurrentVars();

      // reset global vectors
      images.removeAllElements();
      imageDimensions.removeAllElements();
      hotspots.removeAllElements();

    }

    public void endDocument() { /* nothing to do yet */ }
    public void ignorableWhitespace(char[] ch, int start, int length) { /* nothing to do yet */ }
    public void processingInstruction(String target, String data) {  /* nothing to do yet */ }
    public void setDocumentLocator(Locator locator) {  /* nothing to do yet */ }


    /**
     * Character data is not used; the callback only serves as a point where an aborted parse
     * stops.
     */
    public void characters(char[] ch, int start, int length) throws org.xml.sax.SAXException {
      if (abortParsing) throw new SAXException("Parsing aborted");
    }

    public void startElement(String tag, AttributeList attList) throws org.xml.sax.SAXException {

      if (abortParsing) throw new SAXException("Parsing aborted");

      // Errors while reading attributes are printed and swallowed, so a bad element is skipped and
      // parsing goes on; only the abort exception, thrown before this try, escapes.
      try {

      if (tag.equals("co")) {
        // put location of a point on to the currentHotspotCoordinates-vector
        int x = (new Integer(attList.getValue("x"))).intValue();
        int y = (new Integer(attList.getValue("y"))).intValue();
        currentHotspotCoordinates.addElement(new Point(x, y));
      }

      else if (isHotspotTag(tag)) {
        // backup the id, the href and the color
        // the parsing of the coordinates is capsulated in the "co"-part
        currentHotspotType  = tag;
        // Attributes are only remembered here; the coordinates come as later co children and the
        // hotspot is built when the end tag arrives.
        currentHotspotID    = attList.getValue("id");
        currentHotspotHRef  = attList.getValue("href");
        currentHotspotColor = attList.getValue("color");
      }

      else if (tag.equals("img")) {
        // store the name and size of the image
        if (attList != null) {
          // A missing size attribute defaults to 0; names and Dimensions are appended together so
          // the same index in both vectors refers to the same image.
          String widthString = attList.getValue("width");
          String heightString = attList.getValue("height");
          if (heightString == null) heightString = attList.getValue("heigth");
          int width = new Integer(((widthString != null) ? widthString : "0")).intValue();
          int height = new Integer(((heightString != null) ? heightString : "0")).intValue();
          images.addElement(attList.getValue("name"));
          imageDimensions.addElement(new Dimension(width, height));
        }
      }

      else if (tag.equals("header")) {
        // get global values
        globalx = (new Integer(attList.getValue("globalx"))).intValue();
        // If either global value is missing or not numeric, the exception skips the remaining
        // header attributes, the background included.
        globaly = (new Integer(attList.getValue("globaly"))).intValue();

        // get background color
        String s = attList.getValue("background");
        // An absent or empty background keeps the white default.
        if (s != null && !s.equals("")) background = Toolbox.stringToColor(s);
      }

      else if (tag.equals("definition")) {
        // the images are known now
        hD3Parser.parserState = hD3Parser.parserState | HD3Parser.STATE_IMGREADY;
        // The img entries read so far are published by ORing in STATE_IMGREADY and notifying the
        // model from the worker thread while parsing continues.
        hD3Parser.drawingModel.parsingStateChanged(hD3Parser.parserState);
      }

      } catch (Throwable t){t.printStackTrace();}
    }

    public void endElement(String tag) throws org.xml.sax.SAXException {

      if (abortParsing) throw new SAXException("Parsing aborted");

      // if we are at the end of an hd3-type-tag
      // generate the according hotspot

      if (isHotspotTag(tag)) {
        // set type, range, click-location, url and color
        createHotspot();
        // Reset after each hotspot so its attributes and coordinates do not leak into the next
        // one.
        clearCurrentVars();
      }

    }


    /**
     * Checks whether a gived tag is a hotspot.
     * @param  tag The tag-name to be tested
     * @return true if it is a hotspot.
     */
    private boolean isHotspotTag(String tag) {
      return tag.equals("polygon") || tag.equals("rectangle") || 
	             tag.equals("ellipse") || tag.equals("roundrect");
    }


    /**
     * Creates a new Hotspot upon the last found link
     */
    private void createHotspot() throws NoSuchElementException
    {
      // A color string that fails to convert leaves hsColor null.
      Hotspot hotspot = null;
      Color hsColor = null;
      try { hsColor = Toolbox.stringToColor(currentHotspotColor); } catch (Exception e) {}
      if (currentHotspotType.equals("polygon")) {
        PolygonHS polygonHS = new PolygonHS(currentHotspotID, currentHotspotHRef, hsColor);
        // Polygons take every collected point in order; with no co points an empty polygon is
        // still added.
        int npoints = currentHotspotCoordinates.size();
        int[] xpoints = new int[npoints];
        int[] ypoints = new int[npoints];
        for (int i = 0; i < currentHotspotCoordinates.size(); i++) {
          Point p = (Point)currentHotspotCoordinates.elementAt(i);
          xpoints[i] = p.x;
          ypoints[i] = p.y;
        }
        polygonHS.normP = new Polygon(xpoints, ypoints, npoints);
        hotspots.addElement(polygonHS);
      } else if (currentHotspotType.equals("rectangle") || 
	               currentHotspotType.equals("roundrect") || 
								 currentHotspotType.equals("ellipse")) {
        if (currentHotspotType.equals("rectangle"))
          hotspot = new RectangleHS(currentHotspotID, currentHotspotHRef, hsColor);
        else if (currentHotspotType.equals("roundrect"))
          hotspot = new RoundRectHS(currentHotspotID, currentHotspotHRef, hsColor);
        else hotspot = new EllipseHS(currentHotspotID, currentHotspotHRef, hsColor);

        Point p, q;
        // Rectangle-like shapes use only the first two points as opposite corners; with fewer than
        // two, elementAt throws ArrayIndexOutOfBoundsException, which endElement does not catch.
        int x1 = ((Point)currentHotspotCoordinates.elementAt(0)).x;
        int y1 = ((Point)currentHotspotCoordinates.elementAt(0)).y;
        int x2 = ((Point)currentHotspotCoordinates.elementAt(1)).x;
        int y2 = ((Point)currentHotspotCoordinates.elementAt(1)).y;
        // Corners are sorted so width and height are never negative, e.g. (50,40) and (10,80) give
        // x=10, y=40, width 40, height 40.
        if (x1 > x2) { int tmp = x1; x1 = x2; x2 = tmp; }
        if (y1 > y2) { int tmp = y1; y1 = y2; y2 = tmp; }
        p = new Point(x1, y1);
        q = new Point(x2, y2);
        Rectangle rect = new Rectangle(p.x, p.y, q.x-p.x, q.y-p.y);

        // The computed rectangle goes into the public normR field of whichever type was created.
        if      (currentHotspotType.equals("rectangle")) ((RectangleHS ) hotspot).normR = rect;
        else if (currentHotspotType.equals("roundrect")) ((RoundRectHS) hotspot).normR = rect;
        else if (currentHotspotType.equals("ellipse"))   ((EllipseHS)   hotspot).normR = rect;
        hotspots.addElement(hotspot);
      }
    }


    /**
     * Clears the local instance variables to be refilled.
     */
    private void clearCurrentVars() {
      currentHotspotType = "";
      currentHotspotID = "";
      currentHotspotHRef = "";
      currentHotspotColor = "";
      currentHotspotCoordinates.removeAllElements();
    }
  }

}
