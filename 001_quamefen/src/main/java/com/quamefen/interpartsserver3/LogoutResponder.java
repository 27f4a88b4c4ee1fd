package com.quamefen.interpartsserver3;

import java.util.Enumeration;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This responder does the logout
 * It receives the control from the Server instance.
 */
public class LogoutResponder extends Responder
	{
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(classForName("com.quamefen.interpartsserver3.LogoutResponder")); //$NON-NLS-1$
	
	/*
	 * 
	 * Server that this LogoutResponder belongs to
	 */
	protected InterpartsServer m_interpartsServer;

	/**
	 * Constructor, just calls constructor in Responder.
	 * <p>
	 * @param httpServletRequest The request from the browser.
	 * @param httpServletResponse The response to be sent to the browser.
	 * @param server The server that generated the responder.
	 */
	public LogoutResponder(
		javax.servlet.http.HttpServletRequest httpServletRequest,
		HttpServletResponse httpServletResponse,
		Server server)
		{
		super(httpServletRequest, httpServletResponse, server);
		m_interpartsServer = ((InterpartsServer) m_server);
		}
	/**
	 * Removes the interparts session attributes and redirects to the
	 * page given by the forward parameter.
	 */
	protected void respond() throws Exception
		{
		try
			{
			// logout
			HttpSession session = m_httpServletRequest.getSession(false);
			if (session != null)
			    {
			    Enumeration attNamesEnum = session.getAttributeNames();
			    while (attNamesEnum.hasMoreElements()) 
			        {
			        String attName = (String) attNamesEnum.nextElement();
			        // Only attributes with these prefixes are removed; all other session
			        // attributes remain. "interpartsserver." is the prefix LoginResponder uses for
			        // query columns.
			        if (
			        		(attName.startsWith("interpartsserver."))
			        		||(attName.startsWith("ip_"))
			        	) 
			            {
			            session.removeAttribute(attName);
			            }
			        }
				}
			
			logger.info ("Logged out.");
			String webAppBase = m_serverDispatcher.getWebAppBase(m_httpServletRequest);
			String location = webAppBase + (m_httpServletRequest.getParameter("forward") == null ? "" : m_httpServletRequest.getParameter("forward"));
			// The forward target is kept only when its origin matches that of the web app base.
			// For example, base "/app" and forward "/x" give "/app/x", both with origin "".
			// Otherwise the redirect falls back to the base.
			if (!originOf(location).equals(originOf(webAppBase)))
				{
				location = webAppBase;
				}
			m_httpServletResponse.sendRedirect(location);
			} // Try
		catch (Exception exc)
			{
			logger.error(exc, exc);
			}
		} // respond
	/**
	 * Returns the scheme and authority part of a URL, or an empty string
	 * for a URL without them.
	 */
	private static String originOf(String url)
	{
		int i = 0;
		while (i < url.length() && "/?#\\:".indexOf(url.charAt(i)) == -1) i++;
		int start = (i < url.length() && url.charAt(i) == ':') ? i + 1 : 0;
		if (url.length() >= start + 2
			&& "/\\".indexOf(url.charAt(start)) != -1
			&& "/\\".indexOf(url.charAt(start + 1)) != -1)
		{
			int end = start + 2;
			while (end < url.length() && "/?#\\".indexOf(url.charAt(end)) == -1) end++;
			return url.substring(0, end);
		}
		// Without an authority, only the scheme with its colon is returned, or "" if there is no
		// scheme.
		return url.substring(0, start);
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
	} // LogoutResponder
