/*
 * Serves one search page per HTTP request inside a database transaction, leaving the page content
 * to subclasses through showPage, addToList and addToListWithNull. respond reads the query and
 * resultid parameters, opens the output writer, calls showPage and closes the writer. Subclasses
 * usually call initializeSearchResultContainer from showPage. It reuses or builds the per-session
 * SearchResultContainer and then moves its cursor to the requested query, result and to-path
 * position. The container is stored in the HTTP session under a key made from the result id, so
 * later requests with the same id page through the same result. buildTreePath and
 * buildHeaderDefinition turn rows into path strings and header lists.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.dataconnect.DatabaseManager;
import com.quamefen.dataconnect.ParameterContainer;
import com.quamefen.dataconnect.Row;
import com.quamefen.dataconnect.RowContainer;
import com.quamefen.dataconnect.SearchResultContainer;
import com.quamefen.util.StringUtil;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/***************************************************************************
 * Base responder for the search engine
 */
public abstract class SearchResponder extends Responder
{

  private static final Logger logger = Logger.getLogger(SearchResponder.class);

  protected static final String RESULT_ID_PREFACE = "searchresponder.result.";

  /**
   * Search settings are copied from the InterpartsServer when the responder is created, so each
   * request sees the server's current configuration.
   */
  protected InterpartsServer m_interpartsServer = ((InterpartsServer)m_server);
  protected DatabaseManager m_databaseManager = m_interpartsServer.getDatabaseManager();
  protected PrintWriter m_printWriter;
  protected Properties m_queryTemplates = m_interpartsServer.m_searchQueries;
  protected Properties m_toPathQueryTemplates = m_interpartsServer.m_searchToPathQueries;
  protected Properties m_actualPathQueryTemplates = m_interpartsServer.m_searchActualPathQueries;
  protected Properties m_tabledefs = m_interpartsServer.m_searchTabledefs;
  protected Properties m_tabledefQueries = m_interpartsServer.m_tabledefQueries;
  protected String m_defaultToPathQueryTemplate = m_interpartsServer.m_searchDefaultToPathQuery;
  protected String m_defaultActualPathQueryTemplate = m_interpartsServer.m_searchDefaultActualPathQuery;
  protected boolean m_searchMultilinePathes;
  protected int m_searchEntriesPerPage = m_interpartsServer.m_searchEntriesPerPage;
  protected boolean m_searchRecursiveTree = m_interpartsServer.m_searchRecursiveTree;
  protected boolean m_searchReverseTree = m_interpartsServer.m_searchReverseTree;
  protected int m_searchEntriesMax = m_interpartsServer.m_searchEntriesMax;

  protected boolean m_searchCount; // Determines, if a count should be
  // calculated

  // Result and its position within the result list
  protected SearchResultContainer m_searchResultContainer;
  /**
   * Cursor position within the result container; setSearchResultContainerOffset reads it from the
   * request and writes it back after moving.
   */
  protected int m_queryIndex;
  protected int m_resultIndex;
  protected int m_toPathIndex;
  protected int m_pageIndex;
  /**
   * Session key suffix: requests with the same resultid share one stored container.
   */
  protected String m_resultId;
  protected String m_queryParameter;

  // Locale
  protected Locale m_locale;
  protected Locale m_guiLocale;

  public SearchResponder(HttpServletRequest httpServletRequest,
                         HttpServletResponse httpServletResponse,
                         Server server)
  {
    super(httpServletRequest, httpServletResponse, server);

    m_searchMultilinePathes = m_interpartsServer.m_searchMultilinePathes;
    m_searchCount = m_interpartsServer.m_searchCount;
    m_locale = m_interpartsServer.m_serverDispatcher.getDataLocale(httpServletRequest);
    m_guiLocale = m_interpartsServer.m_serverDispatcher.getGuiLocale(httpServletRequest);
  }

  /**
   * Gets the request and response and sets up the response. It calls showPage
   * to create the real content. Also exception handling is performed
   * here.
   *
   *@exception Exception problem while responding
   */
  protected void respond() throws Exception
  {
    // The transaction spans output setup, page rendering and stream close, so every query a
    // subclass runs in showPage shares it.
    try
    { // Start Transaction for whole request
      m_databaseManager.startTransaction();

      m_queryParameter = m_httpServletRequest.getParameter("query");
      m_resultId = m_httpServletRequest.getParameter("resultid");

      prepareOutput();
      showPage();
      finishOutput();
    }
    catch (Exception exc)
    {
      // The exception is logged here and then rethrown unchanged to the caller.
      logger.error(exc, exc);
      throw exc;
    }
    finally
    { // finish transaction
      // Failures while finishing the transaction are only logged, so they never hide an exception
      // already thrown from the try block.
      try
      {
        m_databaseManager.finishTransaction();
      }
      catch (Exception exc)
      {
        logger.error(exc, exc);
      }
    }
  }

  /**
   * Sets up the responder, e.g. prepare the stream.
   *
   *@exception UnsupportedEncodingException
   */
  protected void prepareOutput() throws UnsupportedEncodingException
  {
    m_httpServletResponse.setContentType("text/html");
    m_printWriter = new PrintWriter(startOutputStream(true, true));
  }

  /**
   * Closes Stream to client
   */
  protected void finishOutput()
  {

    m_printWriter.close();
  }

  /**
   * Get SearchResultContainer from Session
   */
  protected boolean getSearchResultContainer()
  {
    // Only the literal value "true" for restart discards the stored container.
    String restart = m_httpServletRequest.getParameter("restart");
    HttpSession httpSession = m_httpServletRequest.getSession();
    m_searchResultContainer = (SearchResultContainer)httpSession.getAttribute(RESULT_ID_PREFACE + m_resultId);

    if ("true".equals(restart) && m_searchResultContainer != null)
    { // clear old result
      logger.debug("Removing result " + m_resultId);
      httpSession.removeAttribute(RESULT_ID_PREFACE + m_resultId);
      m_searchResultContainer.destroy();
      m_searchResultContainer = null;
      // A restart without a query parameter only clears the old result; returning false tells
      // initializeSearchResultContainer to skip positioning.
      if (m_queryParameter == null)
      {
        // abort search
        return false;
      }
    }

    if (m_searchResultContainer == null)
    {
      // The request may lower the configured limit but not raise it unless the configured limit is
      // non-positive. With a limit of 500, searchmax=100 gives 100, searchmax=1000 or 0 keeps 500.
      // A missing or non-numeric value makes parseInt throw, and the limit stays unchanged.
      int maxresults = m_searchEntriesMax;
      try
      {
        int requestedMax = Integer.parseInt(m_httpServletRequest.getParameter("searchmax"));
        if (m_searchEntriesMax <= 0 || (requestedMax > 0 && requestedMax <= m_searchEntriesMax))
        {
          maxresults = requestedMax;
        }
      }
      catch (Exception e)
      {
        // Ignore
      }

      m_searchResultContainer = constructSearchResultContainer(maxresults);

      // The new container is stored so later requests with the same resultid find it instead of
      // searching again.
      httpSession.setAttribute(RESULT_ID_PREFACE + m_resultId, m_searchResultContainer);
    }
    else
    {
      // recreate ParameterContainer for the current request
      ParameterContainer parameterContainer = new ParameterContainer(m_httpServletRequest,
                                                                     m_configurator);
      m_searchResultContainer.setParameterContainer(parameterContainer);
    }
    return true;
  }

  /**
   * Sets offset of SearchResultContainer
   */
  protected void setSearchResultContainerOffset()
  {
    // Missing or non-numeric indices fall back to 0; the page index falls back to 1.
    m_queryIndex = getInteger(m_httpServletRequest.getParameter("queryindex"), 0);
    m_resultIndex = getInteger(m_httpServletRequest.getParameter("resultindex"), 0);
    m_toPathIndex = getInteger(m_httpServletRequest.getParameter("topathindex"), 0);
    m_pageIndex = getInteger(m_httpServletRequest.getParameter("pageindex"), 1);

    m_searchResultContainer.set(m_queryIndex, m_resultIndex, m_toPathIndex);

    // Positions the cursor on a valid result before the offset is applied, since the requested
    // indices may point past the end.
    m_searchResultContainer.currentResultWithOverflow();

    int offset = getInteger(m_httpServletRequest.getParameter("offset"), 0);
    // The offset moves the cursor one to-path at a time. For example, offset=-2 steps back twice
    // and offset=3 steps forward three times.
    while (offset < 0)
    {
      offset++;
      m_searchResultContainer.previousToPathWithOverflow();
    }
    while (offset > 0)
    {
      offset--;
      m_searchResultContainer.nextToPathWithOverflow();
    }

    // The indices are read back because stepping with overflow can move into another result or
    // query.
    m_queryIndex = m_searchResultContainer.currentQueryIndex();
    m_resultIndex = m_searchResultContainer.currentResultIndex();
    m_toPathIndex = m_searchResultContainer.currentToPathIndex();
  }

  /**
   * Gets SearchResultContainer and sets offset
   */
  protected void initializeSearchResultContainer()
  {

    // Positioning runs only when a container is available, i.e. not after a restart with no query.
    boolean isValidSearchResultContainer = getSearchResultContainer();

    if (isValidSearchResultContainer)
    {
      setSearchResultContainerOffset();
    }
  }

  private SearchResultContainer constructSearchResultContainer(int searchEntriesMax)
  {
    // The query parameter is a comma-separated list of names. Each trimmed name selects templates,
    // so index i of every array below belongs to queries[i].
    String[] queries = StringUtil.split(m_queryParameter, ",");

    String[] queryTemplates = new String[queries.length];
    String[] toPathQueryTemplates = new String[queries.length];
    String[] actualPathQueryTemplates = new String[queries.length];
    String[] tabledefQueryTemplates = new String[queries.length];

    for (int queriesIndex = 0; queriesIndex < queries.length; queriesIndex++)
    {
      queryTemplates[queriesIndex] = (String)m_queryTemplates.get(queries[queriesIndex].trim());

      String toPathQueryTemplate = (String)m_toPathQueryTemplates.get(queries[queriesIndex].trim());
      // Names without their own to-path or actual-path template fall back to the server-wide
      // default template.
      toPathQueryTemplates[queriesIndex] = (toPathQueryTemplate != null) ? toPathQueryTemplate
                                           : m_defaultToPathQueryTemplate;

      String actualPathQueryTemplate = (String)m_actualPathQueryTemplates.get(queries[queriesIndex].trim());
      actualPathQueryTemplates[queriesIndex] = (actualPathQueryTemplate != null) ? actualPathQueryTemplate
                                               : m_defaultActualPathQueryTemplate;
      String tabledefName = (String)m_tabledefs.get(queries[queriesIndex].trim());
      // The tabledef query is resolved in two steps, from query name to tabledef name and then to
      // its query. It stays null when the query has no tabledef entry.
      if (tabledefName != null)
      {
        String tabledefQuery = (String)m_tabledefQueries.get(tabledefName);
        tabledefQueryTemplates[queriesIndex] = tabledefQuery;
      }

      actualPathQueryTemplates[queriesIndex] = (actualPathQueryTemplate != null) ? actualPathQueryTemplate
                                               : m_defaultActualPathQueryTemplate;
    }

    ParameterContainer parameterContainer = new ParameterContainer(m_httpServletRequest,
                                                                   m_configurator);

    return new SearchResultContainer(m_databaseManager,
                                     parameterContainer,
                                     queries,
                                     queryTemplates,
                                     toPathQueryTemplates,
                                     actualPathQueryTemplates,
                                     tabledefQueryTemplates,
                                     m_searchRecursiveTree,
                                     m_searchReverseTree,
                                     searchEntriesMax,
                                     m_searchCount);
  }

  /**
   * Get an integer from a request string using a given default value in case of
   * errors
   *
   *@param input The input string
   *@param defaultInteger The default integer, if input is not defined or
   * invalid
   *@return The integer or the default integer
   */
  private int getInteger(String input, int defaultInteger)
  {
    if (input != null)
    {
      try
      {
        return Integer.parseInt(input);
      }
      catch (NumberFormatException numberFormatException)
      {
        return defaultInteger;
      }
    }
    return defaultInteger;
  }

  protected abstract void showPage();

  protected String buildTreePath(Row toPathRow)
  {
    StringBuffer treeToPathStringBuffer = new StringBuffer();
    // The path is built from the rows of the container holding toPathRow, read from the start
    // after resetPosition.
    RowContainer actualPathRowContainer = toPathRow.getContainingRowContainer();
    actualPathRowContainer.resetPosition();
    if (actualPathRowContainer.isEmpty())
    {
      return "";
    }
    // Ids already emitted are remembered so the row's own device, parent and object ids are
    // appended only if not already in the path. Example: container rows with id_parent A and B,
    // and a row with id_device B, id_parent C, id_object D, give "/A/B/C/D".
    HashSet usedIds = new HashSet();
    Row actualPathRow;
    while (actualPathRowContainer.hasNext())
    {
      actualPathRow = actualPathRowContainer.nextRow();
      String id_parent = actualPathRow.getString("id_parent");
      treeToPathStringBuffer.append("/").append(id_parent);
      usedIds.add(id_parent);
    }

    String id_device = toPathRow.getString("id_device");
    if (!"".equals(id_device) && !usedIds.contains(id_device))
    {
      treeToPathStringBuffer.append("/").append(id_device);
    }

    String id_parent = toPathRow.getString("id_parent");
    if (!"".equals(id_parent) && !usedIds.contains(id_parent))
    {
      treeToPathStringBuffer.append("/").append(id_parent);
    }

    String id_object = toPathRow.getString("id_object");
    if (!"".equals(id_object) && !usedIds.contains(id_object))
    {
      treeToPathStringBuffer.append("/").append(id_object);
    }
    return treeToPathStringBuffer.toString();
  }

  protected void buildHeaderDefinition(StringBuffer result,
                                       RowContainer rowContainer,
                                       String meaning,
                                       RowContainer tabledefRowContainer)
  {
    // For each field with the given meaning, tabledef rows are scanned for one whose att_id forms
    // the same name. For example, meaning "attr" and att_id "7" match field "attr_7".
    String[] fieldNames = rowContainer.getFieldNamesByMeaning(meaning);
    for (int fieldNamesIndex = 0; fieldNamesIndex < fieldNames.length; fieldNamesIndex++)
    {
      String fieldName = fieldNames[fieldNamesIndex];
      tabledefRowContainer.resetPosition();
      while (tabledefRowContainer.hasNext())
      {
        Row tabledefRow = tabledefRowContainer.nextRow();
        String tabledefFieldName = meaning + "_" + tabledefRow.getString("att_id");
        if (fieldName.equals(tabledefFieldName))
        {
          // A matching row contributes its localized header name in the GUI locale.
          String headerName = tabledefRow.getString("header_name", m_guiLocale, true);
          addToList(result, headerName);
          break;
        }
        else if (!tabledefRowContainer.hasNext())
        {
          addToListWithNull(result, null);
          break;
        }
      }
    }
  }

  protected abstract void addToList(StringBuffer result, String headerName);
  
  protected abstract void addToListWithNull(StringBuffer result, String headerName);

}
