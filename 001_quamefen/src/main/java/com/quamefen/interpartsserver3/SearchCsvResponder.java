/*
 * Writes search results as a CSV download, reading the search state that SearchResponder keeps in
 * m_searchResultContainer. prepareOutput sets the download headers and writes the configured
 * prefix. showPage then rewinds the container, prints an optional table-definition header and one
 * line per result, and restores the container's earlier position. Each line holds the result and
 * to-path fields, then the fields of all rows in the to-path's containing container, with values
 * of one column joined by " / ". All fields pass through addToList, which uses m_startedLists to
 * place separators correctly even after an empty first field.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.dataconnect.Row;
import com.quamefen.dataconnect.RowContainer;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

//
// CSV-Search-Responder

public class SearchCsvResponder extends SearchResponder {

  /**
   * The Class object is loaded by name on first use and cached in searchCsvResponderClass.
   */
  private static final Logger logger                 = Logger.getLogger(SearchCsvResponder.searchCsvResponderClass == null
                                                       ? (searchCsvResponderClass = loadClass("com.quamefen.interpartsserver3.SearchCsvResponder"))
                                                       : SearchCsvResponder.searchCsvResponderClass);
  /**
   * Read after the SearchResponder constructor returns, as instance initializers run after the
   * super call.
   */
  protected            InterpartsServer    m_interpartsServer = (InterpartsServer)m_server;
  /**
   * Name of the query whose column-name line was printed last; it starts null, so the first result
   * always reaches showDefinition.
   */
  private              String              m_currentQueryName;
  // Lists that already hold at least one field, even an empty one
  private final        WeakHashMap         m_startedLists = new WeakHashMap();

//
// CSV-Ausgabe

  private              String              m_searchCsvContentType;
  private              String              m_searchCsvFileName;
  private              String              m_searchCsvEncoding;
  private              String              m_searchCsvPrefix;
  /**
   * Used both between fields and between the result part and the path part of a line.
   */
  private              String              m_searchCsvSeperator;
  /**
   * When false, showDefinition prints nothing and m_currentQueryName stays null.
   */
  private              boolean             m_searchCsvHeader;

  public SearchCsvResponder( HttpServletRequest  httpServletRequest
                           , HttpServletResponse httpServletResponse
                           , Server              server) {

    super( httpServletRequest, httpServletResponse, server);

//
// CSV-Ausgabe

    m_searchCsvContentType = m_interpartsServer.m_searchCsvContentType;
    m_searchCsvFileName    = m_interpartsServer.m_searchCsvFileName;
    m_searchCsvEncoding    = m_interpartsServer.m_searchCsvEncoding;
    m_searchCsvPrefix      = m_interpartsServer.m_searchCsvPrefix;
    m_searchCsvSeperator   = m_interpartsServer.m_searchCsvSeperator;
    m_searchCsvHeader      = m_interpartsServer.m_searchCsvHeader;
  }

  /**
   * Must run before showPage, which writes through the m_printWriter created here; the prefix
   * comes before any header or row.
   */
  protected void prepareOutput() throws UnsupportedEncodingException {
    m_httpServletResponse.setContentType(m_searchCsvContentType);
    // Expires 0 together with max-age=0 tells clients not to reuse a cached copy of the export.
    m_httpServletResponse.setDateHeader("Expires", 0);
    m_httpServletResponse.setHeader("Pragma", "public");
    m_httpServletResponse.setHeader("Cache-Control", "max-age=0");
    m_httpServletResponse.setHeader("Content-Disposition", "attachment; filename="+m_searchCsvFileName);
    OutputStream outputStream = startOutputStream( true, true);
    OutputStreamWriter out    = new OutputStreamWriter(outputStream, m_searchCsvEncoding);
    m_printWriter = new PrintWriter(out);
    m_printWriter.write(m_searchCsvPrefix);
  }

  protected void showPage() {


    int     queryIndex    = 0;
    int     toPathIndex   = 0;
    int     resultIndex   = 0;

    getSearchResultContainer();
    queryIndex    = m_searchResultContainer.currentQueryIndex();
    toPathIndex   = m_searchResultContainer.currentToPathIndex();
    resultIndex   = m_searchResultContainer.currentResultIndex();
    // The current position is saved first and the container is rewound, so the header and the
    // results start from the first result.
    m_searchResultContainer.set(0, 0, 0);

//
// Daten

    showHeader();
    showResults();
    // Restores the position saved above.
    m_searchResultContainer.set(queryIndex,resultIndex,toPathIndex);

  }

  private void showHeader() {

    // A header line is printed only when the current result has a table definition;
    // buildHeaderDefinition, not defined in this class, fills it from the result row's container
    // and the to-path row's container.
    RowContainer actualTabledefRowContainer = m_searchResultContainer.currentTabledef();
    if (actualTabledefRowContainer != null) {
      StringBuffer header       = new StringBuffer();

      Row actualResultRow  = m_searchResultContainer.currentResult();
      buildHeaderDefinition(header, actualResultRow.getRowContainer(),  "field", actualTabledefRowContainer);
      Row actualPathRow    = m_searchResultContainer.currentToPath();
      buildHeaderDefinition(header, actualPathRow.getRowContainer(),    "field", actualTabledefRowContainer);

      m_printWriter.println(header);
    }
  }

  private void showResults() {
    // An empty container prints nothing; otherwise the current entry is printed and then each
    // following one, with a flush after every line.
    if (!m_searchResultContainer.isEmpty()) {
    m_searchResultContainer.currentToPathWithOverflow();
    showSingleResult();
    m_printWriter.flush();
      int entry = 1;
      while (m_searchResultContainer.hasNextToPathWithOverflow()) {
        m_searchResultContainer.nextToPathWithOverflow();
        showSingleResult();
        m_printWriter.flush();
        entry++;
      }
    }
  }

  private void showSingleResult() {
    // A change of query name, including the first result, prints a column-name line before the
    // row.
    if (!m_searchResultContainer.currentQueryName().equals(m_currentQueryName)) {
      showDefinition();
    }

    Row actualResultRow   = m_searchResultContainer.currentResult();
    Row actualToPathRow  = m_searchResultContainer.currentToPath();
    StringBuffer entryResultFields = new StringBuffer();
    StringBuffer entryPath        = new StringBuffer();
    StringBuffer entryPathFields   = new StringBuffer();

    buildEntry(entryResultFields, actualResultRow,  "field");
    buildEntry(entryResultFields, actualToPathRow, "field");

    // Path fields come from every row of the container holding the to-path row, which is rewound
    // first. For path rows with name values A and B and code values 1 and 2, the result is A / B;1
    // / 2 with ";" as separator.
    RowContainer actualPathRowContainer = actualToPathRow.getContainingRowContainer();
    actualPathRowContainer.resetPosition();
    String[] actualPathRowNames    = actualPathRowContainer.getFieldNamesByMeaning("field");
    StringBuffer[] pathEntries    = new StringBuffer[actualPathRowNames.length];
    for (int pathEntriesIndex = 0;
             pathEntriesIndex < pathEntries.length;
             pathEntriesIndex++
        ) {
      pathEntries[pathEntriesIndex] = new StringBuffer();
    }
    while (actualPathRowContainer.hasNext()) {
      Row actualPathRow = actualPathRowContainer.nextRow();
      for (int actualPathRowNamesIndex = 0;
               actualPathRowNamesIndex < actualPathRowNames.length;
               actualPathRowNamesIndex++
          ) {
        String value = actualPathRow.getString(actualPathRowNames[actualPathRowNamesIndex], m_locale, true);
        addToSlashSeperatedList(pathEntries[actualPathRowNamesIndex], value);
      }
    }
    addToList(entryPathFields, pathEntries);
    addToList(entryPath, buildTreePath(actualToPathRow));

    // Result and to-path fields, the separator, then the path fields.
    m_printWriter.println( entryResultFields + m_searchCsvSeperator
                         + entryPathFields.toString() );
  }

  private void showDefinition() {
    if (m_searchCsvHeader) {
      m_currentQueryName = m_searchResultContainer.currentQueryName();

      Row actualResultRow  = m_searchResultContainer.currentResult();
      Row actualPathRow    = m_searchResultContainer.currentToPath();
      RowContainer actualToPathRowContainer = actualPathRow.getContainingRowContainer();
      StringBuffer definitionResultNames  = new StringBuffer();
      buildDefinition(definitionResultNames, actualResultRow.getRowContainer(),  "field");
      buildDefinition(definitionResultNames, actualPathRow.getRowContainer(),    "field");
      StringBuffer definitionPathNames    = new StringBuffer();
      // Column names are built in the same order as the values in showSingleResult, so each header
      // column lines up with its values.
      buildDefinition(definitionPathNames, actualToPathRowContainer, "field");

      m_printWriter.println( definitionResultNames + m_searchCsvSeperator
                           + definitionPathNames.toString() );
    }
  }

//
// addToList - Anfang

  private String addToList(StringBuffer result, String[] input) {
    // Each array element becomes one field, even when it is null or empty, so name lists and value
    // lists stay aligned.
    if (input != null) {
      for (int inputIndex = 0;
               inputIndex < input.length;
               inputIndex++
          ) {
        addToList(result, input[inputIndex]);
      }
    }
    return result.toString();
  }

  private String addToList(StringBuffer result, StringBuffer[] input) {
    if (input != null) {
      for (int inputIndex = 0;
               inputIndex < input.length;
               inputIndex++
          ) {
        addToList(result, input[inputIndex].toString());
      }
    }
    return result.toString();
  }

  /**
   * A null or empty input still adds a field, so for example "a", null, "b" with ";" gives "a;;b".
   * The separator is added whenever the buffer already holds a field, even an empty leading one.
   */
  private void addToList( StringBuffer result
                     , String input
                     , String separator
                     , String stringStartIdentifier
                     , String stringEndIdentifier) {
    // StringBuffer does not override equals or hashCode, so the map tracks buffers by identity. A
    // buffer whose first field was empty still has length 0 but is found here, so the next field
    // gets its separator. The weak keys let discarded buffers be collected.
    if (result.length() > 0 || m_startedLists.containsKey(result)) {
      result.append(separator);
    }
    m_startedLists.put(result, Boolean.TRUE);
    // With the empty identifiers that every caller here passes, a null or empty input appends
    // nothing but still counts as a field.
    if (input != null && !input.equals("")) {
      result.append(stringStartIdentifier);
      result.append(input);
      result.append(stringEndIdentifier);
    }
    else {
      result.append(stringStartIdentifier);
      result.append(stringEndIdentifier);
    }
  }

  /**
   * Both this and addToListWithNull append one field with the CSV separator and no surrounding
   * marks.
   */
  protected void addToList(StringBuffer result, String input) {
    addToList(result, input, m_searchCsvSeperator, "", "");
  }
  protected void addToListWithNull(StringBuffer result, String input) {
    addToList(result, input, m_searchCsvSeperator, "", "");
  }

  /**
   * Joins the values of one path column across the path rows, so A then B gives A / B.
   */
  private void addToSlashSeperatedList(StringBuffer result, String input) {
    addToList(result, input, " / ", "", "");
  }

//
// addToList - Ende
//
// buildXXX - Anfang

  private void buildDefinition( StringBuffer result
                              , RowContainer rowContainer
                              , String       meaning) {
    // Appends the container's column names that are flagged with the given meaning, one field
    // each.
    String[] names = rowContainer.getFieldNamesByMeaning(meaning);
    addToList(result, names);
  }

  private void buildEntry( StringBuffer result
                         , Row          row
                         , String       meaning) {
    String[] names = row.getRowContainer().getFieldNamesByMeaning(meaning);
    for (int namesIndex = 0;
             namesIndex < names.length;
             namesIndex++
        ) {
      // Each flagged column's value is formatted with the responder's locale, in the same order as
      // buildDefinition lists the names.
      String str = row.getString(names[namesIndex], m_locale, true);
      addToList(result, str);
    }
  }

//
// buildXXX - Ende

  // Klasse fuer den Logger, einmalig geladen
  static Class searchCsvResponderClass;
  /**
   * Turns the checked ClassNotFoundException into an error so that the call can sit in the static
   * logger initializer.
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
