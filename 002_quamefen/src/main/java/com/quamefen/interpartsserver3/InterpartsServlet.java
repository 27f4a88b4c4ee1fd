/*
 * Servlet front end that loads a ServerDispatcherInterface by reflection in init and hands every
 * GET and POST to it. Failures are logged to stderr, to WEB-INF/throwable.log and to an in-memory
 * buffer. Each instance records itself in a static table keyed by context path on the first
 * request it serves. It also answers a request-attribute probe, so other servlets can obtain it
 * through a RequestDispatcher include. The static helpers use that probe to find the instance at a
 * URL and then call doLogin, initDatabaseManager or finishDatabaseManager on its dispatcher.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.util.Configurator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InterpartsServlet extends HttpServlet {
    /**
     * Fully qualified name loaded with Class.forName in init; the named class needs a public
     * constructor taking an InterpartsServlet.
     */
    private String			CLASSNAME="com.quamefen.interpartsserver3.ServerDispatcher";

    /**
     * Collects the stack trace of every throwable passed to handleProblem over the servlet's
     * lifetime, written through m_problemPrintWriter.
     */
    protected StringWriter	m_problemStringWriter		= new StringWriter();
    protected PrintWriter	m_problemPrintWriter		= new PrintWriter(m_problemStringWriter);
    /**
     * Null only if loading or constructing the dispatcher failed, and in that case init rethrows
     * as a ServletException.
     */
    private  ServerDispatcherInterface	m_serverDispatcherInterface;
    /**
     * Lets registerInstance write the static table only on the first request this instance serves.
     */
    private boolean registered;
    
   
    /**
     * Maps a context path from getContextPath to the instance that most recently registered under
     * it.
     */
    private static Hashtable interpartsServletInstanceMap = new Hashtable();
    
    
    /**
     * Returns null until a request has reached a servlet in that context, because registration
     * happens in doGet/doPost rather than in init.
     */
    public static InterpartsServlet getInstance(String contextPath) {
    	// For your convenience. This will help you to find out if you refer to the same server instance from
    	// different servlets. If you have a valid HttpServletRequest, use the method with the same signature.
    	return (InterpartsServlet)interpartsServletInstanceMap.get(contextPath);
    }
    
    
    /**
     * The response argument is unused; only the context path of the first request counts.
     */
    private void registerInstance(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
    	// For your convenience. This will help you to find out if you refer to the same server instance from
    	// different servlets. Just call getInstance(String contextPath).
    	if (!registered) {
        	interpartsServletInstanceMap.put(httpServletRequest.getContextPath(), this);
        	registered = true;
    	}
	}


	// Print the internal problem report to both the servlet container's error stream and WEB-INF/throwable.log
    private void handleProblem(Throwable throwable) {
        // Appends to the in-memory report before any file I/O, so the trace is kept even if the
        // log file cannot be written.
        throwable.printStackTrace(m_problemPrintWriter);

        ServletContext servletContext = getServletContext();
        // The real path of web.xml gives the web application root: its parent is WEB-INF and its
        // grandparent is the root, so the log lands beside web.xml.
        File webXmlFile = new File(servletContext.getRealPath("/WEB-INF/web.xml"));
        File directoryBase = webXmlFile.getParentFile().getParentFile(); // Web application root
        File errorFile = new File(directoryBase, "WEB-INF/throwable.log");
        System.err.println("================ " + new Date() + " ================");
        throwable.printStackTrace(System.err);
        try {
	        // Opened in append mode, so each problem adds a date-stamped block to the existing
	        // file; an IOException while writing is swallowed, after the stderr copy has already
	        // been printed.
	        FileWriter fileWriter = new FileWriter(errorFile.toString(), true);
	        PrintWriter printWriter = new PrintWriter(fileWriter);
	        printWriter.println("================ " + new Date() + " ================");
	        throwable.printStackTrace(printWriter);
	    	fileWriter.flush();
	    	fileWriter.close();
        }
        catch (IOException ioExc) {
        	// ignore
        }
    }


    
	/**
	 * Prints the class and its directly declared interfaces, then recurses to the superclass,
	 * stopping after java.lang.Object has been printed.
	 */
	private void printClassHierarchy(Class cl) {
		List interfaces = Arrays.asList(cl.getInterfaces());
		System.out.println(cl.getName() + "   "+ interfaces);
		if (cl == Object.class) return;
		printClassHierarchy(cl.getSuperclass());
	}

	
    private void checkCompilation() throws Throwable {
    	try {
			// Compiling under 1.4 or later binds append to the append(StringBuffer) overload; an
			// older runtime lacks it and raises NoSuchMethodError, which is turned into a readable
			// Throwable.
			StringBuffer testCompilation1 = new StringBuffer("Check");
			StringBuffer testCompilation2 = new StringBuffer("Compilation");
			testCompilation1.append(testCompilation2);
    	}
    	catch (NoSuchMethodError e) {
    		throw new Throwable("This class was compiled by Java 1.4 or above, but is run on Java 1.3 or below. Please recompile.");
    	}
	}


	public void init(ServletConfig servletConfig) throws ServletException {
        try {
            super.init(servletConfig);
            checkCompilation(); // do this before we touch other classes
            // Loading by name keeps the dispatcher out of this class's static dependencies; its
            // constructor receives this servlet, through which it can reach the servlet config.
            Class serverDispatcherClass = Class.forName(CLASSNAME);
            Constructor constructor = serverDispatcherClass.getConstructor(InterpartsServlet.class);
            m_serverDispatcherInterface = (ServerDispatcherInterface)constructor.newInstance(this);
			m_serverDispatcherInterface.init(servletConfig);
		}
        catch(Throwable throwable) {
        	handleProblem(throwable);
        	// Without a dispatcher no request can be served; with one, its info page shows the problem.
        	if (m_serverDispatcherInterface == null) throw new ServletException(throwable);
        }
    }


    public void destroy() {
        try {
            super.destroy();
            // Null when init could not construct the dispatcher; destroy then runs only the
            // superclass cleanup.
            if (m_serverDispatcherInterface!=null) {
            	m_serverDispatcherInterface.destroy();
            }
        }
        catch(Throwable throwable) {
        	handleProblem(throwable);
        }
    }


    /**
     * Name and info are both fixed strings and do not come from the deployment descriptor.
     */
    public String getServletName() {
        return "Quamefen Server";
    }

    public String getServletInfo() {
        return "Quamefen Server";
    }
    

    public void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
    	try {
    		// Registration also runs for probes, so a getInstance include puts this servlet into
    		// the context-path table too.
    		registerInstance(httpServletRequest, httpServletResponse);
    		// The value "get" is set by the static getInstance(String, Servlet, ...) before its
    		// include; replacing it with this servlet is how that caller receives the instance.
    		if ("get".equals(httpServletRequest.getAttribute("interpartsserver.intern.instance"))) {
    			// We are looking for a server Instance, please don't do anything (but note the Instance)
    			httpServletRequest.setAttribute("interpartsserver.intern.instance", this);
    		}
    		else {
    			m_serverDispatcherInterface.handle(httpServletRequest, httpServletResponse);
    		}
		}
    	catch(NoServerException e) {
    		// NoServerException bypasses handleProblem, so it reaches neither the log file nor the
    		// problem report; every other throwable is logged first, then wrapped.
    		throw new ServletException(e);
    	}
        catch(Throwable throwable) {
        	handleProblem(throwable);
        	throw new ServletException(throwable);
        }
    }

    /**
     * Same flow as doGet, so GET and POST requests are handled identically.
     */
    public void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
    	try {
    		registerInstance(httpServletRequest, httpServletResponse);
    		if ("get".equals(httpServletRequest.getAttribute("interpartsserver.intern.instance"))) {
    			// We are looking for a server Instance, please don't do anything (but note the Instance)
    			httpServletRequest.setAttribute("interpartsserver.intern.instance", this);
    		}
    		else {
    			m_serverDispatcherInterface.handle(httpServletRequest, httpServletResponse);
    		}
		}
    	catch(NoServerException e) {
    		throw new ServletException(e);
    	}
        catch(Throwable throwable) {
        	handleProblem(throwable);
        	throw new ServletException(throwable);
        }
    }
    
    
    public Properties getConfigProperties(HttpServletRequest httpServletRequest) {
    	try {
    		// On NoServerException this and getConfigurator return null without logging; any other
    		// throwable is logged through handleProblem and also yields null, so callers must
    		// check for null.
    		return m_serverDispatcherInterface.getConfigProperties(httpServletRequest);
    	}
    	catch(NoServerException e) {
    		return null;
    	}
        catch(Throwable t) {
        	handleProblem(t);
        	return null;
        }
    }
    
    public Configurator getConfigurator(HttpServletRequest httpServletRequest) {
    	try {
    		return m_serverDispatcherInterface.getConfigurator(httpServletRequest);
    	}
    	catch(NoServerException e) {
    		return null;
    	}
        catch(Throwable t) {
        	handleProblem(t);
        	return null;
        }
    }

    public Locale getDataLocale(HttpServletRequest httpServletRequest) {
        // Unlike the two config getters, this and the following delegates let dispatcher
        // exceptions propagate unchanged.
        return m_serverDispatcherInterface.getDataLocale(httpServletRequest);
    }

    public Locale getGuiLocale(HttpServletRequest httpServletRequest) {
        return m_serverDispatcherInterface.getGuiLocale(httpServletRequest);
    }


    public ArrayList getServerNames(HttpServletRequest httpServletRequest) {
        return m_serverDispatcherInterface.getServerNames(httpServletRequest);
    }


    public String getCurrentServerName(HttpServletRequest httpServletRequest) {
        return m_serverDispatcherInterface.getCurrentServerName(httpServletRequest);
    }
    
    public String getCurrentRange(HttpServletRequest httpServletRequest) {
        return m_serverDispatcherInterface.getCurrentRange(httpServletRequest);
    }
    
    
    public boolean isActive(String serverName) {
    	return m_serverDispatcherInterface.isActive(serverName);
    }


	public void checkAvailability(String serverName) throws Throwable {
		// Declared to throw Throwable so that whatever the dispatcher's check raises reaches the
		// caller.
		m_serverDispatcherInterface.checkAvailability(serverName);
	}


	public static InterpartsServlet getInstance(String serverUrl,
											    Servlet servlet, 
											    HttpServletRequest httpServletRequest, 
											    HttpServletResponse httpServletResponse) throws ServletException {
		
		// This will find the InterpartsServlet using the given url by including it with a marker attribute,
		// which makes the servlet store itself in the request instead of handling it.
		Object interpartsServletObject = null;
		// Marker telling doGet/doPost to store the servlet in the attribute instead of dispatching
		// the request.
		httpServletRequest.setAttribute("interpartsserver.intern.instance", "get");
		RequestDispatcher requestDispatcher = servlet.getServletConfig().getServletContext().getRequestDispatcher(serverUrl);
		try {
			// Implicitly check permissions on this URL
			requestDispatcher.include(httpServletRequest, httpServletResponse);
			// If an InterpartsServlet served the URL, the attribute now holds it; if some other
			// resource did, it still holds "get", the cast below throws ClassCastException, that
			// is swallowed, and the instanceof test then fails.
			interpartsServletObject = httpServletRequest.getAttribute("interpartsserver.intern.instance");
			// The current range is only printed to stdout; its value is not used otherwise.
			String currentRange = ((InterpartsServlet)interpartsServletObject).getCurrentRange(httpServletRequest);
			System.out.println("InterpartsServlet.getInstance(): CurrentRange="+currentRange);
		}
		catch(Exception e) {
			// no server then...
		}
		if (interpartsServletObject != null && interpartsServletObject instanceof InterpartsServlet) {
			return (InterpartsServlet)interpartsServletObject;
		}
		// Reached when no dispatcher exists for the URL, the include threw, or the target did not
		// answer the probe.
		throw new ServletException("Interparts Servlet not found");
	}
	
    

	/**
	 * Do login through the dispatcher of the InterpartsServlet found at the given URL.
	 * @param dispatcherServletURL
	 * @param servlet
	 * @param httpServletRequest
	 * @param httpServletResponse
	 * @param retrieveName
	 * @param passwordParameterName
	 * @param randomString
	 * @param md5String
	 * @throws ServletException
	 */
	public static boolean doLogin(String dispatcherServletURL, 
								Servlet servlet,
							 	HttpServletRequest httpServletRequest,
							 	HttpServletResponse httpServletResponse,
							 	String retrieveName,
							 	String passwordParameterName,
							 	String randomString,
							 	String md5String) throws ServletException {

		// Each call repeats the include-based lookup; a ServletException from it propagates before
		// any login is attempted.
		InterpartsServlet interpartsServlet = getInstance(dispatcherServletURL, servlet, httpServletRequest, httpServletResponse);
		// The dispatcher's boolean is returned as is; what counts as a successful login is decided
		// there.
		return interpartsServlet.m_serverDispatcherInterface.doLogin(httpServletRequest, 
																	 httpServletResponse,
																	 retrieveName, 
																	 passwordParameterName,
																	 randomString,
																	 md5String);
	}
	
	
    public static void initDatabaseManager(String pDispatcherServletURL, 
    									   Servlet servlet, 
    									   HttpServletRequest httpServletRequest, 
    	 								   HttpServletResponse httpServletResponse) throws ServletException {
    	// This method and finishDatabaseManager below each look the servlet up anew on every call
    	// instead of caching it.
    	InterpartsServlet interpartsServlet = getInstance(pDispatcherServletURL, servlet, httpServletRequest, httpServletResponse);
    	interpartsServlet.m_serverDispatcherInterface.initDatabaseManager(httpServletRequest, httpServletResponse);
	}


	public static void finishDatabaseManager(String pDispatcherServletURL, 
											 Servlet servlet, 
											 HttpServletRequest httpServletRequest, 
											 HttpServletResponse httpServletResponse) throws ServletException {
		InterpartsServlet interpartsServlet = getInstance(pDispatcherServletURL, servlet, httpServletRequest, httpServletResponse);
		interpartsServlet.m_serverDispatcherInterface.finishDatabaseManager(httpServletRequest, httpServletResponse);
	}


}
