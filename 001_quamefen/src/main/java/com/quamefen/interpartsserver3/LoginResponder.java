package com.quamefen.interpartsserver3;

import com.quamefen.dataconnect.DatabaseManager;
import com.quamefen.dataconnect.ResultSetRowContainer;
import com.quamefen.dataconnect.Row;
import com.quamefen.dataconnect.RowContainer;
import com.quamefen.dataconnect.Template;
import com.quamefen.util.StringUtil;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;

/**
 * This responder performs the login with a login query of the InterpartsServer
 * and writes a page that redirects the browser to the success, fail or error location.
 *
 * It receives the control from the Server instance.
 */
public class LoginResponder extends Responder
	{
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(classForName("com.quamefen.interpartsserver3.LoginResponder")); //$NON-NLS-1$

	/*
	 * 
	 * Server that this LoginResponder belongs to
	 */
	protected InterpartsServer m_interpartsServer;
	/*
	 * Databasemanager that provides the connection to the DB
	 */
	protected DatabaseManager m_databaseManager;
	/*
	 * Login query templates by query name.
	 */
	protected Properties m_queryTemplates;
	/*
	 * 
	 * Writer to write the output.
	 */
	protected PrintWriter m_printWriter;
	/*
	 * Locations to redirect to after a successful, failed or erroneous login
	 */
	public String m_loginSuccess = null;
	public String m_loginFail = null;
	public String m_loginError = null;

	protected Document m_document;
	/**
	 * Constructor, just calls constructor in Responder.
	 * <p>
	 * @param httpServletRequest The request from the browser.
	 * @param httpServletResponse The response to be sent to the browser.
	 * @param server The server that generated the responder.
	 */
	public LoginResponder(
		javax.servlet.http.HttpServletRequest httpServletRequest,
		HttpServletResponse httpServletResponse,
		Server server)
		{
		super(httpServletRequest, httpServletResponse, server);
		m_interpartsServer = ((InterpartsServer) m_server);
		m_databaseManager = m_interpartsServer.getDatabaseManager();
		m_queryTemplates = m_interpartsServer.m_loginQueries;
		m_loginSuccess = m_interpartsServer.m_loginSuccess;
		m_loginFail = m_interpartsServer.m_loginFail;
		m_loginError = m_interpartsServer.m_loginError;
		}
	/**
	 * Prepares the login query and the Template, executes the query, and writes 
	 * a page to the browser that redirects to the resulting location.
	 * <p>
	 */
	protected void respond() throws Exception
		{
		try
			{
			String result = null;
			// The content type is set before startOutputStream opens the output.
			m_httpServletResponse.setContentType("text/html"); //$NON-NLS-1$
			com.quamefen.dataconnect.ParameterContainer parameterContainer =
				new com.quamefen.dataconnect.ParameterContainer(m_httpServletRequest, m_configurator);
			try
				{
				// The writer comes first, so a failed start still sends the error redirect.
				m_printWriter = new PrintWriter(startOutputStream(true, true));

				m_databaseManager.startTransaction();

		
				String queryParameter = m_httpServletRequest.getParameter("query"); //$NON-NLS-1$
				if (queryParameter == null) { throw new RuntimeException("No Query Parameter given in HTTP call"); } //$NON-NLS-1$
				String queryTemplate = (String)m_queryTemplates.get(queryParameter);
				if (queryTemplate == null) {throw new RuntimeException ("Call with parameter query="+queryParameter+" not in properties-file.");} //$NON-NLS-1$ //$NON-NLS-2$
	
				Template template = new com.quamefen.dataconnect.Template(queryTemplate, parameterContainer);
				RowContainer rowContainer = new ResultSetRowContainer(m_databaseManager, template);
	
				// For all fields in the result, set session attributes.
				// If no row is returned, remove all these attributes!
				String[] columnNames = rowContainer.getColumnNames();
	            Row row = null;
				if (rowContainer.hasNext()) 
					{
					row = rowContainer.nextRow();
					renewSession();
					String fieldName = null;
					String field = null;
					for (int i = 0; i < columnNames.length; i++)
						{
						fieldName = columnNames[i];
						field = row.getString(fieldName);
						// Each column becomes a session attribute with the prefix. For example,
						// column USERID becomes "interpartsserver.USERID", which is one of the
						// prefixes LogoutResponder removes.
						m_httpServletRequest.getSession().setAttribute("interpartsserver." + fieldName, field); //$NON-NLS-1$
						}
					logger.info ("User logged in with query "+queryParameter);
					result = m_loginSuccess;
					}
				else
					{
					String fieldName = null;
					for (int i = 0; i < columnNames.length; i++)
						{
						fieldName = columnNames[i];
						// The same names are removed on failure, so a failed login clears the
						// attributes of an earlier successful one.
						m_httpServletRequest.getSession().removeAttribute("interpartsserver." + fieldName); //$NON-NLS-1$
						}
					result = m_loginFail;
					}
				} 
			catch (Exception exc)
				{
				logger.error(exc, exc);
				// Any exception during the query sends the browser to the error location.
				result = m_loginError;
				}

			// Guarantees a "?" so the appended "&key=value" pairs form a query string. For
			// example, "/fail.jsp" becomes "/fail.jsp?&query=login&...".
			if (result.indexOf("?") == -1) result = result + "?";
			// Put every query parameter back into the query-string: 
			Enumeration names = m_httpServletRequest.getParameterNames();
			while (names.hasMoreElements()) 
				{
				String key = (String)names.nextElement();
				if (key.toLowerCase().indexOf("password") != -1) continue; //$NON-NLS-1$
				// getParameter returns only the first value, so extra values of a multi-valued
				// parameter are not carried over.
				String value = m_httpServletRequest.getParameter(key);
				result += "&"+StringUtil.encodeForURL(key)+"="+StringUtil.encodeForURL(value);
				}
			// String.valueOf turns a missing responder variable into the text "null".
			result += "&"+StringUtil.encodeForURL("language")+"="+StringUtil.encodeForURL(String.valueOf(parameterContainer.getResponderVariable("guilocale"))); //$NON-NLS-1$ //$NON-NLS-2$
			result += "&"+StringUtil.encodeForURL("dataLanguage")+"="+StringUtil.encodeForURL(String.valueOf(parameterContainer.getResponderVariable("locale"))); //$NON-NLS-1$ //$NON-NLS-2$

			m_printWriter.println("<html>");
			m_printWriter.println("<head>");
			// The browser is redirected by script on page load. The target is encoded as a
			// JavaScript string.
			m_printWriter.println ("<body onload=\"self.location="+StringUtil.encodeForJSForASCIIOutput(result,false)+"\"></body>");
			m_printWriter.println("</html>");
			m_printWriter.close();
			} 
		catch (Exception exc)
			{
			logger.error(exc, exc);
			}
		finally
			{
			try
				{
				// Always runs, so the transaction is finished even when the query or the output
				// failed.
				m_databaseManager.finishTransaction();
				}
			catch (Exception exc) { logger.error(exc, exc); }
			} // finally
		} // respond
	/**
	 * Replaces the current session by a new one with the same attributes.
	 */
	private void renewSession()
		{
		HttpSession oldSession = m_httpServletRequest.getSession(false);
		if (oldSession == null) return;
		Map attributes = new HashMap();
		Enumeration attributeNames = oldSession.getAttributeNames();
		while (attributeNames.hasMoreElements())
			{
			String name = (String)attributeNames.nextElement();
			attributes.put(name, oldSession.getAttribute(name));
			}
		oldSession.invalidate();
		HttpSession newSession = m_httpServletRequest.getSession(true);
		for (Iterator it = attributes.entrySet().iterator(); it.hasNext();)
			{
			Map.Entry entry = (Map.Entry)it.next();
			newSession.setAttribute((String)entry.getKey(), entry.getValue());
			}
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
	} // LoginResponder
