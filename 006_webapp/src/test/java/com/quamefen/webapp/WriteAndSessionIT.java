/*
 * Integration tests for the dispatcher's commands that write data, keep state or change the
 * server, all sent over HTTP through one Http helper. Each command that writes is also read back:
 * store is checked with retrieve, stored notes are read and then removed, and activate is checked
 * against the WEB-INF/.activeservernames file in the webapp folder named by the it.webapp system
 * property. The tests depend on passwords set up on the server: store-secret, retrieve-secret and
 * admin-secret. They also depend on data this class never writes, such as DRW1, I1 and customer
 * C1. The activate test ends with notes-database active again, so the file holds the same names
 * after the test as it did after the test's first call.
 */
package com.quamefen.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * store, retrieve, note, login, logout, activate and restart.
 */
public class WriteAndSessionIT {

	/**
	 * Two item rows for device DEV9. The second row has no field_quantity. The first test expects
	 * S1 back without its num_position element, so retrieve does not return that column for items.
	 */
	private static final String ROWS = "<root><items>"
			+ "<row><id_item>S1</id_item><id_device>DEV9</id_device><num_position>1</num_position><field_partno>Z-1</field_partno><field_quantity>3</field_quantity></row>"
			+ "<row><id_item>S2</id_item><id_device>DEV9</id_device><num_position>2</num_position><field_partno>Z-2</field_partno></row>"
			+ "</items></root>";

	private final Http http = new Http();

	/**
	 * Builds a multipart/form-data body by hand with CRLF line ends, UTF-8 encoded: first a
	 * password part, then a file part named data.xml that holds the XML, and finally the closing
	 * boundary followed by "--".
	 */
	private String store(String password, String xml) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String boundary = "----boundary42";
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"password\"\r\n\r\n" + password + "\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"data.xml\"\r\n"
				+ "Content-Type: text/xml\r\n\r\n" + xml + "\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		// The command travels in the query string, while the password travels inside the multipart
		// body.
		return http.call(Http.SERVER + "?command=store", "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	@Test
	public void storeRunsTheQueryOncePerRowBehindItsPassword() throws Exception {
		// The refused store sends rows renamed to W1 and W2, so the check for W1 below fails if
		// anything from a refused store was written.
		store("wrong", ROWS.replace("S1", "W1").replace("S2", "W2"));
		assertEquals(403, http.status);
		assertTrue(store("store-secret", ROWS).contains("Data has been stored."));
		// Reading needs retrieve-secret, a different password from the one used for store.
		String data = http.get(Http.SERVER, "command", "retrieve", "password", "retrieve-secret", "query", "items");
		assertTrue(data, data.contains("<row><id_item>S1</id_item><id_device>DEV9</id_device><field_partno>Z-1</field_partno><field_quantity>3</field_quantity></row>"));
		assertTrue(data.contains("<id_item>S2</id_item>"));
		assertFalse(data.contains("W1"));
	}

	@Test
	public void retrieveGivesDataXmlBehindTheRetrievePassword() throws Exception {
		// Asks for devices and items joined where id_device equals id_device. The expected text
		// shows item rows nested inside the device row, after its id_drawing.
		String data = http.get(Http.SERVER, "command", "retrieve", "password", "retrieve-secret", "query", "devices,items", "join", "id_device:id_device");
		assertEquals("attachment; filename=data.xml;", http.disposition);
		assertTrue(data, data.contains("<id_drawing>DRW1</id_drawing><items><row><id_item>I1</id_item>"));
		// The store password does not open retrieve, so each command keeps its own password.
		http.get(Http.SERVER, "command", "retrieve", "password", "store-secret", "query", "items");
		assertEquals(403, http.status);
	}

	/**
	 * Stores a note for an object, reads it back by the id note_ plus the object id (for N1 that
	 * is note_N1), removes it, and reads it once more.
	 */
	private void notesIn(String server, String idObject) throws Exception {
		String stored = http.get(Http.SERVER, "command", "note", "server", server, "action", "store",
				"id_object", idObject, "field_title", "Check", "field_content", "Tighten bolts");
		assertTrue(stored, stored.contains("<id_object>" + idObject + "</id_object>"));
		assertTrue(stored.contains("<field_title>Check</field_title>"));
		String read = http.get(Http.SERVER, "command", "note", "server", server, "id_note", "note_" + idObject);
		assertTrue(read, read.contains("<field_title>Check</field_title>"));
		assertTrue(read.contains("<field_content>Tighten bolts</field_content>"));
		String removed = http.get(Http.SERVER, "command", "note", "server", server, "action", "remove", "id_note", "note_" + idObject);
		// After removal, the answer ends with a note row whose id_note is only the prefix note_.
		// Reading the removed note again gives exactly the same text.
		assertTrue(removed, removed.endsWith("<data><note><row><id_note>note_</id_note></row></note></data>"));
		assertEquals(removed, http.get(Http.SERVER, "command", "note", "server", server, "id_note", "note_" + idObject));
	}

	@Test
	public void noteInTheDatabase() throws Exception {
		notesIn("notes-database", "N1");
	}

	@Test
	public void noteAsFiles() throws Exception {
		notesIn("notes-files", "N2");
		// The notes-files server keeps its notes in WEB-INF/notes inside the deployed webapp.
		assertTrue(new File(System.getProperty("it.webapp"), "WEB-INF/notes").isDirectory());
		// a stored note reads back from its file after the server starts anew
		http.get(Http.SERVER, "command", "note", "server", "notes-files", "action", "store", "id_object", "N3", "field_title", "Kept");
		// The restart needs the admin password. The note is then looked up by id_object N3 rather
		// than by its id_note.
		http.get(Http.SERVER, "command", "restart", "server", "notes-files", "password", "admin-secret");
		String read = http.get(Http.SERVER, "command", "note", "server", "notes-files", "id_object", "N3");
		assertTrue(read, read.contains("<field_title>Kept</field_title>"));
	}

	@Test
	public void loginPutsTheRowIntoTheSessionAndLogoutForwards() throws Exception {
		String page = http.get(Http.SERVER, "command", "login", "query", "customer", "user", "C1", "password", "pw1");
		assertTrue(page, page.contains("self.location='custom/basket.jsp?action=listaddresses\\u0026"));
		assertFalse(page.contains("pw1"));
		// A wrong password sends the page back to dispatcherinfo with login=fail. A query that is
		// not known, sent with no user at all, gives login=error instead.
		assertTrue(http.get(Http.SERVER, "command", "login", "query", "customer", "user", "C1", "password", "bad")
				.contains("self.location='server?command=dispatcherinfo\\u0026login=fail"));
		assertTrue(http.get(Http.SERVER, "command", "login", "query", "nosuch")
				.contains("self.location='server?command=dispatcherinfo\\u0026login=error"));
		http.get(Http.SERVER, "command", "logout", "forward", "custom/thumbnails.jsp");
		// Logout answers with an HTTP redirect. A forward path is resolved under deploy_xxxx/, and
		// with no forward path the redirect goes to deploy_xxxx/ itself.
		assertEquals(302, http.status);
		assertEquals(Http.BASE + "/deploy_xxxx/custom/thumbnails.jsp", http.location);
		http.get(Http.SERVER, "command", "logout");
		assertEquals(Http.BASE + "/deploy_xxxx/", http.location);
	}

	private String activeServers() throws Exception {
		// The file lists one server name per line, each ending in \n.
		return new String(Files.readAllBytes(new File(System.getProperty("it.webapp"), "WEB-INF/.activeservernames").toPath()), "UTF-8");
	}

	@Test
	public void activateSwitchesTheRangesServerForTheAdminWithThePassword() throws Exception {
		http.get(Http.SERVER, "command", "activate", "server", "notes-database", "password", "admin-secret");
		// Activating changes the second line. The first line stays "server", so activating
		// notes-files later turns the file into "server\nnotes-files\n".
		assertEquals("server\nnotes-database\n", activeServers());
		// Neither a wrong password nor the right password sent from [::1] changes the file, which
		// the next assert checks.
		http.get(Http.SERVER, "command", "activate", "server", "notes-files", "password", "wrong");
		http.get(Http.SERVER.replace("127.0.0.1", "[::1]"), "command", "activate", "server", "notes-files", "password", "admin-secret");
		assertEquals("server\nnotes-database\n", activeServers());
		String page = http.get(Http.SERVER, "command", "activate", "server", "notes-files", "password", "admin-secret");
		assertEquals("server\nnotes-files\n", activeServers());
		// The answer page marks notes-files as active: its Activate button is disabled, and the
		// word active is shown after it.
		assertTrue(page, page.contains("value=\"notes-files\"><input type=\"button\" value=\"Restart\" onclick=\"document.getElementById('command-notes-files').value='restart'; document.getElementById('form-notes-files').submit();\"><input type=\"button\" value=\"Activate\" disabled=\"true\"> <b>active</b>"));
		http.get(Http.SERVER, "command", "activate", "server", "notes-database", "password", "admin-secret");
		assertEquals("server\nnotes-database\n", activeServers());
	}

	@Test
	public void restartStartsTheServerAnew() throws Exception {
		String before = http.get(Http.SERVER, "command", "info", "server", "notes-files");
		http.get(Http.SERVER, "command", "restart", "server", "notes-files", "password", "wrong");
		// A restart with a wrong password keeps the old startup date.
		assertEquals(startup(before), startup(http.get(Http.SERVER, "command", "info", "server", "notes-files")));
		// If the date is shown in whole seconds, a restart within the same second would print the
		// same text, so the test waits one second first.
		Thread.sleep(1000);
		http.get(Http.SERVER, "command", "restart", "server", "notes-files", "password", "admin-secret");
		String after = http.get(Http.SERVER, "command", "info", "server", "notes-files");
		assertFalse(startup(before).equals(startup(after)));
		assertFalse(after.contains("Error on Startup"));
	}

	/**
	 * Keeps the text from "Startup Date" up to just before " (running", leaving out whatever
	 * follows. A page without "Startup Date" makes start -1, and then substring throws, which
	 * fails the test.
	 */
	private static String startup(String infoPage) {
		int start = infoPage.indexOf("Startup Date");
		return infoPage.substring(start, infoPage.indexOf(" (running", start));
	}
}
