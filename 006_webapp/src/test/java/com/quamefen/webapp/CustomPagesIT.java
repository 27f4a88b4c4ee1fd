/*
 * Calls the custom pages over HTTP, some directly by their jsp URL and some through the server's
 * jsp command, and checks the HTML and JavaScript they return. page builds the command call.
 * Status and content type of the last request are read from the one Http object. The basket test
 * logs in through that same object before calling basket.jsp.
 */
package com.quamefen.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.junit.Test;

/**
 * The pages of 008_custom: facilitydata and basket answer only directly (they start the database
 * manager themselves); facilityinfo, commissioninfo and thumbnails through the jsp command.
 */
public class CustomPagesIT {

	private static final String PAGES = Http.BASE + "/deploy_xxxx/custom/";

	private final Http http = new Http();

	/**
	 * Prepends command=jsp and query=name to the given pairs: page("facilityinfo", "id", "FAC1")
	 * asks for command=jsp&query=facilityinfo&id=FAC1.
	 */
	private String page(String name, String... query) throws Exception {
		String[] call = new String[query.length + 4];
		call[0] = "command";
		call[1] = "jsp";
		call[2] = "query";
		call[3] = name;
		System.arraycopy(query, 0, call, 4, query.length);
		return http.get(Http.SERVER, call);
	}

	@Test
	public void facilityDataHandsTheNumbersToThePage() throws Exception {
		// Called directly, facilitydata.jsp writes the three numbers as JavaScript variables.
		assertTrue(http.get(PAGES + "facilitydata.jsp", "id", "FAC2").contains(
				"var geraetnummer=\"G-2\";\nvar motornummer=\"M-2\";\nvar aggregatnummer=\"A-2\";"));
		// An unknown id still gives the basket call, with g, m and a empty.
		assertTrue(http.get(PAGES + "facilitydata.jsp", "id", "NOPE").contains("parent.quamefenHome.eventHandler(\"addItem2BasketJag\",\"g=&m=&a=\")"));
		page("facilitydata", "id", "FAC2");
		// Through the jsp command the same page answers with status 500.
		assertEquals(500, http.status);
	}

	@Test
	public void facilityInfoShowsTheHeaderItsCsvLinkAndItsChildren() throws Exception {
		String page = page("facilityinfo", "id", "FAC1");
		assertTrue(page, page.contains("jumpMapping[\"Burner\"] = \"FAC3\";"));
		assertTrue(page.contains("<span class=\"data\" id=\"geraetnr\">G-1</span>"));
		assertTrue(page.contains("<param name=\"src\" value=\"/sample-catalog_media/overviews/plant1.cgm\">"));
		// the CSV link and its icon, resolved against the page's address as a browser does
		String[] link = page.replaceFirst("(?s).*<a href=\"([^\"]*)\"><img src=\"([^\"]*csv[^\"]*)\".*", "$1 $2").split(" ");
		URI address = new URI(Http.SERVER + "?command=jsp&query=facilityinfo&id=FAC1");
		// The CSV lists one child: position 1, Burner.
		assertEquals("field_position;field_name;\n1;Burner;\n", http.get(address.resolve(link[0]).toString()));
		http.get(address.resolve(link[1]).toString());
		assertEquals("image/gif", http.contentType);
		assertFalse(page("facilityinfo", "id", "NOPE").contains("<table"));
	}

	@Test
	public void commissionInfoShowsTheDetailsAndOneTableAFacility() throws Exception {
		String page = page("commissioninfo", "id", "COM1");
		assertTrue(page, page.contains("<span class=\"data\" name=\"kennwort\">Alpha</span>"));
		assertTrue(page.contains("<span class=\"data\" name=\"datumerstellt\">2007-01-15</span>"));
		assertTrue(page.contains("<span class=\"data_0\" name=\"geraetnr\">G-1</span>"));
		assertTrue(page.contains("<span class=\"data_1\" name=\"motornr\">M-2</span>"));
		// data_0 and data_1 are the only numbered rows.
		assertFalse(page.contains("data_2"));
		// For an unknown id the body stays empty and closes right after the onload attribute.
		assertTrue(page("commissioninfo", "id", "NOPE").endsWith("onload=\"setTranslations('commissioninfo')\">\n</body></html>\n"));
	}

	@Test
	public void thumbnailsShowTheChildrenWithNamesPerLanguage() throws Exception {
		String page = page("thumbnails", "id", "COM1", "language", "de");
		assertTrue(page, page.contains("src=\"/sample-catalog_media/thumbnails/fac1/fac1.gif\""));
		assertTrue(page.contains("<a href=\"javascript:treejump('FAC2');\">Kessel</a>"));
		// dataLanguage alone also picks the language of the names.
		assertTrue(page("thumbnails", "id", "COM1", "dataLanguage", "en").contains("<a href=\"javascript:treejump('FAC2');\">Boiler</a>"));
		assertFalse(page("thumbnails", "id", "NOPE").contains("treejump('"));
		// Called directly, thumbnails.jsp fails with 500.
		http.get(PAGES + "thumbnails.jsp", "id", "COM1");
		assertEquals(500, http.status);
	}

	@Test
	public void basketOfTheLoggedInCustomerOnTheCdEdition() throws Exception {
		// Logs in as customer C1; the basket calls below depend on that login.
		http.get(Http.SERVER, "command", "login", "query", "customer", "user", "C1", "password", "pw1");
		String addresses = http.get(PAGES + "basket.jsp", "action", "listaddresses");
		assertTrue(addresses, addresses.contains("address['deliveryFirma'] = \"Smith Ltd Purchasing\";"));
		assertTrue(addresses.contains("address['idDeliveryAddress'] = \"5\";"));
		assertTrue(addresses.contains("address['deliveryType'] = \"truck\";"));
		assertTrue(addresses.contains("address['email'] = \"smith@example.com\";\ncustomeraddress = address;"));
		assertTrue(addresses.contains("address['deliveryOrt'] = \"York\";\n"));
		assertTrue(addresses.contains("actionFinished = true;"));
		// The order reference is CAT1-C1-, a date as yyyy-MM-dd and six more digits.
		assertTrue(http.get(PAGES + "basket.jsp", "action", "order").matches("(?s).*var refId = \"CAT1-C1-\\d{4}-\\d\\d-\\d\\d-\\d{6}\";\nactionFinished = true;.*"));
		assertTrue(http.get(PAGES + "basket.jsp", "action", "orderstatus").contains("var error = null;\nactionFinished = true;"));
		// listorders, store and remove are all refused on this edition with the same message.
		for (String action : new String[] { "listorders", "store", "remove" }) {
			assertTrue(http.get(PAGES + "basket.jsp", "action", action, "id", "7").contains("error = \"Not available on CD\""));
		}
		assertTrue(http.get(PAGES + "basket.jsp", "action", "bogus").contains("error = \"Not the right parameters given for basket.\""));
	}
}
