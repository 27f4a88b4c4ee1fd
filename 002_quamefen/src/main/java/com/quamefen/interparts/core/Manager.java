package com.quamefen.interparts.core;

import com.quamefen.interparts.PartsApplet;
import com.quamefen.interparts.tree.TreeModule;
import com.quamefen.util.Configuration;
import com.quamefen.util.Toolbox;

import java.awt.Component;
import java.awt.Container;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* An instance of this class is the application kernel of a
* Quamefen InterParts instance.<br>
* It instantiates the modules for the visual components,
* distributes messages between them
* and redirects appropriate (application-specific) events to a
* JavaScript methode in the page embedding this applet.
*/
public class Manager extends PersonalsManager implements ModuleObserver {
	
	public static final String VERSION = "Quamefen InterParts 3.0.25.0 $Revision: 1.26 $ $Date: 2013/10/18 13:50:29 $\n";
	
	/** The Manager keeps a reference to all modules it controls (see {@link Module}). */
	private Hashtable modules = new Hashtable(10);
	/** Reference to the applet (if available). */
	private PartsApplet partsApplet = null;
	/** Reference to the top-most container in the visual component hierarchy. */
	private Container rootContainer = null;
	/** A URL to base all relative URLs on. */
	private URL documentBase = null;
	/** If false, events are forwarded to JavaScript in the embedding page.
		If true, they are handled by {@link #eventHandler(String, Hashtable)}. */
	private boolean internalEventHandling = false;
	/** Messages sent to modules before the application has started;
	    they are delivered in {@link #start()}. */
	private Vector messageQueue = null;
	/** Has the application been initialized? This is set true after the
	    modules have been created and the AppInit message has been sent. */
	private boolean initialized = false;
	/** Has the application started? This is set true after the AppStart message
	    has been sent. Until then, most messages to modules are queued. */
	private boolean started = false;
	/** [Error|Warning|Debug] */
	private String debugLevel = "Warning";
	/** Stream for debug issues. */
	private PrintStream output = System.err;
	/** Modifier mask for the debug hotkey. */
	public static int DEBUG_HOTKEY_EVENT_MASK = 15;
	/** Buffer for all log output. */
	private StringBuffer logBuffer = new StringBuffer(8192);
	/** Resource bundle for localised strings. */
	private Configuration resourceBundle = null;
	/** E.g. "en_US".	*/
	private String currentDataLocale = null;
	/** E.g. "de_DE".	*/
	private String currentGUILocale = null;
	/** Set in {@link #setDataLocales(String)}. */
	private Vector dataLocales = new Vector(5, 5);
	
	/** Name of the global "ExecProcess" event. */
	public static String GLOBAL_EVENT_EXEC_PROCESS = "ExecProcess";

	/**
	* Creates the manager.
	* @param rootContainer A reference to the parent container of all visual
	*	components, e.g. the Quamefen InterParts applet itself or a JFrame.
	* @param documentBase This is the base URL all documents belong to. It is
	*	used as base for all relative URLs needed internally.
	* @param resourceBundleURL The URL from which to load the Quamefen InterParts
	*	resource bundle file.
	*/
	public Manager(Container rootContainer, URL documentBase, URL resourceBundleURL) {
		super(documentBase);
		log(VERSION);
		if (rootContainer instanceof PartsApplet) {
			partsApplet = (PartsApplet)rootContainer;
		}
		else {
			internalEventHandling = true;
		}
		this.rootContainer = rootContainer;
		this.documentBase = documentBase;
		try {
			resourceBundle = new Configuration(resourceBundleURL);
		}
		catch (Exception e) {
			debug("Error", e,
				"Could not load resource bundle '" + resourceBundleURL,
				"Manager.<Constructor>"
			);
			resourceBundle = new Configuration();
		}
	}
	
	/** Use this instead of the applet's init() method.<br>
    	Sets up the modules and sends AppInit to all of them. */
	public void init() {
		setupModules(rootContainer);
		addTreeSelectionObservers(rootContainer);
		sendMessage("All", "AppInit");
		initialized = true;
	}
	
	/** Use this instead of the applet's start() method.<br>
		Sends AppStart and delivers all queued messages. */
	public void start() {
		sendMessage("All", "AppStart");
		started = true;
		if (messageQueue != null) {
			for (int i = 0; i < messageQueue.size(); i++) {
				String[] msg = (String[])messageQueue.elementAt(i);
				debug("Debug",
					"sending queued message: " + msg[0] + " / " + msg[1] + " / "
					+ Toolbox.qsDecode(msg[2]),
					"Manager.start"
				);
				sendMessage(msg[0], msg[1], Toolbox.qsDecode(msg[2]));
			}
			messageQueue.removeAllElements();
			messageQueue = null;
		}
	}
	
	/** Use this instead of the applet's stop() method. */
	public void stop() {
		sendMessage("All", "AppStop");
	}
	
	/** Use this instead of the applet's destroy() method.<br>
    	Sends AppDestroy to all modules. */
	public void destroy() {
		sendMessage("All", "AppDestroy");
	}

	/** Parse an InterParts user interface definition and add the graphical
    	components found to the rootContainer given in the constructor. */
	public void buildGUI(String guidef) {
		if (guidef == null) {
			debug("Error", "GUIDef not set - cannot build GUI", "Manager.buildGUI");
		}
		else {
			try {
				(new GUIBuilder()).addComponents(this,
					rootContainer,
					new URL(getDocumentBase(), guidef));
			}
			catch (Exception e) {
				debug("Error", e,
					"Could not build GUI components from URL '" + guidef + "'",
					"Manager.buildGUI"
				);
			}
		}
	}
	
	/**
	* Used internally only.<br>
	* Recursive methode iterates the component hierarchy and creates
	* a {@link Module} for each known InterParts component class.
	* @param container the container to iterate over
	*/
	private void setupModules(Container container) {
		for (int i = container.getComponentCount() - 1; i >= 0; i--) {
			Component c = container.getComponent(i);
			String cn = c.getClass().getName();
			if ("com.quamefen.interparts.imageview.ImageView".equals(cn)) {
				createModule("ImageView",
					"com.quamefen.interparts.imageview.ImageViewModule",
					c);
			}
			else if ("com.quamefen.interparts.table.Table".equals(cn)) {
				createModule("Table",
					"com.quamefen.interparts.table.TableModule",
					c);
			}
			else if ("com.quamefen.interparts.toolbar.Toolbar".equals(cn)) {
				createModule("Toolbar",
					"com.quamefen.interparts.toolbar.ToolbarModule",
					c);
			}
			else if ("com.quamefen.interparts.tree.Tree".equals(cn)) {
				createModule("Tree",
					"com.quamefen.interparts.tree.TreeModule",
					c);
			}
			else if ("com.quamefen.interparts.console.Console".equals(cn)) {
				createModule("Console",
					"com.quamefen.interparts.console.ConsoleModule",
					c);
			}
			if (c instanceof Container) {
				setupModules((Container)c);
			}
		}
	}

	/** CardPanes follow the tree selection to show their image view. */
	private void addTreeSelectionObservers(Container container) {
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component c = container.getComponent(i);
			if (c instanceof CardPane && getModule("Tree") != null) {
				TreeModule.getTreeModule(this).getTreeSelection().addObserver((CardPane)c);
			}
			if (c instanceof Container) {
				addTreeSelectionObservers((Container)c);
			}
		}
	}

	static Class managerClass;
	static Class componentClass;

	/**
	* Create an instance of a specific module implementation
	* via reflection and register it under the given name.
	*/
	private Module createModule(String moduleName, String className, Component c) {
		Module module = null;
		try {
			Class cl = Class.forName(className);
			Constructor constr = null;
			constr = cl.getConstructor(new Class[] {
				(managerClass == null
					? (managerClass = classForName("com.quamefen.interparts.core.Manager"))
					: managerClass),
				(componentClass == null
					? (componentClass = classForName("java.awt.Component"))
					: componentClass)
				}
			);
			module = (Module)constr.newInstance(new Object[] { this, c });
		}
		catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		if (module != null) {
			modules.put(moduleName, module);
			module.addObserver(this);
		}
		return module;
	}
	
	/** Used internally only. */
	public Object getModule(String name) {
		return modules.get(name);
	}

	/**
	* Get the state of a property.
	* @param module The name of the module to get the property from
	* @param field  The name of the field to return
	* @return A String with the named field
	*/
	public String getProperty(String module, String field) {
		return getProperty(module, field, new Hashtable());
	}

	/**
	* Get the state of a property with one parameter name/value pair.
	* @param module The name of the module to get the property from
	* @param field  The name of the field to return
	* @param oneParam A String with the parameter name
	* @param oneValue A String with the parameter value
	* @return A String with the named field
	*/
	public String getProperty(String module, String field, String oneParam, String oneValue) {
		Hashtable params = new Hashtable();
		params.put(oneParam, oneValue);
		return getProperty(module, field, params);
	}

	/**
	* Get the state of a property with a table of parameters.
	* @param module
	* The name of the module to get the property from
	* @param property
	* The name of the property to return
	* @param paramHash
	* A Hashtable with all parameters for the specific property
	* @return A String with the named field
	*/
	public String getProperty(String module, String property, Hashtable paramHash) {
		String      ret;
		Module      m;
		try {
			ret = null;
			if ("LogBuffer".equals(property)) {
				return logBuffer.toString();
			}
			if ("SystemInfo".equals(property)) {
				final String[] props = {
					"browser.vendor",
					"browser.version",
					"file.separator",
					"http.agent",
					"line.separator",
					"java.class.version",
					"java.vendor",
					"java.version",
					"javaplugin.version",
					"os.name",
					"os.version",
					"os.arch",
					"path.separator"
				};
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				for (int i = 0; i < props.length; i++) {
					try {
						String s = System.getProperty(props[i]);
						s = Toolbox.replace(s, "\n", "\\n");
						s = Toolbox.replace(s, "\r", "\\r");
						s = Toolbox.replace(s, "\t", "\\t");
						pw.println(props[i] + " = " + s);
					}
					catch (Exception e) { }
				}
				return sw.toString();
			}
			if (internalEventHandling && "Global".equals(module)) {
				if ("AbsoluteItemPath".equals(property)) {
					String itemListPath = (String)paramHash.get("ItemListPath");
					if (itemListPath != null) {
						StringBuffer partsURI = new StringBuffer();
						partsURI.append(getProperty("Tree", "CurrentTreePath"));
						partsURI.append("/").append(itemListPath);
						return partsURI.toString();
					}
					return null;
				}
				return null;
			}
			m = (Module)modules.get(module);
			if (m != null) {
				ret = m.getProperty(property, paramHash);
			}
			else {
				if (partsApplet == null) {
					debug("Error",
						"Cannot get property '" + property + "' from module '" + module
						+ "' - module does not exist",
						"Manager.getProperty");
					return null;
				}
				try {
					ret = (String)partsApplet.callJavaScript(
						"quamefenHome",
						"getProperty",
						new Object[] {module, property, Toolbox.qsEncode(paramHash)}
					);
				}
				catch (ClassCastException cce) {
					// a non-string result is treated as no value
				}
			}
			if (ret == null) {
				debug("Debug",
					module + ", " + property + ", " + Toolbox.qsEncode(paramHash) + " => " + ret,
					"Manager.getProperty");
			}
			else {
				debug("Debug",
					module + ", " + property + ", " + Toolbox.qsEncode(paramHash) + " => \"" + ret + "\"",
					"Manager.getProperty");
			}
			return ret;
		}
		catch (Throwable t) {
			debug("Error", t,
				"Exception getting property '" + property + "' from module '" + module
				+ "', params: " + Toolbox.qsEncode(paramHash),
				"Manager.getProperty");
			return null;
		}
	}

	/**
	* Sends an event to JavaScript in the way appropriate
	* for the Quamefen Home page.
	* @param eventName
	* The name of the event to send
	* @param params
	* The parameters for the event
	*/
	private void fireJSEvent(String eventName, Hashtable params) {
		if ((params == null) || (params.size() < 1)) {
			fireJSEvent(eventName);
		}
		else {
			execJS(
				"quamefenHome.eventHandler('"
				+ eventName + "','"
				+ Toolbox.jsEscape(Toolbox.qsEncode(params)) + "')");
		}
	}

	/**
	* Sends an event to JavaScript
	* in the way appropriate
	* for the Quamefen Home page.
	* @param eventName
	* The name of the event to send
	*/
	private void fireJSEvent(String eventName) {
		execJS("quamefenHome.eventHandler('"
			+ eventName + "','')");
	}

	/**
	* Executes a client-side script expression.
	* @param script
	* the script to execute
	*/
	private void execJS(String script) {
		debug("Debug", script, "Manager.execJS");
		if (partsApplet != null) {
			partsApplet.evalJavaScript(script);
		}
		else {
			debug("Error",
				script,
				"Manager.execJS - JavaScript not available");
		}
	}

	/**
	* Used internally only.<br>
	* Sends a message to a module, to all modules ("All") or to the
	* global event handler ("Global"). Before the application has started,
	* most messages are queued.
	* @param module The name of the receiving module
	* @param message The name of the message
	* @param paramHash A Hashtable with all parameters for the message
	*/
	public void sendMessage(String module, String message, Hashtable paramHash) {
		Module ch;
		if (!started
			&& !"Global".equals(module)
			&& !message.equals("AppInit")
			&& !message.equals("AppStart")
			&& !message.equals("EnableShopping")
			&& !message.equals("SetGUIParam")) {
			if (messageQueue == null) {
				messageQueue = new Vector(1, 3);
			}
			String[] msg = {module, message, Toolbox.qsEncode(paramHash)};
			messageQueue.addElement(msg);
			if (!message.equals("AppendLine")) {
				debug("Debug",
					module + ", " + message + ", " + paramHash,
					"Manager.sendMessage - Put message in queue");
			}
			return;
		}
		if ("All".equals(module)) {
			sendMessage("Basket", message, paramHash);
			sendMessage("ImageView", message, paramHash);
			sendMessage("Table", message, paramHash);
			sendMessage("Toolbar", message, paramHash);
			sendMessage("Tree", message, paramHash);
		}
		else {
			try {
				if ("Global".equals(module)) {
					eventHandler(message, paramHash);
				}
				else {
					ch = (Module)modules.get(module);
					if (ch != null) {
						if (!message.equals("AppendLine")) {
							debug("Debug",
							module + ", " + message + ", " + paramHash,
							"Manager.sendMessage");
						}
						ch.messageHandler(message, paramHash);
					}
				}
			}
			catch (Throwable t) {
				debug("Error", t,
					"Exception sending message '" + message + "' to module '" + module
					+ "', params: " + paramHash,
					"Manager.sendMessage");
			}
		}
	}

	/**
	* Sends a message with one parameter to a module.
	* @param module The name of the receiving module
	* @param message The name of the message
	* @param oneParamName A String with the parameter name
	* @param oneParamValue A String with the parameter value
	*/
	private void sendMessage(String module, String message, String oneParamName,
			String oneParamValue) {
		try {
			Hashtable params = new Hashtable();
			params.put(oneParamName, oneParamValue);
			sendMessage(module, message, params);
		}
		catch (Throwable t) {
			debug("Error", t, "Exception", "Manager.sendMessage");
		}
	}

	/**
	* Sends a message without parameters to a module.
	* @param module The name of the receiving module
	* @param message The name of the message
	*/
	private void sendMessage(String module, String message) {
		sendMessage(module, message, new Hashtable());
	}

	/** Used internally only.
	* @param level Level of log output ("Warning" or "Error" or "Debug")
	* @param t throwable including full stack trace
	* @param message log message from caller
	* @param sender name of the caller
	*/
	protected void debug(String level, Throwable t, String message, String sender) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		debug(level, message + " - StackTrace:\n" + sw.toString(), sender);
	}

	/** Used internally only.<br>
	* All log output goes through here.
	* @param level Level of log output ("Warning" or "Error" or "Debug")
	* @param message log message from caller
	* @param sender name of the caller
	*/
	protected void debug(String level, String message, String sender) {
		if (debugLevelToInt(level) <= debugLevelToInt(debugLevel)) {
			log(
				level.toUpperCase(Locale.GERMAN)
				+ " (" + sender + "): " + message);
		}
		else if ("Warning".equals(level)) {
			logBuffer.append(timeStamp())
			.append(' ')
			.append(level.toUpperCase(Locale.GERMAN))
			.append(" (")
			.append(sender)
			.append("): ")
			.append(message)
			.append('\n');
		}
	}

	private long timeStamp() {
		return (System.currentTimeMillis()/100)%10000;
	}
	/** Used internally only.
	* @param message log message from caller
	*/
	protected void log(String message) {
		String s = timeStamp() + " " + message;
		logBuffer.append(s + "\n");

		if (getModule("Console") != null) {
			sendMessage(
				"Console",
				"AppendLine",
				"str",
				s);
		}

		output.println(
			s
		);
	}

	/**
	* Translate a debug level string into a number so that debug levels
	* can be compared easily.
	* @param level Level of log output ("Warning" or "Error" or "Debug")
	* @return integer with the translated level
	*/
	private int debugLevelToInt(String level) {
		if ("Debug".equals(level)) {
			return 2;
		}
		else if ("Warning".equals(level)) {
			return 1;
		}
		else {
			return 0;
		}
	}

	/**
	* Handles events from modules. Unless internal event handling is enabled,
	* events are forwarded to JavaScript; otherwise they are translated into
	* messages to other modules.
	* @param event
	* The name of the event to process
	* @param params
	* Parameters for further description of the event
	*/
	public void eventHandler(String event, Hashtable params) {
		try {
			if ("SetDebugLevel".equals(event)) {
				debugLevel = (String)params.get("Level");
				log("********** Setting debug level to '" + debugLevel + "' ********** ");
			}
			else if (!internalEventHandling) {
				if ("DebugOutput".equals(event)) {
					String t = (String)params.get("StackTrace");
					String message = (String)params.get("Message");
					String level = (String)params.get("DebugLevel");
					if (t != null) {
						message += " - StackTrace:\n" + t;
					}
					debug(level, message, (String)params.get("Sender"));
					if ("Error".equals(level)) {
						fireJSEvent(event, params);
					}

				}
				else {
					fireJSEvent(event, params);
				}
			}
			else if ("DebugOutput".equals(event)) {
				debug(
					(String)params.get("DebugLevel"),
					(String)params.get("Message"),
					(String)params.get("Sender"));
			}
			else if ("OpenLink".equals(event)) {
				String url = (String)params.get("URL");
				if (url.toLowerCase(Locale.GERMAN).startsWith("javascript:")) {
					execJS(url.substring(11));
				}
				else if (url.toLowerCase(Locale.GERMAN).startsWith("parts:")) {
					Hashtable msgParams = new Hashtable();
					msgParams.put("ItemPath", url.substring(6));
					sendMessage("Tree", "SelectNode", msgParams);
				}
			}
			else if ("HotspotsSelected".equals(event) || "HotspotsDeselected".equals(event)) {
				// ignored
			}
			else if ("Zoomed".equals(event)) {
				String en = "Enabled";
				String dis = "Disabled";
				String pres = "Pressed";
				String canZIn = (Boolean.valueOf((String)params.get("CanZoomIn")).booleanValue() ? en : dis);
				Hashtable msgParams = new Hashtable();
				msgParams.put("Name0", "ZoomIn");
				msgParams.put("State0",
					canZIn);
				msgParams.put("Name1", "ZoomOut");
				msgParams.put("State1",
					(Boolean.valueOf((String)params.get("CanZoomOut")).booleanValue() ? en : dis));
				msgParams.put("Name2", "FitToWin");
				msgParams.put("State2",
					(Boolean.valueOf((String)params.get("FitToWindowActive")).booleanValue() ? dis : en));
				msgParams.put("Name3", "FitToWidth");
				msgParams.put("State3",
					(Boolean.valueOf((String)params.get("FitToWidthActive")).booleanValue() ? dis : en));
				msgParams.put("Name4", "Lens");
				msgParams.put("State4",
					(Boolean.valueOf((String)params.get("LensActive")).booleanValue() ? pres : canZIn));
				msgParams.put("Name5", "FreeScale");
				msgParams.put("State5",
					(Boolean.valueOf((String)params.get("FreeScaleActive")).booleanValue() ? pres : canZIn));
				sendMessage("Toolbar", "SetButtonStates", msgParams);
			}
			else if ("ImageListChanged".equals(event)) {
				if (params.get("Label0") == null) {
					sendMessage ("ImageView", "ClearImageView");
				}
				else {
					params.put("Name", "ImageList");
					sendMessage("Toolbar", "SetChoiceList", params);
				}
			}
			else if ("PartsSelected".equals(event)) {
				sendMessage("ImageView", "SelectHotspots", renamed(params, "PosNo", "HotspotID"));
			}
			else if ("PartsDeselected".equals(event)) {
				sendMessage("ImageView", "DeselectHotspots", renamed(params, "PosNo", "HotspotID"));
			}
			else if ("SelectionCleared".equals(event)) {
				sendMessage("ImageView", "ClearSelection");
			}
			else if ("LoadImage".equals(event)) {
				sendMessage("ImageView", "LoadImage", renamed(params, "SelectPosNo", "SelectHotspotID"));
			}
			else if ("ButtonClicked".equals(event)) {
				Object name = params.get("Name");
				String doThis = null;
				if ("ZoomIn".equals(name)) {
					doThis = "ZoomIn";
				}
				else if ("ZoomOut".equals(name)) {
					doThis = "ZoomOut";
				}
				else if ("FitToWidth".equals(name)) {
					doThis = "FitToWidth";
				}
				else if ("FitToWin".equals(name)) {
					doThis = "FitToWindow";
				}
				else if ("Lens".equals(name)) {
					doThis = "ToggleLens";
				}
				else if ("FreeScale".equals(name)) {
					doThis = "ToggleFreeScale";
				}
				if (doThis != null) {
					sendMessage("ImageView", doThis);
				}
				else if ("NextImage".equals(name) || "PreviousImage".equals(name) || "MainImage".equals(name)) {
					sendMessage("Table", "ChangeImage", "Navigate", ((String)name).substring(0, ((String)name).length() - 5));
				}
			}
			else if ("ChoiceChanged".equals(event)) {
				if ("ImageList".equals(params.get("Name"))) {
					sendMessage("Table", "ChangeImage",
						"Label", (String)params.get("Choice"));
				}
			}
			else if ("TreeNodeSelected".equals(event)) {
				Object nodeType = params.get("ItemType");
				if ("device".equals(nodeType)) {
					Hashtable p = new Hashtable();
					p.put("URL", params.get("URL"));
					if (params.get("ItemPathRemainder") != null) {
						p.put("SelectItemPath", params.get("ItemPathRemainder"));
					}
					sendMessage("Table", "LoadPartList", p);
				}
			}
			else if ("TreeSelectionCleared".equals(event)) {
				sendMessage("ImageView", "ClearImageView");
				sendMessage("Table", "ClearPartList");
			}
		}
		catch (Throwable t) {
			debug("Error", t,
				"Exception processing module event '" + event + "'",
				"Manager.getProperty"
			);
		}
	}

	/**
	* Look up a resource string.<br>
	* It queries the resource bundle which was given in the constructor.
	* @param identifier The name of the string to look up
	* @param defaultStr A default to use if the identifier cannot be found in the
	* resource bundle.
	* @return Locale-dependent String for the identifier.
	*/
	/** A copy of the parameters in which each name starting with from starts with to instead. */
	private static Hashtable renamed(Hashtable params, String from, String to) {
		Hashtable result = new Hashtable();
		for (Enumeration e = params.keys(); e.hasMoreElements();) {
			String key = (String)e.nextElement();
			result.put(key.startsWith(from) ? to + key.substring(from.length()) : key, params.get(key));
		}
		return result;
	}

	public String getLocalisedString(String identifier, String defaultStr) {
		return resourceBundle.getProperty(identifier, defaultStr);
	}
	
	/**
	* Look up a resource string.<br>
	* @param identifier The name of the string to look up
	* @return Locale-dependent String for the identifier, or the identifier itself.
	*/
	public String getLocalisedString(String identifier) {
		return getLocalisedString(identifier, identifier);
	}

	/**
	* Normalize locale strings like "xx_YY" and "xx-YY"
	* to the correct string.<br>
	* e.g. "de-de" => "de_DE"
	*/
	private static final String normalizeLocale(String locale) {
		if (locale.length() != 5) {
			return locale;
		}
		else {
			return locale.substring(0, 2).toLowerCase(Locale.GERMAN)
				+ '_'
				+ locale.substring(3, 5).toUpperCase(Locale.GERMAN);
		}
	}
	
	/**
	* Set the current GUI locale
	* e.g. "de_DE", "en-US"
	*
	* @param newLoc
	* The new locale
	*/
	public void setCurrentGUILocale(String newLoc) {
		debug("Debug", newLoc, "Manager.setCurrentGUILocale");
		currentGUILocale = normalizeLocale(newLoc);
		rootContainer.setLocale(
			new Locale(currentGUILocale.substring(0, 2), currentGUILocale.substring(3, 5)));
	}
	
	public String getCurrentGUILocale() {
		return currentGUILocale;
	}
	
	/**
	* Set the current data locale
	* e.g. "de_DE", "en-US"
	* @param newLoc
	* The new locale
	*/
	public void setCurrentDataLocale(String newLoc) {
		if (null == newLoc) {
			debug("Warning",
				"Can not change data locale to null",
				"Manager.setCurrentDataLocale()");
			return;
		}
		else if (newLoc.length() == 5) {
			currentDataLocale = normalizeLocale(newLoc);
			if (initialized) {
				sendMessage("All", "ChangedDataLocale", "Locale", currentDataLocale);
			}
			return;
		}
		debug("Warning",
			"Can not change data locale to: " + newLoc,
			"Manager.setCurrentDataLocale()");
	}

	/**
	* Load a new language file and set the new GUI language.
	* If param newURL is null or an empty string, a fallback path is generated.
	*
	* @param locale
	* The locale definition (e.g. de_DE)
	* @param newURL
	* Path to new locale definition file
	*/
	public void changeGUILanguage(String locale, String newURL) {
		try {
			this.setCurrentGUILocale(locale);
			resourceBundle = null;
			if (null == newURL || newURL.equals("")) {
				URL url = new URL(getDocumentBase(), "lang/" 
					+ getCurrentGUILocale().toLowerCase(Locale.GERMAN)
					+ "/localedef.txt"
				);
				debug("Warning",
					"Change GUI language, but it is no path specified. Use fallback path: " + url,
					"Manager.<changeGUILanguage(locale: "+locale+", relativeURL: "+newURL+")>"
				);
				resourceBundle = new Configuration(url);
			}
			else {
				URL url = new URL(newURL);
				resourceBundle = new Configuration(url);
			}
		}
		catch (Throwable t) {
			debug("Error", t,
				"Change GUI language. Could not load resource bundle '" 
					+ getCurrentGUILocale().toLowerCase(Locale.GERMAN) 
					+ "! relativeURL: " + newURL,
				"Manager.<changeGUILanguage>"
			);
			resourceBundle = new Configuration();
		}
		finally {
			debug("Debug",
				"Change GUI language", 
				"Manager.<changeGUILanguage(locale: "+locale+", relativeURL: "+newURL+")>");
		}
	}
	
	public String getCurrentDataLocale() {
		return currentDataLocale;
	}
	
	public String getCurrentDataLanguage() {
		return (currentDataLocale != null 
			? currentDataLocale.substring(0, 2)
			: null
		);
	}

	public String getCurrentDataCountry() {
		return (currentDataLocale != null
			? currentDataLocale.substring(3, 5)
			: null
		);
	}

	/** Set locales preferable to use for getting data strings and translations from. */
	public void setDataLocales(String csv) {
		debug("Debug", csv, "Manager.setDataLocales");
		StringTokenizer st = new StringTokenizer(csv, ",");
		while (st.hasMoreTokens()) {
			String lang = normalizeLocale(st.nextToken().trim());
			if (dataLocales.size() == 0) {
				setCurrentDataLocale(lang);
			}
			dataLocales.addElement(lang);
		}
	}

	public Vector getDataLocales() {
		return dataLocales;
	}
	
	/** Gets the base URL to this Manager's instance.
	* @return The base URL
	*/
	public URL getDocumentBase() {
		return documentBase;
	}
	
	/**
	* Switches internal event handling on or off.
	* @param enable
	* true to handle events in {@link #eventHandler(String, Hashtable)}
	*/
	public void setInternalEventHandling(boolean enable) {
		internalEventHandling = enable;
	}

	/* Looks up a class by name for the reflective module creation. */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfe) {
			throw(new NoClassDefFoundError(cnfe.getMessage()));
		}
	}
}
