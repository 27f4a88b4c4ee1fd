/*
 * Draws a tree model as rows of connector image, icon and label, and turns mouse input into
 * selection and expand/collapse calls. The component observes both TreeModel and TreeSelection.
 * Their events only set flags such as rebuildVisibleNodes and repaintBuffer and then schedule a
 * repaint. update() later rebuilds the flat row list, redraws an off-screen buffer and copies it
 * to the screen. Layout is a fixed grid: row i sits at y = i * iconHeight and indentation is level
 * * iconWidth, and hit-testing inverts the same arithmetic. Scrolling, tooltips and fit checks
 * assume the grandparent is a BScrollPane, and setTreeModel must run before init(), which
 * dereferences treeModel.
 */
package com.quamefen.interparts.tree;

import com.quamefen.interparts.core.BScrollPane;
import com.quamefen.util.Toolbox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Vector;


public class TreeComponent
    extends Component
    implements TreeModelObserver, MouseListener, MouseMotionListener, TreeSelectionObserver {



  boolean isEditable = false;

  TreeModel treeModel = null;
  TreeSelection treeSelection = null;

  /**
   * Overlay images in the order addOverlayImage added them; the int a node returns from
   * getOverlayImage() is an index into this list.
   */
  Vector overlayImages = new Vector(3, 2);

  /**
   * Set by mouse press and release and by "load children" events; while a load is running,
   * drawNode highlights and outlines this node.
   */
  private TreeNode lastClickedNode = null;

  private String errorMessage = null;

  /**
   * True when the off-screen buffer must be redrawn before it is copied; paintDoubleBuffer clears
   * it only after drawTree has run.
   */
  private boolean repaintBuffer = true;
  /**
   * Rows currently shown, top to bottom; a row's index times iconHeight is its y coordinate, so
   * every hit test and scroll calculation depends on this order.
   */
  private Vector visibleNodes = new Vector(20, 10);
  /**
   * Set on any change to structure, expansion, font, locale or display options; the next buffer
   * repaint rebuilds visibleNodes and the preferred size first.
   */
  private boolean rebuildVisibleNodes = false;
  /**
   * Nesting depth of "started loading" and "finished loading" events; the wait cursor stays up
   * while it is above zero.
   */
  private int loadCount = 0;
  /**
   * Folder whose children were not yet loaded when it was expanded or scrolled to; "finished
   * loading" scrolls to it once its children are present.
   */
  private TreeNode moveToNodeWhenLoaded = null;
  /**
   * Index of the hovered row, or -1; it is set only while the pointer is over the icon or label
   * columns (xField > 1).
   */
  private int mouseOverNode = -1;
  private int xTextMargin = 5;
  private Image doubleBufferImage = null;
  private Graphics doubleBufferGraphics = null;
  /**
   * preferredSize starts as a separate copy of the minimum and is never allowed below it.
   */
  private Dimension minimumSize = new Dimension(50, 50);
  private Dimension preferredSize = new Dimension(minimumSize);
  /**
   * Widest row from the last rebuild, in pixels, counting indent, icon, margin and label; it
   * becomes the preferred width.
   */
  private int maximalNodeLabelSize = 0;

  private boolean showInvisibleNodes = false;

  private boolean drawToolTips = true;


  /**
   * Appended after a dot to every icon name; changing it through setImageExtension reloads only
   * the connector images.
   */
  private String imageExtension = "gif";
  /**
   * Index 0 is used as the closed icon and index 1 as the open icon when a node names no icon of
   * its own.
   */
  private String[] defaultFolderIcons = new String[] { "0004", "0005" };
  private String[] defaultLeafIcons   = new String[] { "0008", "0009" };
  /**
   * Base names of the connector images, resolved against iconDirectory by prepareImages.
   */
  private String lineFile     = "line";
  private String lineLastFile = "line_last";
  private String lineNotLastFile = "line_notlast";
  private String plusLastFile    = "plus_last";
  private String plusNotLastFile = "plus_notlast";
  private String minusLastFile = "minus_last";
  private String minusNotLastFile = "minus_notlast";
  private Image backgroundImage = null;
  private Color textColor = Color.black;
  private Color selectedTextColor = Color.black;
  private Color selectedColor = new Color(204, 204, 255);
  private Color mouseOverTextColor   = null;
  private Color mouseOverColor       = null;
  private Color mouseOverSelectedTextColor = null;
  private Color mouseOverSelectedColor     = null;

  private Color toolTipColor     = null;
  private Color toolTipTextColor = null;

  /**
   * tileBackground repeats the background image over the area; scrollBackground decides whether it
   * moves with the content or stays fixed to the viewport.
   */
  private boolean tileBackground   = false;
  private boolean scrollBackground = true;

  /**
   * Changes click handling: a single click on a folder's icon or label also expands it, and double
   * clicks are ignored.
   */
  private boolean dummyUser = false;

  /**
   * Size of one grid cell; every x and y position in drawing and hit testing is a multiple of
   * these.
   */
  private int iconWidth  = 16;
  private int iconHeight = 16;
  private boolean displayRoot = true;
  private boolean displayPlusMinus = true;
  private Image minusLast;
  private Image minusNotLast;

  private Image  plusLast;
  private Image  plusNotLast;
  private Image  lineLast;
  private Image  lineNotLast;
  private Image  line;
  private URL    userIconDirectory = null;
  private URL    iconDirectory     = null;
  /**
   * Pending vertical scroll position in pixels, -1 for none; moveViewportToNode sets it and the
   * next update() applies it.
   */
  private int    moveTo            = -1;
  private String dataLanguage;
  private String dataCountry;

  /**
   * Expects a string whose characters 0-1 are the language and 3-4 the country, so "en_US" gives
   * "en" and "US"; anything shorter than five characters throws StringIndexOutOfBoundsException.
   */
  public void setDataLocale(String newLocale) {
    this.dataLanguage = newLocale.substring(0, 2);
    this.dataCountry = newLocale.substring(3, 5);
    // Labels are looked up per locale, so row widths, and with them the preferred size, must be
    // recomputed.
    rebuildVisibleNodes = true;
    redrawIfVisible();
  }

  private boolean initialized = false;
  /**
   * Nodes whose level is at most this value are expanded as they are inserted.
   */
  private int openFoldersUntilLevel = -1;
  /**
   * When set, the first inserted node whose data type is "device" is selected after loading
   * finishes; openFirstDeviceDone keeps this to one node until it is reset.
   */
  private boolean openFirstDevice = false;
  private boolean openFirstDeviceDone = false;

  /**
   * Runs only once, guarded by initialized. Observer and mouse listener registration happen here,
   * so no model event or click reaches this component before init().
   */
  public void init() {
    if (initialized) {
      return;
    }
    initialized = true;
    prepareImages();
    treeModel.addObserver(this);
    addMouseListener(this);
    addMouseMotionListener(this);
  }


  /**
   * Replaces each connector image: it flushes the old image, loads the new one from iconDirectory
   * and starts its loading with this component as the observer. If a URL cannot be built,
   * iconDirectory is set to null, images loaded up to that point stay replaced and the rest keep
   * their previous values.
   */
  private void prepareImages() {
    try {
      if (line != null)
        line.flush();
      line = Toolbox.getIcon(
          new URL(iconDirectory, lineFile + "." + imageExtension));

      prepareImage(line, this);
      if (lineLast != null)
        lineLast.flush();
      lineLast = Toolbox.getIcon(
          new URL(iconDirectory, lineLastFile + "." + imageExtension));
      prepareImage(lineLast, this);
      if (lineNotLast != null) {
        lineNotLast.flush();
      }
      lineNotLast = Toolbox.getIcon(
          new URL(iconDirectory, lineNotLastFile + "." + imageExtension));
      prepareImage(lineNotLast, this);
      if (plusLast != null) {
        plusLast.flush();
      }
      plusLast = Toolbox.getIcon(
          new URL(iconDirectory, plusLastFile + "." + imageExtension));
      prepareImage(plusLast, this);

      if (plusNotLast != null) {
        plusNotLast.flush();
      }
      plusNotLast = Toolbox.getIcon(
          new URL(iconDirectory, plusNotLastFile + "." + imageExtension));
      prepareImage(plusNotLast, this);

      if (minusLast != null) {
        minusLast.flush();
      }
      minusLast = Toolbox.getIcon(
          new URL(iconDirectory, minusLastFile + "." + imageExtension));
      prepareImage(minusLast, this);

      if (minusNotLast != null) {
        minusNotLast.flush();
      }
      minusNotLast = Toolbox.getIcon(
          new URL(iconDirectory, minusNotLastFile + "." + imageExtension));
      prepareImage(minusNotLast, this);

    }
    catch (MalformedURLException mue) {
      iconDirectory = null;
    }


  }

  /**
   * Starts loading the icon at its natural size (-1, -1), with this component as the observer, so
   * imageUpdate is told when the pixels arrive.
   */
  private final Image getIcon(URL baseDir, String iconName) {
    Image icon = Toolbox.getIcon(baseDir, iconName, imageExtension);
    Toolkit.getDefaultToolkit().prepareImage(icon, -1, -1, this);
    return icon;
  }


  /**
   * The superclass returns true while the image still needs updates; marking the buffer dirty
   * makes the next update() redraw it with the newly arrived pixels instead of copying a stale
   * buffer.
   */
  public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
    boolean val = super.imageUpdate(img, infoflags, x, y, width, height);
    if (val || (infoflags & (ALLBITS | FRAMEBITS)) != 0)
      repaintBuffer = true;
    return val;
  }

  /**
   * Three steps in order: redraw the buffer if needed, apply a pending scroll, then copy the
   * buffer. The invalidate/validate on parent and grandparent lets the scroll pane pick up a
   * changed preferred size; failures from a missing parent are ignored.
   */
  public void update(Graphics g) {
    if (repaintBuffer || rebuildVisibleNodes) {
      paintDoubleBuffer();
      try {
        ( (Component) getParent()).invalidate();
        getParent().getParent().validate();
      }
      catch (Exception e) {
      }
    }

    // If the grandparent is not a BScrollPane, the ClassCastException leaves moveTo pending. After
    // a successful scroll, repaint(100) schedules a further pass for the newly exposed area.
    if (moveTo >= 0) {
      try {
        BScrollPane bsp = ( (BScrollPane) (getParent().getParent()));
        bsp.setScrollPosition(bsp.getScrollPosition().x, moveTo);
        moveTo = -1;
        repaint(100);
      }
      catch (ClassCastException cce) {}
    }

    if (doubleBufferImage != null) {
      g.drawImage(doubleBufferImage, 0, 0, this);
    }
  }

  /**
   * Painting goes through update() so both paths draw from the same buffer.
   */
  public void paint(Graphics g) {
    update(g);
  }

  /**
   * Clamps each dimension to the minimum, so a request of (30, 200) stores (50, 200).
   */
  private void setPreferredSize(int width, int height) {
    if (preferredSize.height != height || preferredSize.width != width) {
      preferredSize.height = (height < minimumSize.height)
          ? minimumSize.height : height;
      preferredSize.width = (width < minimumSize.width)
          ? minimumSize.width : width;
    }
  }

  /**
   * Always clears the whole buffer to the background colour first, then draws the image once at
   * (x, y) or tiles it. With a 300 px width and a 64 px image, 300/64 + 1 = 5 gives columns 0 to
   * 5, six tiles covering 384 px, which also covers a negative starting offset.
   */
  private void drawBackground(Graphics g, int x, int y, int width, int height) {

    g.setColor(getBackground());
    g.fillRect(0, 0, doubleBufferImage.getWidth(null), doubleBufferImage.getHeight(null));
    if (backgroundImage == null)
      return;
    if (tileBackground) {
      for (int i = 0; i <= (int) (width / backgroundImage.getWidth(null)) + 1;
           i++) {
        for (int j = 0; j <= (int) (height / backgroundImage.getHeight(null)) + 1;
             j++) {

          g.drawImage(backgroundImage,
                      i * backgroundImage.getWidth(null) + x,
                      j * backgroundImage.getHeight(null) + y,
                      this);
        }
      }
    }
    else {
      g.drawImage(backgroundImage, x, y, this);
    }
  }

  /**
   * Draws the full tree into an image at least as large as the preferred size, so the scroll pane
   * can show any part of it without redrawing.
   */
  private void paintDoubleBuffer() {

    if (rebuildVisibleNodes) {
      buildVisibleNodesVector();
    }

    Dimension requestedBufferSize = new Dimension(
        Math.max(preferredSize.width, getSize().width),
        Math.max(preferredSize.height, getSize().height));
    // Toolbox.updateImageBuffer can hand back a different image; comparing with this reference
    // detects that, so the old Graphics can be disposed and a new one taken from the new image.
    final Image bufferRef = doubleBufferImage;

    doubleBufferImage = Toolbox.updateImageBuffer(
        doubleBufferImage, requestedBufferSize, 50, this);

    if (bufferRef != doubleBufferImage) {
      if (doubleBufferGraphics != null)
        doubleBufferGraphics.dispose();
      doubleBufferGraphics = doubleBufferImage.getGraphics();

      getParent().invalidate();

    }

    if (doubleBufferImage == null)
      return;

    // When scrolling, the image is anchored at the buffer origin and moves with the content.
    // Otherwise it is drawn at minus the component's location: scrolled 120 px down, the location
    // y is -120, so the image lands at y 120, the top of the viewport.
    if (scrollBackground == true)
      drawBackground(doubleBufferGraphics,
                     0, 0, getSize().width, getSize().height);
    else {

      drawBackground(doubleBufferGraphics,
                     -getLocation().x, -getLocation().y, getSize().width,
                     getSize().height);
    }

    if (errorMessage != null) {
      doubleBufferGraphics.setColor(textColor);
      doubleBufferGraphics.drawString(errorMessage, 10, 10);
    }

    // With no rows, repaintBuffer stays true, so every later update() tries the redraw again.
    if (visibleNodes.size() == 0)
      return;

    drawTree(doubleBufferGraphics);
    repaintBuffer = false;

  }

  /**
   * Clears rebuildVisibleNodes first, refills visibleNodes, and sets the preferred size to the row
   * count times iconHeight by the widest row. For a level-2 node with iconWidth 16 and an 80 px
   * label the row is 32 + 16 + 5 + 80 = 133 px. With a null root the list is emptied and only the
   * width drops back to the minimum.
   */
  private void buildVisibleNodesVector() {
    FontMetrics fontMetrics = getGraphics().getFontMetrics();

    rebuildVisibleNodes = false;

    TreeNode root = ( (TreeNode) treeModel.getRoot());
    int nodesHeight = preferredSize.height;

    maximalNodeLabelSize = 0;

    if (root == null) {
      visibleNodes.removeAllElements();
    }
    else {

      // Holds the lock on visibleNodes so drawTree, which synchronizes on the same vector, never
      // sees a half-built list.
      synchronized (visibleNodes) {
        visibleNodes.removeAllElements();

        if (root.isVisible() || showInvisibleNodes) {
          if (displayRoot == true) {
            visibleNodes.addElement(root);
          }
          recursiveAddVisibleNodes(root);

          nodesHeight = visibleNodes.size() * iconHeight;

          int vNS = visibleNodes.size();

          for (int i = 0; i < vNS; i++) {
            TreeNode tmp = ( (TreeNode) visibleNodes.elementAt(i));

            String t = tmp.getLabel(this.dataLanguage, this.dataCountry);
            if (t == null) {
              t = "";
            }

            int labelSize = fontMetrics.stringWidth(t);
            labelSize += getXPositionOfNodeIcon(tmp) + iconWidth +
                xTextMargin;
            if (labelSize > maximalNodeLabelSize) {
              maximalNodeLabelSize = labelSize;
            }

          }

        }
        else {
          // an invisible root leaves the preferred size untouched
          return;
        }
      }
    }
    setPreferredSize(maximalNodeLabelSize, nodesHeight);

  }

  /**
   * Depth-first, pre-order walk. A child is added when it is visible or invisible nodes are shown,
   * and its own children are visited only if it is both shown and expanded, so a hidden node hides
   * its whole subtree.
   */
  private void recursiveAddVisibleNodes(TreeNode node) {
    if (node.children() == null) {
      return;
    }
    Enumeration e = node.children();
    while (e.hasMoreElements()) {
      TreeNode tmp = ( (TreeNode) e.nextElement());

      if (tmp.isVisible() || showInvisibleNodes) {
        visibleNodes.addElement(tmp);
      }

      // The double negation is the same test as the one above: descend only into shown nodes, and
      // only when the selection reports them expanded.
      if (! (! tmp.isVisible() && !showInvisibleNodes) &&
          treeSelection.isExpanded(tmp)) {
        recursiveAddVisibleNodes(tmp);
      }
    }

  }

  /**
   * Draws each row's icon and label, then its connector: a plus or minus for folders that can
   * open, a tee or corner otherwise. Vertical lines are added for first children that have later
   * siblings. Whether a row is the last of its siblings comes from scanning all later rows for the
   * same parent, and lastNr ends at the furthest such row.
   */
  private void drawTree(Graphics g) {

    synchronized (visibleNodes) {

      if (visibleNodes.size() <= 0)
        return;
      g.setFont(getFont());
      int level = 0;

      int lastNr = 0;
      for (int i = 0; i < visibleNodes.size(); i++) {
        TreeNode tmp = (TreeNode) visibleNodes.elementAt(i);

        boolean last = true;

        int vNS = visibleNodes.size();

        for (int k = i + 1; k < vNS; k++) {
          TreeNode next = (TreeNode) visibleNodes.elementAt(k);
          if (tmp.getParent() != null &&
              tmp.getParent().equals(next.getParent())) {
            last = false;
            lastNr = k;
          }
        }
        // Connector column x: with the root shown it is (level - 1) * iconWidth, so with iconWidth
        // 16 a level-3 node has its connector at 32 and its icon at 48. With the root hidden the
        // level is reduced by one, and without plus/minus the column shifts one cell further left.
        level = tmp.getLevel();

        if (displayRoot == false) {
          level--;
        }

        int xLinePos = (level * (iconWidth));
        if (displayRoot == true) {
          xLinePos -= iconWidth;
        }
        else if (displayPlusMinus == false) {
          xLinePos -= iconWidth;
        }

        int xIconPos = xLinePos + iconWidth;
        int yIconPos = i * iconHeight;

        drawNode(tmp, xIconPos, yIconPos, g, (i == mouseOverNode), true);

        // Only the first child draws the vertical line, in its own connector column, on every row
        // after it up to the row before its last sibling, whose tee or corner image continues the
        // line.
        if (last == false) {
          if (tmp.getParent() != null && tmp == tmp.getParent().getChildAt(0)) {
            for (int j = i + 1; j < vNS; j++) {
              if (lastNr > j) {
                try {
                  g.drawImage(line, xLinePos, j * iconHeight, this);
                }
                catch (NullPointerException e) {}
              }
            }
          }
        }

        Image plusMinusLine = null;

        // The displayed root, always row 0, gets no connector image.
        if ( (displayRoot == true && i == 0) == false) {

          boolean hasChildrenWhichAreAllInvisible = false;
          int childCount = tmp.getChildCount();
          if (childCount > 0) {
            hasChildrenWhichAreAllInvisible = true;
            for (int k = 0; k < childCount; k++) {
              if (tmp.getChildAt(k).isVisible() || showInvisibleNodes) {
                hasChildrenWhichAreAllInvisible = false;
                break;
              }
            }
          }

          // A folder gets plus/minus only if at least one child would be shown, or its children
          // are not loaded yet, so an unloaded folder can still be opened. last picks the image
          // variant that ends the vertical line instead of continuing it.
          if (tmp.isFolder() == true && hasChildrenWhichAreAllInvisible == false
              &&
              ( childCount > 0 || treeModel.getChildrenLoaded(tmp) == false)
              && displayPlusMinus == true) {
            if (treeSelection.isExpanded(tmp) == true) {
              plusMinusLine = (last == true) ? minusLast : minusNotLast;
            }
            else {
              plusMinusLine = (last == true) ? plusLast : plusNotLast;
            }
          }
          else {
            plusMinusLine = (last == true) ? lineLast : lineNotLast;
          }
          try {
            g.drawImage(plusMinusLine, xLinePos, yIconPos, this);
          }
          catch (NullPointerException npe) {}
        }
      }
    }
  }

  /**
   * Draws one row's label, optional highlight and optional icon at (x, y). A selected node, or the
   * last clicked node while a load runs, gets the selected colours and its open icon; a hovered
   * node gets the mouse-over background. With drawIcon false only the label area is repainted,
   * which the hover and "load children" paths use for quick redraws.
   */
  private void drawNode(TreeNode node, int x, int y, Graphics g,
                        boolean mouseOverNode,
                        boolean drawIcon) {
    FontMetrics fontMetrics = g.getFontMetrics();

    boolean isSelected = treeSelection.isSelected(node);

    int xText = x + iconWidth + xTextMargin;
    String label = node.getLabel(this.dataLanguage, this.dataCountry);
    if (label == null) {
      label = "";
    }

    Color tmpTextColor = (mouseOverNode == true && mouseOverTextColor != null)
        ? mouseOverTextColor : textColor;

    Image icon;

    if ( (isSelected == true) || (isLoading() == true && lastClickedNode == node)) {
      tmpTextColor = (mouseOverNode == true
                      && mouseOverSelectedTextColor != null)
          ? mouseOverSelectedTextColor : selectedTextColor;
      Color selectedBG =
          (mouseOverNode == true && mouseOverSelectedColor != null)
          ? mouseOverSelectedColor : selectedColor;
      if (selectedBG != null) {
        g.setColor(selectedBG);

        // The highlight starts 2 px left of the text and is 3 px wider than the label, one font
        // height tall, starting at the row's top.
        g.fillRect(xText - 2, y, fontMetrics.stringWidth(label) + 3,
                   fontMetrics.getHeight());
      }

      icon = node.getOpenIcon();
    }
    else if (mouseOverColor != null && mouseOverNode == true) {
      g.setColor(mouseOverColor);

      g.fillRect(xText - 2, y, fontMetrics.stringWidth(label) + 3,
                 fontMetrics.getHeight());

      icon = node.getClosedIcon();
    }
    else {
      icon = node.getClosedIcon();
    }

    if (drawIcon == true) {
      try {
        g.drawImage(icon, x, y, null);
      }
      catch (NullPointerException npe) {}

      // A negative overlay index means no overlay.
      int ovrImage = node.getOverlayImage();
      if (ovrImage > -1 && ovrImage < overlayImages.size()) {
        try {
          g.drawImage( (Image) overlayImages.elementAt(ovrImage), x, y, null);
        }
        catch (NullPointerException npe) {}
      }
    }


    // The loading outline is drawn in whatever colour was last set, before the text colour is
    // applied below.
    if (isLoading() == true && lastClickedNode == node) {
      g.drawRect(xText - 2, y, fontMetrics.stringWidth(label) + 3,
                 fontMetrics.getHeight());
    }

    g.setColor(tmpTextColor);
    g.drawString(label, xText, y + fontMetrics.getAscent());

  }

  /**
   * Passes the currently selected node to the model as the starting point for resolving
   * pathToNode.
   */
  void setNodeVisible(String pathToNode) {
    treeModel.setNodeVisible(treeSelection.getSelectedNode(), pathToNode);
  }


  public Dimension getMinimumSize() {
    return minimumSize;
  }


  /**
   * Returns a new Dimension, so callers cannot alter the stored preferred size.
   */
  public Dimension getPreferredSize() {
    if (preferredSize.width < minimumSize.width) {
      preferredSize.width = minimumSize.width;

    }
    if (preferredSize.height < minimumSize.height) {
      preferredSize.height = minimumSize.height;
    }
    return new Dimension(preferredSize.width, preferredSize.height);
  }


  public boolean isDoubleBuffered() {
    return true;
  }


  /**
   * A size change invalidates the buffer and forgets the hovered row, since row positions relative
   * to the screen may have moved.
   */
  public void setBounds(int x, int y, int w, int h) {
    repaintBuffer = true;
    mouseOverNode = -1;
    super.setBounds(x, y, w, h);
  }



  /**
   * The image is appended to overlayImages only if loading succeeds; on failure nothing is added,
   * so later overlays take lower indices than the order of the calls suggests.
   */
  public void addOverlayImage(String imageName) {
    try {
      Image overlayImage = Toolbox.getRasterImage(new URL(iconDirectory,
          imageName + "." + imageExtension));
      prepareImage(overlayImage, this);
      overlayImages.addElement(overlayImage);
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
  }


  public boolean isEditable() {
    return isEditable;
  }

  /**
   * Scrolls so the node and its direct children fit in the viewport. With iconHeight 16, the node
   * at index 10, 3 children and a viewport from 0 to 100: the block spans 160 to 224, past the
   * end, so moveTo = 160 - (100 - 64) = 124, which puts the block flush with the viewport's
   * bottom.
   */
  private void moveViewportToNode(TreeNode node) {
    if (visibleNodes.contains(node)) {
      try {
        BScrollPane bsp = (BScrollPane) (getParent().getParent());
        int viewportStart = bsp.getScrollPosition().y;
        int viewportEnd = viewportStart + bsp.getViewportSize().height;


        int index = visibleNodes.indexOf(node);

        int children = node.getChildCount();
        int tmp = index * iconHeight;

        if (tmp < viewportStart ||
            tmp + (children + 1) * iconHeight > viewportEnd) {
          moveTo = tmp;

          if (viewportEnd - viewportStart > (children + 1) * iconHeight) {
            moveTo -= viewportEnd - viewportStart - (children + 1) * iconHeight;
            if (moveTo < 0)
              moveTo = 0;
          }
        }

        // The children are not there yet, so the node is remembered and scrolled to again from
        // "finished loading".
        if (treeModel.getChildrenLoaded(node) == false) {
          moveToNodeWhenLoaded = node;
        }
      }
      catch (ClassCastException cce) {}

    }
  }

  public boolean isLoading() {
    return loadCount > 0;
  }




  /**
   * Model events are told apart by their toString() text, selection events by getType(). Most
   * branches end by setting rebuildVisibleNodes and calling redrawIfVisible. The actual rebuild
   * waits for the next paint.
   */
  public void update(Observable obs, Object o) {
    if (obs instanceof TreeModel) {
      String eventType = o.toString();
      if (eventType.equals("error parsing tree document")) {
        errorMessage = "Error parsing tree: " +
            ( (TreeModelEvent) o).getURL();
        redrawIfVisible();
      }
      else if (eventType.equals("io error loading document")) {
        errorMessage = "Error loading tree: " +
            ( (TreeModelEvent) o).getURL();
        redrawIfVisible();
      }
      else if (eventType.equals("nodes inserted")) {
        errorMessage = null;
        this.nodesInserted( (TreeModelEvent) o);
      }
      else if ( (eventType).equals("started loading") == true) {
        // A new load restarts the insert counter, so nodesInserted redraws after every 51 inserts
        // within this load.
        nodeCount = 0;
        loadCount++;
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      }
      else if (eventType.equals("load children")) {
        // A node not yet among the rows forces a rebuild. A node already shown becomes
        // lastClickedNode and has only its label redrawn into the buffer, which adds the loading
        // outline.
        TreeNode cur = ( (TreeModelEvent) o).getNode();
        if (visibleNodes.contains(cur) == false) {
          rebuildVisibleNodes = true;
          nodeCount = 0;
          redrawIfVisible();
        }
        if (visibleNodes.contains(cur) == true) {
          lastClickedNode = cur;
          int numOfNode = visibleNodes.indexOf(cur);

          int y = getYPositionOfNode(numOfNode);
          int x = getXPositionOfNodeIcon(cur);
          if (doubleBufferGraphics != null) {
            drawNode(cur, x, y, doubleBufferGraphics, (mouseOverNode == numOfNode),
                     false);
          }
        }

      }
      else if (eventType.equals("finished loading")) {
        // Only the outermost finish restores the default cursor. After that, a pending
        // first-device selection wins; otherwise the startup node is jumped to when no folder is
        // waiting; otherwise a waiting folder is scrolled to once its children are loaded.
        loadCount--;
        if (loadCount < 1) {
          setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        if (selectWhenFinished != null) {
          moveViewportToNode(selectWhenFinished);
          String treePath =
              treeModel.getAbsoluteContextPath(selectWhenFinished);
          treeSelection.jumpToNode(treePath);
          selectWhenFinished = null;
        }
        else if (moveToNodeWhenLoaded == null) {
          treeSelection.jumpToStartupNode();
        }
        else if (treeModel.getChildrenLoaded(moveToNodeWhenLoaded) == true) {
          moveViewportToNode(moveToNodeWhenLoaded);
          moveToNodeWhenLoaded = null;
        }
        redrawIfVisible();

      }
      else {
        // Every other model event is treated as a structural change: the error is cleared and the
        // rows are rebuilt.
        errorMessage = null;
        rebuildVisibleNodes = true;
        redrawIfVisible();
      }
    }
    else if (obs instanceof TreeSelection) {
      TreeSelectionEvent tse = (TreeSelectionEvent) o;
      if (tse.getType().equals("nodes selected") ||
          tse.getType().equals("selection cleared")) {
        TreeNode cur;
        // Any new selection or cleared selection cancels a deferred scroll to a folder that is
        // still loading.
        moveToNodeWhenLoaded = null;
        if (tse.getType().equals("nodes selected") == true) {
          cur = ( (TreeNode) ( (TreeSelectionEvent) o).getNodes().elementAt(0));
          if (visibleNodes.contains(cur) == false) {
            rebuildVisibleNodes = true;
            nodeCount = 0;
            redrawIfVisible();
          }
          moveViewportToNode(cur);
        }
      }
      else if (tse.getType().equals("folders expanded")) {
        TreeNode cur =
            (TreeNode) ( (TreeSelectionEvent) o).getNodes().elementAt(0);
        // Scrolls now if the expanded folder's children are present; otherwise the scroll is
        // deferred until "finished loading".
        if (treeModel.getChildrenLoaded(cur) == true) {
          moveViewportToNode(cur);
        }
        else {
          moveToNodeWhenLoaded = cur;
        }

      }
      else if (tse.getType().equals("folders collapsed")) {
      }
      else if (tse.getType().equals("all folders collapsed")) {
      }
      rebuildVisibleNodes = true;
      redrawIfVisible();
    }
  }

  /**
   * Device node picked by the open-first-device logic; the next "finished loading" scrolls to it,
   * selects it by its absolute context path and clears it.
   */
  private TreeNode selectWhenFinished = null;
  /**
   * Inserts since the last batched redraw; starting at 45 makes the first redraw happen after six
   * inserts if they arrive before any "started loading".
   */
  private int nodeCount = 45;
  private static final int maxNodeCount = 50;

  /**
   * Runs for each inserted node. It counts the insert, auto-expands shallow folders, may pick the
   * first device node, and gives the node its icons; the redraw itself waits until more than
   * maxNodeCount inserts have gathered.
   */
  private void nodesInserted(TreeModelEvent e) {

    TreeNode n = e.getNode();

    if (n != null) {
      nodeCount++;

      if (n.getLevel() <= openFoldersUntilLevel) {
        treeSelection.setExpanded(n, true, true);
      }

      openDevice:
          {
        try {

          // The search is tried once per device node only while no device has been picked. It
          // climbs parents as long as each parent's indexOf of the child's context ID returns 0;
          // any other result leaves the labelled block without marking the search done, so a later
          // device node can still be chosen.
          if (openFirstDevice == true && openFirstDeviceDone == false &&
              selectWhenFinished == null &&
              "device".equals(n.getUserObject().
                              getDataType(dataLanguage, dataCountry)) == true) {
            TreeNode pa = n;
            StringBuffer treePath = new StringBuffer(n.getContextID());
            treePath.insert(0, '/');
            do {
              if (pa.getParent() != null &&
                  pa.getParent().indexOf(pa.getContextID()) == 0) {
                pa = pa.getParent();
                treePath.insert(0, pa.getContextID()).insert(0, '/');
              }
              else {
                break openDevice;
              }
            }
            while (pa.getParent() != null);

            openFirstDeviceDone = true;
            selectWhenFinished = n;
          }
        }
        catch (Throwable t) {
          t.printStackTrace();
        }
      }

      // Icons a node names itself are looked up in the user icon directory when one is set, else
      // in iconDirectory; default icons always come from iconDirectory.
      URL uIconDir = userIconDirectory;
      if (uIconDir == null) {
        uIconDir = iconDirectory;
      }

      String closedIcon = n.getClosedIconString();
      if (closedIcon == null) {
        n.setClosedIcon(getIcon(iconDirectory,
                                n.isFolder() ? this.defaultFolderIcons[0] :
                                this.defaultLeafIcons[0]));
      }
      else {
        n.setClosedIcon(getIcon(uIconDir, closedIcon));
      }

      String openIcon = n.getOpenIconString();
      if (openIcon == null) {
        n.setOpenIcon(getIcon(iconDirectory,
                              n.isFolder() ? this.defaultFolderIcons[1] :
                              this.defaultLeafIcons[1]));
      }
      else {
        n.setOpenIcon(getIcon(uIconDir, openIcon));
      }
    }

    // The rebuild flag is set on every insert, so any repaint in between still shows the new nodes
    // even before the batched redraw.
    rebuildVisibleNodes = true;

    if (nodeCount > maxNodeCount) {
      nodeCount = 0;
      redrawIfVisible();
    }
  }


  /**
   * Remembers the pressed row for the loading highlight; actions happen on release.
   */
  public void mousePressed(MouseEvent e) {
    TreeNode node = getNodeAt(e.getY());
    lastClickedNode = node;
  }

  public void mouseClicked(MouseEvent e) {

  }

  public void mouseEntered(MouseEvent e) {}

  public void mouseExited(MouseEvent e) {
    mouseOverNode = -1;
    redrawIfVisible();
  }

  public void mouseDragged(MouseEvent e) {
  }

  private long lastLeftClick = 0;

  /**
   * A release with click count 1 that comes less than 650 ms after the previous release is ignored
   * and still refreshes the timestamp, so a fast run of single releases keeps being ignored until
   * a 650 ms gap.
   */
  public void mouseReleased(MouseEvent me) {

    // single releases following closely after a previous one are ignored
    if ((me.getClickCount() < 2) && (System.currentTimeMillis()-lastLeftClick < 650) ) {
      lastLeftClick = System.currentTimeMillis();
      return;
    }

    lastLeftClick = System.currentTimeMillis();

    TreeNode node = getNodeAt(me.getY());
    // lastClickedNode is updated before the button test, so a right-button release also moves the
    // loading highlight.
    lastClickedNode = node;

    if ( (me.getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
      return;
    }

    if (node == null) {
      treeSelection.unselectAllNodes();
      return;
    }

    // xField 1 is the plus/minus column, 2 the icon, and larger values the label.
    int xField = getPositionInLine(node, me.getX());

    // Single click: the connector toggles a folder (dummy mode collapses it, or selects and
    // expands it), while the icon or label selects, and dummy mode also expands a closed folder.
    // Double click outside dummy mode toggles folders from the connector (only with plus/minus
    // shown), icon or label, and on the label also selects.
    if (me.getClickCount() == 1) {
      switch (xField) {
        case 0:
          break;
        case 1:
          if (node.isFolder() == false) {
            break;
          }

          if (dummyUser) {
            if (treeSelection.isExpanded(node)) {
              treeSelection.setExpanded(node, false, true);
            }
            else {
              if (treeSelection.isSelected(node) == false) {
                treeSelection.selectNode(node);
              }
              treeSelection.setExpanded(node, true, true);

            }
          }
          else {
            treeSelection.setExpanded(node, ! (treeSelection.isExpanded(node)), true);
          }

          break;
        case 2:
          treeSelection.selectNode(node);

          if (dummyUser) {
            if (node.isFolder() && treeSelection.isExpanded(node) == false) {
              treeSelection.setExpanded(node, true, true);
            }
          }
          break;
        default:
          treeSelection.selectNode(node);

          if (dummyUser) {
            if (node.isFolder() && treeSelection.isExpanded(node) == false) {
              treeSelection.setExpanded(node, true, true);
            }
          }
          break;
      }
    }
    else if (dummyUser) {
      return;
    }
    else {
      switch (xField) {
        case 0:
          break;
        case 1:
          if (node.isFolder() && displayPlusMinus == true) {
            treeSelection.setExpanded(node, ! (treeSelection.isExpanded(node)), true);
          }
          break;
        case 2:
          if (node.isFolder()) {
            treeSelection.setExpanded(node, ! (treeSelection.isExpanded(node)), true);
          }
          break;
        default:
          if (node.isFolder()) {
            treeSelection.setExpanded(node, ! (treeSelection.isExpanded(node)), true);
          }

          treeSelection.selectNode(node);
      }
    }
  }

  private boolean mouseOverEnabled() {
    Color bg = getBackground();
    return bg.equals(mouseOverColor) == false ||
        mouseOverTextColor == null ||
        mouseOverSelectedTextColor != null ||
        mouseOverTextColor != null ||
        mouseOverSelectedTextColor == null ||
        mouseOverTextColor.equals(mouseOverSelectedTextColor) == false;
  }

  /**
   * Updates the hover highlight by drawing directly on screen instead of repainting the whole
   * buffer. The old row is restored first, then the new row is highlighted. A tooltip is drawn
   * instead when the label does not fit horizontally.
   */
  public void mouseMoved(MouseEvent me) {
    if (visibleNodes.size() == 0 || mouseOverEnabled() == false) {
      return;
    }

    int mX = me.getX();
    int mY = me.getY();
    TreeNode node = getNodeAt(mY);

    if (node == null && mouseOverNode == -1) {
      return;
    }

    int numOfNode = numberOfNodeAt(mY);
    int xField = 0;
    if (node != null) {
      xField = getPositionInLine(node, mX);
    }

    // The old row is restored when the pointer leaves it or moves onto its connector columns.
    if ( (mouseOverNode > -1) && (numOfNode != mouseOverNode || xField < 2)) {
      int y = getYPositionOfNode(mouseOverNode);
      TreeNode oldNode = getNodeAt(y);
      if (oldNode != null) {
        int x = getXPositionOfNodeIcon(oldNode);

        String label = oldNode.getLabel(this.dataLanguage, this.dataCountry);

        // A label that did not fit may have had a tooltip covering other rows, so the whole buffer
        // is copied again with no hover set. The old index is put back afterwards so the
        // comparison below still sees which row was hovered.
        if (label == null || fitsIntoViewport(mouseOverNode, x, label) == false) {
          int tmp = mouseOverNode;
          mouseOverNode = -1;
          Graphics g = getGraphics();
          update(g);
          g.dispose();
          mouseOverNode = tmp;
        }
        else {
          Graphics g = getGraphics();
          drawNode(oldNode, x, y, g, false, false);
          g.dispose();
        }
      }
    }
    if (node != null && numOfNode != mouseOverNode) {
      int x = getXPositionOfNodeIcon(node);

      int y = getYPositionOfNode(numOfNode);
      if (xField > 1) {
        mouseOverNode = numOfNode;

        String label = node.getLabel(this.dataLanguage, this.dataCountry);

        if (drawToolTips == false ||
            (label != null && fitsIntoViewport(mouseOverNode, x, label) == true)) {

          Graphics g = getGraphics();
          drawNode(node, x, y, g, true, false);
          g.dispose();
        }
        else {
          drawToolTip(y, label);
        }
      }
      else
        mouseOverNode = -1;
    }
    else if (node == null || xField < 2)
      mouseOverNode = -1;
  }

  /**
   * Checks only the horizontal direction: the label must lie inside the viewport, between the
   * scroll x position and that plus the viewport width. With the icon at x 32, iconWidth 16 and
   * margin 5, the text starts at 53; a 200 px label in a 220 px viewport at scroll 0 ends at 253,
   * so it does not fit.
   */
  private boolean fitsIntoViewport(int numberOfNode, int x, String label) {
    Graphics g = getGraphics();
    FontMetrics fontMetrics = g.getFontMetrics();
    g.dispose();

    int xText = x + iconWidth + xTextMargin;
    int width = (label != null) ? fontMetrics.stringWidth(label) : -1;


    BScrollPane bsp = (BScrollPane) (getParent().getParent());
    int vp = bsp.getScrollPosition().x + bsp.getViewportSize().width;

    return width == -1 || (xText + width <= vp &&
                           xText >= bsp.getScrollPosition().x);

  }

  /**
   * Draws a box at the right edge of the viewport with the label wrapped to the viewport width
   * minus borders. Text is taken word by word at spaces. When a line grows too wide, the last word
   * is dropped and read again on the next line, and a single word that is too wide is cut
   * character by character. The final segment after the last space is filled character by
   * character up to the width.
   */
  private void drawToolTip(int y, String text) {
    Graphics g = getGraphics();
    FontMetrics fontMetrics = g.getFontMetrics();

    int borderSpace = 2;

    y--;

    int width = text != null ? fontMetrics.stringWidth(text) : -1;

    BScrollPane bsp = (BScrollPane) (getParent().getParent());

    int vpw = bsp.getViewportSize().width - borderSpace - borderSpace;
    int vph = bsp.getViewportSize().height;
    int vpy = bsp.getScrollPosition().y;
    int maxW = 0;

    Vector lines = new Vector(3, 2);
    if (width <= vpw) {
      lines.addElement(text);
      maxW = fontMetrics.stringWidth(text);
    }
    else {
      int strPos = 0;
      int strLen = text.length();
      char[] lineBuf = new char[4000];

      int charPos = 0;

      while (strPos < strLen) {
        int pos = text.indexOf(' ', strPos);
        if (pos == -1) {
          if (charPos > 0) {
            lineBuf[charPos++] = ' ';
          }

          do {
            lineBuf[charPos++] = text.charAt(strPos++);
          }
          while (strPos < strLen &&
                 fontMetrics.charsWidth(lineBuf, 0, charPos) < vpw);

          if (fontMetrics.charsWidth(lineBuf, 0, charPos) > vpw) {
            charPos--;
            strPos--;
          }

          int lw = fontMetrics.charsWidth(lineBuf, 0, charPos);
          if (lw > maxW)
            maxW = lw;

          lines.addElement(String.copyValueOf(lineBuf, 0, charPos));
          charPos = 0;
        }
        else {
          if (charPos > 0) {
            lineBuf[charPos++] = ' ';
          }

          text.getChars(strPos, pos, lineBuf, charPos);
          charPos += (pos - strPos);
          strPos = pos + 1;

          if (fontMetrics.charsWidth(lineBuf, 0, charPos) > vpw) {
            String s = String.copyValueOf(lineBuf, 0, charPos);

            int p = s.lastIndexOf(' ');
            if (p != -1) {
              // Moves strPos back so the word just dropped is read again as the start of the next
              // line.
              strPos -= (s.length() - p + 1);
              charPos = p;
            }
            else {
              strPos--;
              while (fontMetrics.charsWidth(lineBuf, 0, charPos) > vpw) {
                charPos--;
                strPos--;
              }
            }

            int lw = fontMetrics.charsWidth(lineBuf, 0, charPos);
            if (lw > maxW)
              maxW = lw;

            lines.addElement(String.copyValueOf(lineBuf, 0, charPos));
            charPos = 0;
          }

        }
      }
    }

    // Keeps the box inside the visible rows. With a viewport 200 px high at scroll 0, y 190 and
    // two 15 px lines, the height is 34, so y becomes 200 - 34 = 166; a box taller than the
    // viewport is pinned to the top instead.
    int height = fontMetrics.getHeight();

    int totHeight = height * lines.size() + borderSpace + borderSpace;
    if (y + totHeight > vph + vpy) {
      y = vph + vpy - totHeight;
    }
    if (y < vpy) {
      y = vpy;
    }

    maxW += borderSpace + borderSpace;

    // Places the box's right edge at the viewport's right edge, whatever the horizontal scroll.
    int x = bsp.getViewportSize().width - maxW + bsp.getScrollPosition().x;

    // Without tooltip colours the selection colours are used, so the tooltip looks like a
    // highlighted label.
    g.setColor( (this.toolTipColor == null) ? selectedColor : toolTipColor);
    g.fillRect(x, y, maxW, totHeight);
    g.setColor( (this.toolTipTextColor == null) ? selectedTextColor :
               toolTipTextColor);
    g.drawRect(x, y, maxW - 1, totHeight - 1);

    x += borderSpace;
    y += borderSpace;

    for (int i = 0; i < lines.size(); i++) {
      g.drawString( (String) lines.elementAt(i), x, y + fontMetrics.getAscent());
      y += height;
    }
    g.dispose();

  }


  /**
   * Any y below the last row gives an index past the end, and the resulting exception becomes
   * null.
   */
  public TreeNode getNodeAt(int y) {
    try {
      int elementIndex = numberOfNodeAt(y);
      return (TreeNode) visibleNodes.elementAt(elementIndex);
    }
    catch (Exception e) {
      return null;
    }
  }

  private int numberOfNodeAt(int y) {
    return (y / iconHeight);
  }

  /**
   * Converts a mouse x into a column relative to the node. With iconWidth 16 and a level-2 node, x
   * 16 to 31 gives 1 - 2 + 2 = 1 (the connector) and x 32 to 47 gives 2 (the icon). When neither
   * the root nor plus/minus is drawn everything sits one cell left, so the value is raised by one.
   */
  private int getPositionInLine(TreeNode node, int x) {

    int xField =
        (x / (iconWidth)) - node.getLevel() +
        2;
    if (displayRoot == false && displayPlusMinus == false) {
      xField++;
    }

    return xField;
  }

  /**
   * Icon x as used for hover redraws and row widths: level times iconWidth, one cell less when
   * neither the root nor plus/minus is drawn.
   */
  private int getXPositionOfNodeIcon(TreeNode node) {
    int ret = (node.getLevel() * (iconWidth));
    if (displayRoot == false && displayPlusMinus == false) {
      ret -= iconWidth;
    }

    return ret;
  }

  private int getYPositionOfNode(int index) {
    return index * iconHeight;

  }

  /**
   * Marks the buffer dirty and asks AWT for a repaint within 100 ms; any rebuild and redraw
   * happens later in update().
   */
  protected void redrawIfVisible() {


    repaintBuffer = true;
    repaint(100L);

  }

  /**
   * Observer registration on the model happens in init(), not here.
   */
  public void setTreeModel(TreeModel model) {
    this.treeModel = model;
    rebuildVisibleNodes = true;
    redrawIfVisible();

  }

  /**
   * Unregisters from the previous selection so its events stop reaching this component.
   */
  public void setTreeSelection(TreeSelection treeSelection) {
    if (this.treeSelection != null)
      this.treeSelection.deleteObserver(this);
    this.treeSelection = treeSelection;
    treeSelection.addObserver(this);
  }

  /**
   * Affects only images loaded after the call; connector images are reloaded only by init() or a
   * changed extension.
   */
  public void setIconDir(URL url) {
    this.iconDirectory = url;
  }

  public void setUserIconDir(URL url) {
    this.userIconDirectory = url;
  }

  public void setBackgroundImage(Image backgroundImage) {
    this.backgroundImage = backgroundImage;
    prepareImage(this.backgroundImage, this);
    redrawIfVisible();
  }

  public void setTileBackground(boolean tileBackground) {
    this.tileBackground = tileBackground;
    redrawIfVisible();
  }

  public void setScrollBackground(boolean scrollBackground) {
    this.scrollBackground = scrollBackground;
    redrawIfVisible();
  }

  /**
   * Only stores the size; the grid changes on the next rebuild and repaint, which this call does
   * not request.
   */
  public void setIconWidth(int width) {
    this.iconWidth = width;
  }

  public void setIconHeight(int height) {
    this.iconHeight = height;
  }

  public void setBackground(Color color) {
    super.setBackground(color);
    redrawIfVisible();
  }

  public void setTextColor(Color color) {
    this.textColor = color;
    redrawIfVisible();
  }

  public void setSelectedTextColor(Color color) {
    this.selectedTextColor = color;
    redrawIfVisible();
  }

  public void setSelectedColor(Color color) {
    this.selectedColor = color;
    redrawIfVisible();
  }

  /**
   * Label widths depend on the font, so the rows and the preferred width are recomputed.
   */
  public void setFont(Font font) {
    super.setFont(font);
    rebuildVisibleNodes = true;
    redrawIfVisible();
  }

  /**
   * The mouse-over colours take effect on the next hover redraw; no repaint is requested.
   */
  public void setMouseOverSelectedTextColor(Color color) {
    mouseOverSelectedTextColor = color;
  }

  public void setMouseOverSelectedColor(Color color) {
    mouseOverSelectedColor = color;
  }

  public void setMouseOverTextColor(Color color) {
    mouseOverTextColor = color;
  }

  public void setMouseOverColor(Color color) {
  }

  public void setDisplayRoot(boolean displayRoot) {
    if (this.displayRoot != displayRoot) {
      rebuildVisibleNodes = true;
      this.displayRoot = displayRoot;
      redrawIfVisible();
    }
  }

  public void setDrawToolTips(boolean b) {
    drawToolTips = b;
  }

  public void setDisplayPlusMinus(boolean displayPlusMinus) {
    if (this.displayPlusMinus != displayPlusMinus) {
      rebuildVisibleNodes = true;
      this.displayPlusMinus = displayPlusMinus;
      redrawIfVisible();
    }
  }

  /**
   * Reloads only the connector images; node icons already assigned keep their old files.
   */
  public void setImageExtension(String ext) {
    if (imageExtension.equals(ext) == false) {
      imageExtension = ext;
      prepareImages();
    }
  }

  /**
   * Takes effect at the next rebuild; no rebuild is requested here.
   */
  public void setShowInvisibleNodes(boolean yo) {
    showInvisibleNodes = yo;
  }

  public void setOpenFoldersAtStartup(int untilLevel) {
    openFoldersUntilLevel = untilLevel;
  }

  public void setOpenFirstDevice(boolean yn) {
    this.openFirstDevice = yn;
  }

  public boolean getDummyUserClick() {
    return dummyUser;
  }

  public void setDummyUserClick(boolean yo) {
    dummyUser = yo;
  }

  private void resetOpenFirstDeviceDone() {
    this.openFirstDeviceDone = false;
  }

  /**
   * Repaints and lets the open-first-device logic pick a device node again from the next inserts.
   */
  protected void repaintAfterDataChanged ( ) {
    repaint ( );
    resetOpenFirstDeviceDone();
  }

}
