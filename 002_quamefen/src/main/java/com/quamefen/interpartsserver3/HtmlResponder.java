package com.quamefen.interpartsserver3;

import com.quamefen.dataconnect.DatabaseManager;
import com.quamefen.dataconnect.ParameterContainer;
import com.quamefen.dataconnect.ResultSetRowContainer;
import com.quamefen.dataconnect.Row;
import com.quamefen.dataconnect.RowContainer;
import com.quamefen.dataconnect.Template;
import com.quamefen.util.StringUtil;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/*
** This responder generates an html document.
*/
public class HtmlResponder extends Responder {
    protected InterpartsServer m_interpartsServer;
    protected DatabaseManager m_databaseManager;
    protected Properties m_queryTemplates;
    protected Properties m_leadinTemplates;
    protected Properties m_rowTemplates;
    protected Properties m_leadoutTemplates;
    protected String m_htmlCharset;
    protected PrintWriter m_printWriter;
    /** A Logger for this class. */
    private static final Logger logger = Logger.getLogger(HtmlResponder.class);

    
    /** Constructor. */
    public HtmlResponder(HttpServletRequest httpServletRequest,
                         HttpServletResponse httpServletResponse,
                         Server server) {
        super(httpServletRequest, httpServletResponse, server);
        m_interpartsServer = (InterpartsServer) m_server;
        m_databaseManager = m_interpartsServer.getDatabaseManager();
        m_queryTemplates = m_interpartsServer.m_htmlQueries;
        m_leadinTemplates = m_interpartsServer.m_htmlLeadins;
        m_rowTemplates = m_interpartsServer.m_htmlRows;
        m_leadoutTemplates = m_interpartsServer.m_htmlLeadouts;
        m_htmlCharset = m_interpartsServer.m_htmlCharset;
    }
    
    
    /** This method generates the result document. */
    protected void respond() throws Exception {
        // Get the queries-parameter (e.g., "query=a,b,c").
        try {
            String queryParameter = m_httpServletRequest.getParameter("query");
            // Check whether it has any value.
            if (queryParameter != null) {
                // Start a DataBaseManager transaction.
                m_databaseManager.startTransaction();
                // Get the OutputStream.
                OutputStream outputStream = startOutputStream(true, true);
                // Use given charset for the OutputStream.
                OutputStreamWriter writer;
                if (!"".equals(m_htmlCharset)) {
                    m_httpServletResponse.setContentType("text/html; charset=" + m_htmlCharset);
                    writer = new OutputStreamWriter(outputStream, m_htmlCharset);
                } else {
                    // Use default charset for the OutputStream.
                    m_httpServletResponse.setContentType("text/html");
                    writer = new OutputStreamWriter(outputStream);
                }
                m_printWriter = new PrintWriter(writer);
                // Perform queries and print the resulting data.
                buildHtml(queryParameter);
                // Close the PrintWriter when ready.
                m_printWriter.close();
            } else {
                // Throw exception if there is no query-parameter.
                throw new RuntimeException("Call with parameter query= required.");
            }
        } catch (Exception exc) {
            logger.error(exc, exc);
        } finally {
            // Finish the DataBaseManager transaction.
            try {
                m_databaseManager.finishTransaction();
            } catch (Exception exc) {
                logger.error(exc, exc);
            }            
        }
    }
    
    
    /** This method performs queries defined in properties and prints the result. */
    private void buildHtml(String queryParameter) {
        // Get the requested queries in an array (e.g., for query=a,b,c).
        String[] queries = StringUtil.split(queryParameter, ",");
        for (int queriesIndex = 0; queriesIndex < queries.length; queriesIndex++) {
            String queriesPart = queries[queriesIndex];
            // Get the query, leadin, rowframe and leadout
            // for this part of queriesParameter.
            String queryTemplate = (String) m_queryTemplates.get(queriesPart);
            String leadinTemplate = (String) m_leadinTemplates.get(queriesPart);
            String rowTemplate = (String) m_rowTemplates.get(queriesPart);
            String leadoutTemplate = (String) m_leadoutTemplates.get(queriesPart);
            // Check whether they're all present.
            if (queryTemplate != null &&
                leadinTemplate != null &&
                rowTemplate != null &&
                leadoutTemplate != null ) {
                // Construct leadin from template.
                Template template1 = new Template(leadinTemplate, new ParameterContainer(m_httpServletRequest, m_configurator));
                String result1 = template1.fill();
                m_printWriter.println(result1);
                // Construct result of query from template.
                Template template2 = new Template(queryTemplate, new ParameterContainer(m_httpServletRequest, m_configurator));
                RowContainer rowContainer = new ResultSetRowContainer(m_databaseManager, template2);
                // For each row:
                while (rowContainer.hasNext()) {
                    // Store the fetched values as pseudo variables
                    // enabling them for use within rowframe
                    Row row = rowContainer.nextRow();
                    // Connect the variables to the request
                    ParameterContainer parameterContainer = new ParameterContainer(m_httpServletRequest, m_configurator);
                    parameterContainer.setResponderVariables(row);
                    Template template3 = new Template(rowTemplate, parameterContainer);
                    String result3 = template3.fill();
                    m_printWriter.println(result3);
                }
                // Construct leadout from template.
                Template template4 = new Template(leadoutTemplate, new ParameterContainer(m_httpServletRequest, m_configurator));
                String result4 = template4.fill();
                m_printWriter.println(result4);
            } else {
                // At least one of the four templates is not present:
                // throw exception.
                throw new RuntimeException("Call with parameter query=" + queryParameter + " not in complete properties-file (part " + queriesPart + ").");
            }
            // Flush output, so that individual parts are sent as soon as they are ready.
            m_printWriter.flush();
        }
    }
    
}
