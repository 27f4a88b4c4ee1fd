/*
 * Builds an AWT panel of image-viewer buttons and an image-name list, and links them to a shared
 * ToolbarModel in both directions. init reads the list of visible groups and creates, registers
 * and adds each group's controls once. Clicks and list selections become ToolbarModelEvents posted
 * on the model. The model's NOTIFY_* events come back through update to enable, disable or toggle
 * buttons, refill the list or select an entry. The model comes from the ToolbarModule registered
 * on the Manager, so that module must exist before init runs.
 */
package com.quamefen.interparts.toolbar;

import com.quamefen.interparts.core.BButton;
import com.quamefen.interparts.core.Manager;
import com.quamefen.interparts.core.Module;
import com.quamefen.util.Toolbox;

import java.awt.Choice;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Observable;
import java.util.StringTokenizer;

/**
 * The graphical toolbar itself.
 *
 */

public class Toolbar extends Panel implements ActionListener, ItemListener, ToolbarModelObserver {

  /**
   * Null until init runs, so notifyObservers works only after init.
   */
  private ToolbarModel observable;
  private URL iconDirectory;
  /**
   * Pipe-separated group names read by init; lens is not among the defaults, so its button appears
   * only when listed.
   */
  private String visibleToolbarButtons = "zoom|navigation|imagelist";

  // Buttons
  private Choice imageListChoice = new Choice();
  private BButton bIn;
  private BButton bOut;
  private BButton bTgl;
  private BButton bNxt;
  private BButton bMain;
  private BButton bPrv;
  private BButton bFit;
  private BButton bFreeScale;
  /**
   * Maps the keys used in button-state strings, e.g. "zoomin" or "nextimg", to buttons; only
   * groups built in init have entries.
   */
  private Hashtable butHasch = new Hashtable(8, 1.0f);

  // Option stuff
  private String iconImageExtension = "gif";

  Manager manager;

  public Toolbar(Manager manager) {
    super();
    this.manager = manager;
    setBackground(Color.white);
    setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
  }

  /**
   * Stores the group list only; nothing is built until init reads it.
   */
  public Toolbar(Manager manager, String visibleToolbarButtons) {
    this(manager);
    this.visibleToolbarButtons = visibleToolbarButtons;
  }

// Does All the GUI Stuff at the beginning
  public void init() {

    // Looks the module up by the name "Toolbar" on the Manager, so the ToolbarModule must already
    // be registered there.
    observable = ToolbarModule.getToolbarModule(manager).getToolbarModel();

    // On success this replaces any directory set earlier through setIconDir; on failure the error
    // is logged and the earlier value stays.
    try {
      iconDirectory = new URL(manager.getDocumentBase(), "custom/images/");
    } catch (Exception e) {
      ((Module) ToolbarModule.getToolbarModule(manager)).debug("Error setting icon directory to <custom/images> - Error: " + e, "Error");
    }

    // Groups are built in token order, so the order in visibleToolbarButtons decides their
    // left-to-right order in the FlowLayout; unknown tokens are skipped without a message.
    StringTokenizer st = new StringTokenizer(visibleToolbarButtons, "|");
    // One flag per group, so a repeated token such as "zoom|zoom" only prints a warning instead of
    // adding the buttons twice.
    boolean zoom = false, lens = false, navigation = false, imagelist = false;
    String curTok;
    String x = iconImageExtension;

    while (st.hasMoreTokens()) {
      curTok = st.nextToken();
      // Tokens are lower-cased before comparing, so "Zoom" and "ZOOM" also select this group.
      if (curTok.toLowerCase(Locale.GERMAN).equals("zoom")) {
        if (zoom) {
          // @FixMe: output via debug
          System.out.println("Warning: duplicate definition of "  + "zoom toolbar buttons in guidef");
          continue;
        }

        // Each icon name is the base name plus a suffix (none, "dn", "dis") plus the extension,
        // e.g. "zoomin.gif", "zoomindn.gif" and "zoomindis.gif", resolved against iconDirectory.
        bIn = new BButton(iconDirectory,
                          "zoomin." + x,
                          "zoomindn." + x,
                          "zoomindis." + x,
                          20, 20);
        butHasch.put("zoomin", bIn);
        bOut = new BButton(iconDirectory,
                           "zoomout." + x,
                           "zoomoutdn." + x,
                           "zoomoutdis." + x,
                           20, 20);
        butHasch.put("zoomout", bOut);
        bIn.tryLoadImages();
        bOut.tryLoadImages();
        bIn.addActionListener(this);
        bOut.addActionListener(this);
        add(bIn);
        add(bOut);

        // fit-to-window-button
        bFit = new BButton(iconDirectory,
                           "fittowin." + x,
                           "fittowindn." + x,
                           "fittowindis." + x,
                           20, 20);
        butHasch.put("fittowin", bFit);
        bFit.tryLoadImages();
        bFit.addActionListener(this);
        add(bFit);

        // freescale
        bFreeScale = new BButton(null, iconDirectory,
                                 "freescale." + x,
                                 "freescaledn." + x,
                                 "freescaledis." + x,
                                 "freescaleon." + x,
                                 20, 20);
        butHasch.put("freescale", bFreeScale);
        bFreeScale.tryLoadImages();
        bFreeScale.addActionListener(this);
        add(bFreeScale);
        zoom = true;

      } else if (curTok.toLowerCase(Locale.GERMAN).equals("lens")) {

        if (lens) {
          // @FixMe: output via debug
          System.out.println("Warning: duplicate definition of " + "lens toolbar button in guidef");
          continue;
        }

        // lens-button
        bTgl = new BButton(null, iconDirectory,
                           "lens." + x,
                           "lensdn." + x,
                           "lensdis." + x,
                           "lenson." + x,
                           20, 20);
        butHasch.put("lens", bTgl);
        bTgl.tryLoadImages();
        bTgl.addActionListener(this);
        add(bTgl);
        lens = true;

      } else if (curTok.toLowerCase(Locale.GERMAN).equals("navigation")) {

        if (navigation) {
          // @FixMe: output via debug
          System.out.println("Warning: duplicate definition of " + "navigation toolbar buttons in guidef");
          continue;
        }

        // next
        bNxt = new BButton(null, iconDirectory,
                           "nextimg." + x,
                           "nextimgdn." + x,
                           "nextimgdis." + x,
                           null, 20, 20);
        butHasch.put("nextimg", bNxt);
        // main
        bMain = new BButton(null, iconDirectory,
                            "mainimg." + x,
                            "mainimgdn." + x,
                            "mainimgdis." + x,
                            null, 20, 20);
        butHasch.put("mainimg", bMain);
        // previous
        bPrv = new BButton(null, iconDirectory,
                           "previmg." + x,
                           "previmgdn." + x,
                           "previmgdis." + x,
                           null, 20, 20);
        butHasch.put("previmg", bPrv);
        bNxt.tryLoadImages();
        bMain.tryLoadImages();
        bPrv.tryLoadImages();
        bNxt.addActionListener(this);
        bMain.addActionListener(this);
        bPrv.addActionListener(this);
        // Added as previous, main, next so they read left to right, whatever order they were
        // created in.
        add(bPrv);
        add(bMain);
        add(bNxt);
        navigation = true;

      } else if (curTok.toLowerCase(Locale.GERMAN).equals("imagelist")) {

        if (imagelist) {
          // @FixMe: output via debug
          System.out.println("Warning: duplicate definition of " + "imagelist listbox in guidef");
          continue;
        }

        // Selections in the list reach the model as CHANGE_IMAGE events through itemStateChanged.
        imageListChoice.addItemListener(this);
        imageListChoice.setSize(80, imageListChoice.getSize().height);
        add(imageListChoice);
        imagelist = true;
      }
    }
  }

  public void start() {}

  public void stop() {}

  public void destroy() {}


// / M E T H O D S

  private void notifyObservers(String type, Object o) {
    // Posts through the model, which notifies every observer, this toolbar included; update
    // ignores these click types because it handles only NOTIFY_* events.
    observable.setChanged(new ToolbarModelEvent(type, o));
  }

  private void buttonsChanged(String s) {
    // FIXME: Sanity checks

    if (s == null)
      return;

    // Parses entries such as "zoomin=disabled&zoomout=on&lens": zoomin ends disabled and
    // untoggled, zoomout enabled and toggled, and lens, which has no value, enabled and untoggled.
    StringTokenizer st = new StringTokenizer(s, "&");
    String cur, curElem, newState;
    BButton b;

    while (st.hasMoreTokens()) {
      cur = st.nextToken();

      StringTokenizer st2 = new StringTokenizer(cur, "=");
      curElem = st2.nextToken();
      // Names without a button, e.g. those of a group that init did not build, are skipped.
      b = (BButton) butHasch.get(curElem);
      if (b == null)
        continue;
      // A bare name, or "name=" because the tokenizer drops the empty part, resets the button to
      // enabled and not toggled.
      if (!st2.hasMoreTokens()) {
        b.setEnabled(true);
        b.setToggled(false);
        continue;
      }
      // A value other than "disabled" or "on" leaves the button as it was.
      newState = st2.nextToken();
      if ("disabled".equals(newState)) {
        b.setToggled(false);
        b.setEnabled(false);
        continue;
      } else if ("on".equals(newState)) {
        b.setEnabled(true);
        b.setToggled(true);
        continue;
      }
    }
  }

  /**
   * Replaces the list entries from an "&"-separated string and sets button enablement from the new
   * entry count.
   */
  private void setImageList(String s) {

    imageListChoice.removeAll();

    if (s != null) {
      StringTokenizer st = new StringTokenizer(s, "&");
      while (st.hasMoreTokens()) {
        // Each token passes through Toolbox.jsUnescape before it becomes a list entry.
        imageListChoice.addItem(Toolbox.jsUnescape(st.nextToken()));
      }
    }

    // An empty list disables the zoom, fit, freescale and lens buttons; this method never
    // re-enables them, which is left to button-state events.
    if (imageListChoice.getItemCount() == 0) {
      if (bIn != null)
        bIn.setEnabled(false);
      if (bOut != null)
        bOut.setEnabled(false);
      if (bFit != null)
        bFit.setEnabled(false);
      if (bFreeScale != null)
        bFreeScale.setEnabled(false);
      if (bTgl != null)
        bTgl.setEnabled(false);
    }

    // Browsing needs at least two images: a single entry gives false and disables previous, main
    // and next, while "a&b" gives two entries and enables them.
    boolean browseImages = imageListChoice.getItemCount() > 1;

    if (bMain != null)
      bMain.setEnabled(browseImages);
    if (bNxt != null)
      bNxt.setEnabled(browseImages);
    if (bPrv != null)
      bPrv.setEnabled(browseImages);

    imageListChoice.invalidate();
    // Lays out the parent again so the resized list shows; the toolbar must already be inside a
    // container, or getParent() returns null.
    getParent().doLayout();
  }

  private void imageChanged(String newImage) {
    // Choice.select does not fire an ItemEvent, so setting the selection here posts no
    // CHANGE_IMAGE event back to the model.
    imageListChoice.select(newImage);
  }

// ToolbarModel Observer
  public void update(Observable obs, Object obj) {
    if (obs instanceof ToolbarModel) {
      Object eventType = ((ToolbarModelEvent) obj).getType();

      // Each payload is cast to String, so these events must carry a String or null.
      if (eventType.equals(ToolbarModelEvent.NOTIFY_BUTTON_STATES_CHANGED))
        buttonsChanged((String) ((ToolbarModelEvent) obj).getObject());
      else if (eventType.equals(ToolbarModelEvent.NOTIFY_IMAGE_CHANGED))
        imageChanged((String) ((ToolbarModelEvent) obj).getObject());
      else if (eventType.equals(ToolbarModelEvent.NOTIFY_IMAGE_LIST_CHANGED))
        setImageList((String) ((ToolbarModelEvent) obj).getObject());
    }
  }


// AWT stuff
  public void actionPerformed(ActionEvent e) {
    // Buttons are matched by identity; fields for groups that were not built stay null and never
    // equal an event source.
    if (e.getSource() == bIn)
      notifyObservers(ToolbarModelEvent.ZOOM_IN_CLICKED, null);
    else if (e.getSource() == bOut)
      notifyObservers(ToolbarModelEvent.ZOOM_OUT_CLICKED, null);
    else if (e.getSource() == bFit)
      notifyObservers(ToolbarModelEvent.FIT_TO_WINDOW_CLICKED, null);
    else if (e.getSource() == bNxt)
      notifyObservers(ToolbarModelEvent.BROWSE_NEXT_CLICKED, null);
    else if (e.getSource() == bPrv)
      notifyObservers(ToolbarModelEvent.BROWSE_PREV_CLICKED, null);
    else if (e.getSource() == bMain)
      notifyObservers(ToolbarModelEvent.BROWSE_MAIN_CLICKED, null);
    else if (e.getSource() == bTgl)
      notifyObservers(ToolbarModelEvent.LENS_CLICKED, null);
    else if (e.getSource() == bFreeScale)
      notifyObservers(ToolbarModelEvent.FREESCALE_CLICKED, null);
  }

  public void itemStateChanged(ItemEvent e) {
    // Sends the selected entry's text, not its index, as the event object.
    notifyObservers(ToolbarModelEvent.CHANGE_IMAGE, imageListChoice.getSelectedItem());
  }


// Parameter getter/setter

  public void setVisibleButtons(String visButtons) {
    // Null becomes the empty string, which yields no tokens, so init then adds no controls; this
    // has effect only when called before init.
    visibleToolbarButtons = (visButtons == null) ? "" : visButtons;
  }

  public void setIconDir(URL iconDirURL) {
    // Appends a trailing slash so relative icon names resolve inside the directory; without it,
    // new URL(base, "zoomin.gif") would replace the last path segment.
    if (!iconDirURL.toString().endsWith("/")) {
      try {
        iconDirURL = new URL(iconDirURL.toString() + "/");
      } catch (MalformedURLException mue) {
        // if new URL fails, try it anyway...
      }
    }
    iconDirectory = iconDirURL;
  }
}
