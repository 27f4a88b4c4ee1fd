package com.quamefen.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * Collection of helper functions for composing the HTML representation
 * of the server's state for the administration console.
 * 
 */
public class HtmlInfo {
	/**
	 * The colour constants carry their own double quotes, so they are appended directly as
	 * attribute values, e.g. "bgcolor=" + GREEN.
	 */
	public static final String RED = "\"#FF2020\"";
	public static final String GREEN = "\"#A0D600\"";
	public static final String WHITE = "\"#FFFFFF\"";
	public static final String GRAY = "\"#D0D0D0\"";
	public static final String BLACK = "\"#000000\"";
	/**
	 * The class' PrintWriter to send the composed HTML to.
	 */
	private PrintWriter m_printWriter;
	/**
	 * Rows alternate between these two colours. Headers and delimiters reset the index to 0, so
	 * each section's first row is white.
	 */
	private String[] lineColours = { WHITE, GRAY };
	private int currentLineColour = 0;

	/**
	 * Constructor.
	 * 
	 * @param printWriter
	 *            The class' PrintWriter to send the composed HTML to.
	 */
	public HtmlInfo(PrintWriter printWriter) {
		m_printWriter = printWriter;
	}

	/**
	 * Shows the given String as a text section header to the PrintWriter.
	 * 
	 * @param header
	 *            The text section header.
	 * @param headerlevel
	 *            The level of the header; the font size is 7 minus this level.
	 */
	public void showHeader(String header, int headerlevel) {
		// Every header is preceded by a delimiter row, which also resets the row colour.
		showDelim();
		// The header is written as given, so it may hold markup such as the logo table from
		// showLeadin. The font size is 7 minus the level: level 1 gives size 6 and level 3 gives
		// size 4.
		m_printWriter
			.println("<tr bgcolor=" + GREEN + " background=\"server?command=resource&amp;file=background.gif\" style=\"background-image:url(server?command=resource&amp;file=background.gif)\">"
					+ "<td colspan=\"2\">"
					+ "<font face=\"Helvetica,Arial,sans-serif\" size=\""
					+ (7 - headerlevel)
					+ "\"><b>"
					+ header
					+ "</b></font>"
					+ "</td></tr>");
		// The first row after a header is always white.
		currentLineColour = 0;
	}

	/**
	 * Shows the given String as a HTML formatted text line to the PrintWriter.
	 * 
	 * @param line
	 *            The text line.
	 */
	public void showLine(String line) {
		// The line is written as given, so it may hold links as in showLog.
		m_printWriter.println("<tr bgcolor=" + lineColours[currentLineColour] + ">"
				+ "<td colspan=\"2\"><tt>" + line + "</tt></td>" + "</tr>");
		// The index cycles 0, 1, 0, 1 over the two colours.
		currentLineColour = (currentLineColour + 1) % lineColours.length;
	}

	/**
	 * Shows the given String as section text to the PrintWriter.
	 * 
	 * @param text
	 *            The text.
	 */
	public void showText(String text) {
		m_printWriter.println("<tr><td colspan=\"2\">" + text + "</td></tr>");
	}

	/**
	 * Shows the given name value pair as a HTML table row on to the
	 * PrintWriter. If the value is null, the output shows &quot;empty&quot;.
	 * An empty value is shown as a non-breaking space. Otherwise the value is
	 * SGML encoded and newline characters ('\n') are converted to a HTML
	 * &lt;br&gt;.
	 * 
	 * @param valuename
	 *            The name of the value.
	 * @param value
	 *            The value.
	 */
	public void showValue(String valuename, Object value) {
		// Null and empty values get different placeholders so the two can be told apart. Only an
		// empty String equals "".
		if (value == null) {
			value = "<font face=\"Helvetica,Arial,sans-serif\" size=\"-1\"><i>empty</i></font>";
		} else if (value.equals("")) {
			value = "<tt>&nbsp;</tt>";
		} else {
			// The value is encoded before newlines become <br>, so the inserted tags are not
			// themselves escaped.
			value =
				"<tt>"
					+ StringUtil.replaceAll(StringUtil.encodeForSGML(value.toString()), "\n", "<br>")
					+ "</tt>";
		}
		// The name is always encoded and cannot carry markup.
		valuename = new String(CharArray.encodeForSGML(valuename.toCharArray()));
		m_printWriter.println("<tr bgcolor=" + lineColours[currentLineColour] + ">" + "<td><nobr><tt>"
				+ valuename + "&nbsp;</tt></nobr></td><td>" + value + "</td></tr>");
		currentLineColour = (currentLineColour + 1) % lineColours.length;
	}

	/**
	 * Shows the given name value pair as a HTML table.
	 * 
	 * @param valuename
	 *            The name of the values.
	 * @param values
	 *            The array of values.
	 */
	public void showValues(String valuename, Object[] values) {
		// A null array and an empty array each show a single "empty" row. They are told apart by
		// the "[null]" or "[]" suffix on the name.
		if (values == null) {
			showValue(valuename + "[null]", null);
		} else if (values.length == 0) {
			showValue(valuename + "[]", null);
		} else {
			for (int i = 0; i < values.length; i++) {
				// Each element is named with its index, e.g. "args[0]", "args[1]".
				showValue(valuename + "[" + i + "]", values[i]);
			}
		}
	}

	/**
	 * Shows a full width delimiter line to the PrintWriter.
	 */
	public void showDelim() {
		m_printWriter.println("<tr bgcolor=" + WHITE + " height=\"1\"><td colspan=\"2\"><img "
				+ "height=\"1\" src=\"server?command=resource&amp;file=transparent.gif\"></td></tr>");
		currentLineColour = 0;
	}

	/**
	 * Shows a properties object as a table of name, value pairs in the HTML
	 * format to the PrintWriter.
	 * 
	 * @param out
	 *            Not used.
	 * @param properties
	 *            The properties object to show.
	 */
	public void showProperties(PrintStream out, Properties properties) {
		// Get all properties and sort them into alphabetical order
		ArrayList propertyKeys = new ArrayList(properties.keySet());
		// Keys are cast to String, so every key in the Properties object must be a String.
		Collections.sort(propertyKeys, new Comparator() {
			public int compare(Object object1, Object object2) {
				return ((String) object1).compareTo((String) object2);
			}
		});
		// Show all the properties
		for (int i = 0; i < propertyKeys.size(); i++) {
			String key = (String) propertyKeys.get(i);
			// getProperty returns null for a value that is not a String, and showValue shows that
			// as "empty".
			showValue(key, properties.getProperty(key));
		}
	}

	/**
	 * Opens the document and the outer table that all other show methods write rows into. It must
	 * be called before them, and showLeadout closes the table.
	 */
	public void showLeadin(String serverType, String version, String revision) {
		m_printWriter.println("<html>\n"
				+ "<head><title>" + serverType + "</title></head>\n"
				+ "<body bgcolor=" + WHITE + " text=" + BLACK + ">\n"
				+ "<table" + " width=\"100%\""
				+ " border=\"0\""
				+ " cellspacing=\"0\""
				+ " cellpadding=\"0\""
				+ ">");
		// Show the page header with logo, server type and version
		showHeader("<table" + " width=\"100%\""
				+ " border=\"0\""
				+ " cellspacing=\"0\""
				+ " cellpadding=\"0\""
				+ ">" 
				+ "<tr height=\"42\"><td width=\"131\"><img "
				+ "src=\"server?command=resource&amp;file=quamefen.gif\" width=\"131\" height=\"42\"></td>"
				+ "<td align=\"middle\">" + "<font face=\"Helvetica,Arial,sans-serif\" size=\"6\">"
				+ "<b>" + serverType + "</b></td>" + "<td align=\"right\" valign=\"bottom\">"
				+ "<font face=\"Helvetica,Arial,sans-serif\" size=\"2\">" + "Version " + version
				+ " - Revision " + revision + "</font></td>" + "</tr></table>", 1);
	}

	/**
	 * Shows the last lines of the HTML code for the administration
	 * console to the PrintWriter.
	 */
	public void showLeadout() {
		// Closes the table opened by showLeadin.
		showDelim();
		m_printWriter.print("</table>\n" + "</body>\n" + "</html>\n");
	}

	/**
	 * Shows the given exception in the administration console to the PrintWriter.
	 * 
	 * @param caption
	 *            The text caption of the exception.
	 * @param throwable
	 *            The exception that occurred.
	 */
	public void showException(String caption, Throwable throwable) {
		// A null throwable writes nothing, not even the header.
		if (throwable != null) {
			showHeader("<font color=" + RED + ">" + caption + "</font>", 2);
			StringWriter stringWriter = new StringWriter();
			throwable.printStackTrace(new PrintWriter(stringWriter));
			showProblem(stringWriter.toString());
		}
	}

	/**
	 * The text is SGML-encoded so the angle brackets in stack traces show literally. The red and
	 * white cells form a marker bar at the left.
	 */
	public void showProblem(String problem) {
		showText("<table" + " width=\"100%\""
			+ " border=\"0\""
			+ " cellspacing=\"0\""
			+ " cellpadding=\"0\""
			+ ">" + "<tr><td bgcolor=" + RED + " width=\"20\">&nbsp;</td>" + "<td bgcolor="
				+ WHITE + " width=\"20\">&nbsp;</td>" + "<td><font color=" + RED + ">"
				+ "<pre>" + StringUtil.encodeForSGML(problem) + "</pre>"
				+ "</font></td>" + "</tr></table>");
	}

	/**
	 * Shows a HTML formated headline of the log options.
	 * 
	 */
	public void showLog() {
		showHeader("Log", 2);
		showLine("<a href=\"server?command=log\">Server Log</a>");
		showLine("<a href=\"server?command=systeminfo\">System Info</a>");
	}

	/**
	 * Shows the information of the request as a HTML table.
	 * 
	 * @param req
	 *            The servlet request to show the information from.
	 */
	public void showRequestInformation(HttpServletRequest req) {
		showHeader("Request Information", 3);
		showValue("Servlet Path", req.getServletPath());
		showValue("Request URI", req.getRequestURI());
		// Get and show all HTTP header
		Enumeration headerNamesEnumeration = req.getHeaderNames();
		// For a header sent several times, getHeader returns only the first value.
		while (headerNamesEnumeration.hasMoreElements()) {
			String headerName = (String) headerNamesEnumeration.nextElement();
			String headerValue = req.getHeader(headerName);
			showValue("HTTP Header " + headerName, headerValue);
		}
	}

	/**
	 * Shows the information of the servlet container as a HTML table.
	 * 
	 * @param httpServlet
	 *            The servlet instance to show the information from.
	 */
	public void showServletContainer(HttpServlet httpServlet) {
		// Show the information of the servlet container
		showHeader("Servlet Container", 3);
		// Get and show Java virtual machine information
		String javaVmVersion = System.getProperty("java.vm.version");
		showValue("Java VM Version", javaVmVersion);
		String javaVmVendor = System.getProperty("java.vm.vendor");
		showValue("Java VM Vendor", javaVmVendor);
		String javaVmName = System.getProperty("java.vm.name");
		showValue("Java VM Name", javaVmName);
		String javaSpecificationVersion = System.getProperty("java.specification.version");
		showValue("Java Specification Version", javaSpecificationVersion);
		String javaSpecificationVendor = System.getProperty("java.specification.vendor");
		showValue("Java Specification Vendor", javaSpecificationVendor);
		String javaSpecificationName = System.getProperty("java.specification.name");
		showValue("Java Specification Name", javaSpecificationName);
		// Get and show the servlets containers environment specific information
		// including the container version
		ServletContext servletContext = httpServlet.getServletConfig().getServletContext();
		String serverInfo = servletContext.getServerInfo();
		showValue("Servlet Container Info", serverInfo);
		// Major 2 and minor 4 give "2.4".
		String version = "" + servletContext.getMajorVersion() + "." 
			+ servletContext.getMinorVersion();
		showValue("Servlet Container Version", version);
		// getRealPath returns null when the container cannot map the path, and that is shown as
		// "empty".
		String realPath = servletContext.getRealPath("/");
		showValue("Deploy Directory", realPath);
	}

	/**
	 * Shows the information about the server's state as a HTML table.
	 * 
	 * @param serverName
	 *            The name of the server.
	 * @param webAppBase
	 *            The path to the servers root directory.
	 * @param startupDate
	 *            The date of the servers startup.
	 * @param contentcoding
	 *            A string containing the name of the used content coding or null
	 *            if no coding is used.
	 */
	public void showServerState(String serverName, String webAppBase,
			Date startupDate, String contentcoding) {
		showHeader("Server State", 3);
		showValue("Server Name", serverName);
		showValue("Startup Date", ""
				+ startupDate
				+ " (running for "
				+ ((new java.util.Date().getTime()) - startupDate.getTime())
				/ 1000 + " seconds)");
		showValue("Web Application Base", webAppBase);
		long freemem = java.lang.Runtime.getRuntime().freeMemory();
		long totalmem = java.lang.Runtime.getRuntime().totalMemory();
		// freeMemory counts free space within the heap currently allocated, which is totalMemory.
		showLine("" + String.valueOf(freemem) + " of " + totalmem + " bytes available");
		if (contentcoding == null) {
			showLine("Communication with client does not use compression.");
		} else {
			showLine("Communication with client uses compression '"
					+ contentcoding + "'.");
		}
	}

	/**
	 * Shows the setting store as a HTML table.
	 * 
	 * @param configurator
	 *            The settings to show.
	 */
	public void showSettings(Configurator configurator) {
		// Every scope gets its own header, even a scope with no entries. Entries appear in the
		// configurator's index order.
		for (int scopeIndex = 0; scopeIndex < configurator.getScopeCount(); scopeIndex++) {
			String scopeName = configurator.getScopeName(scopeIndex);
			int entryCount = configurator.getEntryCount(scopeName);
			showHeader(scopeName, 3);
			for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
				String entryName = configurator.getEntryName(scopeName, entryIndex);
				Object entryValue = configurator.getEntryValue(scopeName, entryIndex);
				showValue(entryName, entryValue);
			}
		}
	}

	/**
	 * Shows the collection of responders to the stream.
	 * 
	 * @param responderNames
	 *            The names of the responders to show.
	 * @param responderClassMap
	 *            The map from responder name to responder class.
	 */
	public void showResponders(ArrayList responderNames, HashMap responderClassMap) {
		for (int responderNamesIndex = 0; responderNamesIndex < responderNames.size(); responderNamesIndex++) {
			String responderName = (String) responderNames.get(responderNamesIndex);
			// Every listed name must have a class in the map, otherwise getName is called on null.
			Class responderClass = (Class) responderClassMap.get(responderName);
			showValue(responderName, responderClass.getName());
		}
	}
}
