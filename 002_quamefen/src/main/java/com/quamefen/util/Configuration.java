package com.quamefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Texts read from a key=value file (a localedef), with defaults for missing keys.
 */
public class Configuration {

	private Properties properties = new Properties();

	/** An empty configuration: every lookup gives its default. */
	public Configuration() {
	}

	/**
	 * @throws IOException when the file cannot be read
	 */
	public Configuration(URL url) throws IOException {
		InputStream inputStream = url.openStream();
		try {
			properties.load(inputStream);
		} finally {
			inputStream.close();
		}
	}

	public String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}
}
