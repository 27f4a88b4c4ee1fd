/*
 * Runs inside a web page and talks to the page's scripts. On start it may evaluate a script passed
 * in as an applet parameter. If asked, it then gathers Java and operating system properties into a
 * URL-encoded query string and hands it to the page's systemProps function. Both page calls go
 * through the window returned by JSObject.getWindow.
 */
package com.quamefen.interparts.applets;

import netscape.javascript.JSObject;

public class SystemCheck extends java.applet.Applet {

    public java.lang.Object __listener;
    public java.lang.Object accesskey;
    public java.lang.Object prevTabIndex;
    public java.lang.Object type;
    public java.lang.Object disabled;
    public java.lang.Object prevAccesskey;


    public SystemCheck() {
        super();
    }


    /**
     * The JSCall script runs before the properties are gathered, so it executes even when
     * retrieveSystemProps is absent; a missing or empty JSCall is skipped.
     */
    public void start() {
        String jsc = this.getParameter("JSCall");
        if (null != jsc && !"".equals(jsc))
            this.evalJS(jsc);
        if ("true".equals(this.getParameter("retrieveSystemProps"))) {
            StringBuffer sb = new StringBuffer();
            try {
                // A pair is appended only after encoding succeeds, so an exception from encode
                // drops just that pair and leaves the others.
                String tmp = java.net.URLEncoder.encode(System.getProperty("java.version"));
                sb.append("java.version=");
                sb.append(tmp);
            }
            catch (Exception e) {
            }
            try {
                String tmp = java.net.URLEncoder.encode(System.getProperty("java.vendor"));
                sb.append("&java.vendor=");
                sb.append(tmp);
            }
            catch (Exception e) {
            }
            try {
                String tmp = java.net.URLEncoder.encode(System.getProperty("os.name"));
                sb.append("&os.name=");
                sb.append(tmp);
            }
            catch (Exception e) {
            }
            try {
                String tmp = java.net.URLEncoder.encode(System.getProperty("os.version"));
                sb.append("&os.version=");
                sb.append(tmp);
            }
            catch (Exception e) {
            }
            try {
                String tmp = java.net.URLEncoder.encode(System.getProperty("os.arch"));
                sb.append("&os.arch=");
                sb.append(tmp);
            }
            catch (Exception e) {
            }
            System.out.println(sb.toString());
            // The whole string goes as one argument; for example, os.name "Mac OS X" arrives as
            // os.name=Mac+OS+X, since encode turns spaces into plus signs.
            this.callJS("systemProps", sb.toString());
        }
    }


    /**
     * Returns null when no property exists for the key.
     */
    public java.lang.String getSystemProperty(java.lang.String key) {
        return System.getProperty(key);
    }


    private void callJS(String method, String param) {
        JSObject.getWindow(this).call(method, param);
    }


    private void evalJS(String call) {
        JSObject.getWindow(this).eval(call);
    }

}
