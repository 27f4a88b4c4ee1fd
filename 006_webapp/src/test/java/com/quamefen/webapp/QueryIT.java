/*
 * Calls each server query command over HTTP and checks the text it returns against the tests'
 * data. It covers the tree, device item lists, table definitions, the XML, HTML and SQL views, and
 * file streaming. Most assertions match exact fragments, so attribute order and escaping in the
 * output are part of what is tested. Each test gets a fresh Http instance and so its own session.
 */
package com.quamefen.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The server's query commands on the tests' data (src/test/sql/testdata.sql).
 */
public class QueryIT {

	private final Http http = new Http();

	@Test
	public void treeGivesOneLevelWithLabelsPerLanguageAndNotes() throws Exception {
		String top = http.get(Http.SERVER, "command", "tree", "query", "tree");
		assertEquals("text/xml", http.contentType);
		// The tree command without an id returns only the top level: folders with per-language
		// labels, notes and links, but no device.
		assertTrue(top, top.contains("<tree contextid=\"0ROOT\"><folder contextid=\"F2\">"));
		assertTrue(top.contains("<a lang=\"de\" country=\"\">Motoren</a>"));
		assertTrue(top.contains("<note id=\"N7\"/>"));
		assertTrue(top.contains("href=\"../data/pumps.htm\">Pumpen</a>"));
		// D1 sits one level below F1, so it must not appear until F1 is asked for by id.
		assertFalse(top.contains("D1"));
		String level = http.get(Http.SERVER, "command", "tree", "query", "tree", "id", "F1");
		// Inside an attribute the item list URL has its ampersands escaped as &amp;.
		assertTrue(level, level.contains("<device itemlist_href=\"/deploy_xxxx/server?command=device&amp;query=parts&amp;id=DEV1\" id=\"DEV1\" contextid=\"D1\">"));
		assertTrue(level.contains("Pumpe P100"));
	}

	@Test
	public void treeWithAnUnknownQueryGivesAnError() throws Exception {
		http.get(Http.SERVER, "command", "tree", "query", "nosuchquery");
		assertEquals(500, http.status);
	}

	@Test
	public void deviceGivesTheItemListWithTabledefFieldsHotspotsExtlinksAndSubtables() throws Exception {
		String list = http.get(Http.SERVER, "command", "device", "query", "parts", "id", "DEV1");
		assertTrue(list, list.contains("<tabledef href=\"../server?command=tabledef&amp;query=parts\"/><device id=\"DEV1\">"));
		assertTrue(list.contains("<item id=\"I1\" contextid=\"I1\"><hotspot id=\"DRW1\" posno=\"1\" contextid=\"DRW1#1\"><a href=\"../data/drawings/p100.tif\">P100 drawing</a></hotspot>"));
		assertTrue(list.contains("<field id=\"partno\"><value>A-100</value></field>"));
		assertTrue(list.contains("<value lang=\"de\" country=\"\">Gehaeuse</value>"));
		assertTrue(list.contains("<extlink id=\"EXTLINK_datasheet_I1\" contextid=\"EXTLINK_datasheet_I1\"><a href=\"../data/sheets/a100.pdf\">Data sheet</a></extlink>"));
		assertTrue(list.contains("<extlink type=\"subtable\" id=\"DEV2\" contextid=\"DEV2\"><a href=\"/deploy_xxxx/server?command=device&amp;query=parts&amp;id=DEV2\">subtable</a>"));
		// The item list is expected to exclude C-300.
		assertFalse(list.contains("C-300"));
	}

	@Test
	public void deviceWithoutAnIdGivesAnEmptyList() throws Exception {
		String list = http.get(Http.SERVER, "command", "device", "query", "parts");
		// Without an id the command still answers, with an empty tabledef href and an empty items
		// element.
		assertTrue(list, list.contains("<itemlist><tabledef href=\"\"/><device><items/></device></itemlist>"));
	}

	@Test
	public void tabledefGivesTheColumns() throws Exception {
		String tabledef = http.get(Http.SERVER, "command", "tabledef", "query", "parts");
		assertTrue(tabledef, tabledef.contains("<tabledef initialsort=\"posno\" id=\"parts\"><fields><field id=\"posno\" fieldtype=\"string\" columnwidth=\"40\" sortable=\"true\" sizeable=\"true\"><header>Pos.</header>"));
		assertTrue(tabledef.contains("<header lang=\"en\" country=\"\">Part number</header>"));
		// The quantity column is expected to fall back to its German header when no default header
		// is set.
		assertTrue(tabledef.contains("<field id=\"quantity\" fieldtype=\"integer\" columnwidth=\"60\" sortable=\"true\" sizeable=\"true\"><header>Menge</header><header lang=\"de\" country=\"\">Menge</header></field>"));
	}

	@Test
	public void xmlGivesRowsAndJoinsThem() throws Exception {
		// Two comma-separated queries without a join give each result as its own sibling element.
		String union = http.get(Http.SERVER, "command", "xml", "query", "devices,items");
		assertTrue(union, union.contains("<devices><row><id_device>DEV1</id_device><tabledef_file>parts</tabledef_file><id_drawing>DRW1</id_drawing></row>"));
		assertTrue(union.contains("<items><row><id_item>I1</id_item>"));
		// id_device:id_device nests each items row inside the devices row with the same id_device.
		// DEV2 therefore carries I3, as the next assertion checks.
		String joined = http.get(Http.SERVER, "command", "xml", "query", "devices,items", "join", "id_device:id_device");
		assertTrue(joined, joined.contains("<id_drawing>DRW1</id_drawing><items><row><id_item>I1</id_item>"));
		assertTrue(joined.contains("<id_device>DEV2</id_device><tabledef_file>parts</tabledef_file><items><row><id_item>I3</id_item>"));
		// A join spec without a colon makes the command return an empty body.
		assertEquals("", http.get(Http.SERVER, "command", "xml", "query", "devices,items", "join", "id_device"));
	}

	@Test
	public void htmlFillsLeadinRowsAndLeadout() throws Exception {
		String html = http.get(Http.SERVER, "command", "html", "query", "items", "id", "DEV1");
		// One line per row, between the leading and closing list tags, in the exact order and
		// whitespace of the output.
		assertEquals("<ul class=\"items\">\n1 <li>A-100 Housing</li>\n2 <li>B-200 Shaft</li>\n</ul>\n", html);
	}

	@Test
	public void sqlShowsTheRowsAsATable() throws Exception {
		String page = http.get(Http.SERVER, "command", "sql", "maxrow", "1",
				"query", "SELECT id_item, field_partno FROM iparts_items ORDER BY id_item");
		assertTrue(page, page.contains("<tr><th>ID_ITEM</th><th>FIELD_PARTNO</th></tr>"));
		assertTrue(page.contains("<tr><td>I1</td><td>A-100</td></tr>"));
		assertTrue(page.contains("more..."));
		assertFalse(page.contains("B-200"));
	}

	@Test
	public void streamGivesAFileWithItsReplacements() throws Exception {
		File media = new File(System.getProperty("it.webapp"), "WEB-INF/data/media");
		media.mkdirs();
		// The file is stored under an upper-case name and requested below as page.htm, so the
		// lookup must find it regardless of case.
		FileOutputStream out = new FileOutputStream(new File(media, "PAGE.HTM"));
		out.write("<img src=\"%MEDIA%P.GIF\">".getBytes("ISO-8859-1"));
		out.close();
		String page = http.get(Http.SERVER, "command", "stream", "id", "page.htm");
		// The %MEDIA% marker is replaced by a stream command URL, so the linked file is fetched
		// through the server again.
		assertEquals("<img src=\"server?command=stream&id=P.GIF\">", page);
		// A stream request for a file that does not exist gives an empty body.
		assertEquals("", http.get(Http.SERVER, "command", "stream", "id", "missing.htm"));
	}
}
