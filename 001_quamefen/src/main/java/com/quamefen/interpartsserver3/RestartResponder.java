/*
 * Restarts the interparts server chosen for the request, but only when administration is allowed
 * from that request and the password parameter equals the dispatcher's password. It then sends its
 * parent's response in every case.
 */
package com.quamefen.interpartsserver3;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Herstart een server na controle van het wachtwoord.
 */
public class RestartResponder extends ServerDispatcherInfoResponder {
    
    private final static Logger logger = Logger.getLogger(RestartResponder.restartResponderClass == null 
        ? ( restartResponderClass = loadClass( "com.quamefen.interpartsserver3.RestartResponder" ) )
        : RestartResponder.restartResponderClass);
            
    public RestartResponder( HttpServletRequest request, HttpServletResponse response, ServerDispatcher serverDispatcher ) {
        super( request, response, serverDispatcher );
    }

    /**
     * @see com.quamefen.interpartsserver3.Responder#respond()
     */
    public void respond() throws Throwable {        
        String password = m_httpServletRequest.getParameter( "password" );
        // A missing password parameter never matches, so no restart is tried and no exception is
        // thrown.
        if( m_serverDispatcher.allowedAdministration( m_httpServletRequest ) && password != null && password.equals( m_serverDispatcher.m_password ) ) {
            InterpartsServer interpartsServer = m_serverDispatcher.getInterpartsServer( m_httpServletRequest );
            interpartsServer.getServerName(); 
            m_serverDispatcher.restart( interpartsServer );
        }
        // Runs whether or not a restart happened, so a failed check still gets the parent's
        // response.
        super.respond();
    }
    
    static Class restartResponderClass;
    static Class loadClass( String className ){
        try{
            return Class.forName( className );
        } catch( ClassNotFoundException e ){
            throw( new NoClassDefFoundError( e.getMessage() ) );
        }
    }
}
