/*
 * Pages through search results over the tests' items with the search, searchhtml and searchcsv
 * commands. The navigation links the server emits are followed to check paging, restarting and the
 * CSV export. Each call uses its own resultid, so the result sets stay apart.
 */
package com.quamefen.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * search, searchhtml and searchcsv over the tests' items, two hits a page (the tests' setting).
 */
public class SearchIT {

	private final Http http = new Http();

	@Test
	public void searchPagesThroughTheHitsWithTheirPaths() throws Exception {
		// The pattern ?-?00 is expected to match A-100, B-200 and C-300, but the first page may
		// hold only the first two.
		String first = http.get(Http.SERVER, "command", "search", "query", "parts", "partno", "?-?00", "resultid", "js");
		assertTrue(first, first.contains("definition.tabledefResultNames = new Array(\"Pos.\",\"Part number\",null,null);"));
		// An entry's path is the tree path of the item, and pathFields gives the labels along it.
		assertTrue(first.contains("entry.resultFields = new Array(\"1\",\"A-100\",\"Gehaeuse\",\"Housing\");\nentry.path = new Array(\"/0ROOT/F1/D1/I1\");\nentry.pathFields = new Array(new Array(new Array(\"Pumps\",\"Pump P100\")));"));
		assertTrue(first.contains("\"B-200\""));
		assertFalse(first.contains("\"C-300\""));
		assertFalse(first.contains("previousResults"));
		String next = "server?command=search\\u0026resultid=js\\u0026query=parts\\u0026jsfile=null\\u0026cssfile=null\\u0026queryindex=0\\u0026resultindex=0\\u0026topathindex=0\\u0026offset=2\\u0026pageindex=2";
		assertTrue(first.contains("displayNavigation(\"nextResults\", \"" + next + "\");"));
		// The escapes are turned back into ampersands, and the link, relative to the deployment
		// directory, is requested as a browser would.
		String second = http.get(Http.BASE + "/deploy_xxxx/" + next.replace("\\u0026", "&"));
		// C-300 has no tree path, so its path is an empty string.
		assertTrue(second, second.contains("entry.resultFields = new Array(\"1\",\"C-300\",\"Lager\",\"Bearing\");\nentry.path = new Array(\"\");"));
		assertTrue(second.contains("displayNavigation(\"previousResults\""));
		assertTrue(second.contains("displayNavigation(\"noMoreEntries\", null);"));
		// restart=true starts a new search with the new criteria instead of continuing the earlier
		// one.
		String restarted = http.get(Http.SERVER, "command", "search", "query", "parts", "partno", "B*", "resultid", "js", "restart", "true");
		assertTrue(restarted.contains("\"B-200\""));
		assertFalse(restarted.contains("\"A-100\""));
	}

	@Test
	public void searchWithoutHits() throws Exception {
		assertTrue(http.get(Http.SERVER, "command", "search", "query", "parts", "partno", "X*", "resultid", "none")
				.contains("displayNavigation(\"resultNotFound\", null);"));
		assertTrue(http.get(Http.SERVER, "command", "searchhtml", "query", "parts", "partno", "X*", "resultid", "none2")
				.contains("resultNotFound"));
	}

	@Test
	public void searchPageIncludesOnlyScriptAndStyleFilesOfTheSite() throws Exception {
		String page = http.get(Http.SERVER, "command", "search", "query", "parts", "partno", "A*", "resultid", "files",
				"jsfile", "viewer/js/search.js", "cssfile", "http://elsewhere.example/search.css");
		assertTrue(page, page.contains("quamefenHome.includeJS(self, \"viewer/js/search.js\");"));
		// The site-relative script is included, while the absolute stylesheet address is replaced
		// by "null".
		assertTrue(page.contains("quamefenHome.includeCSS(self, \"null\");"));
	}

	@Test
	public void searchHtmlShowsEachHitWithItsTreeLink() throws Exception {
		String page = http.get(Http.SERVER, "command", "searchhtml", "query", "parts", "partno", "?-?00", "resultid", "html");
		// Each hit links to its item through the parts: tree path passed to the page's event
		// handler.
		assertTrue(page, page.contains("quamefenHome.eventHandler('OpenLink','URL=parts:/0ROOT/F1/D1/I2')"));
		assertTrue(page.contains("<td width=\"100%\">B-200</td>"));
		assertTrue(page.contains("<nobr>Pumps</nobr>&nbsp;/ <nobr>Pump&nbsp;P100</nobr>"));
		assertFalse(page.contains("C-300"));
		assertTrue(page.contains("<a href=\"server?command=searchhtml&amp;resultid=html&amp;query=parts"));
	}

	@Test
	public void searchCsvGivesEveryHitAndKeepsThePagesPosition() throws Exception {
		// The search first moves to the second page, offset 2, so the export below runs against a
		// result set whose page position is not at the start.
		http.get(Http.SERVER, "command", "search", "query", "parts", "partno", "?-?00", "resultid", "csv", "offset", "2");
		String csv = http.get(Http.SERVER, "command", "searchcsv", "query", "parts", "resultid", "csv");
		assertEquals("attachment; filename=result.csv", http.disposition);
		// The export holds every hit, not just the current page: a header row of labels, a row of
		// field names, then one row per hit with its path in the last column.
		assertEquals("Pos.;Part number;;\nfield_posno;field_partno;field_description_de;field_description_en;field_name\n"
				+ "1;A-100;Gehaeuse;Housing;Pumps / Pump P100\n2;B-200;Welle;Shaft;Pumps / Pump P100\n1;C-300;Lager;Bearing;\n", csv);
		File[] logs = new File(System.getProperty("it.webapp"), "WEB-INF/log").listFiles();
		// The export must not have logged this range error, which would mean it read past the rows
		// at the page's position.
		for (File log : logs) {
			assertFalse(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("Position in RowContainer out of range"));
		}
	}
}
