/*
 * Handles a login request by running a configured SQL template and answering with a small HTML
 * page that redirects the browser. The "query" request value selects a template from the server's
 * login queries. The first result row is copied column by column into session variables, and an
 * empty result clears those variables. The outcome picks the success, fail or error URL, to which
 * all request parameters and both locales are appended. The database work runs inside one
 * transaction, and the finally block calls finishTransaction on every path.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.dataconnect.DatabaseManager;
import com.quamefen.dataconnect.ParameterContainer;
import com.quamefen.dataconnect.ResultSetRowContainer;
import com.quamefen.dataconnect.Row;
import com.quamefen.dataconnect.RowContainer;
import com.quamefen.dataconnect.Template;
import com.quamefen.util.StringUtil;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Document;

public class LoginResponder extends Responder {
	
    private static final Logger log = Logger.getLogger(LoginResponder.class);

    protected InterpartsServer  m_interpartsServer;
	protected DatabaseManager   m_databaseManager;
	protected Properties        m_queryTemplates;
	protected PrintWriter       m_printWriter;
	/**
	 * Redirect targets copied from the server at construction; each must be non-null for respond
	 * to write a page, because indexOf is called on the chosen one.
	 */
	public    String            m_loginSuccess;
	public    String            m_loginFail;
	public    String            m_loginError;
	protected Document 			m_document;
    
    
    public LoginResponder(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Server server) {
    	super(httpServletRequest, httpServletResponse, server);
    	this.m_interpartsServer = (InterpartsServer)m_server;
        m_databaseManager = m_interpartsServer.getDatabaseManager();
        // Maps a query name to its SQL template text.
        m_queryTemplates = m_interpartsServer.m_loginQueries;
        m_loginSuccess = m_interpartsServer.m_loginSuccess;
        m_loginFail = m_interpartsServer.m_loginFail;
        m_loginError = m_interpartsServer.m_loginError;
    }


        /**
         * All database changes must be finished in one transaction.
         * When all database work is done the transaction is finished.
         */
        protected void respond() throws Exception {
                try {
                        this.m_httpServletResponse.setContentType("text/html");

                        String onloadURL = null;
                        // Built before the inner try, so its request, session and responder values
                        // are also available on the error path.
                        ParameterContainer parameterContainer = new ParameterContainer(m_httpServletRequest, this.m_configurator);
                        try {
                                // The writer comes first, so a failed start still sends the error redirect.
                                m_printWriter = new PrintWriter(startOutputStream(true, true));
                                m_databaseManager.startTransaction();

								// Read through the ParameterContainer rather than the raw request,
								// like every other request value in this method.
								String query = parameterContainer.getRequestVariable("query");
								if (query == null) {
									throw new RuntimeException("No Query Parameter given in HTTP call");
								}
                                String sqlQueryTemplate = (String)m_queryTemplates.get(query);
	                            if (sqlQueryTemplate == null) {
	                                throw new RuntimeException("Call with parameter query="+query+" not in properties-file.");
	                            }
	                            // The template draws its values from the same ParameterContainer
	                            // that holds the request values.
	                            Template template = new Template(sqlQueryTemplate, parameterContainer);
		                        RowContainer rowContainer = new ResultSetRowContainer(m_databaseManager, template);
		                        String[] columnNames = rowContainer.getColumnNames();
		                        // Only the first row matters: any row at all means success, and
		                        // further rows are never read.
		                        if (rowContainer.hasNext()) {
			                        Row row = rowContainer.nextRow();
			                        for (int i=0; i < columnNames.length; i++) {
			                            String columnName = columnNames[i];
			                            String value = row.getString(columnName);
			                            parameterContainer.setSessionVariable(columnName, value); // Database column name and session attribute name are equal
			                        }
								    log.info("User logged in with query "+query);
								    onloadURL = m_loginSuccess;
		                        }
		                        else {
				                    // Column names are known even when the query returned no rows,
				                    // so the same session variables can be cleared.
				                    for (int i=0; i < columnNames.length; i++) {
			                            String columnName = columnNames[i];
                                        parameterContainer.setSessionVariable(columnName, null); // this clears these session attributes from previous logins
				                    }
				                    onloadURL = m_loginFail;
		                        }
        		        
                                
	                        }
							catch(Exception exc) {
									log.error(exc, exc);
									// Any failure in the block, including a missing query name or
									// template, sends the user to the error URL instead of ending
									// the response.
									onloadURL = m_loginError;
					        }

                        // Ensures a "?" so that each parameter can be added with a leading "&":
                        // "login.jsp" becomes "login.jsp?&user=x", while "login.jsp?a=1" becomes
                        // "login.jsp?a=1&user=x".
                        if (onloadURL.indexOf("?") == -1) {
                        	onloadURL = onloadURL + "?";
                        }
                        
                        // Add all form fields plus query fields to url
                        Enumeration parameterNames = m_httpServletRequest.getParameterNames();
						while (parameterNames.hasMoreElements()) {
							String name = (String)parameterNames.nextElement();
							// Each request parameter name is added once, with the value the
							// ParameterContainer reports; both name and value are URL-encoded.
							String value = parameterContainer.getRequestVariable(name);
							onloadURL += "&" + StringUtil.encodeForURL(name) + "=" + StringUtil.encodeForURL(value);
						}
                        
                        // Add locales
		                onloadURL += "&" + StringUtil.encodeForURL("language") + "=" + StringUtil.encodeForURL(String.valueOf(parameterContainer.getResponderVariable("guilocale")));
		                onloadURL += "&" + StringUtil.encodeForURL("dataLanguage") + "=" + StringUtil.encodeForURL(String.valueOf(parameterContainer.getResponderVariable("locale")));

						m_printWriter.println("<html>");
						m_printWriter.println("<head>");
			            // Assigning self.location in onload makes the browser go to the built URL
			            // as soon as the page loads.
			            m_printWriter.println("<body onload=\"self.location="+StringUtil.encodeForJSForASCIIOutput(onloadURL, false)+"\"></body>");
	            		m_printWriter.println("</html>");


       		            // Closing flushes the page into the output stream opened by
       		            // startOutputStream.
       		            m_printWriter.close();
                }
                catch (Exception e) {
                        // Reached only if building the URL or page fails; the exception is only
                        // logged.
                        log.error(e, e);
                }
                finally {
                        try {
                                // Runs whether or not startTransaction was reached; its own
                                // exception is only logged, so it cannot replace the response.
                                m_databaseManager.finishTransaction();
                        }
                        catch(Exception e) {
                                log.error(e, e);
                        }
                }

        }


}
