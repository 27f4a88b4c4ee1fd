package com.quamefen.util;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;

public class ServletConfigurator extends Configurator {
	public ServletConfigurator(Properties properties, String scope) {
		super(properties, scope);
	}
	
	public ServletConfigurator(Properties properties, String scope, File inidir) throws IOException {
		super(properties, scope, inidir);
	}
	
	/**
	 * Reads all the servlet configuration parameters into a <code>Properties</code> object.
	 * 
	 * @param config The servlet configuration containing the servlet configuration parameters.
	 * @return The properties object holding all the servlet configuration parameters.
	 */
	public static Properties getServletProperties(ServletConfig config) {
		// The result holds exactly the servlet's init parameters, each copied as a string
		// property.
		Properties properties = new Properties();
		Enumeration namesEnumeration = config.getInitParameterNames();
		while (namesEnumeration.hasMoreElements()) {
			String name = (String) namesEnumeration.nextElement();
			// Each name comes from getInitParameterNames, so it has a value to copy.
			String value = config.getInitParameter(name);
			properties.setProperty(name, value);
		}
		return properties;
	}
}
