/*
 * Base for modules that a Manager links together: each module reports events to its registered
 * ModuleObserver objects and reaches other modules through manager.sendMessage. Every event goes
 * out through fireModuleEvent(String, Hashtable), which stamps the module's name under "Sender"
 * before calling each observer in the order added. Popup menu actions are parsed into such events,
 * into messages to other modules, or into an OpenLink event. Debug output travels the same
 * observer path as a DebugOutput event.
 */
package com.quamefen.interparts.core;

import com.quamefen.util.Toolbox;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class for all interparts modules. All InterParts modules should inherit from this.
 */
public abstract class Module 
{
	/**
	 * Shared with subclasses; popupMenuAction routes "message:" actions through it, so if it is
	 * null such an action ends in the catch block and only logs a warning.
	 */
	protected Manager manager;
	
	/**
	 * Creates the Module and initializes the reference to the module manager.
	 * @param manager Module manager
	 */
	public Module (Manager manager) 
	{
		this.manager = manager;
	}
	
	
	/**
	 * Modules must implement this method to return a unique name for each module
	 * @return Unique name of this module
	 */
	abstract public String getName();
	
	/**
	 * Inter-module message. 
	 * 
	 * @param message Identifier for the message
	 * @param payload Parameters for this message
	 */
	abstract public void messageHandler(String message, Hashtable payload);
	
	
	/**
	 * Returns a value for the given property or null if the property isn't known.
	 * 
	 * @param property Name of the property
	 * @param namedParams Additional parameters for this property
	 * @return Value of the property or null if the property isn't known
	 */
	abstract public String getProperty(String property, Hashtable namedParams);


	/**
	 * Observers in registration order; adding the same observer twice makes it receive each event
	 * twice, and removeElement drops only the first copy.
	 */
	private Vector moduleObservers = new Vector(4);
	/**
	 * Adds an observer to this module
	 * @param o Observer to be added
	 */
	public void addObserver(ModuleObserver o) 
	{
		moduleObservers.addElement(o);
	}
	
	/**
	 * Removes an observer from this module
	 * @param o Observer to be removed
	 */
	public void removeObserver(ModuleObserver o)
	{
		moduleObservers.removeElement(o);
	}
	
	/**
	 * Fires a ModuleEvent without additional parameters to the observers of this module
	 * @param event Name/code of the event
	 */
	public void fireModuleEvent(String event)
	{
		// A fresh table is needed because the called overload writes "Sender" into it.
		fireModuleEvent(event, new Hashtable());
	}	
	
	
	public void fireModuleEvent(String event, String oneParam, String oneValue)
	{
		Hashtable params = new Hashtable();
		// Hashtable rejects a null key or value, so a null oneParam or oneValue throws
		// NullPointerException here before any observer is called.
		params.put(oneParam, oneValue);
		fireModuleEvent(event, params);
	}
	
	/**
	 * Fires a ModuleEvent to the observers of this module
	 * Sets the sender parameter to the name of this module
	 * @param event Name/code of the event
	 * @param params Additional parameter(s) of the event
	 */
	public void fireModuleEvent(String event, Hashtable params)
	{
		// Writes into the caller's table, so a table reused across calls keeps the last sender
		// name; all observers receive this same table instance and see each other's changes.
		params.put("Sender", getName());
		for (Enumeration e = moduleObservers.elements(); e.hasMoreElements(); ) {((ModuleObserver)e.nextElement()).eventHandler(event, params);}
	}


	/**
	 * To be called by modules that issue their popup menus. Handles the default actions<br>
	 * <br>
	 * event:EVENTNAME,QUERYSTRING - fires event EVENTNAME with payload QUERYSTRING<br>
	 * message:MODULE,MESSAGE,QUERYSTRING - Sends the message <i>message</i> with payload
	 * <i>QUERYSTRING</i> to the module <i>module</i>
	 * Everything else - fires OpenLink event with the action as URL
	 * 
	 * @param action Action
	 */
	public void popupMenuAction(String action)
	{
		try
		{
			if (action.startsWith("event:"))
			{
				int c = action.indexOf(',');
				// The event name runs from index 6, just past "event:", to the first comma; for
				// "event:Select,id=7" it is "Select" and "id=7" is decoded as the payload. With no
				// comma, c is -1, substring throws and the catch logs a warning instead.
				String event = action.substring(6, c);
				Hashtable params = Toolbox.qsDecode(action.substring(c + 1));
				fireModuleEvent(event, params);
			}
			else if (action.startsWith("message:"))
			{
				int c = action.indexOf(',');
				String module = action.substring(8, c);
				int d = action.indexOf(',', c + 1);
				// For "message:Map,Zoom,level=3" the module is "Map" (from index 8, past
				// "message:"), the message is "Zoom" between the first two commas, and "level=3"
				// is decoded as the payload.
				String message = action.substring(c + 1, d);
				Hashtable params = Toolbox.qsDecode(action.substring(d + 1));
				manager.sendMessage(module, message, params);
			}
			else
			{
				// Any other text, such as a plain URL, is passed on unchanged under "URL".
				Hashtable params = new Hashtable();
				params.put("URL", action);
				fireModuleEvent("OpenLink", params);
			}
		}
		catch (Throwable t) 
		{
			// Every failure, whether in parsing or in an observer or the manager, is reported as a
			// Warning-level DebugOutput event rather than thrown to the menu caller.
			debug("popupMenuAction", "Warning", t);
		}
	}
		
	public void debug(String message, String debugLevel)
	{
		// Nulls are replaced because Hashtable.put throws on null values.
		if (message == null) message = "";
		if (debugLevel == null) debugLevel = "Debug";
		Hashtable params = new Hashtable();
		params.put("Message", message);
		params.put("DebugLevel", debugLevel);
		fireModuleEvent("DebugOutput", params);
	}
	
	
	public void debug(String message, String debugLevel, Throwable t)
	{
		if (message == null) message = "";
		if (t == null)
			debug(message, debugLevel);
		else
		{
			StringWriter sw = new StringWriter();
			// The stack trace is captured as text so it travels inside the Message string of an
			// ordinary DebugOutput event.
			t.printStackTrace(new PrintWriter(sw));
			debug(message + " - StackTrace:\n" + sw.toString(), debugLevel);
		}
	}
}
