/*
 * Checks the servlet at the webapp root. A file written into the webapp directory is served as
 * text/html, a file in the media base is served byte for byte, and an unknown name gives 404. A
 * to=png query must turn both a GIF and a Group 4 TIFF into a PNG. Both media files are written
 * once, before any test, from the same drawn picture, and the conversion test reads its known
 * black and white pixels back from the PNG.
 */
package com.quamefen.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MediaServlet at "/": the webapp's own files, then the media base (it.media in the tests).
 */
public class MediaServletIT {

	private static final File WEBAPP = new File(System.getProperty("it.webapp"));
	private static final File MEDIA = new File(System.getProperty("it.media"));

	private final Http http = new Http();

	/**
	 * Draws a 40 by 20 white picture with a black 10 by 10 square from (5,5) to (14,14). Pixel
	 * (10,10) is therefore black and pixel (30,10) is white, and the conversion test checks
	 * exactly these two points.
	 */
	private static BufferedImage picture(int type) {
		BufferedImage image = new BufferedImage(40, 20, type);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 40, 20);
		g.setColor(Color.BLACK);
		g.fillRect(5, 5, 10, 10);
		g.dispose();
		return image;
	}

	@BeforeClass
	public static void files() throws Exception {
		Files.write(new File(WEBAPP, "it-page.html").toPath(), "<p>webapp</p>".getBytes("UTF-8"));
		// Only the media directory is created; the webapp directory written to above must already
		// exist.
		MEDIA.mkdirs();
		ImageIO.write(picture(BufferedImage.TYPE_INT_RGB), "gif", new File(MEDIA, "pic.gif"));
		// next() throws NoSuchElementException when no TIFF writer is registered. CCITT T.6
		// compression takes only bilevel images, which is why the picture below is
		// TYPE_BYTE_BINARY.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionType("CCITT T.6");
		FileImageOutputStream out = new FileImageOutputStream(new File(MEDIA, "fax.tif"));
		writer.setOutput(out);
		writer.write(null, new IIOImage(picture(BufferedImage.TYPE_BYTE_BINARY), null, null), param);
		out.close();
	}

	@Test
	public void servesTheWebappsFilesThenTheMediaBase() throws Exception {
		assertEquals("<p>webapp</p>", http.get(Http.BASE + "/it-page.html"));
		assertEquals("text/html", http.contentType);
		http.get(Http.BASE + "/pic.gif");
		assertEquals(200, http.status);
		assertEquals("image/gif", http.contentType);
		assertArrayEquals(Files.readAllBytes(new File(MEDIA, "pic.gif").toPath()), http.bytes);
		http.get(Http.BASE + "/missing.gif");
		assertEquals(404, http.status);
	}

	@Test
	public void toReencodesAGifOrAGroup4Tiff() throws Exception {
		for (String name : new String[] { "/pic.gif", "/fax.tif" }) {
			http.get(Http.BASE + name, "to", "png");
			assertEquals(name, 200, http.status);
			// Every PNG file starts with the byte 0x89 followed by the letters PNG.
			assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, java.util.Arrays.copyOf(http.bytes, 4));
			BufferedImage png = ImageIO.read(new ByteArrayInputStream(http.bytes));
			assertEquals(40, png.getWidth());
			// Alpha is masked off, so only the RGB value is compared.
			assertEquals(0, png.getRGB(10, 10) & 0xffffff);
			assertEquals(0xffffff, png.getRGB(30, 10) & 0xffffff);
		}
	}
}
