/*
 * Sends the resource named by the request's file parameter to the client. Its content type comes
 * from the Resource, and its bytes are copied unchanged to the servlet stream, without compression
 * or encryption.
 */
package com.quamefen.interpartsserver3;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import com.quamefen.util.Resource;

/**
 * Responder voor het verzenden van resources.
 */
class ResourceResponder extends Responder {
    
    private final static Logger logger = Logger.getLogger(ResourceResponder.resourceResponderClass == null 
        ? ( resourceResponderClass = loadClass( "com.quamefen.interpartsserver3.ResourceResponder" ) )
        : ResourceResponder.resourceResponderClass);
            
    /**
     * 16384 bytes per read.
     */
    private final static int MAX_PIPE_BUFFER_SIZE = 0x4000;
    
    public ResourceResponder( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Server server ){
        super( httpServletRequest, httpServletResponse, server );
    }

    public ResourceResponder( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, ServerDispatcher serverDispatcher ){
        super( httpServletRequest, httpServletResponse, serverDispatcher );
    }

    /* (non-Javadoc)
     * @see com.quamefen.interpartsserver3.Responder#respond()
     */
    protected void respond() throws IOException {
        Resource resource = new Resource( m_httpServletRequest.getParameter( "file" ) );
        setContentType( resource.getContentType() );
        InputStream inputStream = resource.getInputStream();
        try {
            // Passing false, false gives the plain servlet stream, so no Content-Encoding header
            // is set.
            stream( inputStream, startOutputStream( false, false ) );
        } finally {
            // The input is closed even when copying fails; the output stream is not closed here.
            inputStream.close();
        }
    }
    
    /**
     * Copies until read returns -1; a zero-byte read writes nothing and the loop continues.
     */
    private void stream( InputStream inputStream, OutputStream outputStream ) throws IOException {
        byte[] buffer = new byte[MAX_PIPE_BUFFER_SIZE];
        int readcount = inputStream.read( buffer );
        // A SocketException during the loop, such as a write after the client disconnects, ends
        // the copy without an error. Other IOExceptions, and any exception from the first read,
        // propagate.
        try {
            while( readcount != - 1 ){
                outputStream.write( buffer, 0, readcount );
                readcount = inputStream.read( buffer );
            }
        } catch ( SocketException exc ) {
        }
    }
    
    static Class resourceResponderClass;
    static Class loadClass( String className ){
        try{
            return Class.forName( className );
        } catch( ClassNotFoundException e ){
            throw( new NoClassDefFoundError( e.getMessage() ) );
        }
    }
}
