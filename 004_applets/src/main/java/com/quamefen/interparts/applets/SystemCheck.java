/*
 * An applet that, on start, can run a script given by the page and can report JVM and OS
 * properties back to that page. start first evaluates the JSCall parameter in the browser window.
 * Then, if retrieveSystemProps is exactly "true", it builds a query string from five system
 * properties and hands it to the page's systemProps function.
 */
package com.quamefen.interparts.applets;

import java.applet.Applet;
import java.net.URLEncoder;

import netscape.javascript.JSObject;

public class SystemCheck extends Applet
{
    public void start()
    {
        // A missing or empty JSCall skips the eval. Any other text is run unchanged in the page.
        String javaScriptCommand = getParameter("JSCall");
        if ((javaScriptCommand != null) && (!"".equals(javaScriptCommand)))
        {
            evalScript(javaScriptCommand);
        }
        
        if ("true".equals(getParameter("retrieveSystemProps")))
        {
            StringBuffer propsString = new StringBuffer();

            // Each property value is URL-encoded and appended as key=value, joined by '&'
            
            try
            {
                // A null property makes URLEncoder.encode throw, and a denied read throws too. The
                // catch then drops the whole pair. Only this pair lacks a leading '&', so if it is
                // skipped the string starts with '&'.
                String version = URLEncoder.encode(System.getProperty("java.version"));
                propsString.append("java.version=");
                propsString.append(version);
            }
            catch (Exception e)
            {
                // Skip properties that can't be read
            }
            
            try
            {
                String vendor = URLEncoder.encode(System.getProperty("java.vendor"));
                propsString.append("&java.vendor=");
                propsString.append(vendor);
            }
            catch (Exception e)
            {
                // Skip properties that can't be read
            }
    
            try
            {
                String osName = URLEncoder.encode(System.getProperty("os.name"));
                propsString.append("&os.name=");
                propsString.append(osName);
            }
            catch (Exception e)
            {
                // Skip properties that can't be read
            }
            
            try
            {
                String osVersion = URLEncoder.encode(System.getProperty("os.version"));
                propsString.append("&os.version=");
                propsString.append(osVersion);
            }
            catch (Exception e)
            {
                // Skip properties that can't be read
            }
            
            try
            {
                String osArch = URLEncoder.encode(System.getProperty("os.arch"));
                propsString.append("&os.arch=");
                propsString.append(osArch);
            }
            catch (Exception e)
            {
                // Skip properties that can't be read
            }
			System.out.println(propsString.toString());
            // The page gets one string, for example java.version=1.8.0&os.arch=amd64 if the three
            // middle pairs were skipped.
            callFunction("systemProps", propsString.toString());
        }
    }

    public String getSystemProperty(String propertyKey)
    {
        // Returns null for an unset key. A null key throws NullPointerException and an empty key
        // throws IllegalArgumentException.
        return System.getProperty(propertyKey);
    }
    
    private void callFunction(String functionName, String parameters)
    {
        // The whole string is passed as the function's only argument.
        JSObject.getWindow(this).call(functionName, parameters);
    }

    private void evalScript(String scriptText)
    {
        JSObject.getWindow(this).eval(scriptText);
    }
}
