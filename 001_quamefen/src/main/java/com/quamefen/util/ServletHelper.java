/*
 * Rebuilds a request's parameters, minus an ignore list, either as a URL query fragment or as
 * hidden form fields, and finds a parameter by name regardless of case.
 */
package com.quamefen.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ServletHelper {
	public static String makeParameterString(HttpServletRequest request, String[] ignore, boolean asFormInput) {
		// A null ignore array means no parameter is skipped, since the empty list contains
		// nothing.
		List ignoreList = Collections.EMPTY_LIST;
		if (ignore != null) {
			ignoreList = Arrays.asList(ignore);
		}
		String parameterString = "";
		for (Enumeration parameterNamesEnumeration = request.getParameterNames(); parameterNamesEnumeration.hasMoreElements();) { 
			String key = (String) parameterNamesEnumeration.nextElement();
			if (!ignoreList.contains(key)) {
				String value = request.getParameter(key);
				if (!asFormInput) {
					// Each kept pair is prefixed with '&' and a trailing '&' is appended
					// afterwards, so a=1 and b=2 give "&a=1&b=2&", and no kept parameters give
					// just "&".
					parameterString += "&" + StringUtil.encodeForURL(key) + "=" + StringUtil.encodeForURL(value);
				} else {
				 	parameterString += "<input type=\"hidden\" name=\"" + encodeForAttribute(key) + 
				 		"\" value=\"" + encodeForAttribute(value) + "\">";
				}
				System.out.println ("Parameter String: " + key + "=" + value);
			} else {
				System.out.println ("Parameter String ignored: " + key);
			}
		}
		if (!asFormInput) {
			parameterString += "&";
		}
		return parameterString;
	}

	/**
	 * Escapes the characters special inside a single- or double-quoted HTML attribute; null
	 * becomes the empty string.
	 */
	private static String encodeForAttribute(String text) {
		if (text == null) {
			return "";
		}
		StringBuffer buffer = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': buffer.append("&amp;"); break;
			case '<': buffer.append("&lt;"); break;
			case '>': buffer.append("&gt;"); break;
			case '"': buffer.append("&quot;"); break;
			case '\'': buffer.append("&#39;"); break;
			default: buffer.append(c);
			}
		}
		return buffer.toString();
	}

	public static String getParameterCaseInsensitive(HttpServletRequest request, String name) {
		for (Enumeration parameterNamesEnumeration = request.getParameterNames(); parameterNamesEnumeration.hasMoreElements();) { 
			String key = (String) parameterNamesEnumeration.nextElement();
			// The first name in the request's enumeration order that matches ignoring case wins;
			// null means none matched.
			if (name.equalsIgnoreCase(key)) {
			  return request.getParameter(key);
			}
		}
		return null;
	}
}
