/*
 * Renders one page of parts-search results as HTML, with each hit shown as a small table of its
 * fields, a link into the parts tree and, when flagged, an add-to-basket link. showPage writes the
 * page head, prepares the inherited result container, walks it one page at a time and closes the
 * page. Localized texts are not resolved on the server: the output emits script snippets that read
 * them from the quamefenHome object, which the head script locates in an enclosing frame. All
 * output goes to the inherited m_printWriter, and the inherited cursor of m_searchResultContainer
 * decides which result and to-path rows are current.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.dataconnect.Row;
import com.quamefen.dataconnect.RowContainer;
import com.quamefen.util.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SearchHtmlResponder extends SearchResponder {
  
  private final static Logger logger = Logger.getLogger(SearchHtmlResponder.class);

  public SearchHtmlResponder(HttpServletRequest req, HttpServletResponse resp, Server server) {
    super(req, resp, server);
  }
  
  /**
   * The order matters: the lead-in's script defines quamefenHome, which every later
   * internationalize and showField snippet reads, and the container must be initialized before
   * showResults reads its cursor.
   */
  protected void showPage() {
    showPageLeadIn();
    initializeSearchResultContainer();
    showResults();
    showPageLeadOut();
  }
  
  /**
   * With m_searchEntriesPerPage of 10, the current entry plus at most nine more are shown, so
   * entry counts from 1 up to 10. Previous and next links move the offset by minus or plus the
   * page size.
   */
  private void showResults() {
    if (m_searchResultContainer.isEmpty()) {
      showLine(internationalize("resultNotFound"));
    }
    else {
      if (!m_searchResultContainer.isAtStart()) {
        showLink(pageLink("searchhtml", -m_searchEntriesPerPage), internationalize("previousResults"));
      }
      // Positions the cursor on the first entry of this page; the loop below then advances it and
      // shows each following entry.
      m_searchResultContainer.currentToPathWithOverflow();
      showSingleResult();
      int entry=1;
      while (m_searchResultContainer.hasNextToPathWithOverflow() && entry < m_searchEntriesPerPage) {
        m_searchResultContainer.nextToPathWithOverflow();
        showSingleResult();
        entry++;
      }
      // If entries remain, a next link is offered; otherwise the text depends on whether the
      // container reports that results continue past this point.
      if (m_searchResultContainer.hasNextToPathWithOverflow())
        showLink(pageLink("searchhtml", m_searchEntriesPerPage), internationalize("nextResults"));
      else if (m_searchResultContainer.continuesFromHere())
        showLine(internationalize("noMoreEntriesDisplayed"));
      else
        showLine(internationalize("noMoreEntries"));
    }
  }

  /**
   * The basket data is built only when either the result row or its to-path row has extra_order
   * set to "true", and it is the result row's pairs followed by the to-path row's pairs.
   */
  private void showSingleResult() {
    String treepath = buildTreePath(m_searchResultContainer.currentToPath());
    String order = null;
    if ("true".equals(m_searchResultContainer.currentResult().getString("extra_order")) ||
        "true".equals(m_searchResultContainer.currentToPath().getString("extra_order"))) {
      order = buildOrder(m_searchResultContainer.currentResult());
      order += buildOrder(m_searchResultContainer.currentToPath());
    }
    showLeadIn();
    showHeader(treepath, order);
    System.err.println("Result: "+m_searchResultContainer.currentResult());
    System.err.println("ToPath: "+m_searchResultContainer.currentToPath());
    showFields(m_searchResultContainer.currentResult());
    showFields(m_searchResultContainer.currentToPath());
    showCaptionPath(m_searchResultContainer.currentToPath());
    showLeadOut();
    // Flushing after each entry sends every finished result block to the client before the next
    // one is built.
    m_printWriter.flush();
  }

  /**
   * Only columns marked with the meaning "field" are shown, and each name must have at least six
   * characters, because substring(6) throws otherwise.
   */
  private void showFields(Row row) {
    RowContainer rowContainer = row.getRowContainer();
    String[] fieldNames = rowContainer.getFieldNamesByMeaning("field");
    for (int fieldNameIndex=0; fieldNameIndex<fieldNames.length; fieldNameIndex++) {
      String fieldName = fieldNames[fieldNameIndex];
      // key is the field name without its six-character prefix
      String fieldKey = fieldName.substring(6).toLowerCase();
      String fieldValue = row.getString(fieldName).trim();
      showField(fieldKey, fieldValue);
    }
  }
    
  /**
   * The embedded script starts at the opener window or parent frame and climbs at most 10 parent
   * levels looking for quamefenHome. The grid colour defaults to the green in the .grid rule, is
   * replaced by the home document's #tableDefault border colour if that is non-empty, and
   * otherwise by its "*" text colour.
   */
  public void showPageLeadIn()  {
    m_printWriter.println("<html>");
    m_printWriter.println("<head>");
    m_printWriter.println("  <script type=\"text/javascript\" src=\"viewer/js/fbh.js\"></script>");
    m_printWriter.println("  <script type=\"text/javascript\">");
    m_printWriter.println("quamefenHome.includeCSS(self,\"css/content.css\")");
    m_printWriter.println("  </script>");
    m_printWriter.println("  <style type=\"text/css\">");
    m_printWriter.println("    .grid {");
    m_printWriter.println("      background-color: #00ff00;");
    m_printWriter.println("    }");
    m_printWriter.println("  </style>");
    m_printWriter.println("  <script type=\"text/javascript\" src=\"viewer/js/no_right_click.js\"></script>");
    m_printWriter.println("  <script type=\"text/javascript\">");
    m_printWriter.println("    var undef;");
    m_printWriter.println("    var quamefenHome;");
    m_printWriter.println("    var counter = 10;");
    m_printWriter.println("    if(top.opener) var current = top.opener;");
    m_printWriter.println("      else var current = parent;");
    m_printWriter.println("    while (current.quamefenHome == undef && counter > 0) {");
    m_printWriter.println("      current = current.parent;");
    m_printWriter.println("      counter--;");
    m_printWriter.println("    }");
    m_printWriter.println("    quamefenHome = current.quamefenHome;");
    m_printWriter.println("    document.write('<title>'+quamefenHome.ld['s_search']+'</title>');");
    m_printWriter.println("    var useArticleSearch = quamefenHome.getQueryField(self.location.search,'useArticleSearch');");
    m_printWriter.println("    var gridColor =  quamefenHome.getWebColor(quamefenHome.getCSSProperty(document, \".grid\", \"backgroundColor\"));");
    m_printWriter.println("    if(quamefenHome.getWebColor(quamefenHome.getCSSProperty(quamefenHome.document, \"#tableDefault\", \"borderColor\")) != null && quamefenHome.getWebColor(quamefenHome.getCSSProperty(quamefenHome.document, \"#tableDefault\", \"borderColor\")) != \"\") {");
    m_printWriter.println("      gridColor = quamefenHome.getWebColor(quamefenHome.getCSSProperty(quamefenHome.document, \"#tableDefault\", \"borderColor\"));");
    m_printWriter.println("    } else {");
    m_printWriter.println("      if(quamefenHome.getWebColor(quamefenHome.getCSSProperty(quamefenHome.document, \"*\", \"color\")) != null && quamefenHome.getWebColor(quamefenHome.getCSSProperty(quamefenHome.document, \"*\", \"color\")) != \"\") {");
    m_printWriter.println("        gridColor = quamefenHome.getWebColor(quamefenHome.getCSSProperty(quamefenHome.document, \"*\", \"color\"));");
    m_printWriter.println("      }");
    m_printWriter.println("    }");
    m_printWriter.println("    quamefenHome.setCSSProperty(document, \".grid\", \"backgroundColor\", gridColor);");
    m_printWriter.println("  </script>");
    m_printWriter.println("</head>");
    m_printWriter.println("<body>");
  }
    
  protected void showPageLeadOut() {
    m_printWriter.println("</body>");
    m_printWriter.println("</html>");
  }
    
  protected void showLeadIn()  {
    m_printWriter.println("<table class=\"tab\" width=\"98%\">");
    m_printWriter.println("  <tr>");
    m_printWriter.println("    <td>");
    m_printWriter.println("      <table border=\"0\" width=\"96%\" cellpadding=\"0\" cellspacing=\"0\">");
  }
    
  protected void showLeadOut() {
    m_printWriter.println("      </table>");
    m_printWriter.println("    </td>");
    m_printWriter.println("  </tr>");
    m_printWriter.println("</table>");
    m_printWriter.println("<br>");
  }
    
  /**
   * The label is written by the browser from the localized table under the key "dynsearch_" plus
   * the field key, and only the value is escaped on the server.
   */
  protected void showField(String fieldName, String fieldValue) {
    m_printWriter.println("        <tr>");
    m_printWriter.println("          <td width=\"1\" valign=\"top\"><b><script type=\"text/javascript\">document.write(quamefenHome.ld['dynsearch_"+fieldName+"'])</script>&nbsp;</b></td>");
    m_printWriter.println("          <td width=\"100%\">"+escapeHtml(fieldValue)+"</td>");
    m_printWriter.println("        </tr>");
    
    showFieldDelimeter();
  }

  /**
   * Draws a one-pixel separator row whose class grid picks up the colour set by the lead-in
   * script.
   */
  protected void showFieldDelimeter() {
    m_printWriter.println("        <tr>");
    m_printWriter.println("          <td class=\"grid\" colspan=\"2\" height=\"1\" width=\"1\"><img src=\"../viewer/custom/images/i.gif\" height=\"1\" width=\"1\" border=\"0\"></td>");
    m_printWriter.println("        </tr>");
  }


  /**
   * Each icon link is produced only for a non-null, non-empty argument, so a hit with neither a
   * tree path nor basket data gets an empty label row.
   */
  protected void showHeader(String treepath, String order) {
    String treepathString = "";
    if (treepath != null && !treepath.equals("")) {
      treepathString = "<a href=\"javascript:quamefenHome.eventHandler('OpenLink','URL=parts:"+escapeHtml(treepath)+"');\"><img src=\"viewer/custom/images/goto.gif\" width=\"25\" height=\"16\" border=\"0\"></a>";
    }
    String orderString = "";
    if (order != null && !order.equals("")) {
      orderString = "<a href=\"javascript:quamefenHome.eventHandler('AddToBasket','AddBy=PartData&PartData='+escape('"+escapeHtml(order)+"'))\"><img src=\"viewer/custom/images/add2cart.gif\" width=\"25\" height=\"16\" border=\"0\"></a>";
    }
    m_printWriter.println("        <tr>");
    m_printWriter.println("          <td class=\"label\" colspan=\"2\" height=\"10\">"+ treepathString + orderString);
    m_printWriter.println("          </td>");
    m_printWriter.println("        </tr>");
  }
    
  /**
   * Emits one link per "field" description of the containing container, and each link opens the
   * same tree path with a different caption trail.
   */
  protected void showCaptionPath(Row toPathRow) {
    RowContainer actualPathRowContainer = toPathRow.getContainingRowContainer();
    String[] captionDescriptions = actualPathRowContainer.getDescriptionsByMeaning("field");
    for (int captionDescriptionsIndex=0; captionDescriptionsIndex<captionDescriptions.length; captionDescriptionsIndex++) {
      String captionDescription = captionDescriptions[captionDescriptionsIndex];
      String treepath = buildTreePath(toPathRow);
      String captionPath = buildCaptionPath(toPathRow, captionDescription);
      showLink("javascript:quamefenHome.eventHandler('OpenLink', 'URL=parts:"+treepath+"');", captionPath);
    }
  }

  /**
   * Collects the non-blank localized captions of every row in the containing container, then the
   * to-path row's own caption as the last element. The index grows only for non-blank captions, so
   * blank ones leave no gap in indentation or separators.
   */
  protected String buildCaptionPath(Row toPathRow, String captionDescription) {
    StringBuffer captionsStringBuffer = new StringBuffer();
    RowContainer actualPathRowContainer = toPathRow.getContainingRowContainer();
    // Rewinds the shared cursor of the containing container so the walk starts at its first row,
    // which leaves that cursor at the end afterwards.
    actualPathRowContainer.resetPosition();
    int captionsIndex = 0;
    while (actualPathRowContainer.hasNext()) {
      Row actualPathRow = actualPathRowContainer.nextRow();
      String caption = actualPathRow.getString(captionDescription, m_locale, true);
      if (caption != null && !caption.trim().equals("")) {
        addCaptionPath(captionsStringBuffer, caption, captionsIndex);
        captionsIndex++;
      }
    }
    String caption = toPathRow.getString(captionDescription, m_locale, true);
    if (caption != null && !caption.trim().equals(""))
      addCaptionPath(captionsStringBuffer, caption, captionsIndex);
    return captionsStringBuffer.toString();
  }

  /**
   * Spaces become &nbsp; after escaping so a caption never wraps. In multiline mode, index 2 gives
   * "<nobr>" plus four &nbsp; plus the caption plus "</nobr><br>". In single-line mode, captions A
   * and B become "<nobr>A</nobr>&nbsp;/ <nobr>B</nobr>".
   */
  protected void addCaptionPath(StringBuffer captionsStringBuffer, String caption, int captionsIndex) {
    caption = StringUtil.replaceAll(escapeHtml(caption), " ", "&nbsp;");
    if (m_searchMultilinePathes) {
      captionsStringBuffer.append("<nobr>");
      for (int captionsIndexIndex=0; captionsIndexIndex<captionsIndex; captionsIndexIndex++)
        captionsStringBuffer.append("&nbsp;&nbsp;");
      captionsStringBuffer.append(caption).append("</nobr><br>");
    }
    else {
      if (captionsIndex > 0)
        captionsStringBuffer.append("&nbsp;/ ");
      captionsStringBuffer.append("<nobr>").append(caption).append("</nobr>");
    }
  }

  /**
   * Produces name=value& pairs, with "field" columns first and then "order" columns, and each
   * value is URL-encoded. A single field PartNo yields "PartNo=<encoded value>&", so the result
   * keeps its trailing ampersand, and a container with neither kind of column yields "".
   */
  protected String buildOrder(Row row) {
    String order = "";
    RowContainer rowContainer = row.getRowContainer();
    String[] resultFieldNames = rowContainer.getDescriptionsByMeaning("field");
    for (int resultFieldNamesIndex=0; resultFieldNamesIndex<resultFieldNames.length; resultFieldNamesIndex++) {
      String fieldname = resultFieldNames[resultFieldNamesIndex];
      String name = rowContainer.nameOfField(fieldname);
      String value = StringUtil.encodeForURL(row.getString(fieldname));
      order = order + name + "=" + value + "&";
    }
    String[] resultOrderNames = rowContainer.getDescriptionsByMeaning("order");
    for (int resultOrderNamesIndex=0; resultOrderNamesIndex<resultOrderNames.length; resultOrderNamesIndex++) {
      String ordername = resultOrderNames[resultOrderNamesIndex];
      String name = rowContainer.nameOfField(ordername);
      String value = StringUtil.encodeForURL(row.getString(ordername));
      order = order + name + "=" + value + "&";
    }
    return order;
  }
  
  /**
   * The caption is used as a key into the client-side localized table, so the returned markup only
   * works after the lead-in script has set quamefenHome.
   */
  protected String internationalize(String caption) {
    return "<script type=\"text/javascript\">document.write(quamefenHome.ld['" + caption + "'])</script>";
  }

  /**
   * The href is escaped here, but the caption is inserted as is because callers pass prepared
   * markup such as internationalize snippets or caption trails.
   */
  protected void showLink(String href, String caption) {
    m_printWriter.println("        <tr><td colspan=\"2\"><a href=\""+escapeHtml(href)+"\">"+caption+"</a></td></tr>");
  }

  /**
   * Replaces the five characters that are special in HTML text and attributes with entities and
   * copies every other character unchanged. Null passes through as null, and an empty string
   * returns an empty string.
   */
  private static String escapeHtml(String text) {
    if (text == null)
      return null;
    StringBuffer escaped = new StringBuffer(text.length());
    for (int index=0; index<text.length(); index++) {
      char c = text.charAt(index);
      switch (c) {
        case '&': escaped.append("&amp;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }

  protected void showLine(String caption) {
    m_printWriter.println("        <tr><td colspan=\"2\">"+caption+"</td></tr>");
  }

  /**
   * Builds a relative server URL that repeats the current result id, query and indexes, so only
   * the offset moves the page. For example, pageLink("searchhtml", -10) ends in "&offset=-10".
   */
  protected String pageLink(String search, int offset) {
    return "server?command="+search+
      "&resultid="+m_resultId+
      "&query="+m_queryParameter+
      "&queryindex="+m_queryIndex+
      "&resultindex="+m_resultIndex+
      "&topathindex="+m_toPathIndex+
      "&offset="+offset;
  }
  protected void addToList(StringBuffer result, String input) {
  }
  
  protected void addToListWithNull(StringBuffer result, String input) {
  }
}
