package com.quamefen.interpartsserver3;

import com.quamefen.util.HtmlInfo;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This responder generates an information page about the Server.
 */
class InfoResponder extends Responder {
	/** A Logger for this class. */
    private static final Logger logger = Logger.getLogger(InfoResponder.class);

    /**
     * Constructor.
     * @param request   Request that is being fulfilled by this responder
     * @param response   Response that will reach client
     * @param server   Server to be served by this responder
     */
    public InfoResponder(HttpServletRequest request, HttpServletResponse response, Server server) {
        super(request, response, server);
    }
    
    
    /**
     * This method generates the result document.
     * @throws Exception on error while responding
     */
    protected void respond() throws Exception {
        // Make sure all will be caught and logged.
        try {
            // Request is text/html, so tell this to the client.
            m_httpServletResponse.setContentType("text/html");
            // Get a PrintWriter on the servletOutputStream.
            PrintWriter printWriter = new PrintWriter(m_httpServletResponse.getOutputStream());
            // Start generating with an opening statement.
            HtmlInfo htmlInfo = new HtmlInfo(printWriter);
            htmlInfo.showLeadin(m_server.getServerType(), m_server.getVersion(), m_server.getRevision());
            // If there has been an error on initialization, show it.
            if (m_server.m_startupError != null) {
                htmlInfo.showException("Error on Startup", m_server.m_startupError);
            }
            // Environment Information.
            // Tell what this servlet is running in.
            htmlInfo.showHeader("Environment", 2);
            htmlInfo.showServletContainer(m_server.m_httpServlet);
            // Retrieve and show information about the httpServletRequest. 
            htmlInfo.showRequestInformation(m_httpServletRequest);
            // Show information about this Server. 
            htmlInfo.showServerState(m_server.m_serverName, m_server.m_serverDispatcher.getWebAppBase(m_httpServletRequest), m_server.m_startupDate, m_compressor);
            // Configuration Information.
            htmlInfo.showHeader("Configuration", 2);
            // Show the name of the config file.
            htmlInfo.showValue("Config File", m_server.m_configFile.toString());
            // Show the base directory used for relative pathnames.
            htmlInfo.showValue("Directory Base", m_server.m_serverDispatcher.m_directoryBaseFile.toString());
            // Show information about the responders.
            htmlInfo.showHeader("Responders", 3);
            htmlInfo.showResponders(m_server.m_responderNames, m_server.m_responderClassMap);
            // Show information about configuration files.
            htmlInfo.showSettings(m_server.m_configurator);
            // Flush the information shown till now.
            printWriter.flush();
            // Check whether the execution of this servlet produced any errors.
            // Only check when no error on initialization.
            if (m_server.m_startupError == null) {
                // Test whether this servlet will run on this Server.
                // And catch any Exceptions.
                Throwable checkError = null;
                try {
                    m_server.checkAvailability();
                } catch (Throwable throwable) {
                    checkError = throwable;
                }
                htmlInfo.showException("Error while running", checkError);
            }
            // Close any tags that were left open, and close the stream.
            htmlInfo.showLeadout();
            printWriter.close();
        } catch (Exception exc) {
            logger.error(exc, exc);
        }
    }
    
}
