/*
 * Declares what a server dispatcher offers the servlet: its type, version and revision, and setup
 * from a ServletConfig and destroy. It also covers handling a request, and per-request lookups of
 * server names, the current server and range, configuration properties, the Configurator and
 * locales. Beyond that it declares server status queries, login with a chosen range and server,
 * and paired initDatabaseManager and finishDatabaseManager calls.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.util.Configurator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ServerDispatcherInterface {

    public String getServerType();

    public String getVersion();

    public String getRevision();

    public void init(ServletConfig _config)
            throws ServletException;

    /**
     * Callers must be ready for NoServerException as well as IOException when a request is
     * handled.
     */
    public void handle(HttpServletRequest request,
                       HttpServletResponse response)
            throws IOException, NoServerException;

    public ArrayList getServerNames(HttpServletRequest httpServletRequest);

    public String getCurrentServerName(HttpServletRequest httpServletRequest);

    public String getCurrentRange(HttpServletRequest httpServletRequest);

    public void destroy();

    public InterpartsServlet getServlet();

    /**
     * Like getConfigurator, this can throw NoServerException when no server applies to the
     * request.
     */
    public Properties getConfigProperties(HttpServletRequest httpServletRequest) throws NoServerException;

    public Configurator getConfigurator(HttpServletRequest httpServletRequest) throws NoServerException;

    public Locale getDataLocale(HttpServletRequest httpServletRequest);

    public Locale getGuiLocale(HttpServletRequest httpServletRequest);

    public boolean isActive(String serverName);

    /**
     * Reports unavailability by throwing; a normal return means the named server passed the check.
     */
    public void checkAvailability(String serverName)
            throws Throwable;

    public boolean doLogin(HttpServletRequest request,
                           HttpServletResponse response,
                           String userName,
                           String password,
                           String activeRange,
                           String activeServer)
            throws ServletException;

    public void initDatabaseManager(HttpServletRequest request,
                                    HttpServletResponse response) throws ServletException;

    public void finishDatabaseManager(HttpServletRequest request,
                                      HttpServletResponse response) throws ServletException;
}
