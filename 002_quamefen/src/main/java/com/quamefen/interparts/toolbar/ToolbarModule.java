/*
 * Joins a Toolbar to the Manager through a ToolbarModel. The constructor subscribes both itself
 * and the toolbar to the model, so every event the toolbar posts also reaches this module, which
 * relays it as a "ChoiceChanged" module event. In the other direction, "SetGUIParam" messages
 * become calls to the toolbar's setter methods. The Toolbar finds this module through
 * getToolbarModule by the name "Toolbar", which getName supplies.
 */
package com.quamefen.interparts.toolbar;

import com.quamefen.interparts.core.Manager;
import com.quamefen.interparts.core.Module;
import com.quamefen.util.Toolbox;

import java.awt.Component;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Observable;
import java.util.Vector;

/**
 * Communicates with the Toolbar object and the Manager,
 * as an interface between them.
 */

public
class ToolbarModule extends Module implements ToolbarModelObserver
{
  private ToolbarModel toolbarModel = new ToolbarModel();
  private Toolbar toolbar;
  // Set while the Manager's own messages update the model, so those notifications are not relayed back.
  private boolean notifyingModel;

  public ToolbarModule(Manager m, Component c)
  {
    super(m);
    toolbarModel.addObserver(this);
    // The component passed in must be a Toolbar, or this cast throws.
    toolbar = (Toolbar)c;
    toolbarModel.addObserver(toolbar);
  }
 /**
  Gets the ToolbarModule registered on a
  specific Manager
  */
  public static ToolbarModule getToolbarModule(Manager man)
  {
    return (ToolbarModule)man.getModule("Toolbar");
  }

  public ToolbarModel getToolbarModel()
  {
      return toolbarModel;
  }

  public String
  getName()
  {
    return "Toolbar";
  }

  public String
  getProperty(String prop, Hashtable paramHash)
  {
    return null;
  }

  public void
  update(Observable obs, Object obj)
  {
    if (obs instanceof ToolbarModel && !notifyingModel) {
       Object eventType = ((ToolbarModelEvent)obj).getType();
       // Image selections send Name "ImageList" with the chosen text as Choice; every other event
       // is a click and sends its type as Name.
       if (eventType.equals("ChangeImage")) {
            Hashtable params = new Hashtable();
            params.put("Name", "ImageList");
            params.put("Choice", ((ToolbarModelEvent)obj).getObject().toString());
            fireModuleEvent("ChoiceChanged", params);
       } else {
            Hashtable params = new Hashtable();
            params.put("Name", eventType);
            fireModuleEvent("ButtonClicked", params);
       }
    }
  }

  public void
  messageHandler(String message, Hashtable paramHash)
  {
    // The setter name is "set" plus the Name parameter, e.g. Name "VisibleButtons" targets
    // setVisibleButtons on the toolbar.
    if ("SetGUIParam".equals(message))
      Toolbox.callMethod(toolbar, "set" + paramHash.get("Name"),
                         (String)paramHash.get("Value"),
                         manager.getDocumentBase());
    else if ("AppInit".equals(message))
      toolbar.init();
    else if ("SetButtonStates".equals(message)) {
      // Name0=ZoomIn&State0=Disabled ... becomes "zoomin=disabled&..." (Pressed is "on")
      StringBuffer states = new StringBuffer();
      for (int i = 0; paramHash.get("Name" + i) != null; i++) {
        Object state = paramHash.get("State" + i);
        states.append(paramHash.get("Name" + i).toString().toLowerCase(Locale.GERMAN))
              .append("Disabled".equals(state) ? "=disabled&" : "Pressed".equals(state) ? "=on&" : "&");
      }
      notifyingModel = true;
      try {
        toolbarModel.buttonStatesChanged(states.toString());
      } finally {
        notifyingModel = false;
      }
    } else if ("SetChoiceList".equals(message)) {
      // Label0, Label1 ... become the image list, CurrentlySelected its selection
      Vector labels = new Vector();
      for (int i = 0; paramHash.get("Label" + i) != null; i++)
        labels.addElement(paramHash.get("Label" + i));
      notifyingModel = true;
      try {
        toolbarModel.setImageListChanged(labels);
        toolbarModel.imageChanged((String)paramHash.get("CurrentlySelected"));
      } finally {
        notifyingModel = false;
      }
    }
  }

} // EOF
