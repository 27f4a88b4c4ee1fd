/*
 * Writes a diagnostic HTML page for developers. It shows server type, version and revision, any
 * startup error, the environment, configuration paths, the registered responders and the settings.
 * Output is flushed before the availability check, so the sections already built reach the client
 * before the check runs. The check runs only when startup succeeded, and any Throwable it raises
 * is caught and shown on the page. Exceptions from building the page are logged and not rethrown,
 * so a failure can leave the page cut off.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.util.HtmlInfo;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Responds with general server and version information.
 * Produces kind of overview for developer.
 */
class InfoResponder extends Responder {

  private static final Logger logger = Logger.getLogger(InfoResponder.class);

  public InfoResponder(HttpServletRequest request, HttpServletResponse response, Server server) {
    super(request, response, server);
  }

  /**
   * Responds with general server and version information.
   * Produces kind of overview for developer.
   *
   * @throws Exception
   */
  protected void respond() throws Exception {
    try {
      m_httpServletResponse.setContentType("text/html");
      // Writes straight to the servlet output stream, and this writer is the only sink used.
      PrintWriter printWriter = new PrintWriter(m_httpServletResponse.getOutputStream());
      HtmlInfo htmlInfo = new HtmlInfo(printWriter);
      htmlInfo.showLeadin(m_server.getServerType(), m_server.getVersion(), m_server.getRevision());

      if (m_server.m_startupError != null) {
        htmlInfo.showException("Error on Startup", m_server.m_startupError);
      }

      htmlInfo.showHeader("Environment", 2);

      // general information
      htmlInfo.showServletContainer(m_server.m_httpServlet);
      htmlInfo.showRequestInformation(m_httpServletRequest);
      htmlInfo.showServerState(m_server.m_serverName,
        m_server.m_serverDispatcher.getWebAppBase(m_httpServletRequest),
        m_server.m_startupDate,
        m_compressor);

      htmlInfo.showHeader("Configuration", 2);

      // config file information
      htmlInfo.showValue("Config File", m_server.m_configFile.toString());
      htmlInfo.showValue("Directory Base", m_server.m_serverDispatcher.m_directoryBaseFile.toString());

      htmlInfo.showHeader("Responders", 3);

      // responders
      htmlInfo.showResponders(m_server.m_responderNames, m_server.m_responderClassMap);

      // configuration information
      htmlInfo.showSettings(m_server.m_configurator);

      // Sends everything written so far before checkAvailability, which may take time or fail.
      printWriter.flush();

      // run availability checks
      if (m_server.m_startupError == null) {
        // all ok in startup ... perform tests
        Throwable checkError = null;
        try {
          // Catching Throwable instead of Exception lets errors from the check also appear on the
          // page.
          m_server.checkAvailability();
        } catch (Throwable throwable) {
          checkError = throwable;
        }
        // checkError stays null when the check passes, so what is shown in that case depends on
        // HtmlInfo.
        htmlInfo.showException("Error while running", checkError);
      }

      htmlInfo.showLeadout();
      printWriter.close();
    } catch (Exception exc) {
      logger.error(exc, exc);
    }
  }

}
