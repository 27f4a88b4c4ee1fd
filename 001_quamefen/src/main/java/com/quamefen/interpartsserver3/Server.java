/*
 * Base for named servers: the constructor loads configuration, reads the media stream settings and
 * starts the server. Properties come from the servlet config, extended by
 * "<serverName>.properties" in the config base directory, and are wrapped in a ServletConfigurator
 * with the "interparts.<serverName>" prefix. After that configure runs, then start under a log4j
 * NDC entry holding the server name. start registers responders by name with their (request,
 * response, server) constructors. Startup failures are logged and stored in m_startupError instead
 * of being thrown, so the dispatcher can still create the server and query getStartupError.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.util.ServletConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/***************************************************************************
 * Superclass for all Servers
 */
abstract class Server
{

  private static final Logger logger = Logger.getLogger(Server.class);

  /**
   * Each entry pairs a responder name with its class, as read by initResponders.
   */
  public static final Object[][] RESPONDER_DESCRIPTIONS = { { "info", InfoResponder.class },
      { "resource", com.quamefen.interpartsserver3.ResourceResponder.class } };

  protected File m_configBase;
  protected File m_configFile;
  protected ServerDispatcher m_serverDispatcher;
  protected HttpServlet m_httpServlet;
  protected String m_serverName;
  protected ServletConfigurator m_configurator;
  protected Properties m_properties;

  protected String m_streamBase;
  protected String m_streamDirectUrl;
  protected boolean m_useUserDependentMedia;
  protected String[] m_streamReplaces;
  protected String[][] m_streamSearchFor;
  protected String[][] m_streamReplaceWith;

  protected HashMap m_responderClassMap;
  protected HashMap m_responderConstructorMap;
  protected ArrayList m_responderNames;
  /**
   * Holds a startup failure. The constructor and initResponders keep only the first one, while
   * start assigns its own directly.
   */
  protected Throwable m_startupError;

  Date m_startupDate = new Date();

  /**
   * Sets the servlet and all configuration parameters
   */
  public Server(ServerDispatcher serverDispatcher, File configBase, String serverName)
  {
    m_serverDispatcher = serverDispatcher;
    m_configBase = configBase;
    m_serverName = serverName;
    m_httpServlet = m_serverDispatcher.getServlet();

    ServletConfig servletConfig = m_httpServlet.getServletConfig();
    Properties properties = ServletConfigurator.getServletProperties(servletConfig);

    try
    {
      // A missing or non-directory config base is raised as FileNotFoundException so it is
      // recorded like any load failure. The servlet properties are then used alone.
      if (m_configBase != null && m_configBase.isDirectory())
      {
        m_configFile = new File(m_configBase, m_serverName + ".properties").getCanonicalFile();
        FileInputStream fileInputStream = new FileInputStream(m_configFile);
        try
        {
          properties.load(fileInputStream);
        }
        finally
        {
          fileInputStream.close();
        }
      }
      else
      {
        throw new FileNotFoundException("Configuration base not correct (no directory): "
                                        + m_configBase);
      }

    }
    catch (Throwable throwable)
    {
      if (m_startupError == null)
      {
        m_startupError = throwable;
      }
      logger.error(throwable);
    }


    String overridePrefix = "interparts." + m_serverName;
    // If the configurator cannot be built with the config base, it is rebuilt without it so
    // configure still has one to read from.
    try
    {
      m_configurator = new ServletConfigurator(properties, overridePrefix, m_configBase);
    }
    catch (Throwable throwable)
    {
      if (m_startupError == null)
      {
        m_startupError = throwable;
      }
      logger.error(throwable);
      m_configurator = new ServletConfigurator(properties, overridePrefix);
    }

    m_properties = properties;

    // configure runs before start, so responders and subclass startup can rely on the stream
    // settings.
    configure();

    NDC.push(m_serverName);
    try
    {
      // Start server, may be overridden by subclasses
      start();
    }
    catch (Throwable exc)
    {
      logger.error(exc, exc);
      if (m_startupError == null)
      {
        m_startupError = exc;
      }
    }
    NDC.pop();
  }

  protected void initResponders(Object[][] responderDescriptions)
  {
    try
    {
      m_responderClassMap = new HashMap();
      m_responderConstructorMap = new HashMap();
      m_responderNames = new ArrayList();
      for (int responderDescriptionsIndex = 0; responderDescriptionsIndex < responderDescriptions.length; responderDescriptionsIndex++)
      {
        String responderName = (String)responderDescriptions[responderDescriptionsIndex][0];
        // Each name is added to the class map even when it gets no constructor. Only names with
        // the expected public constructor enter the constructor map and m_responderNames.
        Class responderClass = (Class)responderDescriptions[responderDescriptionsIndex][1];

        m_responderClassMap.put(responderName, responderClass);

        try
        {
          logger.debug("Responder: " + responderName + "  " + responderClass);
          Constructor responderConstructor = responderClass.getConstructor(new Class[] { HttpServletRequest.class,
                                                                                        HttpServletResponse.class,
                                                                                        Server.class });
          m_responderConstructorMap.put(responderName, responderConstructor);

          m_responderNames.add(responderName);
        }
        catch (NoSuchMethodException noSuchMethodException)
        {
          logger.error(noSuchMethodException);
        }
      }
    }
    catch (Throwable throwable)
    {
      if (m_startupError == null)
      {
        m_startupError = throwable;
      }
      logger.error(throwable, throwable);
    }
  }

  // Reads the media stream configuration parameters
  protected void configure()
  {
    m_configurator.setScope("Media Stream");

    // stream.base defaults to WEB-INF/data/media under the dispatcher's base directory. A relative
    // value such as "media" is resolved against that directory.
    String mediaPathDefault = new File(m_serverDispatcher.m_directoryBaseFile, "WEB-INF/data/media").toString();
    m_streamBase = m_configurator.getString("stream.base", mediaPathDefault);

    File mediaPathFile = new File(m_streamBase);
    if (!mediaPathFile.isAbsolute())
    {
      m_streamBase = new File(m_serverDispatcher.m_directoryBaseFile, m_streamBase).toString();
    }

    // The length of the "stream" array sets how many replacement rules exist. Rule i reads its
    // search and replace arrays from "stream.i.search" and "stream.i.replace".
    m_streamReplaces = m_configurator.getArray("stream");
    m_streamSearchFor = new String[m_streamReplaces.length][];
    m_streamReplaceWith = new String[m_streamReplaces.length][];
    for (int i = 0; i < m_streamReplaces.length; i++)
    {
      m_streamSearchFor[i] = m_configurator.getArray("stream." + i + ".search");
      m_streamReplaceWith[i] = m_configurator.getArray("stream." + i + ".replace");
    }
    m_useUserDependentMedia = m_configurator.getBoolean("stream.userdependent", "false");
    m_streamDirectUrl = m_configurator.getString("stream.directurl", null);
  }

  /**
   * Starts and initializes the server for operation
   */
  public void start()
  {
    try
    {
      initResponders(RESPONDER_DESCRIPTIONS);
    }
    catch (Throwable exc)
    {
      logger.error(exc, exc);
      m_startupError = exc;
    }
  }

  /**
   * Stops the server
   */
  public void stop()
  {
    // may be overridden by subclasses
  }

  /**
   * Returns the type of the server
   * 
   * @return the type of the server
   */
  public abstract String getServerType();

  public abstract String getVersion();

  public abstract String getRevision();

  /**
   * Returns the name of the server
   * 
   * @return the name of the server
   */
  public String getServerName()
  {
    return m_serverName;
  }

  public Throwable getStartupError()
  {
    return m_startupError;
  }

  /**
   * This is called to check, if the server configuration is valid
   * 
   * @throws Throwable
   */
  public abstract void checkAvailability() throws Throwable;

  /**
   * Determines the mimetype from the filename, else from the stream content,
   * else uses the given default type
   */
  protected String giveMimeType(String filename, InputStream in, String defaulttype)
  {
    // The servlet context lookup by file name is tried first. Content sniffing runs only when it
    // finds no type, and the default is used only when sniffing also fails.
    String contenttype = m_httpServlet.getServletContext().getMimeType(filename);
    if (contenttype == null)
    {
      try
      {
        contenttype = URLConnection.guessContentTypeFromStream(in);
      }
      catch (IOException exc)
      {
        // Ignore
      }
      if (contenttype == null)
      {
        contenttype = defaulttype;
      }
    }
    return contenttype;
  }

  /**
   * Returns new properties with the configuration properties as defaults. Could be overwritten by
   * subclass to modify, add or remove configuration parameters
   */
  public Properties getConfigProperties(HttpServletRequest httpServletRequest)
  {
    // The returned Properties uses the configuration as defaults, so lookups fall through to it
    // while changes stay in the new object.
    return new Properties(m_properties);
  }

}
