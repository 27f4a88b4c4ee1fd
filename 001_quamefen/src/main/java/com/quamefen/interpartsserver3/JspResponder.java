package com.quamefen.interpartsserver3;

import com.quamefen.dataconnect.DatabaseManager;

import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

/**
 * This responder deals with the communication between InterpartsServer
 * and a Java Server Page when working in a dynamic way. 
 * This happens when the JavaServer Page handles the communication itself together
 * with a java-class on the server.
 *
 * The mapping of the query parameter to the URL of the JSP has to be in the
 * JSP mappings of the InterpartsServer.
 *
 * It receives the control from the Server instance.
 */
public class JspResponder extends Responder
	{
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(classForName("com.quamefen.interpartsserver3.JspResponder")); //$NON-NLS-1$

	/*
	 * 
	 * Server that this JspResponder belongs to
	 */
	protected InterpartsServer m_interpartsServer;
	/*
	 * Databasemanager that provides the connection to the DB
	 */
	protected DatabaseManager m_databaseManager;
	/*
	 * Mappings for simple query names.
	 * 
	 * There must for each string query parameter a corresponding entry
	 * to map the query-string to the URL of the jsp.
	 * 
	 */
	protected Properties m_jspMappings;
	
	/**
	 * Constructor, just calls constructor in Responder.
	 * <p>
	 * @param httpServletRequest The request from the browser.
	 * @param httpServletResponse The response to be sent to the browser.
	 * @param server The server that generated the responder.
	 */
	public JspResponder
		(
		javax.servlet.http.HttpServletRequest httpServletRequest,
		HttpServletResponse httpServletResponse,
		Server server)
		{
		super (httpServletRequest, httpServletResponse, server);
		// The server must be an InterpartsServer; otherwise the constructor throws
		// ClassCastException.
		m_interpartsServer = ((InterpartsServer) m_server);
		m_databaseManager = m_interpartsServer.getDatabaseManager();
		m_jspMappings = m_interpartsServer.m_jspMappings;
		}

	/**
	 * Forwards to or includes the JSP mapped for the query parameter,
	 * within a database transaction.
	 * <p>
	 */
	protected void respond() throws Exception
		{
		try
			{
			// The transaction starts before the parameter checks. The finally block must therefore
			// finish it even when the query is missing or unmapped.
			m_databaseManager.startTransaction();

			String queryParameter = m_httpServletRequest.getParameter("query");
			// This and the next two failures are caught below, logged and answered with an
			// error status.
			if (queryParameter == null) { throw new RuntimeException("No Query Parameter given in HTTP call"); } //$NON-NLS-1$
			String jspMapping = (String)m_jspMappings.get(queryParameter);
			if (jspMapping == null) 
				{throw new RuntimeException ("JSP-mapping not found for "+queryParameter);}
					
				// Get the requestDispatcher for the JSP-url
			ServletConfig servletConfig = m_serverDispatcher.m_interpartsServlet.getServletConfig();
			ServletContext servletContext = servletConfig.getServletContext();
			RequestDispatcher requestDispatcher = servletContext.getRequestDispatcher(jspMapping);
			if (requestDispatcher == null)  
				{throw new RuntimeException ("JSP mapped URL not found.");}

			// FORWARDING
			String handling = m_httpServletRequest.getParameter("handling");
			// Only the exact value "forward" forwards. Any other value, or none, includes the JSP.
			if ("forward".equals(handling))  
				{
				logger.info ("Forwarding to "+jspMapping);
				requestDispatcher.forward(m_httpServletRequest, m_httpServletResponse);
				}
			else // no parameter at all is done with include.
				{
				logger.info ("Including "+jspMapping);
				requestDispatcher.include(m_httpServletRequest, m_httpServletResponse);
				}
			}
		catch (Exception exc)
		    {
		    // Exceptions are logged and, if still possible, answered with an error status.
		    logger.error(exc, exc);
		    if (!m_httpServletResponse.isCommitted())
		    	{ m_httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); }
		    }
		finally
			{
			try
				{
				// Runs after forward or include has returned, so the JSP has executed inside the
				// transaction.
				m_databaseManager.finishTransaction();
				}
			catch (Exception exc) { logger.error(exc, exc); }
			} // finally
		} // respond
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
	} // class JspResponder
