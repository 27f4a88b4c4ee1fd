/*
 * Serves a protected HTTP export that runs named SQL templates from the server's retrieve
 * properties and sends their rows as a UTF-8 XML download. respond checks the password and client
 * address, opens a transaction and runs the optional prequery. It then either places each named
 * query's rows side by side under the root data element (union) or nests each query's rows inside
 * the matching rows of the previous query (join). Both paths build rows with buildRow, all queries
 * use the same DatabaseManager inside one transaction, and the finally block closes that
 * transaction.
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

//
// Ausgabe der Strukturen als XML

  public class RetrieveResponder extends Responder {
  /**
   * The Class object is loaded by name on first use and cached in retrieveResponderClass; a
   * missing class surfaces as NoClassDefFoundError from loadClass.
   */
  private static final Logger logger      = Logger.getLogger(RetrieveResponder.retrieveResponderClass == null
                                            ? (retrieveResponderClass = loadClass("com.quamefen.interpartsserver3.RetrieveResponder"))
                                            : RetrieveResponder.retrieveResponderClass);
  /**
   * Instance initializers run after the Responder constructor returns, so these fields read
   * m_server as that constructor left it; the cast throws ClassCastException for any other Server
   * type.
   */
  protected InterpartsServer  m_interpartsServer = (InterpartsServer)m_server;
  protected DatabaseManager   m_databaseManager  = m_interpartsServer.getDatabaseManager();
  protected String            m_prequeryTemplate = m_interpartsServer.m_retrievePrequery;
  protected Properties        m_queryTemplates   = m_interpartsServer.m_retrieveQueries;
  /**
   * Address mask that respond passes to the dispatcher's allowedAccess check.
   */
  protected String[][]        m_retrieveAccessMask;
  protected String            m_retrievePassword;
  protected Document          m_document;


  public RetrieveResponder( HttpServletRequest  httpServletRequest
                          , HttpServletResponse httpServletResponse
                          , Server              server) {
    super( httpServletRequest, httpServletResponse, server);

//
// Parameter

    m_retrievePassword   = m_interpartsServer.m_retrievePassword;

//
// Retrieve

    m_retrieveAccessMask = m_interpartsServer.m_retrieveAccessMask;

  }

  /**
   * Order matters: access is checked before any database work, the transaction opens before the
   * prequery and the main queries, and the content headers are set before startOutputStream is
   * called.
   */
  protected void respond( ) throws Exception {

//
// Zugriff nur mit korrektem Passwort UND erlaubter Adresse

    String requestedPassword = m_httpServletRequest.getParameter("password");
    // Access needs a configured, non-empty password equal to the request's password parameter plus
    // an allowed client address; an absent parameter gives null, which never equals the configured
    // value.
    if (m_retrievePassword == null || m_retrievePassword.equals("") || !m_retrievePassword.equals(requestedPassword)
        || !m_serverDispatcher.allowedAccess( m_httpServletRequest, m_retrieveAccessMask)) {
      logger.warn("Unauthorized access to RetrieveResponder");
      m_httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN, "Access not allowed");
      // Returning here skips the try, so no transaction is started or finished for rejected
      // requests.
      return;
    }

//
// Output starten

    try {
      String queryParameter = m_httpServletRequest.getParameter("query");
      if (queryParameter == null) {
        // The outer catch below handles this, so a missing query parameter is only logged and no
        // XML is written.
        throw new RuntimeException("Call with parameter query= required.");
      }
      // An absent or empty join parameter selects union output.
      String joinParameter = m_httpServletRequest.getParameter("join");

//
// Transaktion: Beginn

      m_databaseManager.startTransaction();

      // The prequery runs only if configured; at most its first row is read and handed to
      // setFixedResponderVariables, and its container is destroyed before the main queries start.
      if (m_prequeryTemplate != null) {
        ParameterContainer parameterContainer = new ParameterContainer(m_httpServletRequest, m_configurator);
        Template           template           = new Template(m_prequeryTemplate, parameterContainer);
        RowContainer       rowContainer       = new ResultSetRowContainer(m_databaseManager, template);
        Row                row                = rowContainer.nextRow();
        if (row != null) {
          parameterContainer.setFixedResponderVariables(row);
        }
        rowContainer.destroy();
      }

      m_httpServletResponse.setContentType("text/xml");
      m_httpServletResponse.setHeader("Content-Disposition", "attachment; filename=data.xml;");

      OutputStream      outputStream = startOutputStream( true, true);
      OutputStreamWriter out          = new OutputStreamWriter(outputStream, "UTF8");

//
// Union oder Join

      Element data = DocumentHelper.createElement("data");
      // For example query=a,b gives data with sibling a and b elements, while query=a,b&join=x:y
      // nests matching b rows inside each a row.
      if (joinParameter == null || joinParameter.equals("")) {
        buildUnionXml(data, queryParameter);
      }
      else {
        buildJoinXml(data, queryParameter, joinParameter);
      }

      // The whole tree is built in memory before anything is serialized.
      m_document = DocumentHelper.createDocument(data);

      try {
        m_document.write( out);
        out.flush();
      }
      catch ( IOException e) {
      }

      out.close();

    }
    catch ( Exception exc) {
      // Any failure after the access check, including the missing-query and join-format errors,
      // ends here as a log entry.
      logger.error( exc, exc);
    }
    finally {

//
// Transaktion: Ende

      try {
        // Runs for every request that passed the access check, whether or not the queries
        // succeeded.
        m_databaseManager.finishTransaction();
      }
      catch ( Exception exc) {
        logger.error( exc, exc);
      }

    }
  }


//
// Union - Anfang

  private void buildUnionXml( Element data, String queryParameter) {


    // Each comma-separated name becomes a child of data holding one row element per result row; a
    // name absent from the retrieve properties throws after its element was already added.
    String[] queries = StringUtil.split( queryParameter, ",");
    for (int queriesIndex = 0;
             queriesIndex < queries.length;
             queriesIndex++
        ) {
      String queriesPart = queries[queriesIndex];
      Element queriesPartElement = data.addElement(queriesPart);
      String queryTemplate = (String)m_queryTemplates.get(queriesPart);
      if (queryTemplate == null) {
        throw new RuntimeException("Call with parameter query="+queryParameter+" not in complete properties-file (part "+queriesPart+").");
      }
      // Each query gets a fresh ParameterContainer built from the same request and configurator.
      Template     template     = new Template( queryTemplate, new ParameterContainer(m_httpServletRequest, m_configurator));
      RowContainer rowContainer = new ResultSetRowContainer( m_databaseManager, template);
      while (rowContainer.hasNext()) {
        Row row = rowContainer.nextRow();
        buildRow( queriesPartElement, row);
      }
    }
  }

  /**
   * Adds one row element with a child per column, named after that column; null or empty values
   * get no child, so an all-empty row gives an empty row element. Returns the row element so the
   * join code can nest rows inside it.
   */
  private Element buildRow( Element queriesPartElement, Row row) {
    String[]  columnNames = row.getRowContainer().getColumnNames();
    Element rowElement = queriesPartElement.addElement("row");
    for (int columnNamesIndex = 0;
             columnNamesIndex < columnNames.length;
             columnNamesIndex++
        ) {
      String columnName = columnNames[columnNamesIndex];
      String value      = row.getString(columnName);
      if (value != null && !value.equals("")) {
        Element columnNameElement = rowElement.addElement(columnName);
        columnNameElement.addText(value);
      }
    }
    return rowElement;
  }

//
// Union - Ende
// Join - Anfang

  private void buildJoinXml( Element data, String queryParameter, String joinParameter) {

    // Join specs are parent:child column pairs, and join i links query i to query i+1, hence one
    // fewer join than queries. For query=a,b,c&join=id:aid,id:bid a b row goes under an a row when
    // a.id equals b.aid, and a c row under a b row when b.id equals c.bid.
    String[] queries = StringUtil.split( queryParameter, ",");
    String[] joins  = StringUtil.split( joinParameter, ",");
    String[][] splitedJoins  = new String[joins.length][2];
    if (queries.length != joins.length + 1)
    {
      throw new RuntimeException("Number of join parameter needs to be one less of query parameter.");
    }
    for (int joinsIndex = 0;
             joinsIndex < joins.length;
             joinsIndex++
        ) {
      String[] split = StringUtil.split(joins[joinsIndex],":");
      if (split.length != 2) {
        throw new RuntimeException("A join part needs exactly one colon: "+joins[joinsIndex]);
      }
      splitedJoins[joinsIndex] = split;
    }

    // All queries are opened up front so that the nested loops can rewind and rescan their
    // containers.
    RowContainer[] rowContainers = new RowContainer[queries.length];
    for (int queriesIndex = 0;
             queriesIndex < queries.length;
             queriesIndex++
        ) {
      String queriesPart = queries[queriesIndex];
      String queryTemplate = (String)m_queryTemplates.get(queriesPart);
      if (queryTemplate == null) {
        throw new RuntimeException("Call with parameter query="+queryParameter+" not in complete properties-file (part "+queriesPart+").");
      }
      Template     template     = new Template( queryTemplate, new ParameterContainer(m_httpServletRequest, m_configurator));
      RowContainer rowContainer = new ResultSetRowContainer( m_databaseManager, template);
      rowContainers[queriesIndex] = rowContainer;
    }

    // Only the first query yields top-level rows; every other query appears only nested under a
    // matching parent row.
    Element queriesPartElement = data.addElement(queries[0]);
    while (rowContainers[0].hasNext()) {
      Row     row        = rowContainers[0].nextRow();
      Element rowElement = buildRow( queriesPartElement, row);
      buildRecursiveJoinXml( rowElement, row, queries, rowContainers, splitedJoins, 0);
    }
  }

  /**
   * Nested-loop join: for each parent row the next query's container is rewound and scanned in
   * full, so the work grows with the product of the row counts along the chain. Recursion stops
   * once joinsIndex reaches the number of joins. The child group element is created on the first
   * match only, so a parent without matches gets no empty group.
   */
  private void buildRecursiveJoinXml( Element parentElement, Row parentRow, String[] queries, RowContainer[] rowContainers, String[][] splitedJoins, int joinsIndex) {
    if (joinsIndex < splitedJoins.length) {
      RowContainer rowContainer = rowContainers[joinsIndex+1];
      rowContainer.resetPosition();

      Element queriesPartElement = null;
      while (rowContainer.hasNext()) {
        Row row = rowContainer.nextRow();
        // The parent's column value and the child's column value are compared as strings with
        // equals.
        if (parentRow.getString(splitedJoins[joinsIndex][0]).equals(row.getString(splitedJoins[joinsIndex][1]))) {
          if (queriesPartElement == null) {
            queriesPartElement = parentElement.addElement(queries[joinsIndex+1]);
          }
          Element rowElement  = buildRow( queriesPartElement, row);
          buildRecursiveJoinXml( rowElement, row, queries, rowContainers, splitedJoins, joinsIndex+1);
        }
      }
    }
  }

//
// Join - Ende
//

  // Klasse fuer den Logger, einmalig geladen
  static Class retrieveResponderClass;
  /**
   * Used by the static logger initializer; it turns the checked ClassNotFoundException into an
   * error so the call can sit in a field initializer.
   */
  static Class loadClass( String name) {
    try {
      return Class.forName( name);
    }
    catch( ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
