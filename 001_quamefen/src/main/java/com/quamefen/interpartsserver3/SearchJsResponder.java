/*
 * Streams an HTML page to the browser as a series of script blocks, each calling a page-side
 * JavaScript function by name (displayNavigation, displayEntry, displayCount). showPage fixes the
 * order: it writes the head, prepares the result container, writes navigation and entries, then
 * closes the page, flushing after each stage. Each displayed result becomes a JavaScript `entry`
 * object that is passed to displayEntry together with a shared `definition` object. The definition
 * is re-emitted only when the query name changes, and m_currentQueryName records which definition
 * the browser currently holds.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.dataconnect.Row;
import com.quamefen.dataconnect.RowContainer;
import com.quamefen.util.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * <p>
 * Sends Java Script that displays the search result in the browser. Whenever
 * the query of the current entry differs from the previous one, a new definition
 * is sent.
 * </p>
 */

public class SearchJsResponder extends SearchResponder {
	private static final Logger logger 				= Logger.getLogger(SearchJsResponder.class);
	/**
	 * Name of the query whose definition was last written; it starts null, and String.equals(null)
	 * is false, so the first entry always emits a definition.
	 */
	private String				m_currentQueryName;

	public SearchJsResponder(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Server server) {
		super(httpServletRequest, httpServletResponse, server);
	}

	/** Displays the response page */
	protected void showPage() {
		// The head and its script includes are flushed before initializeSearchResultContainer
		// runs, so the browser already has them while the results are being prepared.
		showPageLeadIn();
		m_printWriter.flush();
		initializeSearchResultContainer();
		showResults();
		m_printWriter.flush();
		showPageLeadOut();
		m_printWriter.flush();
	}

	/** Displays the entries of the results */
	private void showResults() {
		int entry;
		// The raw backjump parameter is passed on as the link of a "backjump" navigation call and
		// is also carried into every pageLink.
		String backjump = m_httpServletRequest.getParameter("backjump");
		if (backjump != null) showNavigation("backjump", backjump);
		// With an empty container, only the not-found navigation is written and no entries are
		// shown.
		if (m_searchResultContainer.isEmpty()) {
			showNavigation("resultNotFound", null);
		}
		else {
			showNavigation("currentResults", pageLink("search", 0));
			if (!m_searchResultContainer.isAtStart()) {
				// A negative offset of one page size gives sign -1 in pageLink, so the link's
				// pageindex is one lower than the current one.
				showNavigation("previousResults", pageLink("search", -m_searchEntriesPerPage));
			}
			if (m_searchCount) showCount();

			// The first entry is shown before the loop, and the loop starts at 1, so at most
			// m_searchEntriesPerPage entries appear; with 10 per page, that is the first entry
			// plus nine more.
			m_searchResultContainer.currentToPathWithOverflow();
			showSingleResult();
			m_printWriter.flush();
			for (entry = 1; m_searchResultContainer.hasNextToPathWithOverflow() && entry < m_searchEntriesPerPage; entry++) {
				m_searchResultContainer.nextToPathWithOverflow();
				showSingleResult();
				m_printWriter.flush();
			}

			// After the page is full, a remaining next entry means a further page exists, so a
			// forward link is written; otherwise one of two end messages is chosen by
			// continuesFromHere().
			if (m_searchResultContainer.hasNextToPathWithOverflow()) {
				showNavigation("nextResults", pageLink("search", m_searchEntriesPerPage));
			}
			else {
				if (m_searchResultContainer.continuesFromHere())
					showNavigation("noMoreEntriesDisplayed", null);
				else
					showNavigation("noMoreEntries", null);
			}
		}
	}

	/** Displays a single result */
	private void showSingleResult() {
		Row currentResultRow;
		Row currentToPathRow;
		RowContainer actualPathRowContainer;
		String actualPathRowNames[];

		StringBuffer entryResultFields = new StringBuffer();
		StringBuffer entryPath = new StringBuffer();
		StringBuffer entryPathFields = new StringBuffer();
		// Any definition is written inside this same script block, so `definition` is assigned
		// before displayEntry runs below.
		m_printWriter.println("<script type=\"text/javascript\">");

		//---------------------------------------------------------------------

		// If the query differs from the previous entry's, show its definition first
		if (!m_searchResultContainer.currentQueryName().equals(m_currentQueryName)) {
			showDefinition();
		}

		//---------------------------------------------------------------------

		// Create entry from the result and path values

		currentResultRow = m_searchResultContainer.currentResult();
		// The result row and its to-path row together supply the flat resultFields values.
		currentToPathRow = m_searchResultContainer.currentToPath();

        // Values are appended in the same six-group order that showDefinition uses for resultNames
        // (result field, extra, link, then to-path field, extra, link), so each value lines up by
        // index with its name.
        buildEntry(entryResultFields, currentResultRow, "field");
        buildEntry(entryResultFields, currentResultRow, "extra");
        buildEntry(entryResultFields, currentResultRow, "link");

        buildEntry(entryResultFields, currentToPathRow, "field");
        buildEntry(entryResultFields, currentToPathRow, "extra");
        buildEntry(entryResultFields, currentToPathRow, "link");

		// All rows of the container that holds the to-path row are walked. The position is reset
		// first so the hasNext/nextRow loop starts from the beginning of that container.
		actualPathRowContainer = currentToPathRow.getContainingRowContainer();
		actualPathRowContainer.resetPosition();
		String[] actualPathRowFieldNames = actualPathRowContainer.getFieldNamesByMeaning("field");
		String[] actualPathRowExtraNames = actualPathRowContainer.getFieldNamesByMeaning("extra");
		// Field names come first, then extra names, matching the order of definition.pathNames.
		actualPathRowNames = joinStringArrays(actualPathRowFieldNames, actualPathRowExtraNames);
		// There is one buffer per column, so the values are gathered column-wise: with 2 names and
		// 3 path rows, each of the 2 buffers ends up holding 3 comma-separated values.
		StringBuffer pathEntries[] = new StringBuffer[actualPathRowNames.length];
		for (int pathEntriesIndex=0; pathEntriesIndex<pathEntries.length; pathEntriesIndex++) pathEntries[pathEntriesIndex] = new StringBuffer();
		while (actualPathRowContainer.hasNext()) {
			Row actualPathRow = actualPathRowContainer.nextRow();
			for (int actualPathRowNamesIndex=0; actualPathRowNamesIndex<actualPathRowNames.length; actualPathRowNamesIndex++) {
				String value = actualPathRow.getString(actualPathRowNames[actualPathRowNamesIndex], m_locale, true);
                addToList(pathEntries[actualPathRowNamesIndex], value);
			}
		}
        // Each column buffer becomes a "new Array(...)", and the results are separated by ", ".
        addToJsArray(entryPathFields, pathEntries);
        addToList(entryPath, buildTreePath(currentToPathRow));

		//---------------------------------------------------------------------

        m_printWriter.println("entry = new Array();");
		m_printWriter.println("entry.resultFields = new Array(" + entryResultFields + ");");
		m_printWriter.println("entry.path = new Array(" + entryPath + ");");
		// When there are no path columns, an empty inner array is written so the nesting stays two
		// levels deep: new Array(new Array(new Array())).
		m_printWriter.println("entry.pathFields = new Array(new Array(" + (entryPathFields.length() == 0 ? "new Array()" : entryPathFields.toString()) + "));");

		m_printWriter.println("displayEntry(definition, entry);");
		m_printWriter.println("</script>");
	}

	//-------------------------------------------------------------------------

	/** Displays a construct that defines the types of entries */
	private void showDefinition() {
		// Recording the name here lets the following entries from the same query skip the
		// definition.
		m_currentQueryName = m_searchResultContainer.currentQueryName();
		Row currentResultRow = m_searchResultContainer.currentResult();
		Row currentToPathRow = m_searchResultContainer.currentToPath();
		RowContainer actualToPathRowContainer = currentToPathRow.getContainingRowContainer();

		StringBuffer definitionResultNames = new StringBuffer();

		// The same six groups in the same order as buildEntry, so resultNames and
		// entry.resultFields have equal length and matching indices.
		buildDefinition(definitionResultNames, currentResultRow.getRowContainer(), "field");
		buildDefinition(definitionResultNames, currentResultRow.getRowContainer(), "extra");
		buildDefinition(definitionResultNames, currentResultRow.getRowContainer(), "link");
		buildDefinition(definitionResultNames, currentToPathRow.getRowContainer(), "field");
		buildDefinition(definitionResultNames, currentToPathRow.getRowContainer(), "extra");
		buildDefinition(definitionResultNames, currentToPathRow.getRowContainer(), "link");

        StringBuffer definitionTabledefResultNames = new StringBuffer();
        RowContainer tabledefRowContainer = m_searchResultContainer.currentTabledef();
        // Header names are built only when a tabledef container exists, and the property is
        // written only when the result is non-empty (174).
        if (tabledefRowContainer != null) {
        	buildHeaderDefinition(definitionTabledefResultNames, currentResultRow.getRowContainer(), "field", tabledefRowContainer);
        	buildHeaderDefinition(definitionTabledefResultNames, currentResultRow.getRowContainer(), "extra", tabledefRowContainer);
        	buildHeaderDefinition(definitionTabledefResultNames, currentResultRow.getRowContainer(), "link", tabledefRowContainer);
        	buildHeaderDefinition(definitionTabledefResultNames, currentToPathRow.getRowContainer(), "field", tabledefRowContainer);
        	buildHeaderDefinition(definitionTabledefResultNames, currentToPathRow.getRowContainer(), "extra", tabledefRowContainer);
        	buildHeaderDefinition(definitionTabledefResultNames, currentToPathRow.getRowContainer(), "link", tabledefRowContainer);
        }

		StringBuffer definitionPathNames = new StringBuffer();
		// These come from the container holding the to-path row, the same one whose rows fill
		// entry.pathFields.
		buildDefinition(definitionPathNames, actualToPathRowContainer, "field");
		buildDefinition(definitionPathNames, actualToPathRowContainer, "extra");

		m_printWriter.println("definition = new Array();");
		m_printWriter.println("definition.name = " + StringUtil.encodeForJS(m_currentQueryName) + ";");
		m_printWriter.println("definition.resultNames = new Array(" + definitionResultNames + ");");
        if (definitionTabledefResultNames.length() != 0) m_printWriter.println("definition.tabledefResultNames = new Array(" + definitionTabledefResultNames + ");");
		m_printWriter.println("definition.pathNames = new Array(" + definitionPathNames + ");");
	}

	//-------------------------------------------------------------------------

	/** Displays the page setup */
	protected void showPageLeadIn() {
		m_printWriter.println("<html>");
		m_printWriter.println("<head>");
		m_printWriter.println("<script type=\"text/javascript\" src=\"viewer/js/fbh.js\"></script>");
		m_printWriter.println("<script type=\"text/javascript\" src=\"viewer/js/no_right_click.js\"></script>");

		// These globals are shared across all later script blocks: each definition or entry block
		// reassigns them before displayEntry reads them.
		m_printWriter.println("<script type=\"text/javascript\">var definition, entry;</script>");

		m_printWriter.println("<script type=\"text/javascript\">");
		// siteFile returns null for a rejected or absent parameter, and String.valueOf turns that
		// into the text "null" before it is encoded.
		m_printWriter.println("  quamefenHome.includeJS(self, " + StringUtil.encodeForJS(String.valueOf(siteFile("jsfile"))) + ");");
		m_printWriter.println("  quamefenHome.includeCSS(self, " + StringUtil.encodeForJS(String.valueOf(siteFile("cssfile"))) + ");");
		m_printWriter.println("</script>");

		m_printWriter.println("<script type=\"text/javascript\">");

		// The scripts below keep the parent's searchHeader frame scrolled horizontally in step
		// with this frame. Internet Explorer reads document.body.scrollLeft and toggles
		// navDisplay's bottom between 0px and 1px on each tick; other browsers read pageXOffset.
		// The tick delay is 25 ms for Internet Explorer and 3 ms otherwise.
		m_printWriter.println("var fn=new Array();var scroller;");
		m_printWriter.println("fn[\"stop\"] = function stopScrolling() {clearInterval(scroller);parent.searchHeader.document.getElementById('navDisplay').style.right=\"0px\";parent.searchHeader.document.getElementById('navDisplay').style.display=\"inline\"}; ");
		m_printWriter.println("fn[\"start\"] = function startScrolling() {parent.searchHeader.document.getElementById('navDisplay').style.top=\"0px\";parent.searchHeader.document.getElementById('navDisplay').style.display=\"none\"}; var flag=false;");
		m_printWriter.println("fn[\"IE\"] = function doScrollingIE() {try {parent.searchHeader.scrollTo(document.body.scrollLeft,0);if(flag) {parent.searchHeader.document.getElementById('navDisplay').style.bottom=\"1px\"} else {parent.searchHeader.document.getElementById('navDisplay').style.bottom=\"0px\"}flag = !flag;}catch(e){}}");
		m_printWriter.println("fn[\"notIE\"] = function doScrollingNotIE() {try {parent.searchHeader.scrollTo(pageXOffset,0);}catch(e){}}");
		m_printWriter.println("var browser = quamefenHome.browserName;");
		m_printWriter.println("var x = (browser==\"Internet Explorer\") ? \"IE\": \"notIE\";function f() {fn[x]();}; var delay = (browser==\"Internet Explorer\") ? 25 : 3; ");

		m_printWriter.println("</script>");
		m_printWriter.println("</head>");


		// Mouse-down starts the interval timer and mouse-up clears it. For non-IE browsers,
		// navDisplay is hidden while scrolling and shown again on stop. On load, the header frame
		// is reset to 0,0 and showNavigation is called; on unload, leavePage receives a restart
		// URL carrying this result id.
		m_printWriter.println("<body " +
				"onmousedown=\"if(browser!='Internet Explorer')" +
				"fn['start']();scroller=setInterval('(f())',delay);" +
				"\" " +
				"onresize=\"if(browser!='Internet Explorer')" +
				"fn['start']();f();" +
				"if(browser!='Internet Explorer')fn['stop']();" +
				"\" " +
				"onmouseup=\"if(browser!='Internet Explorer')" +
				"fn['stop']();" +
				"\"  " +
				"onload=\"try{parent.searchHeader.scrollTo(0,0)}catch(e){};showNavigation()\" " +
				"onunload=\"leavePage('server?command=search&restart=true&resultid=" + m_resultId + "')\"" +
				">");
	}

	/**
	 * The file named by the parameter when it is a relative path inside the webapp (letters,
	 * digits, '_', '-', '.' and '/', not starting with '/' and without ".."), else null.
	 */
	private String siteFile(String parameterName) {
		String file = m_httpServletRequest.getParameter(parameterName);
		// For example, "css/site.css" passes. "/etc/x" fails the leading-slash check, "a/../b"
		// fails the ".." check, and "a b" or "" fails the pattern, since \w covers only letters,
		// digits and underscore.
		if (file == null || !file.matches("[\\w./-]+") || file.startsWith("/") || file.indexOf("..") != -1) return null;
		return file;
	}

	/** Displays the page close up */
	protected void showPageLeadOut() {
		// A placeholder span with its own id, written after all entries.
		m_printWriter.println("<span id=\"navDisplay2\"> loading navigation... </span>");
		m_printWriter.println("</body>");
		m_printWriter.println("</html>");
	}

	//-------------------------------------------------------------------------

	/** Displays a JavaScript call for a navigation display */
	protected void showNavigation(String navigationType, String link) {
		m_printWriter.println("<script type=\"text/javascript\">");
		// A missing link is written as the JavaScript literal null rather than as a quoted string.
		m_printWriter.println("displayNavigation(" + StringUtil.encodeForJS(navigationType) + ", " + (link!=null ? StringUtil.encodeForJS(link) : "null") + ");");
		m_printWriter.println("</script>");
	}

	/** Displays a JavaScript call with the page index and the total page count */
	protected void showCount() {
		m_printWriter.println("<script type=\"text/javascript\">");
		// The page count is a ceiling division, so 25 results at 10 per page give (25+9)/10 = 3.
		// m_searchEntriesPerPage must be positive for this division.
		m_printWriter.println("displayCount(" +
				m_pageIndex +
				", " +
				((m_searchResultContainer.resultCount()+m_searchEntriesPerPage-1)/m_searchEntriesPerPage) +
				", " +
				m_searchResultContainer.resultContinuesAfterLast() +
				");");
		m_printWriter.println("</script>");
	}

	//-------------------------------------------------------------------------

	/** adds input Strings to list */
	private String addToList(StringBuffer result, String[] input) {
		// A null array adds nothing. The returned text is the whole buffer, not only the added
		// part.
		if (input!=null) {
			for (int inputIndex = 0; inputIndex<input.length; inputIndex++) {
				addToList(result, input[inputIndex]);
			}
		}
		return result.toString();
	}

	/** adds input String to list */
	protected void addToList(StringBuffer result, String input) {
		// A comma is added only when the buffer already holds an item. A null value becomes the
		// empty JS string "", so every slot still occupies its index.
		if (result.length()>0) result.append(",");
		if (input!=null)
			result.append(StringUtil.encodeForJS(StringUtil.encodeForSGMLForASCIIOutput(input)));
		else
			result.append("\"\"");
	}

	/** adds input String to list */
	protected void addToListWithNull(StringBuffer result, String input) {
		// Same as addToList, except that a null value is written as the JS literal null instead of
		// an empty string.
		if (result.length()>0) result.append(",");
		if (input!=null)
			result.append(StringUtil.encodeForJS(StringUtil.encodeForSGMLForASCIIOutput(input)));
		else
			result.append("null");
	}

	/** adds input String arrays to array */
	private void addToJsArray(StringBuffer result, StringBuffer[] input) {
		// A null buffer is written as an empty array, so the outer array keeps one element per
		// column.
		for (int inputIndex = 0; inputIndex<input.length; inputIndex++) {
			if (result.length()>0) result.append(", ");
			if (input[inputIndex] != null)
				result.append("new Array(").append(input[inputIndex]).append(")");
			else
				result.append("new Array()");
		}
	}

	//-------------------------------------------------------------------------

	/** Adds the field names of the given meaning to the list */
	private void buildDefinition(StringBuffer result, RowContainer rowContainer, String meaning) {
		// Each name is quoted through addToList, giving items such as "a","b" that can be inserted
		// into new Array(...).
		String fieldNames[] = rowContainer.getFieldNamesByMeaning(meaning);
		addToList(result, fieldNames);
	}

	//-------------------------------------------------------------------------

	/** Adds the row's values of the fields with the given meaning to the list */
	private void buildEntry(StringBuffer result, Row row, String meaning) {
		// Values follow the container's name order for this meaning, which is what keeps them
		// aligned with buildDefinition's output.
		String fieldNames[] = row.getRowContainer().getFieldNamesByMeaning(meaning);
		for (int fieldNamesIndex=0; fieldNamesIndex<fieldNames.length; fieldNamesIndex++) {
			String value = row.getString(fieldNames[fieldNamesIndex], m_locale, true);
			addToList(result, value);
		}
	}

	//-------------------------------------------------------------------------
	//  Array functions
	//-------------------------------------------------------------------------

	/** Concatenates two String arrays */
	private String[] joinStringArrays(String[] strings1, String strings2[]) {
		// The result holds the elements of strings1 followed by those of strings2: joining
		// ["a","b"] with ["c"] gives ["a","b","c"].
		String[] result = new String[strings1.length + strings2.length];
		int resultIndex = 0;
		for (int strings1Index=0; strings1Index<strings1.length; strings1Index++) {
			result[resultIndex] = strings1[strings1Index];
			resultIndex++;
		}
		for (int strings2Index=0;strings2Index < strings2.length; strings2Index++) {
			result[resultIndex] = strings2[strings2Index];
			resultIndex++;
		}
		return result;
	}

	//-------------------------------------------------------------------------

	/** Builds a URL string pointing to another search page */
	protected String pageLink(String search, int offset) {
		// Rebuild URL with the given offset and the adjusted page index
		int sign = 0; if (offset < 0) sign = -1; if (offset > 0) sign = 1;
		// The pageindex moves by the sign of the offset only: offset 0 keeps it, offset 10 adds 1
		// and offset -10 subtracts 1.
		String backjump = m_httpServletRequest.getParameter("backjump");

		// jsfile and cssfile are copied from the current request, and an absent one becomes the
		// text "null". backjump is appended only when it is present.
		String result = "server?command=" + search +
				"&resultid=" + m_resultId +
				"&query=" + StringUtil.encodeForURL(String.valueOf(m_queryParameter)) +
				"&jsfile=" + StringUtil.encodeForURL(String.valueOf(m_httpServletRequest.getParameter("jsfile"))) +
				"&cssfile=" + StringUtil.encodeForURL(String.valueOf(m_httpServletRequest.getParameter("cssfile"))) +
				"&queryindex=" + m_queryIndex +
				"&resultindex=" + m_resultIndex +
				"&topathindex=" + m_toPathIndex +
				"&offset=" + offset +
				"&pageindex=" + (m_pageIndex+sign) +
				(backjump!=null ? "&backjump="+StringUtil.encodeForURL(backjump) : "");
		// Each generated link is logged at debug level.
		logger.debug(result);
		return result;
	}
}
