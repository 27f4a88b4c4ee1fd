package com.quamefen.interpartsserver3;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * generic InterpartsServlet-Class.
 *
 * This servlet dispatches calls to the different servers. 
 */
public class InterpartsServlet extends javax.servlet.http.HttpServlet {
	
	/**
	 * init loads this class by reflection. It must implement ServerDispatcherInterface and have a
	 * public constructor taking exactly one InterpartsServlet.
	 */
	private String CLASSNAME = "com.quamefen.interpartsserver3.ServerDispatcher";
	
	/* 
	 * Holds the stack traces of the problems handled by this servlet.
	 */
	protected StringWriter m_problemStringWriter = new StringWriter();
	/**
	 * Every stack trace passed to handleProblem is appended here. The shown code never resets it,
	 * so it holds all problems since the servlet was created.
	 */
	protected PrintWriter m_problemPrintWriter = new PrintWriter (m_problemStringWriter);

	/**
	 * Stays null if init caught a problem before the dispatcher was built; init then fails.
	 */
	private ServerDispatcherInterface m_serverDispatcherInterface;

	private boolean registered;
	/**
	 * Maps a context path to the servlet that served it. It is filled on the first request, not in
	 * init, because the context path is read from a request.
	 */
	private static java.util.Hashtable interpartsServletInstanceMap = new java.util.Hashtable();
	
	/**
	 * Returns null until the servlet for that context path has handled at least one request.
	 */
	public static InterpartsServlet getInstance(String contextPath)  {
		return (InterpartsServlet)interpartsServletInstanceMap.get(contextPath);
	}
	private void registerInstance(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) 
		{
		// Each instance registers only once. A second instance with the same context path replaces
		// the earlier entry.
		if (!registered) {
			interpartsServletInstanceMap.put(httpServletRequest.getContextPath(), this);
			registered = true;
		}
		}

	/**
	 * Writes the trace to three places: the in-memory writer, System.err, and
	 * WEB-INF/throwable.log. Failures writing the file are ignored so that logging never throws.
	 */
	private void handleProblem(Throwable t)  
	    {
        
        // Let the exception fill the PrintWriter
	    t.printStackTrace (m_problemPrintWriter);

		javax.servlet.ServletContext servletContext = getServletContext();
		String webXmlPath = servletContext.getRealPath("/WEB-INF/web.xml");

		System.err.println("================ "+new java.util.Date()+ " ================");
		t.printStackTrace(System.err);
		// Without a real path (e.g. a packed archive) there is no file to append to.
		if (webXmlPath == null) return;

		java.io.File webXmlFile = new java.io.File(webXmlPath);
		// web.xml lives in WEB-INF, so going up two levels gives the web application root.
		java.io.File directoryBase = webXmlFile.getParentFile().getParentFile();
		java.io.File errorFile = new java.io.File(directoryBase, "WEB-INF/throwable.log");

		try {
			// The flag opens the file in append mode, so the log keeps growing across requests and
			// restarts.
			java.io.FileWriter fileWriter = new java.io.FileWriter (errorFile.toString(), true);
			try {
				java.io.PrintWriter printWriter = new java.io.PrintWriter (fileWriter);
				printWriter.println("================ "+new java.util.Date()+ " ================");
				t.printStackTrace(printWriter);
				fileWriter.flush();
			} finally {
				fileWriter.close();
			}

		} catch (java.io.IOException ei) {
			// ignore
		}
	    }
	
	/**
	 * Walks the superclass chain up to Object, printing each class with its directly declared
	 * interfaces.
	 */
	private void printClassHierarchy (Class in_class) {
	    /*
	     * For Debugging:
	     * Print a whole class hierarchy
	     */
	    java.util.List list = java.util.Arrays.asList(in_class.getInterfaces());
	    System.out.println (in_class.getName() + "   " + list);
	    if (in_class != Object.class) {
	        printClassHierarchy(in_class.getSuperclass());
	    }
	}
	
	private void checkCompilation() throws Throwable {
	    /* 
	     * Detects a class compiled by Java 1.4 or above running on Java 1.3 or below,
	     * where the StringBuffer methods used here are not found.
	     */
	    try {
		    StringBuffer sb = new StringBuffer("Check");
		    StringBuffer sb2 = new StringBuffer("Compilation");
		    sb.append(sb2);
	    }catch (NoSuchMethodError nsme) {
	        // A plain Throwable carries the message into the catch in init, which logs it through
	        // handleProblem.
	        throw new Throwable("This class was compiled by Java 1.4 or above, but is run on Java 1.3 or below. Please recompile."); 
	    }
	}
	
	public void init(javax.servlet.ServletConfig config)
		throws javax.servlet.ServletException
		{
		// Any failure here, including in super.init, is logged. The servlet stays in service only
		// when the dispatcher exists, whose info page shows the problem.
		try {
			// Must run first: handleProblem calls getServletContext, which needs the config that
			// super.init stores.
			super.init(config); 
			checkCompilation();

		    /* 
		     * The ServerDispatcher named by CLASSNAME is instantiated with reflection.
		     */
			Class serverDispatcherClass = Class.forName (CLASSNAME);
			Constructor c = serverDispatcherClass.getConstructor(new Class[] {InterpartsServlet.class});

			m_serverDispatcherInterface = (ServerDispatcherInterface)c.newInstance(new Object[] {this});

			// The dispatcher receives the same config that was passed to this servlet.
			m_serverDispatcherInterface.init(config);
			} 
		catch (Throwable t)
			{
			handleProblem(t);
			if (m_serverDispatcherInterface == null) throw new javax.servlet.ServletException(t);
			} // Try..Catch
		} // init
	
	public void destroy()
		{
		try {
			super.destroy();
			// The dispatcher exists only if init got as far as creating it.
			if (m_serverDispatcherInterface != null) m_serverDispatcherInterface.destroy();
			}
		catch (Throwable t)
			{
			handleProblem(t);
			} // Try..Catch
		} // destroy

    public String getServletName() {
        return "Quamefen Server";
	    }
	    
	public String getServletInfo() {
		return "Quamefen Server";
	    } 
	    
	public void doGet(
		javax.servlet.http.HttpServletRequest httpServletRequest, 
		javax.servlet.http.HttpServletResponse httpServletResponse) 
		throws javax.servlet.ServletException, java.io.IOException
	    {
	    try {
		    registerInstance(httpServletRequest, httpServletResponse);
	    	// Static getInstance sets the attribute to "get" and then includes this servlet. This
	    	// servlet answers by putting itself into the attribute instead of dispatching. The
	    	// instance is registered either way.
	    	if ("get".equals (httpServletRequest.getAttribute("interpartsserver.intern.instance"))) {
		    	httpServletRequest.setAttribute("interpartsserver.intern.instance", this);
		    	}
			else m_serverDispatcherInterface.handle (httpServletRequest, httpServletResponse);
			} 
		catch (NoServerException e) {
			// NoServerException is wrapped without handleProblem, so it never reaches
			// throwable.log.
			throw new javax.servlet.ServletException(e);
			}
		catch (Throwable t)
			{
			handleProblem(t); // This handle problem 
			throw new javax.servlet.ServletException(t); // is to be able to
			} // cleanly return to a JSP/servlet to handle the problem in a custom way
		} // doGet

	/**
	 * Same handling as doGet. An include keeps the method of the original request, so getInstance
	 * reaches this method for POST requests.
	 */
	public void doPost(
		javax.servlet.http.HttpServletRequest httpServletRequest, 
		javax.servlet.http.HttpServletResponse httpServletResponse) 
		throws javax.servlet.ServletException, java.io.IOException
		{
	    try { 
		    registerInstance(httpServletRequest, httpServletResponse);
	    	if ("get".equals (httpServletRequest.getAttribute("interpartsserver.intern.instance"))) {
		    	httpServletRequest.setAttribute("interpartsserver.intern.instance", this);
		    	}
			else m_serverDispatcherInterface.handle (httpServletRequest, httpServletResponse);
			} 
		catch (NoServerException e) {
			throw new javax.servlet.ServletException(e);
			}
		catch (Throwable t)
			{
			handleProblem(t); // This handle problem 
			throw new javax.servlet.ServletException(t); // is to be able to
			} // cleanly return to a JSP/servlet to handle the problem in a custom way
		} // doPost
		
	/**
	 * Returns null both when no server exists and on any other failure. Only the latter is logged.
	 */
	public java.util.Properties getConfigProperties (HttpServletRequest httpServletRequest) {
		try {
		    return m_serverDispatcherInterface.getConfigProperties(httpServletRequest);
			} 
		catch (NoServerException e) {
		    return null;
			}
		catch (Throwable t) {
			handleProblem(t); // This handle problem 
		    return null;
			} // cleanly return to a JSP/servlet to handle the problem in a custom way
	}

	public com.quamefen.util.Configurator getConfigurator (HttpServletRequest httpServletRequest) {
		try {
		    return m_serverDispatcherInterface.getConfigurator (httpServletRequest);
			} 
		catch (NoServerException e) {
			return null;
			}
		catch (Throwable t) {
			handleProblem(t); // This handle problem 
			return null;
			} // cleanly return to a JSP/servlet to handle the problem in a custom way
	}
	/**
	 * The delegators from here on catch nothing, so dispatcher exceptions reach the caller
	 * unchanged.
	 */
	public java.util.Locale getDataLocale (HttpServletRequest httpServletRequest) {
	    return m_serverDispatcherInterface.getDataLocale(httpServletRequest);
	}
	public java.util.Locale getGuiLocale (HttpServletRequest httpServletRequest){
	    return m_serverDispatcherInterface.getGuiLocale(httpServletRequest);
	}

	public java.util.ArrayList getServerNames (HttpServletRequest httpServletRequest){
	    return m_serverDispatcherInterface.getServerNames(httpServletRequest);
	}
	public String getCurrentServerName (HttpServletRequest httpServletRequest) {
	    return m_serverDispatcherInterface.getCurrentServerName(httpServletRequest);
	}
	
	public String getCurrentRange(HttpServletRequest httpServletRequest) {
	    return m_serverDispatcherInterface.getCurrentRange(httpServletRequest);
	}
	
	public boolean isActive (String serverName) {
	    return m_serverDispatcherInterface.isActive (serverName);
	}
	
	public void checkAvailability (String serverName) throws Throwable {
		m_serverDispatcherInterface.checkAvailability(serverName);
	}

	/*
	 * Generalized method to get the InterpartsServlet instance from another servlet.
	 * See description of doLogin below.
	 */
	public static InterpartsServlet getInstance (
		String interpartsServletUrl, 
		javax.servlet.Servlet servlet, 
		HttpServletRequest httpServletRequest, 
		HttpServletResponse httpServletResponse)
		throws ServletException
		{
		/*
		 * Ausgangssituation: wir sind als Servlet vom WebServer gestartet worden.
		 * HTTP-Servlet-Request habe ich ja selbst, jetzt will ich ein HTTP-Servlet-Response 
		 * generieren. Das geht nicht, da der OutputStream in Servlet bereits gelockt ist.
		 * Also benutze ich die RequestDispatcher-Methode include.
		 *
		 * Wir übergeben also den echten Request, den wir ja selbst schon haben, 
		 * und den echten Response, an dem sich der Output dann einfach anschließt.
		 * Das Ergebnis, sprich das InterpartsServlet, wird wiederum als Attribut
		 * zurückgegeben, und wir geben es also als Resultat zurück. 
		 */
		Object interpartsServletObject = null;
		// The "get" marker asks the included servlet to return itself in this attribute, as doGet
		// and doPost do.
		httpServletRequest.setAttribute("interpartsserver.intern.instance", "get"); 
		javax.servlet.RequestDispatcher requestDispatcher 
			= servlet.getServletConfig().getServletContext().getRequestDispatcher(interpartsServletUrl);
		try {
			// If the URL names nothing, the dispatcher is null. That exception, any cast failure,
			// and any exception from the include are swallowed by the empty catch, and the check
			// below turns them into a ServletException.
			requestDispatcher.include(httpServletRequest, httpServletResponse);
			interpartsServletObject = httpServletRequest.getAttribute("interpartsserver.intern.instance");
			String range = ((InterpartsServlet) interpartsServletObject).getCurrentRange(httpServletRequest);
			// Printed to leave a trace in the logs
			System.out.println("InterpartsServlet.getInstance(): CurrentRange="+range);
		}
		catch (Exception e) {}
		// If the target did not answer, the attribute still holds the "get" string and fails the
		// instanceof test.
		if (interpartsServletObject == null || !(interpartsServletObject instanceof InterpartsServlet))
			{throw new ServletException ("Interparts Servlet not found");}
		return (InterpartsServlet) interpartsServletObject;
		}

	/*
	 * Generalized method to log in from Java servlets, 
	 * no matter who is logged in now.
	 * 
	 * This works from within javax.servlet.Servlet.doGet and doPost
	 * Example:
	 * ========
	 * InterpartsServlet.doLogin("/Quamefen/admin", this, httpServletRequest, httpServletResponse,
	 *     queryName, passwordParameter, randomString, md5String);
	 */
	public static boolean doLogin (
		String interpartsServletUrl, 
		javax.servlet.Servlet servlet,  
		HttpServletRequest httpServletRequest, 
		HttpServletResponse httpServletResponse,
		String queryName, String passwordParameter, String randomString, String md5String)
		throws ServletException
		{
		InterpartsServlet interpartsServlet = 
			getInstance(interpartsServletUrl, servlet, httpServletRequest, httpServletResponse);
		// A static method of this class can reach the private dispatcher field of the instance it
		// found.
		return interpartsServlet.m_serverDispatcherInterface.doLogin
			(httpServletRequest, httpServletResponse, queryName, passwordParameter, randomString, md5String);
		}

	/*
	 * Generalized method to initialize database transactions in Java servlets, 
	 * no matter who is logged in now.
	 * 
	 * This works from within javax.servlet.Servlet.doGet and doPost
	 * Example:
	 * ========
	 * InterpartsServlet.initDatabaseManager("/Quamefen/admin", this, httpServletRequest, httpServletResponse);
	 */
	public static void initDatabaseManager(
		String interpartsServletUrl, 
		javax.servlet.Servlet servlet, 
		HttpServletRequest httpServletRequest, 
		HttpServletResponse httpServletResponse)
		throws ServletException
	{
		InterpartsServlet interpartsServlet = 
			getInstance(interpartsServletUrl, servlet, httpServletRequest, httpServletResponse);
		interpartsServlet.m_serverDispatcherInterface.initDatabaseManager(httpServletRequest, httpServletResponse);
	}
	
	/*
	 * Generalized method to finish database transactions in Java servlets, 
	 * no matter who is logged in now.
	 * 
	 * This works from within javax.servlet.Servlet.doGet and doPost
	 * Example:
	 * ========
	 * InterpartsServlet.finishDatabaseManager("/Quamefen/admin", this, httpServletRequest, httpServletResponse);
	 */
	public static void finishDatabaseManager(
		String interpartsServletUrl, 
		javax.servlet.Servlet servlet, 
		HttpServletRequest httpServletRequest, 
		HttpServletResponse httpServletResponse)
		throws ServletException
	{
		InterpartsServlet interpartsServlet = 
			getInstance(interpartsServletUrl, servlet, httpServletRequest, httpServletResponse);
		interpartsServlet.m_serverDispatcherInterface.finishDatabaseManager(httpServletRequest, httpServletResponse);
	}
	/**
	 * A class lookup that throws <code>NoClassDefFoundError</code> instead of
	 * <code>ClassNotFoundException</code> if the class cannot be found.
	 *
	 * @param className  the name of the class to look-up
	 *
	 * @exception  NoClassDefFoundError  if the class cannot be found
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException exception)
		{
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}
} // InterpartsServlet-class
