/*
 * Prepares a request for later handling by exposing the dispatcher's servlet under one attribute
 * name on both the request and its session.
 */
package com.quamefen.interpartsserver3;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

class ServerResponder extends Responder {

    private final static Logger logger = Logger.getLogger(ServerResponder.class);

    public ServerResponder(HttpServletRequest _req,
                           HttpServletResponse _res,
                           ServerDispatcher _serverDispatcher) {
        super(_req, _res, _serverDispatcher);
    }

    protected void respond()
            throws Exception {
        // getSession(true) creates a session if none exists, so the session attribute below always
        // has a place to go.
        HttpSession session = m_httpServletRequest.getSession(true);
        m_httpServletRequest.setAttribute("interpartsserver.servlet", m_serverDispatcher.m_interpartsServlet);
        session.setAttribute("interpartsserver.servlet", m_serverDispatcher.m_interpartsServlet);
    }

}
