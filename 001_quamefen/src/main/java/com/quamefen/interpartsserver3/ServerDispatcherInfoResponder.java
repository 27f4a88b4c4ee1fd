/*
 * Builds an HTML status page for the server dispatcher: a lead-in, any problem text from the
 * servlet, environment details, and the server the requesting client uses. When the request is
 * allowed administration, it adds the configuration, the log, and per-range forms for restarting
 * or activating servers. It then lists every configured server with its status and ends with a
 * summary. The alive flag is built up across that loop and turns false only when a currently
 * active server has a startup error or fails its availability check. All output goes through one
 * PrintWriter wrapped by HtmlInfo, flushed after each section and closed at the end.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.util.HtmlInfo;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

class ServerDispatcherInfoResponder extends Responder {

    private final static Logger logger = Logger.getLogger(ServerDispatcherInfoResponder.class);

    public ServerDispatcherInfoResponder(HttpServletRequest _req,
                                         HttpServletResponse _res,
                                         ServerDispatcher _serverDispatcher) {
        super(_req, _res, _serverDispatcher);
    }

    /**
     * main respond method.
     *
     * @throws Throwable on any error
     */
    public void respond() throws Throwable {

        // Decides whether the configuration, log and ranges sections appear, and whether the Info
        // links lead to real info pages.
        boolean allInfo = m_serverDispatcher.allowedAdministration(m_httpServletRequest);

        m_httpServletResponse.setContentType("text/html");
        PrintWriter writer = new PrintWriter(m_httpServletResponse.getOutputStream());
        HtmlInfo obj = new HtmlInfo(writer);
        obj.showLeadin(m_serverDispatcher.getServerType(),
                       m_serverDispatcher.getVersion(),
                       m_serverDispatcher.getRevision());
        // The servlet's problem writer holds text gathered elsewhere; the problem block is shown
        // only when that text is non-empty.
        String problem = m_serverDispatcher.getServlet().m_problemStringWriter.toString();
        if (problem.length() > 0) {
            obj.showProblem(problem);
        }

        obj.showHeader("Environment", 2);
        // Uptime is in whole seconds, because integer division truncates: 90500 ms since startup
        // prints as 90.
        long running = (new Date().getTime() - m_serverDispatcher.m_startupDate.getTime()) / 1000;
        obj.showValue("Startup Date",
                      m_serverDispatcher.m_startupDate + " (running for " + running + " seconds)");

        // freeMemory is measured within the heap currently allocated (totalMemory), not against
        // the maximum heap the JVM could grow to.
        long freemem = Runtime.getRuntime().freeMemory();
        long totalmem = Runtime.getRuntime().totalMemory();
        obj.showLine(String.valueOf(freemem) + " of " + totalmem + " bytes available");

        obj.showServletContainer(m_serverDispatcher.getServlet());
        obj.showRequestInformation(m_httpServletRequest);

        obj.showHeader("Client's Server Use", 3);
        // A null result means no server is chosen for this request, so the else branch prints a
        // fixed line instead of a name.
        InterpartsServer server = m_serverDispatcher.getInterpartsServer(m_httpServletRequest);
        if (server != null) {
            String serverName = server.getServerName();
            String link;
            // Only administrators get an Info link next to the server name; others see the bold
            // name alone.
            if (allInfo) {
                link = "<b>" + serverName + "</b> " +
                        "<a href=\"server?command=info&server=" + serverName + "\">Info</a>";
            } else {
                link = "<b>" + serverName + "</b>";
            }
            obj.showLine(link);
        } else {
            obj.showLine("No client uses no current server");
        }


        // Sends the public part of the page before the admin-only sections are built.
        writer.flush();

        if (allInfo) {
            obj.showHeader("Configuration", 2);
            obj.showSettings(m_serverDispatcher.m_configurator);
            obj.showLog();
            writer.flush();
        }

        if (allInfo) {
            obj.showHeader("Ranges", 2);
            // Ranges follow the order of m_rangeNames, and each name is expected to map to an
            // ArrayList of server names in m_rangesMap.
            for (int i = 0; i < m_serverDispatcher.m_rangeNames.size(); i++) {
                String rangeName = (String) m_serverDispatcher.m_rangeNames.get(i);
                obj.showHeader(rangeName, 3);

                ArrayList serverNames = (ArrayList) m_serverDispatcher.m_rangesMap.get(rangeName);
                for (int j = 0; j < serverNames.size(); j++) {
                    String serverName = (String) serverNames.get(j);
                    boolean isActive = m_serverDispatcher.isActive(serverName);

                    // Each server gets its own form whose ids are built from the server name; a
                    // button writes restart or activate into the hidden command field and then
                    // submits it with the password and server name. Activate is disabled for the
                    // server that is already active.
                    String link =
                            "<form method=\"post\" action=\"server\" id=\"form-" + serverName + "\">" +
                            "<b>" + serverName + "</b> " +
                            "<a href=\"server?command=info&server=" + serverName + "\">Info</a> " +
                            "<input type=\"text\" name=\"password\">" +
                            "<input type=\"hidden\" name=\"command\" id=\"command-" + serverName + "\">" +
                            "<input type=\"hidden\" name=\"server\" value=\"" + serverName + "\">" +
                            "<input type=\"button\" value=\"Restart\" onclick=\"document.getElementById('command-" + serverName + "').value='restart'; document.getElementById('form-" + serverName + "').submit();\">" +
                            "<input type=\"button\" value=\"Activate\"" +
                            (
                            isActive
                            ?
                            " disabled=\"true\"" :
                            " onclick=\"document.getElementById('command-" + serverName + "').value='activate'; document.getElementById('form-" + serverName + "').submit();\"") + ">" +
                            (isActive ? " <b>active</b>" : "") +
                            "</form>";

                    obj.showLine(link);
                    writer.flush();
                }


            }
            writer.flush();
        }
        obj.showHeader("Servers", 2);
        // Starts true and can only be switched off by the server loop, so a page with no servers
        // reports the system as alive.
        boolean alive = true;
        for (int i = 0; i < m_serverDispatcher.m_serverNames.size(); i++) {
            String name = (String) m_serverDispatcher.m_serverNames.get(i);
            InterpartsServer s = (InterpartsServer) m_serverDispatcher.m_serverMap.get(name);
            obj.showHeader(name, 3);
            // A name with no entry in m_serverMap prints "Server not set" and does not affect the
            // alive flag.
            if (s == null) {
                obj.showLine("<b><font color=\"#FF2020\">Server not set</font></b>");
            } else {

                String link;
                // Without administration rights the status link points to a no-op target.
                if (allInfo)
                    link = "server?command=info&server=" + name;
                else
                    link = "javascript:;";

                boolean isActive = m_serverDispatcher.isActive(name);

                obj.showValue("Server Name", s.getServerName());
                obj.showValue("Class Name", s.getClass().getName());
                obj.showValue("Server Type", s.getServerType());
                obj.showValue("Version",
                              s.getVersion() + " - Revision " + s.getRevision());
                String status;
                // A startup error takes precedence, and checkAvailability is not called for that
                // server.
                Throwable t = s.getStartupError();
                if (t != null) {
                    status = "<a href=\"" + link + "\"><b><font color=" +
                            "\"#FF2020\">" +
                            "Error on Startup"
                            + "</font></b></a>";
                    // Failing servers that are not active leave alive unchanged; only an active
                    // one turns it false.
                    alive = alive && !isActive;
                } else {
                    try {
                        // Any Throwable thrown here is shown as "Not running" rather than ending
                        // the page.
                        s.checkAvailability();
                        status = "<a href=\"" + link + "\"><b><font color=" +
                                "\"#A0D600\">" +
                                "Running"
                                + "</font></b></a>";
                    } catch (Throwable t2) {
                        status = "<a href=\"" + link + "\"><b><font color=" +
                                "\"#FF2020\">" +
                                "Not running"
                                + "</font></b></a>";
                        alive = alive && !isActive;
                    }
                }
                obj.showLine(status);
            }
            writer.flush();
        }
        writer.flush();
        obj.showHeader("Summary", 2);
        String status;
        // Green "alive" only when no active server showed a startup error or failed its check;
        // otherwise red "needs maintenance".
        if (alive) {
            status = "<table>" +
                    "<tr height=\"40\"><td width=\"40\" bgcolor=\"#A0D600\">&nbsp;</td><td><b><font color=\"#A0D600\">&nbsp;System is alive</font></b></td></tr>" +
                    "</table>";
        } else {
            status = "<table>" +
                    "<tr height=\"40\"><td width=\"40\" bgcolor=\"#FF2020\">&nbsp;</td><td><b><font color=\"#FF2020\">&nbsp;System needs maintenance</font></b></td></tr>" +
                    "</table>";
        }
        obj.showLine(status);
        obj.showLeadout();
        // Closing the writer also closes the response output stream, so nothing can be written
        // after this point.
        writer.close();
    }


}
