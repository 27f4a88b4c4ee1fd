/*
 * Base for responders that each answer one servlet request. It keeps the request, the response,
 * the dispatcher and, when given, the server and its configuration, and it chooses a compressor
 * from the client's Accept-Encoding header. Subclasses implement respond and call
 * startOutputStream, which wraps the servlet stream in the chosen compressor and then in the
 * dispatcher's encryptor. Each wrapper is built reflectively from a class with an OutputStream
 * constructor. Helpers add optional text and attributes to dom4j elements and work out a content
 * type from a file name.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.util.Configurator;
import com.quamefen.util.StringUtil;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Superklasse voor alle Responders (antwoord-genereerders).
 */
abstract class Responder {
    
    private final static Logger logger = Logger.getLogger(Responder.responderClass == null 
        ? ( responderClass = loadClass( "com.quamefen.interpartsserver3.Responder" ) )
        : Responder.responderClass);
            
    /**
     * Parameter-type list holding only OutputStream, used to find the one-argument constructor of
     * the compressor and encryptor classes.
     */
    private final static Class[] RESPONDER_OUTPUT = new Class[]{ ( Responder.outputStreamClass == null 
        ? ( outputStreamClass = loadClass( "java.io.OutputStream" ) )
        : Responder.outputStreamClass ) };

    /** Het servlet-request */
    protected HttpServletRequest m_httpServletRequest;
    /** Het servlet-response */
    protected HttpServletResponse m_httpServletResponse;
    /** De server-dispatcher. */
    protected ServerDispatcher m_serverDispatcher;
    /** De server. */
    protected Server m_server;
    /** De configuratie. */
    protected Configurator m_configurator;
    /** De compressie-methode van de respons-data. */
    protected String m_compressor;
    /** De OutputStream naar de client */ 
    private OutputStream m_servletOutputStream, m_compressedOutputStream, m_outputStream;

    /**
     * Delegates first so the compressor is chosen, then records the server; the other constructor
     * leaves m_server and m_configurator null.
     */
    Responder( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Server server ) {
        this( httpServletRequest, httpServletResponse, server.m_serverDispatcher );
        m_server = server;
        m_configurator = server.m_configurator;
    }
    
    Responder( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, ServerDispatcher serverDispatcher ) {
        m_httpServletRequest = httpServletRequest;
        m_httpServletResponse = httpServletResponse;
        m_serverDispatcher = serverDispatcher;             
        // The first entry, lowercased, that is a key of the dispatcher's compressor map wins. With
        // "GZIP,deflate" and both keys present, m_compressor becomes "gzip". If nothing matches,
        // it stays null and output goes out uncompressed.
        String acceptEncoding =  m_httpServletRequest.getHeader( "Accept-Encoding" );
        String[] contentEncodings = StringUtil.split( acceptEncoding, "," );
        for( int x = 0; x < contentEncodings.length; x++ ){
            String contentEncoding = contentEncodings[ x ];
            if( contentEncoding != null && ! contentEncoding.equals( "" ) ) {
                String testedCompressor = contentEncoding.toLowerCase();
                if( m_serverDispatcher.m_compressorMap.containsKey( testedCompressor ) ){
                    m_compressor = testedCompressor;
                    break;
                }
            }
        }
    }
    
    /**
     * Deze methode moet de responder implementeren.
     */
    protected abstract void respond() throws Throwable;
    
    /**
     * Geef de response.
     */
    HttpServletResponse getHttpServletResponse(){
        return( m_httpServletResponse );
    }
    
    void setContentType( String contentType ){
        m_httpServletResponse.setContentType( contentType );
    }
    
    /**
     * The chain runs servlet stream, then compressor, then encryptor, so data is compressed before
     * it is encrypted. A failure in getOutputStream is dropped, which leaves the streams null.
     * Each wrapper that fails to build is logged and skipped, and the previous stream stays in
     * use.
     */
    OutputStream startOutputStream( boolean compressed, boolean encrypted ){        
        try {
            m_servletOutputStream = m_httpServletResponse.getOutputStream();
        } catch( IOException exc ) {
        }
        m_compressedOutputStream = m_servletOutputStream;
        m_outputStream = m_servletOutputStream;
        if( compressed && m_compressor != null ){
            try {
                // The class needs a public constructor taking an OutputStream and must extend
                // FilterOutputStream; otherwise the exception lands in the catch below.
                m_compressedOutputStream = (FilterOutputStream) ( (Class) m_serverDispatcher.m_compressorMap.get( m_compressor ) )
                    .getConstructor( RESPONDER_OUTPUT ).newInstance( new Object[]{ m_servletOutputStream } );
                m_httpServletResponse.setHeader( "Content-Encoding", m_compressor );
                m_outputStream = m_compressedOutputStream;
            } catch( Exception exc ) {
                logger.error( exc );
            }
        }
        if( encrypted && m_serverDispatcher.m_encryptor != null ){
            try {
                m_outputStream = (FilterOutputStream) m_serverDispatcher.m_encryptor
                    .getConstructor( RESPONDER_OUTPUT ).newInstance( new Object[]{ m_compressedOutputStream } );
                // setHeader replaces the compressor's name, so when encryption succeeds the
                // response reports "encrypted" as its encoding.
                m_httpServletResponse.setHeader( "Content-Encoding", "encrypted" );
            } catch( Exception exc ) {
                logger.error( exc );
            }
        }
        return m_outputStream;
    }

    protected void addText( Element element, String content ){
        if( content != null )
            element.addText( content );
    }
    
    protected void addAttribute( Element element, String attributeKey, String attributeValue ){
        if( attributeKey != null && attributeValue != null ) {
            element.addAttribute( attributeKey, attributeValue );
        }
    }
    
    /**
     * Example: "Report.PDF" gives the extension "pdf", which is looked up in the dispatcher's
     * content-type map. If it is absent, the server is asked with "application/pdf" as the
     * default. A name without a dot asks the server with "application/octetstream". Without a
     * server, the result is null unless the map holds the extension.
     */
    protected String giveContentType( String filename, InputStream in ){      
        String contenttype = null;
		int pos = filename.lastIndexOf( "." );
		if( pos == -1 ){
            if( contenttype == null && m_server != null ) {
                contenttype = m_server.giveMimeType( filename, in, "application/octetstream" );
            }
		} else {
			String extention = filename.substring( pos + 1 ).toLowerCase();
            contenttype = (String) m_serverDispatcher.m_contentTypeMap.get( extention );
            if( contenttype == null && m_server != null ) {
                contenttype = m_server.giveMimeType( filename, in, "application/" + extention );
            }
		}
        return( contenttype );
    }
    
    static Class responderClass;
    static Class outputStreamClass;
    /**
     * Turns a missing class into NoClassDefFoundError, an Error, so static initialization fails
     * without a checked catch.
     */
    static Class loadClass( String className ){
        try{
            return Class.forName( className );
        } catch( ClassNotFoundException e ){
            throw( new NoClassDefFoundError( e.getMessage() ) );
        }
    }
}
