package com.quamefen.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The dispatcher's own commands, called from 127.0.0.1 (the admin address).
 */
public class ServerDispatcherIT {

	/**
	 * The tests read status, contentType and bytes right after each get, because these fields
	 * describe only the most recent answer.
	 */
	private final Http http = new Http();

	@Test
	public void dispatcherInfoIsTheDefaultPageWithItsImages() throws Exception {
		String page = http.get(Http.SERVER);
		assertEquals(200, http.status);
		assertTrue(page.contains("Quamefen Server Center"));
		assertTrue(page.contains("System is alive"));
		assertTrue(page.contains("server?command=info&server=server"));
		for (String image : new String[] { "quamefen.gif", "background.gif", "transparent.gif" }) {
			// The page writes the link with &amp;, as HTML escapes it, while the request below
			// passes the same parameters plainly.
			assertTrue(page.contains("server?command=resource&amp;file=" + image));
			http.get(Http.SERVER, "command", "resource", "file", image);
			assertEquals(200, http.status);
			assertEquals("image/gif", http.contentType);
			// A GIF file starts with the six-byte signature GIF89a, so this shows the body is the
			// image itself and not an error page sent as image/gif.
			assertArrayEquals("GIF89a".getBytes(), Arrays.copyOf(http.bytes, 6));
		}
	}

	@Test
	public void unknownResourceGivesNothing() throws Exception {
		// Only the empty body is asserted here, not a status code.
		assertEquals("", http.get(Http.SERVER, "command", "resource", "file", "missing.gif"));
	}

	@Test
	public void infoShowsTheServersSettings() throws Exception {
		String page = http.get(Http.SERVER, "command", "info");
		assertTrue(page.contains("Quamefen Interparts Server"));
		assertTrue(page.contains("server.properties"));
		assertTrue(page.contains("jdbc:derby:"));
		assertTrue(page.contains("********"));
		assertFalse(page.contains("Error on Startup"));
		assertFalse(page.contains("Error while running"));
	}

	@Test
	public void systemInfoAndLogForTheAdminAddress() throws Exception {
		assertTrue(http.get(Http.SERVER, "command", "systeminfo").contains("java.version="));
		assertTrue(http.get(Http.SERVER, "command", "log").contains("ServerDispatcher Configuration:"));
		assertEquals("text/plain", http.contentType);
	}

	@Test
	public void systemInfoAndLogRefuseAnotherAddress() throws Exception {
		String base = Http.SERVER.replace("127.0.0.1", "[::1]");
		assertEquals("", http.get(base, "command", "systeminfo"));
		assertEquals("", http.get(base, "command", "log"));
	}

	@Test
	public void serverCommandHandsTheServletToTheSession() throws Exception {
		// An empty body still comes with status 200, so an empty answer here does not mean the
		// command was refused.
		assertEquals("", http.get(Http.SERVER, "command", "server"));
		assertEquals(200, http.status);
	}
}
