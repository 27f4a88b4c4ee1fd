/*
 * Writes a plain-text diagnostic report for administrators. respond checks the dispatcher's
 * administration permission, opens the response as text/plain and then calls the three print
 * helpers in a fixed order: system properties first, then every installed security provider with
 * its entries, then the default key store's aliases. All helpers write into one PrintWriter that
 * respond creates and closes.
 */
package com.quamefen.interpartsserver3;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * A Responder to generate a string which informs about the used
 * system properties, security providers and the default key store.
 */
class SystemInfoResponder extends Responder {

	public SystemInfoResponder(HttpServletRequest request,
			HttpServletResponse response, ServerDispatcher serverDispatcher) {
		super(request, response, serverDispatcher);
	}

	private void printProperties(PrintWriter out) {
		out.println("System Properties:");
		Properties properties = System.getProperties();
		ArrayList keys = new ArrayList();
		keys.addAll(properties.keySet());
		// Sorting the keys makes the listing alphabetical and the same on every call; each entry
		// is printed indented by two spaces as key=value.
		Collections.sort(keys);
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.get(i);
			String value = (String) properties.get(key);
			out.println("  " + key + "=" + value);
		}
	}

	private void printProviders(PrintWriter out) {
		out.println("Security Providers:");
		Provider[] providers = Security.getProviders();
		for (int i = 0; i < providers.length; i++) {
			Provider provider = providers[i];
			out.println("Provider: " + provider.getName() + ", " + provider.getInfo());
			ArrayList keys = new ArrayList();
			keys.addAll(provider.keySet());
			// Entries are sorted separately for each provider, so each block follows its
			// "Provider: name, info" heading in alphabetical order.
			Collections.sort(keys);
			for (int j = 0; j < keys.size(); j++) {
				String key = (String) keys.get(j);
				String value = (String) provider.get(key);
				out.println("  " + key + "=" + value);
			}
		}
	}

	private void printKeyStore(PrintWriter out) {
		out.println("KeyStore:");
		String type = KeyStore.getDefaultType();
		out.println("Default Type:" + type);
		try {
			KeyStore keyStore = KeyStore.getInstance(type);
			// Loading with a null stream initializes the store before aliases() is called; any
			// failure in this block is printed as a stack trace into the report rather than
			// aborting it.
			keyStore.load(null, null);
			Enumeration aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				out.println(aliases.nextElement());
			}
		} catch(Exception e) {
			e.printStackTrace(out);
		}
	}

	/* (non-Javadoc)
	 * @see com.quamefen.interpartsserver3.Responder#respond()
	 */
	protected void respond() throws IOException {
	    // A refused request gets no body from this method.
	    if (!m_serverDispatcher.allowedAdministration(m_httpServletRequest)) return;
		logger.info("Returning system information");
		PrintWriter out = null;
		try {
			setContentType("text/plain");
            OutputStream outputStream = startOutputStream(false, true);
            OutputStreamWriter outputWriter = new OutputStreamWriter(outputStream);
			out = new PrintWriter(outputWriter);
			printProperties(out);
			printProviders(out);
			printKeyStore(out);
		} finally {
			// Flushing in finally pushes buffered text out even when a helper throws; out stays
			// null if the stream could not be opened.
			if (out != null) {
				out.flush();
				out.close();
			}
		}
	}

    private static final Logger logger = Logger.getLogger(SystemInfoResponder.class);

}
