package com.quamefen.interpartsserver3;

import com.quamefen.dataconnect.DatabaseManager;

import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class JspResponder extends Responder {
	
	private static final Logger log = Logger.getLogger(JspResponder.class);

    protected InterpartsServer  m_interpartsServer;
	protected DatabaseManager   m_databaseManager;
	protected Properties        m_jspMappings;
	protected Properties        m_jspHandlings;
    
    
    public JspResponder(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Server server) {
    	super(httpServletRequest, httpServletResponse, server);
    	this.m_interpartsServer = (InterpartsServer)m_server;
        m_databaseManager = m_interpartsServer.getDatabaseManager();
        m_jspMappings = m_interpartsServer.m_jspMappings;
        m_jspHandlings = m_interpartsServer.m_jspHandlings;
    }




	/**
     * All database changes must be finished in one transaction.
     * When all database work is done the transaction is finished.
     */
	protected void respond() throws Exception {
			try {
				m_databaseManager.startTransaction();
				
				String query = m_httpServletRequest.getParameter("query");
				if (query == null) {
					throw new RuntimeException("No Query Parameter given in HTTP call");
				}
	        	
				String jspMappingString = (String)m_jspMappings.get(query);
				if (jspMappingString == null) {
					throw new RuntimeException("JSP-mapping not found for "+query);
				}
				
				String jspHandlingString = (String)m_jspHandlings.get(query);
				ServletConfig servletConfig = m_serverDispatcher.m_interpartsServlet.getServletConfig();
				ServletContext servletContext = servletConfig.getServletContext();
				RequestDispatcher requestDispatcher  = servletContext.getRequestDispatcher(jspMappingString);
				if (requestDispatcher == null) {
					throw new RuntimeException("JSP mapped URL not found.");
				}
				
				// The handling parameter is optional for calling the jsp. It may be in the parameter list. If it's not there, we will
				// use what we've been told, and if that is not specific enough, we include.
				String handlingString = m_httpServletRequest.getParameter("handling");
				Boolean isForward = determineHandlingIsForward(handlingString);
				if (isForward == null) {
					isForward = determineHandlingIsForward(jspHandlingString);
				}
				if (Boolean.TRUE.equals(isForward)) {
					log.info("Forwarding to "+jspMappingString);
					requestDispatcher.forward(m_httpServletRequest, m_httpServletResponse);
				}
				else {
			        log.info("Including "+jspMappingString);
			    	requestDispatcher.include(m_httpServletRequest, m_httpServletResponse);

				}
			}
			catch(Exception exc) {
				log.error(exc, exc);
				throw exc;
			}
			finally {
				try {
					m_databaseManager.finishTransaction();
				}
				catch(Exception e) {
					log.error(e, e);
				}
			}
     }



	/** Determine from String option if it's forward, include, or undetermined. Returns Boolean(true|false) or null
	 */
	private Boolean determineHandlingIsForward(String handlingString) {
		if ("forward".equalsIgnoreCase(handlingString)) {
			return Boolean.TRUE;
		}
		else if ("include".equalsIgnoreCase(handlingString)) {
			return Boolean.FALSE;
		}
		return null;
	}


}
