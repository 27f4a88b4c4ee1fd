package com.quamefen.interpartsserver3;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/** Output of the file that is also used for logging with Log4j. It is
 *  returned with the MIME type text/plain.
 */
class LogResponder extends StreamResponder {
	
	private static final Logger log = Logger.getLogger(LogResponder.class);

    public LogResponder(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, ServerDispatcher serverDispatcher) {
    	super(httpServletRequest, httpServletResponse, serverDispatcher);
    }
 

	protected void respond() throws IOException {
		// The log is available in administration mode only.
		// Otherwise nothing is returned.
		if (m_serverDispatcher.allowedAdministration(m_httpServletRequest)) {
			if (m_serverDispatcher.m_logFileName != null) {
				File file = new File(m_serverDispatcher.m_logFileName);
				output(file, "text/plain");
			}
		}
	}
}
