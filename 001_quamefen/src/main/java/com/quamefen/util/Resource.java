package com.quamefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Encapsulates an includeable resource.
 * 
 */
public class Resource {
	URLConnection connection;

	InputStream inputStream;

	String contentType;

	/**
	 * Constructor. Creates an instance of the given resource.
	 * 
	 * @param resourceName
	 *            A String containing the resource name.
	 * 
	 * @throws IOException
	 *            If the resource could not be opened.
	 */
	public Resource(String resourceName) throws IOException {
		// Names are looked up on the class path under com/quamefen/resources/, e.g. "quamefen.gif".
		URL resourceURL = Resource.class.getClassLoader().getResource("com/quamefen/resources/" + resourceName);
		if (resourceURL == null) {
			// An unknown name throws an unchecked exception, not IOException, so callers that only
			// catch IOException do not handle it.
			throw new RuntimeException("'" + resourceName + "' is not a valid resource");
		} else {
			connection = resourceURL.openConnection();
			// The stream is opened here and nothing in this class closes it.
			inputStream = connection.getInputStream();
			contentType = connection.getContentType();
		}
	}

	/**
	 * Returns the input stream.
	 * 
	 * @return The input stream.
	 */
	public InputStream getInputStream() {
		return inputStream;
	}

	/**
	 * Returns the content type.
	 * 
	 * @return The content type.
	 */
	public String getContentType() {
		return contentType;
	}
}
