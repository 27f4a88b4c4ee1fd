package com.quamefen.interparts.core;

import java.util.Hashtable;

/**
 * Objects implementing this interface can observe the Module interface
 */
public interface ModuleObserver 
{
	/**
	 * Handler function for all events in the observed module
	 * 
	 * @param event Name/code of the event (semantics determine the payload parameter)
	 * @param payload Additional parameter specifying the event.
	 */
	public void eventHandler(String event, Hashtable payload);
}
