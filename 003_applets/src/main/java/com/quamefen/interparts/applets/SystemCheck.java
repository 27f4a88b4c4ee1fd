package com.quamefen.interparts.applets;

import java.applet.Applet;
import java.net.URLEncoder;

public class SystemCheck extends Applet {


	public void start() {
		String jsc = getParameter("JSCall");
		if (jsc != null && !"".equals(jsc)) {
			evalJS(jsc);
		}
		if ("true".equals(getParameter("retrieveSystemProps"))) {
		    StringBuffer sb = new StringBuffer();
			String tmp;
			try {
				tmp = URLEncoder.encode(System.getProperty("java.version"));
				sb.append("java.version=").append(tmp);
			} catch (Exception e) {
			}
			try {
				tmp = URLEncoder.encode(System.getProperty("java.vendor"));
				sb.append("&java.vendor=").append(tmp);
			} catch (Exception e) {
			}
			try {
				tmp = URLEncoder.encode(System.getProperty("os.name"));
				sb.append("&os.name=").append(tmp);
			} catch (Exception e) {
			}
			try {
				tmp = URLEncoder.encode(System.getProperty("os.version"));
				sb.append("&os.version=").append(tmp);
			} catch (Exception e) {
			}
			try {
				tmp = URLEncoder.encode(System.getProperty("os.arch"));
				sb.append("&os.arch=").append(tmp);
			} catch (Exception e) {
			}
			System.out.println(sb.toString());
			callJS("systemProps", sb.toString());
		}
	}

	/**
	 * @param key
	 *            name of the system property
	 * @return the property value, or null if it is not set
	 */
	public String getSystemProperty(String key) {
		return System.getProperty(key);
	}

	/**
	 * Calls back to a javascript function
	 * 
	 * @param method
	 *            javascript function name
	 * @param param
	 *            parameter to pass
	 */
	private void callJS(String method, String param) {
		netscape.javascript.JSObject.getWindow(this).call(method, param);
	}

	/**
	 * Evaluates javascript code
	 * 
	 * @param call
	 *            javascript instructions
	 */
	private void evalJS(String call) {
		netscape.javascript.JSObject.getWindow(this).eval(call);
	}
}
