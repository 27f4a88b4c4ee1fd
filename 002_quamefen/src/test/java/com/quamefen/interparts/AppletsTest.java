/*
 * Starts each applet in an AppletHost whose document base is a temporary folder, so the images and
 * indexes written there are found by relative name. Results are checked through what the applets
 * print, what their public methods return and their private fields. Before every test both console
 * streams are teed into one buffer and afterwards put back. Private fields are read by reflection,
 * and the tests wait for loading by polling or a fixed sleep.
 */
package com.quamefen.interparts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import applethost.AppletHost;

import com.quamefen.interparts.applets.DrawingApplet;
import com.quamefen.interparts.applets.SystemCheck;
import com.quamefen.interparts.search.SearchApplet;
import com.quamefen.lexcomtiff.TIFFImageProducer;

/**
 * SystemCheck, SearchApplet and DrawingApplet in the applet host (a display is needed: Xvfb).
 */
public class AppletsTest {

	/**
	 * Recreated for each test, so files written by one test are not seen by the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Gets every byte written to System.out and System.err during a test; reset clears it between
	 * two hostings in the same test.
	 */
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private PrintStream out;
	private PrintStream err;

	/**
	 * Autoflush pushes each println straight through the Tee, so the buffer already holds the text
	 * when an assertion reads it.
	 */
	@Before
	public void captureConsole() {
		out = System.out;
		err = System.err;
		System.setOut(new PrintStream(new Tee(out, console), true));
		System.setErr(new PrintStream(new Tee(err, console), true));
	}

	/**
	 * Without this the next test would save and wrap streams that still write into this test's
	 * buffer.
	 */
	@After
	public void releaseConsole() {
		System.setOut(out);
		System.setErr(err);
	}

	/**
	 * Takes parameters as name, value pairs: host(applet, "url", "p.gif", "factor", "2") gives
	 * url=p.gif and factor=2; an odd count ends in an ArrayIndexOutOfBoundsException at
	 * parameters[i + 1].
	 */
	private Applet host(Applet applet, String... parameters) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < parameters.length; i += 2) map.put(parameters[i], parameters[i + 1]);
		return new AppletHost(folder.getRoot().toURI().toURL(), map).start(applet, 200, 100);
	}

	/** SearchApplet's worker must be waiting before the page's first search, as in a browser. */
	private SearchApplet searchApplet(String index) throws Exception {
		SearchApplet applet = (SearchApplet) host(new SearchApplet(), "searchindex", index);
		Thread.sleep(500);
		return applet;
	}

	@Test
	public void systemCheckRunsJsCallAndHandsTheSystemPropertiesToThePage() throws Exception {
		SystemCheck check = (SystemCheck) host(new SystemCheck(), "JSCall", "pageReady()", "retrieveSystemProps", "true");
		String lines = console.toString();
		assertTrue(lines, lines.contains("JSObject window.eval: pageReady()"));
		assertTrue(lines.contains("JSObject window.call: systemProps(java.version=" + System.getProperty("java.version")
				+ "&java.vendor=" + java.net.URLEncoder.encode(System.getProperty("java.vendor"), "UTF-8")));
		assertEquals(System.getProperty("os.arch"), check.getSystemProperty("os.arch"));
		// Only the second hosting, which has neither JSCall nor retrieveSystemProps, is checked
		// for JavaScript calls.
		console.reset();
		host(new SystemCheck());
		assertFalse(console.toString().contains("JSObject"));
	}

	/**
	 * References 1 to 3 have part numbers starting with A-1 and reference 4 has B-200; reference
	 * 1's treepath lacks the leading slash, reference 2 lists its fields in the other order, and
	 * reference 3 has a url, which the expectations show as its ItemPath.
	 */
	private static final String INDEX = "<index pkey=\"partno\">"
			+ "<reference pvalue=\"1\"><treepath>0ROOT/F1/D1</treepath><indexfield name=\"partno\" content=\"A-100\"/><indexfield name=\"name\" content=\"Housing\"/></reference>"
			+ "<reference pvalue=\"2\"><treepath>/0ROOT/F2/D2</treepath><indexfield name=\"name\" content=\"Cover\"/><indexfield name=\"partno\" content=\"A-101\"/></reference>"
			+ "<reference pvalue=\"3\"><url>docs/a102.pdf</url><indexfield name=\"partno\" content=\"A-102\"/><indexfield name=\"name\" content=\"Manual\"/></reference>"
			+ "<reference pvalue=\"4\"><treepath>/0ROOT/F1/D4</treepath><indexfield name=\"partno\" content=\"B-200\"/><indexfield name=\"name\" content=\"Shaft\"/></reference>"
			+ "</index>";

	/** The hits of a result as "path partno name". */
	private static HashSet<String> hits(String result) {
		// Parses key=value pairs joined by &, a pair without a value giving "", then collects hit
		// i while ItemPath i exists: "ItemPath0=/a&partno0=A-100&name0=Housing" gives {"/a A-100
		// Housing"}.
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : result.split("&")) values.put(pair.split("=")[0], pair.split("=").length > 1 ? pair.split("=")[1] : "");
		HashSet<String> hits = new HashSet<String>();
		for (int i = 0; values.containsKey("ItemPath" + i); i++) {
			hits.add(values.get("ItemPath" + i) + " " + values.get("partno" + i) + " " + values.get("name" + i));
		}
		return hits;
	}

	@Test
	public void searchAppletSearchesItsIndexAsXmlZipOrGzip() throws Exception {
		Files.write(new File(folder.getRoot(), "index.xml").toPath(), INDEX.getBytes("UTF-8"));
		GZIPOutputStream gzip = new GZIPOutputStream(new FileOutputStream(new File(folder.getRoot(), "index.xml.gz")));
		gzip.write(INDEX.getBytes("UTF-8"));
		gzip.close();
		new File(folder.getRoot(), "data").mkdir();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "data/searchindex.zip")));
		zip.putNextEntry(new ZipEntry("index.xml"));
		zip.write(INDEX.getBytes("UTF-8"));
		zip.close();
		HashSet<String> all = new HashSet<String>(Arrays.asList("/0ROOT/F1/D1 A-100 Housing", "/0ROOT/F2/D2 A-101 Cover", "docs/a102.pdf A-102 Manual"));
		// The empty name is answered from data/searchindex.zip, the only place the zip is written.
		for (String index : new String[] { "index.xml", "index.xml.gz", "" }) {
			SearchApplet search = searchApplet(index);
			// a-1 finds A-100, A-101 and A-102 regardless of case, but not B-200.
			String result = search.search("partno", "a-1");
			assertTrue(result, result.startsWith("ColumnName0=ItemPath&ColumnName1="));
			assertEquals(all, hits(result));
			// An empty value with path /0ROOT/F1 gives everything under that path, reference 1
			// included though its treepath has no leading slash.
			assertEquals(new HashSet<String>(Arrays.asList("/0ROOT/F1/D1 A-100 Housing", "/0ROOT/F1/D4 B-200 Shaft")), hits(search.search("partno", "", "/0ROOT/F1")));
			assertEquals("ErrorMessage=Unavailable%u0020Field:%u0020color", search.search("color", "red"));
			search.destroy();
		}
		SearchApplet missing = searchApplet("missing.xml");
		assertEquals("ErrorMessage=Unavailable%u0020Field:%u0020partno", missing.search("partno", "a"));
		missing.destroy();
	}

	private static Object field(Object object, String name) throws Exception {
		// getDeclaredField sees only fields declared in the runtime class itself, not inherited
		// ones.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	private DrawingApplet draw(String... parameters) throws Exception {
		DrawingApplet applet = (DrawingApplet) host(new DrawingApplet(), parameters);
		// Polls at most 100 times 50 ms and returns even when neither flag is set, so callers
		// assert loadingFinished themselves.
		for (int i = 0; i < 100 && !(Boolean) field(applet, "loadingFinished") && !(Boolean) field(applet, "error"); i++) Thread.sleep(50);
		return applet;
	}

	private static int pixel(DrawingApplet applet, int x, int y) throws Exception {
		// origPixels is row-major with origImgW pixels a row, and the mask drops alpha: (12, 6) in
		// the 64-wide picture is index 6 * 64 + 12 = 396.
		return ((int[]) field(applet, "origPixels"))[y * (Integer) field(applet, "origImgW") + x] & 0xffffff;
	}

	@Test
	public void drawingAppletShowsGifJpegPngAndGroup4Tiff() throws Exception {
		TestImages.write(folder.getRoot(), "p.gif", "gif");
		TestImages.write(folder.getRoot(), "p.png", "png");
		TestImages.write(folder.getRoot(), "p.jpg", "jpeg");
		TestImages.writeTiff(folder.getRoot(), "p.tif", false);
		for (String name : new String[] { "p.gif", "p.png", "p.jpg", "p.tif" }) {
			DrawingApplet applet = draw("url", name);
			assertTrue(name, (Boolean) field(applet, "loadingFinished"));
			assertEquals(name, 64, field(applet, "scaledImgW"));
			// (12, 6) lies inside the black block (x 8 to 23, y 4 to 11) and (40, 20) outside it;
			// the margins allow for JPEG's loss.
			assertTrue(name, pixel(applet, 12, 6) < 0x101010);
			assertTrue(name, pixel(applet, 40, 20) > 0xefefef);
		}
		DrawingApplet twice = draw("url", "p.gif", "factor", "2");
		assertEquals(128, field(twice, "scaledImgW"));
		// (8, 12) is the first row below the block: pure white unsmoothed, darker once smooth is
		// on.
		assertEquals(0xffffff, pixel(draw("url", "p.gif"), 8, 12));
		assertTrue(pixel(draw("url", "p.gif", "smooth", "true"), 8, 12) < 0xffffff);
	}

	@Test
	public void drawingAppletReportsAMissingUrlOrFile() throws Exception {
		DrawingApplet applet = new DrawingApplet();
		try {
			// Without a url the host throws a NullPointerException; the test only needs the
			// message printed before it.
			host(applet);
		} catch (NullPointerException expected) {
		}
		assertTrue(console.toString().contains("cannot load image: malformed url"));
		DrawingApplet missing = draw("url", "missing.gif");
		assertFalse((Boolean) field(missing, "loadingFinished"));
		assertTrue(console.toString(), console.toString().contains("java.io.FileNotFoundException"));
	}

	@Test
	public void group4TiffKeepsItsHotspotsInEitherByteOrder() throws Exception {
		for (boolean bigEndian : new boolean[] { false, true }) {
			TIFFImageProducer producer = new TIFFImageProducer(folder.getRoot().toURI().toURL());
			producer.readImage(TestImages.tiff(bigEndian));
			assertFalse(producer.m_loadError);
			assertEquals(1, producer.m_imageHotspots.getHotspotCount());
			assertEquals("1", producer.m_imageHotspots.getHotspotKey(0));
			assertEquals("Blok", producer.m_imageHotspots.getHotspotDescription(0));
			assertEquals(new java.awt.Rectangle(8, 4, 16, 8), producer.m_imageHotspots.getHotspotRectangle(0));
			assertEquals(0, producer.getBdata()[0]);
			// Row 5, byte 1 of 8 bytes a row covers pixels 8 to 15 inside the block, all bits set;
			// byte 0 holds row 0's white pixels 0 to 7 as zero.
			assertEquals(0xff, producer.getBdata()[5 * 8 + 1] & 0xff);
		}
	}

	/** Writes to the console and to a buffer. */
	private static class Tee extends OutputStream {
		private final OutputStream first;
		private final OutputStream second;

		Tee(OutputStream first, OutputStream second) {
			this.first = first;
			this.second = second;
		}

		/**
		 * Passes each byte to the real stream first, then to the buffer; flush and close are not
		 * forwarded.
		 */
		public void write(int b) throws java.io.IOException {
			first.write(b);
			second.write(b);
		}
	}
}
