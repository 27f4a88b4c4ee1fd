/*
 * Answers a request whose query parameter lists template-set names separated by commas. For each
 * name it writes a leadin, then one filled row template per database result row, then a leadout.
 * The four template maps come from the InterpartsServer, and each template is filled from the
 * request parameters and the configurator. Row templates also receive the current row through
 * setResponderVariables. Database work runs inside a transaction that is started before any output
 * and finished in the finally block, whether building succeeds or fails.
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
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Responds with HTML built from the configured query templates.
 */
public class HtmlResponder extends Responder {

  private static final Logger logger = Logger.getLogger(HtmlResponder.class);

  protected InterpartsServer m_interpartsServer;
  protected DatabaseManager m_databaseManager;
  protected Properties m_queryTemplates;
  protected Properties m_leadinTemplates;
  protected Properties m_rowTemplates;
  protected Properties m_leadoutTemplates;
  protected PrintWriter m_printWriter;

  public HtmlResponder(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Server server) {
    super(httpServletRequest, httpServletResponse, server);
    m_interpartsServer = (InterpartsServer) m_server;
    m_databaseManager = m_interpartsServer.getDatabaseManager();
    m_queryTemplates = m_interpartsServer.m_htmlQueries;
    m_leadinTemplates = m_interpartsServer.m_htmlLeadins;
    m_rowTemplates = m_interpartsServer.m_htmlRows;
    m_leadoutTemplates = m_interpartsServer.m_htmlLeadouts;
  }

  /**
   * Responds with HTML built from the configured query templates.
   *
   * @throws Exception
   */
  protected void respond() throws Exception {
    try {
      String queryParameter = m_httpServletRequest.getParameter("query");
      if (queryParameter == null) {
        throw new RuntimeException("Call with parameter query= required.");
      }

      // database part
      m_databaseManager.startTransaction();

      // page head
      m_httpServletResponse.setContentType("text/html");
      // Output starts only after the transaction has begun. buildHtml writes through this shared
      // writer.
      m_printWriter = new PrintWriter(startOutputStream(true, true));
      buildHtml(queryParameter);
      m_printWriter.close();
    } catch (Exception exc) {
      logger.error(exc, exc);
      // The exception is logged here and also propagated to the caller.
      throw exc;
    } finally {
      try {
        // A failure while finishing is only logged, so it cannot replace an exception already
        // being thrown from the try block.
        m_databaseManager.finishTransaction();
      } catch (Exception exc) {
        logger.error(exc, exc);
      }
    }
  }

  private void buildHtml(String queryParameter) {
    // For query=a,b, set "a" is written completely and flushed before set "b" is looked up.
    String[] queries = StringUtil.split(queryParameter, ",");
    for (int queriesIndex = 0; queriesIndex < queries.length; queriesIndex++) {
      String queriesPart = queries[queriesIndex];

      String queryTemplate = (String) m_queryTemplates.get(queriesPart);
      String leadinTemplate = (String) m_leadinTemplates.get(queriesPart);
      String rowTemplate = (String) m_rowTemplates.get(queriesPart);
      String leadoutTemplate = (String) m_leadoutTemplates.get(queriesPart);
      if (queryTemplate == null ||
        leadinTemplate == null ||
        rowTemplate == null ||
        leadoutTemplate == null) {
        // All four templates must exist for each name. Sets earlier in the list have already been
        // printed and flushed, so the client may receive partial HTML before this exception.
        throw new RuntimeException(
          "Call with parameter query=" + queryParameter + " not in complete properties-file (part " +
            queriesPart + ").");
      }

      // leadin
      Template leadinFiller = new Template(leadinTemplate, new ParameterContainer(m_httpServletRequest, m_configurator));
      m_printWriter.println(leadinFiller.fill());

      Template queryFiller = new Template(queryTemplate, new ParameterContainer(m_httpServletRequest, m_configurator));

      // body
      RowContainer rowContainer = new ResultSetRowContainer(m_databaseManager, queryFiller);
      while (rowContainer.hasNext()) {
        Row row = rowContainer.nextRow();

        // generate actual results for this row
        ParameterContainer parameterContainer = new ParameterContainer(m_httpServletRequest, m_configurator);
        parameterContainer.setResponderVariables(row);

        Template rowFiller = new Template(rowTemplate, parameterContainer);
        m_printWriter.println(rowFiller.fill());
      }

      // leadout
      Template leadoutFiller = new Template(leadoutTemplate, new ParameterContainer(m_httpServletRequest, m_configurator));
      m_printWriter.println(leadoutFiller.fill());

      // Flushing per set sends finished sections to the client before the next query runs.
      m_printWriter.flush();
    }
  }

}
