package com.quamefen.interpartsserver3;

import javax.servlet.http.HttpServletResponse;

/**
 * Streams the log file named by the ServerDispatcher back to the caller.
 */
class LogResponder 
	extends StreamResponder
	{
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(classForName("com.quamefen.interpartsserver3.LogResponder")); //$NON-NLS-1$

	/**
	 * Constructor, calles constructor in StreamResponder.
	 *  
	 * @param httpServletRequest The request from a browser
	 * @param httpServletResponse The response to be returned to a browser
	 * @param serverDispatcher the ServerDispatcher this is part of.
	 */
	public LogResponder
		(
			javax.servlet.http.HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse,
			ServerDispatcher serverDispatcher)
		{
		super(httpServletRequest, httpServletResponse, serverDispatcher);
		}

	/**
	 * Sends back the contents of the logfile, if the call was authorized as needing 
	 * administrative rights by the ServerDispatcher, no more and no less.
	 */
	protected void respond() throws java.io.IOException 
		{
		// Both conditions must hold. Otherwise nothing is written and no error status is set.
		if (
			m_serverDispatcher.allowedAdministration(m_httpServletRequest)
			&& (m_serverDispatcher.m_logFileName != null))
			{
			output(new java.io.File(m_serverDispatcher.m_logFileName), "text/plain"); //$NON-NLS-1$
			}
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
	
	}
