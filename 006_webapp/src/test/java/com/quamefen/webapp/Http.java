/*
 * Sends requests to the running webapp with HttpURLConnection and keeps the last response in
 * public fields, so a test calls get or post and then reads status, contentType, location,
 * disposition or bytes. Both get and post build a form-encoded string with form and pass it to
 * call. One instance carries a session: the cookie from one response is sent with every later
 * request of that instance. Each call overwrites all five response fields, so an instance holds
 * only the latest response.
 */
package com.quamefen.webapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls the running webapp (system property it.base) over HTTP, keeping one session cookie.
 */
public class Http {

	public static final String BASE = System.getProperty("it.base", "http://127.0.0.1:8080");
	/**
	 * The server endpoint that every command request in these tests is sent to.
	 */
	public static final String SERVER = BASE + "/deploy_xxxx/server";

	public int status;
	public String contentType;
	public String location;
	public String disposition;
	public byte[] bytes;
	private String cookie;

	/** GET of the URL; the query is given as name, value pairs. */
	public String get(String url, String... query) throws IOException {
		// With no pairs the URL is used unchanged and no question mark is added.
		return call(url + (query.length > 0 ? "?" + form(query) : ""), null, null);
	}

	/** POST of a form. */
	public String post(String url, String... form) throws IOException {
		return call(url, "application/x-www-form-urlencoded", form(form).getBytes("UTF-8"));
	}

	public String call(String url, String type, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are left to the caller, so a 302 shows up in status and location instead of
		// being replaced by the target page.
		connection.setInstanceFollowRedirects(false);
		if (cookie != null) connection.setRequestProperty("Cookie", cookie);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", type);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
		}
		status = connection.getResponseCode();
		contentType = connection.getContentType();
		location = connection.getHeaderField("Location");
		disposition = connection.getHeaderField("Content-Disposition");
		String setCookie = connection.getHeaderField("Set-Cookie");
		// Only the name=value part before the first semicolon is kept, which drops attributes such
		// as Path. A response without Set-Cookie keeps the previous cookie.
		if (setCookie != null) cookie = setCookie.split(";")[0];
		// getInputStream throws for error statuses, so 4xx and 5xx bodies come from the error
		// stream. That stream can be null when there is no body, and bytes is then empty.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		if (in != null) {
			byte[] chunk = new byte[8192];
			for (int n = in.read(chunk); n != -1; n = in.read(chunk)) buffer.write(chunk, 0, n);
			in.close();
		}
		bytes = buffer.toByteArray();
		return new String(bytes, "UTF-8");
	}

	/**
	 * Pairs alternate name and value, and an odd count runs past the array. Only values are
	 * URL-encoded, so form("q", "a b&c") gives q=a+b%26c.
	 */
	static String form(String... pairs) throws IOException {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			if (i > 0) result.append('&');
			result.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		return result.toString();
	}
}
