/*
 * Gathers static helpers used across the program: MIME type guessing, query-string, JavaScript and
 * HTML escaping, parsing of color, font and URL strings, reflective wiring of listeners and
 * one-argument setters from string parameters, off-screen buffer sizing, and image and stream
 * loading. Images flow through getRasterImage, which either uses Toolkit.getImage or instantiates
 * an external ImageProducer class by name and caches the result in pngImages; getIcon layers a
 * second cache, iconHashtable, on top of it. Stream reading is meant to run
 * getUncompressedInputStream first and then decodeUnicode on its result, as printFirstNLines does.
 * The caches and the lazily resolved Class fields are static, so all callers share them.
 */
package com.quamefen.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipInputStream;

/**
 * Class <b>Toolbox</b> assembles useful methods used sometimes on different locations
 * within the applet.
 *
 */

public class Toolbox {

	private static final boolean USE_UTF8_QUERYSTRING_ENCODING = true;	

	/**
	 * Destination of every diagnostic message and stack trace printed by this class; reassigning
	 * it redirects all of them at once.
	 */
	public static java.io.PrintStream err = System.err;
	
	/**
	 * Converts bel_media type (bel_mpicgif) to MIME type (image/gif)
	 *
	 * @param belMediaType bel_media
	 * @return MIME type
	 */
	public static String belMediaTypeToMIMEType(String belMediaType) {
		// Matching is exact and case-sensitive; any unknown value, including null, falls through
		// to null.
		if ("bel_media".equals(belMediaType))
			return "application/x-belmedia";
		else if ("bel_mpiccgm".equals(belMediaType))
			return "image/cgm";
		else if ("bel_mpicgif".equals(belMediaType))
			return "image/gif";
		else if ("bel_mhotspot".equals(belMediaType))
			return "application/x-hd3";
		else if ("bel_mpicjpg".equals(belMediaType))
			return "image/jpeg";
		else if ("bel_mpicpdf".equals(belMediaType))
			return "application/pdf";
		else if ("bel_mpicpng".equals(belMediaType))
			return "image/png";
		else if ("bel_mpicsvg".equals(belMediaType))
			return "image/svg+xml";
		else if ("bel_mpictif".equals(belMediaType))
			return "image/tiff";
		else if ("bel_mtxthtml".equals(belMediaType))
			return "text/html";
		else
			return null;
	}
	
	/**
	 * Tries to guess a MIME type either from the URL, or from the bel_media type.
	 * A bel_media type other than the generic "bel_media" takes precedence over the URL.
	 * @param url Either the URL of the file this xref points to, or null (if unknown)
	 * @param belMediaType The bel_media type of the xref (if unknown: null or empty String)
	 * @return A MIME type deducted using the mentioned rules, or null if no MIME type could be detected
	 */
	public static String guessMIMEType(String url, String belMediaType) {
		// A specific media type wins even when it maps to nothing: guessMIMEType("a.gif",
		// "bel_xyz") returns null without looking at the URL. Only null, empty or the generic
		// "bel_media" lets the URL decide.
		if (belMediaType!=null && !"".equals(belMediaType) && !"bel_media".equals(belMediaType))
			return Toolbox.belMediaTypeToMIMEType(belMediaType);
		if (url!=null && !"".equals(url)) {
			// Lower-casing makes the endings case-insensitive, so "PIC.GIF" gives image/gif. The
			// test is on the very end of the string, so "x.gif?v=1" matches no ending.
			url=url.toLowerCase(Locale.GERMAN);
			if (url.endsWith(".cgm"))
				return "image/cgm";
			else if (url.endsWith(".gif"))
				return "image/gif";
			else if (url.endsWith(".hd3"))
				return "application/x-hd3";
			else if (url.endsWith(".htm") || url.endsWith(".html"))
				return "text/html";
			else if (url.endsWith(".jpg") || url.endsWith(".jpeg"))
				return "image/jpeg";
			else if (url.endsWith(".pdf"))
				return "application/pdf";
			else if (url.endsWith(".png"))
				return "image/png";
			else if (url.endsWith(".svg") || url.endsWith(".svgz"))
				return "image/svg+xml";
			else if (url.endsWith(".tif") || url.endsWith(".tiff"))
				return "image/tiff";
			else if (url.endsWith(".xv3"))
				return "application/x-xvlplayer";
			// Non-empty URL with an ending not listed above.
			return null;
		} else
			return null;
	}
	
	
	/**
	 * Escapes a string using a Javascript compatible escaping approach, which is
	 * different from JavaScript's <code>escape()</code> function because Unicode
	 * support was added (%uxxxx to escape e.g. [&#x1234;]).<p>
	 * 
	 * All upper and lower case letters ([a-z]/[A-Z]), the digits [0-9] and
	 * the following characters are NOT escaped:<br/>
	 * <code>- _ . ! ~ * ' ( ) , / ? : @ $</code><br/>
	 * Other characters up to 0xFF are escaped as %xx, all others as %uxxxx.
	 * @param str The String to escape
	 * @return The escaped String
	 */
	public static String qsEscape(String str) {
		// Null input yields an empty string, not "null".
		if (str == null)
			return "";
		
		int i;
		char c;
		StringBuffer sb = new StringBuffer();
		
		int sl = str.length();
		for (i = 0; i < sl; i++) {
			c = str.charAt(i);
			// Characters kept as they are; digits are tested as 1 to 9 plus a separate check for
			// 0, which together cover all ten.
			if(	(c >='a' && c <='z') ||
				(c >='A' && c <='Z') ||
				(c >='1' && c <='9') ||
				 c =='0' ||
				 c =='-' ||
				 c =='_' ||
				 c =='.' ||
				 c =='!' ||
				 c =='~' ||
				 c =='*' ||
				 c =='\''||
				 c =='(' ||
				 c ==')' ||
				 c ==',' || //Comma may be encoded as well, but we don't
				 c =='/' ||
				 c =='?' ||
				 c ==':' ||
				 c =='@' ||
				 c =='$')
			{
				sb.append(c);
			}
			else if (c <= 0x00FF) {
				// Characters up to 0xFF become a two-digit lowercase hex escape, e.g. space gives
				// "%20" and 'ü' (0xFC) gives "%fc".
				addEscapedQSChar(sb, c);
			} else {
				// Wider characters get "%u" plus four hex digits: toHexString yields only three
				// digits for 0x100 to 0xFFF, so one zero is padded, e.g. 0x100 gives "%u0100"
				// while 0x1234 gives "%u1234". Each char is handled alone, so a surrogate pair
				// becomes two %u escapes.
				sb.append("%u");
				if (c <= 0x0FFF)
					sb.append('0');
				sb.append(Integer.toHexString(c));				
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes a string using a Javascript compatible escaping approach, by scanning through
	 * the string searching for characters which need to be escaped and appending either the
	 * UTF-8 escape sequence (e.g. %c3%bc) or the unescaped character (e.g. 'a') to the target String.
	 * @param str The String to escape
	 * @return The escaped String
	 * @see #qsEscape(String)
	 */
	public static String qsEscapeUTF8(String str) {
		// Null input yields an empty string.
		if (str == null)
			return "";

		int i;
		char c;
		StringBuffer sb = new StringBuffer();

		int sl = str.length();
		for (i = 0; i < sl; i++) {
			c = str.charAt(i);
			// Same set of literal characters as qsEscape; everything else is written as escaped
			// UTF-8 bytes.
			if(	(c >='a' && c <='z') ||
				(c >='A' && c <='Z') ||
				(c >='1' && c <='9') ||
				 c =='0' ||
				 c =='-' ||
				 c =='_' ||
				 c =='.' ||
				 c =='!' ||
				 c =='~' ||
				 c =='*' ||
				 c =='\''||
				 c =='(' ||
				 c ==')' ||
				 c ==',' || //Comma may be encoded as well, but we don't
				 c =='/' ||
				 c =='?' ||
				 c ==':' ||
				 c =='@' ||
				 c =='$')
			{
				sb.append(c);
			}
			else if (c <= 0x007F) {
				// ASCII characters outside the safe set take one byte, e.g. space gives "%20".
				addEscapedQSChar(sb, c);
			} else if (c <= 0x07FF) {
				// Two-byte UTF-8 for 0x80 to 0x7FF. Shift binds tighter than & and & tighter than
				// |, so this is 0x80 | (c & 0x3F). For 'ü' (0xFC): 0xC0 | 3 = 0xC3 and 0x80 | 0x3C
				// = 0xBC, giving "%c3%bc".
				addEscapedQSChar(sb, (char)(0xC0 | c >> 6));
				addEscapedQSChar(sb, (char)(0x80 | c & 0x3F));
			} else {
				// Three-byte UTF-8 for 0x800 to 0xFFFF, e.g. 0x20AC gives 0xE0|2 = 0xE2, 0x80|0x02
				// = 0x82, 0x80|0x2C = 0xAC, so "%e2%82%ac". Surrogate chars are each encoded as
				// three bytes on their own, not as one four-byte sequence.
				addEscapedQSChar(sb, (char)(0xE0 | c >> 12));
				addEscapedQSChar(sb, (char)(0x80 | c >> 6 & 0x3F));
				addEscapedQSChar(sb, (char)(0x80 | c & 0x3F));
			}
		}
		return sb.toString();
	}

	/**
	 * @param sb The StringBuffer to add stuff to
	 * @param c The <code>char</code> to escape
	 */
	private static void addEscapedQSChar(StringBuffer sb, char c)
	{
		// Pads to two hex digits so values below 0x10 read as e.g. "%0a"; both callers pass only
		// values up to 0xFF, so the output is always exactly two digits.
		sb.append("%");
		if (c <= 0x0F)
			sb.append('0');
		sb.append(Integer.toHexString(c));		
	}

	/**
	 * Reverses qsEscape: "%uXXXX" becomes one char from four hex digits, "%XX" one char from two.
	 * UTF-8 byte escapes are not combined, so "%c3%bc" becomes the two chars 0xC3 and 0xBC rather
	 * than 'ü', and '+' stays '+'. Input must be well-formed: a '%' too close to the end throws
	 * StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException.
	 */
	public static String qsUnescape(String str) {
		if (str == null)
			return "";
		
		int i;
		char c;
		
		StringBuffer sb = new StringBuffer();
		
		int sl = str.length();
		for (i = 0; i < sl; i++) {
			c = str.charAt(i);
			if (c == '%' ) {
				c = str.charAt(i + 1);
				
				if (c == 'u') {
					sb.append((char) Integer.parseInt(	str.charAt(i + 2) + "" +
														str.charAt(i + 3) + "" +
														str.charAt(i + 4) + "" +
														str.charAt(i + 5)
												, 16));
					// Skips the 'u' and the four digits; the loop increment then moves past the
					// last digit.
					i += 5;
				}
				else {
					sb.append((char) Integer.parseInt(	str.charAt(i + 1) + "" +
														str.charAt(i + 2)
												, 16));
					// Skips the two hex digits; the loop increment moves past the second.
					i += 2;
				}
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Keys must be Strings and values non-null, since toString is called on each value. Pairs come
	 * out in the Hashtable's enumeration order, not insertion order. Escaping uses qsEscape, so
	 * '=' and '&' inside keys or values are escaped and cannot break the pair structure.
	 */
	public static String qsEncode(Hashtable hash) {
		String key;
		StringBuffer sb = new StringBuffer();
		Enumeration e = hash.keys();
		while(e.hasMoreElements()) {
			key = (String) e.nextElement();
			sb.append(qsEscape(key)).append("=").append(qsEscape(hash.get(key).toString()));
			// The separator goes only between pairs, so an empty table yields "".
			if (e.hasMoreElements())
				sb.append("&");
		}
		return sb.toString();
	}
	
	/**
	 * Splits on '&', then on the first '=' only, so values may contain '='. Tokens without '=' or
	 * with an empty key are dropped, and a repeated key keeps the last value: "a=1&b&=2&a=3" gives
	 * {a=3}. Null input gives an empty table.
	 */
	public static Hashtable qsDecode(String str) {
		Hashtable hash = new Hashtable(5);
		if (str == null)
			return hash;
		
		StringTokenizer st = new StringTokenizer(str, "&");
		int i;
		String keyValue;
		
		while (st.hasMoreTokens()) {
			keyValue = st.nextToken();
			i = keyValue.indexOf((int) '=');
			if (i > 0)
				hash.put(qsUnescape(keyValue.substring(0, i)), qsUnescape(keyValue.substring(i + 1)));
		}
		
		return hash;
	}

	public static String jsEscape(String str) {
		if (str == null)
			return "";
		
		// Backslashes are doubled first; doing it later would double the backslashes added by the
		// following replacements. Example: a"b becomes a\"b.
		str = replace(str, "\\", "\\\\");
		str = replace(str, "\"", "\\\"");
		str = replace(str, "'", "\\'");
		str = replace(str, "\n", "\\n");
		str = replace(str, "\r", "\\r");
		return str;
	}
	
	public static String jsUnescape(String str) {
		if (str == null)
			return "";
		
		// Scans left to right and turns each escape pair back into its character, so a doubled
		// backslash is never paired with the character after it.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '\\' && i + 1 < str.length()) {
				char n = str.charAt(++i);
				if (n == 'n') sb.append('\n');
				else if (n == 'r') sb.append('\r');
				else if (n == '\\' || n == '"' || n == '\'') sb.append(n);
				else sb.append(c).append(n);
			} else
				sb.append(c);
		}
		return sb.toString();
	}
	
	public static String htmlEscape(String str) {
		if (str == null)
			return "";
		
		// '&' is replaced first so the ampersands of the entities added afterwards are not escaped
		// again. Single quotes are left as they are.
		str = replace(str, "&", "&amp;");
		str = replace(str, "<", "&lt;");
		str = replace(str, ">", "&gt;");
		str = replace(str, "\"", "&quot;");
		return str;
	}
	
	/**
	 * Replaces every non-overlapping occurrence from left to right without rescanning the inserted
	 * text, so replace("aaa", "aa", "b") gives "ba". old must not be empty, since indexOf of an
	 * empty string always returns 0 and the loop would not end.
	 */
	public static String replace(String str, String old, String nu) {
		int idx = -1;
		String nuStr = "";
		while ((idx = str.indexOf(old)) != -1) {
			nuStr += str.substring(0, idx) + nu;
			str = str.substring(idx + old.length());
		}
		nuStr += str;
		return nuStr;
	}
	
	/**
	 * Activates mouse wheel support for a java.awt.Component by registering a
	 * <code>com.quamefen.util.MouseWheelAdapter</code> via reflection. On Java versions
	 * 1.1 to 1.3 nothing is done. Errors are printed to <code>err</code>.
	 * 
	 * @param comp The component to add the BMouseWheelListener to.
	 * @param bmwl BMouseWheelListener object to add.
	 * @see BMouseWheelListener
	 */
	static Class bMouseWheelListenerClass, stringClass, urlClass, inputStreamClass;
	/**
	 * The versions 1.1 to 1.3 are matched by prefix or exact value, so "1.3.1_02" returns early
	 * while "1.4.2" or "17" continue. Because the listener type and the adapter are looked up by
	 * name, this class references them only as strings, and any failure is printed instead of
	 * thrown.
	 */
	public static void setupMouseWheelSupport (Component comp, BMouseWheelListener bmwl) {
		String ver = System.getProperty("java.version");
		
		if (ver.startsWith("1.1.") || ver.equals("1.1") || ver.startsWith("1.2.") || ver.equals("1.2") || ver.startsWith("1.3.") || ver.equals("1.3")) {
			return;
		} else {
			try {
				Class mwl = Class.forName("java.awt.event.MouseWheelListener");
				Class c = Class.forName("com.quamefen.util.MouseWheelAdapter");
				// The BMouseWheelListener Class is resolved once and kept in the static field; a
				// missing class surfaces as NoClassDefFoundError from classForName, which the
				// Throwable handler below still catches.
				Constructor con = c.getConstructor (
					new Class[] { bMouseWheelListenerClass==null?
									 (bMouseWheelListenerClass=classForName("com.quamefen.util.BMouseWheelListener")):
									 bMouseWheelListenerClass }
				);
				Object o = con.newInstance (new Object[]{bmwl});
				// The public addMouseWheelListener is looked up on the component's runtime class;
				// invoke succeeds only if the adapter instance implements the listener interface.
				Method m = comp.getClass().getMethod("addMouseWheelListener", new Class[] { mwl });
				m.invoke(comp, new Object[] { o });
			} catch (Throwable t) {
				err.println("Error setting up mouse wheel support: "+t);
			}
		}
	}
	
	/**
	 * Keeps oldBuffer while it is at least refSize in both directions and at most bufferBuf larger
	 * in each; otherwise it is flushed and replaced. Example with bufferBuf 20: old 100x100, ref
	 * 110x90 gives hd -10, vd 10, so a new 130x90 buffer. Old 200x100, ref 150x100 gives hd 50, so
	 * a new 150x100 with no slack. Any exception returns oldBuffer as it is.
	 */
	public static Image updateImageBuffer(Image oldBuffer, Dimension refSize, int bufferBuf, Component c)
	{
		try
		{
			if (oldBuffer == null)
				return createImageBuffer(refSize.width, refSize.height, c);
			else
			{
				// getWidth(null) returns -1 while the size is still unknown, which makes the
				// difference negative and forces a new buffer.
				int hd = oldBuffer.getWidth(null) - refSize.width;
				int vd = oldBuffer.getHeight(null) - refSize.height;
				int newW = refSize.width;
				int newH = refSize.height;
	
				if (hd < 0 || vd < 0)
				{
					// Slack is added to every dimension that is too small or exactly equal, so hd
					// 0 and vd -5 grow both sides by bufferBuf.
					newW += hd <= 0 ? bufferBuf : 0;
					newH += vd <= 0 ? bufferBuf : 0;
					oldBuffer.flush();
					return createImageBuffer(newW, newH, c);
				}
				// Oversized by no more than bufferBuf in both directions: reuse.
				if (hd <= bufferBuf && vd <= bufferBuf)
				{
					return oldBuffer;
				}
				oldBuffer.flush();
				return createImageBuffer(newW, newH, c);										
			}
		}
		catch (Exception e)
		{
			return oldBuffer;
		}
	}
	
	/**
	 * Returns the result of <code>java.awt.Component.createImage(...)</code> called with the given parameters. <p>
	 * 
	 * If the call throws an exception, this method will try two more times and then re-throw the exception.
	 * 
	 * @param width The width of the image to create
	 * @param height The height of the image to create
	 * @param c The Component to use for the createImage(..) call
	 */
	public static Image createImageBuffer(int width, int height, Component c) {
		

		// Three attempts in total; a RuntimeException from the last one is rethrown, while other
		// throwables leave at once. A null result from createImage is returned as it is, without
		// retrying.
		int retries = 3;
		RuntimeException e = null;
		while (retries-- > 0) {
			try {
				return c.createImage(width, height);
			} catch (RuntimeException ex) {
				e = ex;
			}				
		}
		throw e;
	}
	
	/**
	 * Transforms a String into a java.awt.Color Object. Accepted formats are a hex value
	 * ("#rrggbb", longer values are cut to 7 characters), "rgb(r,g,b)" and "r,g,b".<p>
	 * Returns null for null, "null" or strings containing invalid numbers.
	 */
	public static Color stringToColor (String col) throws IllegalArgumentException {
		if (col == null)
			return null;
		else if (col.equals("null"))
			return null;
		
		try {
			// Integer.decode reads "#rrggbb" as hex; longer strings are cut to seven characters,
			// so "#ff8000cc" becomes "#ff8000", an orange of 0xFF8000. A short form such as "#f80"
			// is read as the number 0xF80, i.e. r 0, g 0x0F, b 0x80.
			if (col.startsWith("#")) {
				//hex clrs possible
				if (col.length() > 7) {
					err.println("\""+col+"\" is not a valid color string - trying to use \""+col.substring(0, 7)+"\"");
					col = col.substring(0, 7);
				}
				return new Color ((Integer.decode(col)).intValue());
			} else if (col.startsWith("rgb(") && col.endsWith(")")) {
				// "rgb(_,_,_)"-syntax, e.g. "rgb(255,128,0)"
				String col2 = col.substring("rgb(".length(), col.length()-")".length());
				// For "rgb(255, 128, 0)", col2 is "255, 128, 0"; each token is trimmed before
				// parsing.
				StringTokenizer clr = new StringTokenizer(col2,",");
				
				System.out.println("Color: "+col+" - "+col2);
				
				// Fewer than three tokens throw NoSuchElementException and components outside 0 to
				// 255 make Color throw IllegalArgumentException; neither is caught here, so both
				// reach the caller. Extra tokens are ignored.
				int r = Integer.parseInt(clr.nextToken().trim());
				int g = Integer.parseInt(clr.nextToken().trim());
				int b = Integer.parseInt(clr.nextToken().trim());
				
				return new Color(r, g, b);
			} else {
				//try numeric values as comma-separated rgb-triplet
				StringTokenizer clr = new StringTokenizer(col,",");
				int r = Integer.parseInt(clr.nextToken());
			    int g = Integer.parseInt(clr.nextToken());
			    int b = Integer.parseInt(clr.nextToken());
			    return new Color(r, g, b);
			}
		} catch (NumberFormatException nfe) {
			err.println("\""+col+"\" is not a valid color string");
			return null;
		}
	}

	/**
	 * Transforms a String into a java.awt.Font Object. <p> The assignment explained step by step: <p> <ol> <li>
	 * If the string contains no ";", split it (delimiter: ",") and use the first part as font name,
	 * e.g. <code>Arial</code>,bold,12. Otherwise split it (delimiter: ";") and use the first
	 * available font of the comma-separated list in the first part, e.g.
	 * <code>Foo,Arial</code>;bold;12.
	 * <li>Read the font style from the second part: "bold", "italic", "bold+italic" or
	 * "italic+bold" (case-insensitive), anything else means plain.
	 * <li>Read the font size from the third part ("null" means 12).
	 * <li>Create the font with the given properties. </ol>
	 * <p>
	 * 
	 * The meaning of the values assigned to <code>style</code> are:<br><code>0</code>=PLAIN,
	 * <code>1</code>=BOLD, <code>2</code>=ITALIC, <code>3</code>=BOLD+ITALIC
	 * <p>
	 * 
	 * Throws an IllegalArgumentException if the string cannot be parsed.
	 */
	public static Font stringToFont(String ft) throws IllegalArgumentException {
		if (ft == null)
			return null;
		
		try {
			// Defaults used when no listed font is available: SansSerif, plain, 12.
			String name = "SansSerif";
			int style = Font.PLAIN;
			int size = 12;
			
			StringTokenizer st = null;
			String tmp = null;
			// With ',' separators the first token is used as the name without checking
			// availability or trimming, e.g. "Arial,bold,12".
			if (ft.indexOf(';') == -1) {
				st = new StringTokenizer(ft, ",");
				tmp = st.nextToken();
				if (tmp != null)
					name = tmp;
			}
			else {
				st = new StringTokenizer(ft, ";");
				// With ';' separators the first part is a comma list, e.g. "Foo,
				// Arial;italic;null" picks the first available name; if none is available the name
				// stays SansSerif.
				tmp = getFirstAvailableFont(st.nextToken());
				if (tmp != null)
					name = tmp;
			}
			
			// The style token is required; a string holding only a name makes nextToken throw,
			// which the handler below turns into IllegalArgumentException. Tokens are lower-cased
			// but not trimmed, so "Bold" matches while " bold" falls back to plain.
			tmp = st.nextToken().toLowerCase(Locale.GERMAN);										// style is the next converted string (tmp)
			if (tmp.equals("bold")) style = Font.BOLD;														// if style is 1 .. BOLD
			else if (tmp.equals("italic")) style = Font.ITALIC;												// if style is 2 .. ITALIC
			else if (tmp.equals("bold+italic")) style = Font.BOLD + Font.ITALIC;							// if style is 3 .. BOLD+ITALIC

			else if (tmp.equals("italic+bold")) style = Font.BOLD + Font.ITALIC;							// just in case they are mixed

			// The size token is required too; "null" means 12 and a non-number fails through the
			// same handler. Tokens after the third are ignored.
			tmp = st.nextToken();
			
			if (!tmp.equals("null"))
				size = Integer.parseInt(tmp);
			else
				size = 12;
			
			
			return getFont(name, style, size);
		}
		catch (Exception nfe) {
			// Every failure, including one from getFont, is reported as this
			// IllegalArgumentException, and the original exception is not kept.
			throw new IllegalArgumentException("\"" + ft + "\" is not a valid font string");
		}
	}

	
	/**
	 * Returns the first available font from the passed list of font names.
	 * @param fontList Comma-separated list of font names. Leading and trailing
	 * whitespaces of each font name are ignored.
	 * @return The first font name from the <code>fontList</code> that is
	 * available using the <code>isFontAvailable(String)</code> method (i.e. the
	 * earliest in the list), <code>null</code> if no font is available.
	 */
	public static String getFirstAvailableFont(String fontList) {
		// Names are trimmed, so "Foo, Arial" checks "Arial"; an empty list or no available name
		// yields null.
		if (fontList==null) return null;
		StringTokenizer st = new StringTokenizer(fontList, ",");
		while (st.hasMoreTokens()) {
			String name = st.nextToken().trim();
			if (isFontAvailable(name))
				return name;
		}
		return null;
	}
	
	/**
	 * Returns a font that matches the specified arguments.
	 * If Java 1.1 is running under the Microsoft VM, the proprietary
	 * <code>com.ms.awt.FontX</code> embedded font feature is used; if that fails,
	 * or on any other VM, a plain <code>java.awt.Font</code> is created.
	 * @param name The name of the font to return
	 * @param style The style of the font to return - possible values are
	 * <code>java.awt.Font.BOLD</code>, <code>java.awt.Font.BOLD+java.awt.Font.ITALIC</code>,
	 * <code>java.awt.Font.ITALIC</code>, <code>java.awt.Font.PLAIN</code>
	 * @param size The size of the font to return (usually in points)
	 * @see java.awt.Font
	 * @see Toolkit#getFontList()
	 */
	public static Font getFont(String name, int style, int size) {
		// The vendor-specific path runs only when the version starts with "1.1" and the vendor
		// string matches; reflection means the FontX class is needed only on that VM, and any
		// failure falls back to a plain Font.
		if (System.getProperty("java.version").startsWith("1.1") && System.getProperty("java.vendor").toLowerCase(java.util.Locale.GERMAN).startsWith("microsoft")) {
			// use-non documented embedded fonts feature of MS VM
			try {
				Class msFontX = Class.forName("com.ms.awt.FontX");
				Class[] param = new Class[4];
				// String Class resolved once and cached in the static field.
				param[0] = stringClass==null?
						 (stringClass=classForName("java.lang.String")):
						 stringClass;
				param[1] = param[2] = param[3] = int.class;
				Method getFont = msFontX.getMethod("getFont", param);
				Field field = msFontX.getField("EMBEDDED");
				// The fourth argument is the value of the class's static EMBEDDED field, read
				// reflectively.
				Object[] args = { name, new Integer(style), new Integer(size), (Integer) field.get(null) };
				return (Font) getFont.invoke(null, args);
			} catch (Exception e) {
				return new Font(name, style, size);
			}
		} else {
			return new Font(name, style, size);
		}		
	}
	
	/**
	 * Checks if the font with the specified name is available to this
	 * environment. The names
	 * <code>"Helvetica"</code>, <code>"TimesRoman"</code> and <code>"Courier"</code>
	 * (case-insensitive) are always considered available.<p>
	 * On Java 1.1, the font list of the current <code>Toolkit</code> is searched first, then the
	 * non documented method <code>com.ms.awt.FontX.getFontList()</code> of the Microsoft VM.<p>
	 * On other versions, a font with the given name is created and its family compared to the name.
	 *
	 * @param fontName The String name of the font, e.g. <code>"Wingdings"</code>
	 * @return true is the name is indeed available on that system, false otherwise
	 */
	private static boolean isFontAvailable(String fontName) {
		// These three names are accepted without consulting the system.
		String low = fontName.toLowerCase(Locale.GERMAN);
		if ("helvetica".equals(low)) return true;
		if ("timesroman".equals(low)) return true;
		if ("courier".equals(low)) return true;
		
		// On 1.1 VMs the Toolkit's font list is compared case-sensitively first; if FontX is
		// absent, the stack trace is printed and the method falls through to false.
		if (System.getProperty("java.version").startsWith("1.1")) {
			String[] fonts = Toolkit.getDefaultToolkit().getFontList();
			for (int i = 0; i < fonts.length; i++)
				if (fonts[i].equals(fontName))
					return true;

			// use-non documented embedded fonts feature of MS VM
			try {
				Class msFontX = Class.forName("com.ms.awt.FontX");
				Method getFontListApi = msFontX.getMethod("getFontList", (Class[]) null);
				fonts =  (String[]) getFontListApi.invoke(null, (Object[]) null);
				for (int i = 0; i < fonts.length; i++)
					if (fonts[i].equals(fontName))
						return true;
				return false;
			} catch (Exception e) {
				e.printStackTrace(err);
			}
			
		} else {
			// The Font constructor does not fail on unknown names but substitutes a default
			// family, so comparing the family with the requested name detects substitution. The
			// comparison is case-sensitive: asking for "arial" where the family is "Arial" gives
			// false.
			Font f = new Font(fontName, Font.PLAIN, 12);
			if (f.getFamily().equals(fontName))
				return true;
		}
		return false;
	}
	
	/**
	 *  Formats an input string to a URL, either as an absolute URL or, if that is
	 *  malformed, relative to the given base URL.
	 *  Returns null if the String is null. Throws a MalformedURLException if the
	 *  relative URL is malformed as well.
	 *
	 *  @param str url (nearly every string can be handled)
	 *  @param applet The URL of the location source
	 *  @return URL formatted nearly correctly (no guarantee)
	 */
	public static URL stringToURL(String str, URL applet) throws MalformedURLException, IllegalArgumentException{
		if (str == null)
			return null;

		URL u = null;
		try {
			u = new URL(str);
		} catch (MalformedURLException e) {
			u = new URL(applet, str);
		}
		return u;
	}
	
	/**
	 * Print first n lines of the resource at the given URL to defined PrintStream -- for debug purposes
	 *
	 * @param url The URL of the resource to print
	 * @param out The stream where the lines are written
	 * @param n The number of lines to print
	 */	
	public static void printFirstNLines(URL url, PrintStream out, int n) {
		BufferedInputStream in = null;
		try {
			// decodeUnicode returns a Reader when a byte-order mark was found, otherwise the raw
			// stream, which is then read with the platform default charset.
			Object o = decodeUnicode(in = getUncompressedInputStream(url));
			
			BufferedReader br = (o instanceof Reader)?
					new BufferedReader((Reader) o):
					new BufferedReader(new InputStreamReader((InputStream) o)
					);
			
			String line;
			int count = 0;
			
			// The counter is tested and incremented before each read, so at most n lines are
			// printed, numbered from 1: with n = 2 it prints "1:" and "2:" and stops when 2 < 2
			// fails.
			while(count++ < n && (line = br.readLine()) != null) {
				out.println(count + ": " + line);
			}
			br.close();
		} catch (Throwable t) {
			out.println("| Could not print the leading lines of\n| " + url);
			t.printStackTrace(err);
		} finally {
			if (in != null)
				try { in.close(); } catch (IOException e) { }
		}
	}
	
	/**
	 * Peeks at three bytes with mark and reset; on a recognised byte-order mark it consumes the
	 * mark and wraps the stream in a Reader, otherwise it returns the stream unchanged at its
	 * start, so callers must check whether they got a Reader or an InputStream. read() gives -1 at
	 * the end, which as a char is 0xFFFF and matches no mark, so short streams pass through
	 * unchanged.
	 */
	private static final Object decodeUnicode(BufferedInputStream inputStream) throws IOException {
		// Unicode Detection
		inputStream.mark(3);
		char c1 = (char) inputStream.read();
		char c2 = (char) inputStream.read();
		char c3 = (char) inputStream.read();
		
		inputStream.reset();
		if (c1 == 0xff && c2 == 0xfe) { // intel little endian, lower 8 bits first
			inputStream.read();
			inputStream.read();
			return new InputStreamReader(inputStream, "UnicodeLittle");
		} else if (c1 == 0xfe && c2 == 0xff) { // non intel big endian
			inputStream.read();
			inputStream.read();
			return new InputStreamReader(inputStream, "UnicodeBig");
		} else if (c1 == 0xef && c2 == 0xbb && c3 == 0xbf) { // UTF8
			inputStream.read();
			inputStream.read();
			inputStream.read();
			return new InputStreamReader(inputStream, "UTF8");		
		} else {
			return inputStream;
		}			
	}
	
	/**
	 * Returns a BufferedInputStream using any builtin unzipping mechanism, e.g. HTTP-level zipping, or "handmade" ZIP or GZIP decompression.<br/>
	 * Note that decompression occurs before Unicode decoding.
	 *  @param url The URL to return a BufferedInputStream for
	 */
	public static BufferedInputStream getUncompressedInputStream(URL url) throws IOException {
		// Always returns a BufferedInputStream, which decodeUnicode needs for mark and reset. When
		// the server reports a Content-Encoding, that header picks the decompressor; an unknown
		// value such as "br" leaves the data as it came. Without the header the first two bytes
		// are sniffed instead.
		InputStream inputStream = null;
		boolean zip = false;
		boolean gzip = false;
		
		URLConnection connection = url.openConnection();
		// Unzip
		connection.setRequestProperty("Accept-Encoding","zip");
		inputStream = connection.getInputStream();
				
		String contentEncoding = connection.getContentEncoding();
		if (contentEncoding != null) { // Assume URL is zipped
			if (contentEncoding.equals("deflate"))
				inputStream = new InflaterInputStream(inputStream);
			else if (contentEncoding.equals("gzip") || contentEncoding.equals("x-gzip"))
				inputStream = new GZIPInputStream(inputStream);
			else if (contentEncoding.equals("zip")) {
				// getNextEntry positions the stream at the data of the first entry; any further
				// entries are never read.
				inputStream = new ZipInputStream(inputStream);
				((ZipInputStream) inputStream).getNextEntry();	
			}
				
			inputStream = new BufferedInputStream(inputStream);
		} else {
			inputStream = new BufferedInputStream(inputStream);
				
			// Unpack PKZIP archived URL (if such has been sent by the server)
			inputStream.mark(2);
			char c1 = (char) inputStream.read();
			char c2 = (char) inputStream.read();
			inputStream.reset();
					
			if (c1 == 'P' && c2 == 'K')
				zip = true;
			else if	(c1 == 0x1f && c2 == 0x8b)
				gzip = true;
					
			if(zip) {
				inputStream = new ZipInputStream(inputStream);
				((ZipInputStream) inputStream).getNextEntry();
				inputStream = new BufferedInputStream(inputStream);
			} else if (gzip) {
				inputStream = new BufferedInputStream(new GZIPInputStream(inputStream));
			}
		}
				
		return (BufferedInputStream) inputStream;
	}
	
	/**
	 *  Loads the image whose URL is given as String (absolute or relative to <code>applet</code>).
	 *  Returns null for a null or empty String.
	 */
	public static Image stringToImage(String str, URL applet) throws MalformedURLException, Throwable {
		// An empty string counts as no image; otherwise the string is resolved like stringToURL
		// and loaded through getRasterImage.
		if (str == null || str.length() == 0)
			return null;

		return getRasterImage(stringToURL(str, applet));
	}
	
	/**
	 * The array length is fixed at the size seen while holding the vector's lock, and exactly that
	 * many elements are then taken from the enumeration.
	 */
	public static Object[] vectorToArray(Vector v) {
		Object[] o;
		Enumeration e;
		synchronized(v) {
			o = new Object[v.size()];
			e = v.elements();
		}
		for (int i = 0; i < o.length; i++)
			o[i] = e.nextElement();
		return o;
	}
	
	/**
	 * Each element's toString is used, so a null element throws NullPointerException.
	 */
	public static String[] objectArrayToStringArray(Object[] o) {
		String[] s = new String[o.length];
		for (int i = 0; i < o.length; i++)
			s[i] = o[i].toString();
		return s;
	}
	
	/**
	 * Converts each string to the matching parameter type by type name. Null arrays give an empty
	 * array, fewer strings than types give null, and any conversion failure prints the exception
	 * and gives null. Extra strings are ignored and unknown types get null. Boolean is true only
	 * for "true" in any case; stringToColor does not throw on bad input but yields a null Color.
	 */
	public static Object[] buildParams(Class[] paramTypes, String[] stringParams, URL docBase) {
		if (stringParams == null || paramTypes == null)
			return new Object[0];
		
		if (stringParams.length < paramTypes.length)
			return null;
		
		Object[] params = new Object[paramTypes.length];
		
		for (int i = 0; i < paramTypes.length; i++) {
			String paramType = paramTypes[i].getName();
			try {
				if (paramType.equals("java.lang.String"))
					params[i] = stringParams[i];
				else if (paramType.equals("boolean"))
					params[i] = new Boolean(stringParams[i]);
				else if (paramType.equals("int"))
					params[i] = new Integer(stringParams[i]);
				else if (paramType.equals("float"))
					params[i] = new Float(stringParams[i]);
				else if (paramType.equals("double"))
					params[i] = new Double(stringParams[i]);
				else if (paramType.equals("java.awt.Color"))
					params[i] = stringToColor(stringParams[i]);
				else if (paramType.equals("java.awt.Font"))
					params[i] = stringToFont(stringParams[i]);
				else if (paramType.equals("java.net.URL")) {
					try {
						params[i] = stringToURL(stringParams[i], docBase);
					} catch (MalformedURLException mue) {
						// The URL failure is rethrown as IllegalArgumentException, which the outer
						// handler catches, so the whole result becomes null.
						throw new IllegalArgumentException(mue.getMessage());
					}
				}
				else if (paramType.equals("java.awt.Image")) {
					params[i] = null;
					try {
						// stringToImage declares Throwable, so it is caught here and rethrown as
						// an Exception the outer handler can see.
						params[i] = stringToImage(stringParams[i], docBase);
					} catch (Throwable t) {
						throw new IllegalArgumentException(t.getMessage());
					}
				}
				else
					params[i] = null;
			} catch (Exception e) {
				e.printStackTrace(err);
				return null;
			}
		}
		return params;
	}
	
	public static URL fileToURL(File file) throws MalformedURLException {
		// Example: the directory C:\docs\a becomes the path "/C:/docs/a/" and the URL
		// "file:/C:/docs/a/". The trailing slash is added only when the directory exists, and
		// characters such as spaces are not percent-encoded.
		String path = file.getAbsolutePath();
		if (File.separatorChar != '/')
			path = path.replace((char) File.separatorChar, '/');
		if (!path.startsWith("/"))
			path = "/" + path;
		if (!path.endsWith("/") && file.isDirectory())
			path = path + "/";
		return new URL("file", "", path);
	}
	
	// Invokes the first public one-argument method with the given name, converting the String parameter to its type
	public static void callMethod(Object o, String method, String param, URL docBase) {
		// getMethods returns methods in no fixed order, so with overloads such as setX(int) and
		// setX(String) either may be chosen. When no one-argument method matches, nothing happens.
		// If buildParams returns null, invoke throws IllegalArgumentException, which is not caught
		// here and reaches the caller.
		try {
			Method[] methods = o.getClass().getMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals(method) && methods[i].getParameterTypes().length == 1) {
					Class[] paramTypes = methods[i].getParameterTypes();
					Object[] args = buildParams(paramTypes, new String[] { param }, docBase);
					methods[i].invoke(o, args);
					return;
				}
			
			}
		} catch (InvocationTargetException ite) {
			ite.printStackTrace(err);
		} catch (IllegalAccessException iae) {
			iae.printStackTrace(err);
		}
		
		
	}
	
	// -- Methods for Icons, PNGs and TIFFs --
		
	/** Determines if this URL should be handled by the 6Legs PNG Decoder (true if url starts with "http" and does not end with a GIF, JPEG or TIFF file ending, or if url ends with ".png") */
	private static boolean useSixlegs(URL u) {
		boolean useSixlegs = false;
		String lowerCaseURL = u.toString().toLowerCase(Locale.GERMAN);
		if (lowerCaseURL.startsWith("http")) {
			if (lowerCaseURL.endsWith(".gif") || lowerCaseURL.endsWith(".jpeg") || lowerCaseURL.endsWith(".jpg") || lowerCaseURL.endsWith(".tiff") || lowerCaseURL.endsWith(".tif"))
				useSixlegs = false;
			else
				useSixlegs = true;
		} else { // allow PNG from other sources, e.g. on disk
			if (lowerCaseURL.endsWith(".png")) 		
				useSixlegs = true;
		}
		return useSixlegs;
	}
	
	/** Determines if this URL should be handled by the LexCom TIFF Decoder (true if url ends with a TIFF file ending) */
	private static boolean useTiff(URL u) {
		// TIFF endings are excluded from the PNG test for http URLs, so when either test is true
		// this one alone decides which decoder class is used.
		boolean useTIFF = false;
		String lowerCaseURL = u.toString().toLowerCase(Locale.GERMAN);
		if (lowerCaseURL.endsWith(".tiff") || lowerCaseURL.endsWith(".tif"))
			useTIFF = true;
		return useTIFF;
	}
	
	
	/**
	 * Loads an icon from <code>baseURL</code> and the icon name plus extension, without
	 *  waiting for the image to be prepared. Loaded icons are cached, so recurrent
	 *  loading of the same icon is not necessary.
	 *
	 *  @param baseURL The basic URL
	 *  @param iconName The icon name
	 *  @param extension The icon suffix (e.g. jpg) - without leading dot, or null
	 *  @return Image An Image constructed of the searched icon, null on errors
	 */
	public static Image getIcon(URL baseURL, String iconName, String extension) {
		if (iconName == null)
			return null;
		
		URL iconURL;
		try {
			iconURL = new URL(baseURL, (extension != null ? (iconName + "." + extension) : iconName));
		} catch (MalformedURLException mue) {
			err.println("iconURL malformed: " + mue.getMessage());
			return null;
		}
		
		return getIcon(iconURL);
	}

	/**
	 * Loads an icon without waiting for the image to be prepared. Loaded icons
	 *  are cached, so recurrent loading of the same icon is not necessary.
	 *  @param icon The full URL of the icon to load (name and extension/suffix)
	 *  @return Image The icon, null on errors
	 */
	public static Image getIcon(URL icon) {
		// Non-blocking: the returned image may still be loading.
		return getIcon(icon, false);
	}

	

	/**
	 * Loads an icon and caches it.
	 * @param icon The full URL of the icon to load
	 * @param blocking If true, waits until the image is prepared, or has failed or been aborted
	 * @return Image The icon, null on errors
	 */

	public static Image getIcon(URL icon, boolean blocking) {
		
		Image i = null;
		// The cache is keyed by URL; a load that throws is not cached, so a later call tries
		// again.
		if (iconHashtable.containsKey(icon)) { //cached
			return (Image) iconHashtable.get(icon); 
		} else { //load and build
			try {
				i = getRasterImage(icon);
				iconHashtable.put(icon, i);
			} catch (Throwable t) {
				return null;
			}
			if (i == null) {
				err.println("Error: Icon '" + icon + "' could not be loaded!");				
				return i;
			} else {
				if (!blocking)
					return i;
				
				//wait until the image is prepared
				Toolkit tk = Toolkit.getDefaultToolkit();
				// prepareImage with -1 sizes starts loading at natural size without an observer
				// and returns true once the image is complete; the loop polls every 75 ms. On
				// abort or error the incomplete image is returned and stays cached, while an
				// interruption returns null.
				while(! tk.prepareImage(i, -1, -1, null)) {
					if ((tk.checkImage(i, -1, -1, null) & ImageObserver.ABORT) != 0 || (tk.checkImage(i, -1, -1, null) & ImageObserver.ERROR) != 0)
						return i; // quit on error or abort	
					
					try { Thread.sleep(75);	} catch (InterruptedException ex) { return null; }
				}
				
				return i;
			}
		}
	}
	
	
	
	/**
	 *  Returns the raster image for the given URL.
	 * <p>
	 * URLs ending with "tif" or "tiff" are loaded using the LexCom TIFF decoder.
	 * URLs starting with "http" and not ending with a GIF, JPEG or TIFF file ending,
	 * as well as other URLs ending with "png", are loaded using the Six-Legs PNG decoder.
	 * All others are loaded using <code>Toolkit.getImage(URL)</code>.
	 * <p>
	 * Caching of images loaded by the PNG and TIFF decoders is done in <code>pngImages</code>.
	 * @param u The URL of the image to load 
	 * @return Image The image loaded
	 */
	
	
	public static Image getRasterImage(URL u) throws Throwable {
		Image img = null;
		// Only images from the external decoders are cached here; Toolkit.getImage keeps its own
		// cache of images by URL.
		if ((useSixlegs(u) == true) || (useTiff(u) == true)) { // Six-Legs PNG and others

			// Check if the PNG was already been loaded -> spare server requests
			synchronized (pngImages)
			{
				if (pngImages.containsKey(u))
				{
					Image i = (Image) pngImages.get(u); 
					return i;
				}
			}
			String className = (useTiff(u)) ? "com.quamefen.lexcomtiff.TIFFImageProducer" : "com.sixlegs.image.png.PngImage";
			// The decoder is created through its URL constructor by class name, so a missing
			// decoder surfaces as ClassNotFoundException thrown to the caller.
			ImageProducer extProducer = (ImageProducer)instClassWithURLConstr(className, u);
			
			if (!useTiff(u)) {
				// setProgressiveDisplay is called with a null target, i.e. as a static method.
				// This instance gets false for flushing after production, while the
				// startImageProduction variants pass true; failures of either call are only
				// printed.
				execBooleanMethod(extProducer.getClass(), null, "setProgressiveDisplay", true); //OK, now a progressive PNG is displayed at least progressively ;)
				execBooleanMethod(extProducer.getClass(), extProducer, "setFlushAfterNextProduction", false);
			}
			
			// The loop runs once: a failure prints "won't retry anymore!" and the exception is
			// rethrown below.
			int retries = 1;
			RuntimeException e = null;
			while (retries-- > 0) {
				try {
					img = Toolkit.getDefaultToolkit().createImage(extProducer);
				} catch (RuntimeException ex) {
					err.print("Error loading " + u + " - ");
					if (retries == 0)
						err.println(" won't retry anymore!");
					else
						err.println(" retry");
					e = ex;
				}				
			}
			if (e != null)
				throw e;
			
			// The image is stored under its URL, so later calls for the same URL skip the request.
			synchronized (pngImages) {
				pngImages.put(u, img);
				return img;
			}
		} else { // no six-legs (use Java default Image retrieval)
			img = Toolkit.getDefaultToolkit().getImage(u);
			return img;
		}
	}

    /**
     * <p>Starts the production of the given image data for the image consumer.
     * Standard formats are decoded by the Toolkit; PNG (Six-Legs) and TIFF data are
     * decoded by the corresponding external ImageProducer in a separate thread.</p>
     * 
     * @param filename The URL of the image file, used to choose the decoder
     * @param imagedata The image data
     * @param ic The image consumer
     * @return The ImageProducer used
     * @see com.sixlegs.image.png.PngImage
     */
	
	 public static ImageProducer startImageProduction(URL filename, byte[] imagedata, final ImageConsumer ic) throws Throwable {
		
		 // The external decoders read the bytes through this stream; the Toolkit path uses the
		 // array directly.
		 final ByteArrayInputStream bais = new ByteArrayInputStream(imagedata);
		 final ImageProducer ip;
		
		
		if (useSixlegs(filename) == false && useTiff(filename) == false) {
			// Standard formats are decoded by the Toolkit and its producer feeds ic directly; the
			// Image is flushed afterwards, and the producer is returned.
			Image orig = Toolkit.getDefaultToolkit().createImage(imagedata);
			ip = orig.getSource();
			orig.getSource().startProduction(ic);
			orig.flush();
			orig = null;
			
			return ip;
				 		 
		} else {
			// External decoders run on a new unnamed thread, so ic receives its callbacks on that
			// thread and the method returns before decoding finishes.
			final String className = (useTiff(filename)) ? "com.quamefen.lexcomtiff.TIFFImageProducer" : "com.sixlegs.image.png.PngImage";
			final ImageProducer extProducer = (ImageProducer)instClassWithInputStreamConstr(className, bais);
			
			if (!useTiff(filename)) {
				execBooleanMethod(extProducer.getClass(), null, "setProgressiveDisplay", true); //OK, now a progressive PNG is displayed at least progressively ;)
				execBooleanMethod(extProducer.getClass(), extProducer, "setFlushAfterNextProduction", true);
			}
				
			new Thread() {
				public void run() {
					extProducer.startProduction(ic);
				}
			}.start();
			ip = extProducer;
			
			return ip;
		}
	}
    
    /**
     * Starts the production of the image at the given URL for the image consumer,
     * choosing the decoder like {@link #startImageProduction(URL, byte[], ImageConsumer)}.
     * 
     * @see #startImageProduction(URL, byte[], ImageConsumer)
     */
    public static ImageProducer startImageProduction(URL filename, final ImageConsumer ic) throws Throwable {
		
		final ImageProducer ip;
		
		if (useSixlegs(filename) == false && useTiff(filename) == false) {
			// Same as the byte-array variant, except the data is fetched from the URL by the
			// Toolkit or by the decoder's URL constructor.
			Image orig = Toolkit.getDefaultToolkit().getImage(filename);
			ip = orig.getSource();
			orig.getSource().startProduction(ic);
			orig.flush();
			orig = null;
			
			return ip;
				 		 
		} else {
			final String className = (useTiff(filename)) ? "com.quamefen.lexcomtiff.TIFFImageProducer" : "com.sixlegs.image.png.PngImage";
			final ImageProducer extProducer = (ImageProducer)instClassWithURLConstr(className, filename);
			
			if (!useTiff(filename)) {
				execBooleanMethod(extProducer.getClass(), null, "setProgressiveDisplay", true); //OK, now a progressive PNG is displayed at least progressively ;)
				execBooleanMethod(extProducer.getClass(), extProducer, "setFlushAfterNextProduction", true);
			}
				
			new Thread() {
				public void run() {
					extProducer.startProduction(ic);
				}
			}.start();
			ip = extProducer;
			
			return ip;
		}
	}
    	
	private static Object instClassWithURLConstr(String className, URL url) throws ClassNotFoundException, InstantiationException,
		IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// Looks up the public constructor whose single parameter is exactly URL; the URL Class is
		// cached in a static field. Reflection exceptions propagate, and an exception inside the
		// constructor arrives wrapped in InvocationTargetException.
		Class cl = Class.forName(className);
		Constructor constr = null;
		constr = cl.getConstructor (
			new Class[] { urlClass==null?
							 (urlClass=classForName("java.net.URL")):
							 urlClass }
		);
		return constr.newInstance(new Object[] {url});
	}
	
	private static Object instClassWithInputStreamConstr(String className, InputStream input) throws ClassNotFoundException, InstantiationException,
		IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// Same as instClassWithURLConstr, but the constructor must take exactly InputStream.
		Class cl = Class.forName(className);
		Constructor constr = null;
		constr = cl.getConstructor (
			new Class[] { inputStreamClass==null?
							 (inputStreamClass=classForName("java.io.InputStream")):
							 inputStreamClass }
		);
		return constr.newInstance(new Object[] {input});
	}

	private static void execBooleanMethod(Class c, Object o, String methodName, boolean value) {
		// Calls a public method with a single boolean parameter; a null o means a static call. Any
		// failure is only printed, so image loading goes on without the setting.
		try {
			Method m = c.getMethod(methodName, new Class[] { boolean.class });
			m.invoke(o, new Object[] { new Boolean(value) });
		} catch (Throwable t) {
			t.printStackTrace(err);
		}
	}
	
	/**
	 * Deletes a character from a <b>StringBuffer</b> <code>sb</code> at position
	 * <code>index</code>. The rest of the String is returned in a new StringBuffer object.
	 * @param sb The StringBuffer to reduce by one character
	 * @param index The position (starting with 0) where the character should be removed
	 * @return A reduced StringBuffer object 
	 */
	public static StringBuffer deleteCharAt(StringBuffer sb, int index) {
		// Copies the chars before and after index into a new buffer and leaves sb unchanged:
		// "abcd" with index 1 gives "acd". An index outside 0 to length-1 throws from the array
		// allocation or from getChars.
		int oldLength = sb.length();
		char[] chars = new char[index];
		StringBuffer newBuffer = new StringBuffer(oldLength-1);
		sb.getChars(0, index, chars, 0);
		newBuffer.append(chars);
		chars = new char[oldLength-index-1];
		sb.getChars(index+1, oldLength, chars, 0);
		newBuffer.append(chars);
		return newBuffer;
	}
	
	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError so the lookup can be used
	 * inline in the lazy-caching expressions above.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	/**
	 * Icon cache used only by getIcon, keyed by URL; it is never cleared, so every icon loaded
	 * stays referenced.
	 */
	private static Hashtable iconHashtable = new Hashtable(20);
	/**
	 * Cache of images produced by the external decoders, accessed under its own lock in
	 * getRasterImage; it is never cleared either.
	 */
	private static Hashtable pngImages = new Hashtable(10);
}
