/*
 * Answers an HTTP request with XML built from named database queries, all run inside one database
 * transaction. The comma-separated query parameter picks templates from the server's query
 * properties, and each result row becomes an element under a data root. Without a join parameter
 * each query gets its own sibling element; with one, rows of each later query are nested under
 * matching rows of the query before it. buildRow turns one row into an element, and the join path
 * recurses through buildRecursiveJoinXml.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.dataconnect.DatabaseManager;
import com.quamefen.dataconnect.ParameterContainer;
import com.quamefen.dataconnect.ResultSetRowContainer;
import com.quamefen.dataconnect.Row;
import com.quamefen.dataconnect.RowContainer;
import com.quamefen.dataconnect.Template;
import com.quamefen.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XmlResponder extends Responder {

  private static final Logger logger = Logger.getLogger(XmlResponder.class);

  /**
   * Field initializers run after the superclass constructor returns, so these see the m_server
   * that constructor left and derive the database manager and query templates from it.
   */
  protected InterpartsServer m_interpartsServer = (InterpartsServer) m_server;
  protected DatabaseManager  m_databaseManager  = m_interpartsServer.getDatabaseManager();
  protected Properties       m_queryTemplates   = m_interpartsServer.m_xmlQueries;

  protected Document         m_document;

  public XmlResponder(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Server server) {
    super(httpServletRequest, httpServletResponse, server);
  }

  protected void respond() throws Exception {
    try {
      String queryParameter = m_httpServletRequest.getParameter("query");
      if (queryParameter == null) {
        throw new RuntimeException("Call with parameter query= required.");
      }

      String joinParameter = m_httpServletRequest.getParameter("join");

      // One transaction spans every query of the request; the finally block calls
      // finishTransaction on every path out of this try.
      m_databaseManager.startTransaction();

      m_httpServletResponse.setContentType("text/xml");
      OutputStream outputStream = startOutputStream(true, true);
      OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF8");

      Element dataElement = DocumentHelper.createElement("data");
      // An empty join parameter counts as missing and selects the flat layout.
      if (joinParameter == null || joinParameter.equals("")) {
        buildUnionXml(dataElement, queryParameter);
      } else {
        buildJoinXml(dataElement, queryParameter, joinParameter);
      }
      // The whole tree is built before anything is written, so an exception while querying writes
      // no XML.
      m_document = DocumentHelper.createDocument(dataElement);
      try {
        // Write errors are swallowed here; the writer is still closed afterwards.
        m_document.write(outputStreamWriter);
        outputStreamWriter.flush();
      } catch (IOException exc) {
        // ignore
      }
      outputStreamWriter.close();

    } catch (Exception exc) {
      logger.error(exc, exc);
    } finally {
      try {
        m_databaseManager.finishTransaction();
      } catch (Exception exc) {
        logger.error(exc, exc);
      }
    }
  }

  /**
   * Flat layout: query=a,b yields data/a/row elements followed by data/b/row elements, so each
   * query name must be usable as an XML element name.
   */
  private void buildUnionXml(Element dataElement, String queryParameter) {
    String[] queries = StringUtil.split(queryParameter, ",");
    for (int queriesIndex = 0; queriesIndex < queries.length; queriesIndex++) {
      String queriesPart = queries[queriesIndex];
      Element queriesPartElement = dataElement.addElement(queriesPart);

      String queryTemplate = (String) m_queryTemplates.get(queriesPart);
      if (queryTemplate == null) {
        throw new RuntimeException("Call with parameter query=" + queryParameter + " not in complete properties-file (part " + queriesPart + ").");
      }

      Template template = new Template(queryTemplate, new ParameterContainer(m_httpServletRequest, m_configurator));
      RowContainer rowContainer = new ResultSetRowContainer(m_databaseManager, template);
      while (rowContainer.hasNext()) {
        Row row = rowContainer.nextRow();
        buildRow(queriesPartElement, row);
      }
    }
  }

  /**
   * Adds one row element with a child per column, named after the column, and returns it so joined
   * rows can nest inside. Null and empty values get no child, so a column can be absent from some
   * rows.
   */
  private Element buildRow(Element queriesPartElement, Row row) {
    String[] columnNames = row.getRowContainer().getColumnNames();
    Element rowElement = queriesPartElement.addElement("row");
    for (int columnNamesIndex = 0; columnNamesIndex < columnNames.length; columnNamesIndex++) {
      String columnName = columnNames[columnNamesIndex];
      String value = row.getString(columnName);
      if (value != null && !value.equals("")) {
        Element columnNameElement = rowElement.addElement(columnName);
        columnNameElement.addText(value);
      }
    }
    return rowElement;
  }

  /**
   * Example: query=orders,items with join=id:order_id puts every items row whose order_id equals
   * an orders row's id inside that row, giving data/orders/row/items/row. Join entry i is
   * parentColumn:childColumn and links query i to query i+1.
   */
  private void buildJoinXml(Element dataElement, String queryParameter, String joinParameter) {
    String[] queries = StringUtil.split(queryParameter, ",");
    String[] joins = StringUtil.split(joinParameter, ",");
    String[][] splitedJoins = new String[joins.length][2];
    if (queries.length != joins.length + 1) {
      throw new RuntimeException("Number of join parameter needs to be one less of query parameter.");
    }
    for (int joinsIndex = 0; joinsIndex < joins.length; joinsIndex++) {
      String[] split = StringUtil.split(joins[joinsIndex], ":");
      if (split.length != 2) {
        throw new RuntimeException("A join part needs exactly one colon: " + joins[joinsIndex]);
      }
      splitedJoins[joinsIndex] = split;
    }

    // Every query is run before output is built; only the first query's rows drive the top level.
    RowContainer[] rowContainers = new RowContainer[queries.length];
    for (int queriesIndex = 0; queriesIndex < queries.length; queriesIndex++) {
      String queriesPart = queries[queriesIndex];

      String queryTemplate = (String) m_queryTemplates.get(queriesPart);
      if (queryTemplate == null) {
        throw new RuntimeException("Call with parameter query=" + queryParameter + " not in complete properties-file (part " + queriesPart + ").");
      }

      Template template = new Template(queryTemplate, new ParameterContainer(m_httpServletRequest, m_configurator));
      RowContainer rowContainer = new ResultSetRowContainer(m_databaseManager, template);
      rowContainers[queriesIndex] = rowContainer;
    }

    Element queriesPartElement = dataElement.addElement(queries[0]);
    while (rowContainers[0].hasNext()) {
      Row row = rowContainers[0].nextRow();
      Element rowElement = buildRow(queriesPartElement, row);
      buildRecursiveJoinXml(rowElement, row, queries, rowContainers, splitedJoins, 0);
    }
  }

  /**
   * Handles join level joinsIndex: scans all rows of query joinsIndex+1, nests each row matching
   * the parent row, then recurses one level deeper for it, stopping once joinsIndex reaches the
   * number of joins.
   */
  private void buildRecursiveJoinXml(Element parentElement, Row parentRow, final String[] queries,
      final RowContainer[] rowContainers, final String[][] splitedJoins, final int joinsIndex) {
    if (joinsIndex < splitedJoins.length) {
      RowContainer rowContainer = rowContainers[joinsIndex + 1];
      // The child container is rewound for each parent row, so work grows with the product of the
      // row counts.
      rowContainer.resetPosition();
      Element queriesPartElement = null;
      while (rowContainer.hasNext()) {
        Row row = rowContainer.nextRow();
        // Values compare as strings; a parent with a null join value matches nothing.
        if (parentRow.getString(splitedJoins[joinsIndex][0]) != null
            && parentRow.getString(splitedJoins[joinsIndex][0]).equals(row.getString(splitedJoins[joinsIndex][1]))) {
          // Created on the first match only, so a parent without matches gets no empty child
          // element.
          if (queriesPartElement == null) {
            queriesPartElement = parentElement.addElement(queries[joinsIndex + 1]);
          }
          Element rowElement = buildRow(queriesPartElement, row);
          buildRecursiveJoinXml(rowElement, row, queries, rowContainers, splitedJoins, joinsIndex + 1);
        }
      }
    }
  }

}
