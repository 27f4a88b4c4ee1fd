package com.quamefen.interpartsserver3;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * ActivateResponder handles calls to the ServerDispatcher to (re-)activate
 * the InterpartsServer addressed by the request.
 *
 */
public class ActivateResponder extends ServerDispatcherInfoResponder {
	private static final Logger logger = Logger.getLogger(
			ActivateResponder.class);

	/**
	 * Constructs an ActivateResponder object.
	 */
    public ActivateResponder(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, ServerDispatcher serverDispatcher) {
    	super(httpServletRequest, httpServletResponse, serverDispatcher);
    }

    /**
     * Verifies that administration is allowed and the password matches, and if so
     * activates the InterpartsServer of the request; then responds as the superclass.
     */
	public void respond() throws Throwable {
		String password = m_httpServletRequest.getParameter("password");
		
		// Activation needs both the administration check and the configured password; a request
		// without a password parameter never activates.
		if (m_serverDispatcher.allowedAdministration(m_httpServletRequest) && password != null && password.equals(m_serverDispatcher.m_password)) {	
			InterpartsServer interpartsServer = m_serverDispatcher.getInterpartsServer(m_httpServletRequest);
	
			String serverName = interpartsServer.getServerName();
	
			m_serverDispatcher.activate(interpartsServer);
		}

		
		// Runs whether or not activation happened, so a rejected request still gets the normal
		// info response.
		super.respond();
	}
}
