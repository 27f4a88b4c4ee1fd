/*
 * Routes servlet requests to one of several configured InterpartsServer instances, or to built-in
 * responders chosen by the command parameter. init must run first: it reads the servlet
 * properties, sets up log4j appenders, loads content-type, compressor and encryptor settings,
 * registers the responder table and builds one server per configured name. Server names are
 * grouped into ranges, each with one active server whose choice is kept in a file under WEB-INF.
 * Each request picks its server from parameters and session attributes, and its locales from a
 * cookie, parameters and the session. An optional background thread restarts a server when its
 * properties file changes.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.dataconnect.ParameterContainer;
import com.quamefen.util.Configurator;
import com.quamefen.util.NoNowlinePatternLayout;
import com.quamefen.util.ServletConfigurator;
import com.quamefen.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.net.SyslogAppender;

/**
 * Runnable is implemented only for the autorestart thread started from init; its run method and
 * the synchronized restart, activate and destroy share this instance as their lock.
 */
public class ServerDispatcher implements ServerDispatcherInterface, Runnable {

	private static final Logger logger = Logger.getLogger(ServerDispatcher.class);
	/**
	 * Maps a command name to the responder class that handles it. Each class must offer a public
	 * constructor taking (HttpServletRequest, HttpServletResponse, ServerDispatcher), or
	 * initResponders cannot register its constructor.
	 */
	private static final Object SERVERDISPATCHER_RESPONDER_DESCRIPTIONS[][] = {
			{ "dispatcherinfo", ServerDispatcherInfoResponder.class },
			{ "systeminfo", SystemInfoResponder.class }, { "resource", ResourceResponder.class },
			{ "server", ServerResponder.class }, { "log", LogResponder.class },
			{ "activate", ActivateResponder.class }, { "restart", RestartResponder.class }, };
	private static final String SERVER_TYPE = "Quamefen Server Center";
	private static final String VERSION = "3.0";
	private static final long RESTART_PAUSE = 1000L;
	protected boolean m_running;
	/**
	 * Holds the last seen modification date of each server's properties file, at the same index as
	 * the name in m_serverNames.
	 */
	protected ArrayList m_propertiesDates;
	protected Thread m_thread;
	protected Configurator m_configurator;
	protected boolean m_logInitialized;
	protected File m_logBaseFile;
	protected String m_logFileName;
	protected FileAppender m_fileAppender;
	protected SyslogAppender m_syslogAppender;
	protected Date m_startupDate;
	/**
	 * Keeps only the first error raised during startup; later errors are logged but do not replace
	 * it.
	 */
	protected Throwable m_startupError;
	protected File m_directoryBaseFile;
	protected File m_configBaseFile;
	protected String m_password;
	/**
	 * One row per allowed address pattern, each holding exactly four parts, where "*" matches any
	 * value; built by prepareAccessMask.
	 */
	protected String m_adminAccessMask[][];
	protected boolean m_autorestart;
	protected String m_fallbackLocale;
	/**
	 * Configured server names in configuration order; a name stays listed even when its server
	 * could not be constructed, in which case m_serverMap has no entry for it.
	 */
	protected ArrayList m_serverNames;
	protected HashMap m_serverMap;
	protected ArrayList m_rangeNames;
	/**
	 * Range name to the list of server names in that range, filled in configuration order.
	 */
	protected HashMap m_rangesMap;
	/**
	 * Range name to the name of the one active server of that range.
	 */
	protected HashMap m_activeServerForRange;
	protected InterpartsServlet m_interpartsServlet;
	private String m_webAppBase;
	protected HashMap m_responderClassMap;
	protected HashMap m_responderConstructorMap;
	protected ArrayList m_responderNames;
	protected HashMap m_compressorMap;
	protected HashMap m_contentTypeMap;
	protected Class m_encryptor;

	public ServerDispatcher(InterpartsServlet interpartsServlet) {
		m_logInitialized = false;
		m_serverNames = new ArrayList();
		m_serverMap = new HashMap();
		m_rangeNames = new ArrayList();
		m_rangesMap = new HashMap();
		m_activeServerForRange = new HashMap();
		m_propertiesDates = new ArrayList();
		m_startupDate = new Date();
		m_interpartsServlet = interpartsServlet;
	}

	public String getServerType() {
		return "Quamefen Server Center";
	}

	public String getVersion() {
		return "3.0";
	}

	public String getRevision() {
		return Revision.getRevision();
	}

	/**
	 * Each step depends on the earlier ones. Logging is configured first so later failures reach
	 * its appenders. configureServerDispatcher sets m_configBaseFile, which constructServers
	 * needs. Loading the saved active names overrides the defaults chosen in constructServers, and
	 * saving right after rewrites the file with the merged result.
	 */
	public synchronized void init(ServletConfig servletConfig) throws ServletException {
		try {
			ServletContext servletContext = servletConfig.getServletContext();
			File webXml = new File(servletContext.getRealPath("/WEB-INF/web.xml"));
			File configBase = new File(servletContext.getRealPath("/WEB-INF"));
			// The parent of the parent of web.xml is the root directory of the web application.
			m_directoryBaseFile = webXml.getParentFile().getParentFile();
			Properties properties = ServletConfigurator.getServletProperties(servletConfig);
			m_configurator = new Configurator(properties, null, configBase);
			m_configurator.setScope("General");
			boolean useFileLogging = m_configurator.getBoolean("filelogging", "true");
			String logBase = m_configurator.getString("log-base", (new File(m_directoryBaseFile, "/WEB-INF/log")).toString());
			// An empty log-base value falls back to the same default WEB-INF/log directory.
			if (!"".equals(logBase))
				m_logBaseFile = new File(logBase);
			else
				m_logBaseFile = new File(m_directoryBaseFile, "/WEB-INF/log");
			String syslogHost = m_configurator.getString("syslog-host", null);
			configureLogger(useFileLogging, syslogHost);
			configureServerDispatcher();
			configureResponders();
			m_configurator.setScope("Servers");
			String serverNames = m_configurator.getString("servers", "server");
			ServerDispatcher.logger.info((new StringBuffer()).append("ServerDispatcher Configuration:\n")
					.append(m_configurator.toString()).toString());
			initResponders(SERVERDISPATCHER_RESPONDER_DESCRIPTIONS);
			constructServers(serverNames);
			ServerDispatcher.logger.info((new StringBuffer()).append("Current working directory: ")
					.append(System.getProperty("user.dir")).toString());
			loadActiveServerNames();
			saveActiveServerNames();
			if (m_autorestart)
				startAutorestarter();
		} catch (Throwable throwable) {
			if (m_startupError == null)
				m_startupError = throwable;
			ServerDispatcher.logger.error("Error initializing server dispatcher", throwable);
		}
	}

	/**
	 * The recorded dates must be in place before the thread starts, because run compares against
	 * them by index.
	 */
	private void startAutorestarter() {
		// remember the modification date of every server's properties file
		for (int i = 0; i < m_serverNames.size(); i++) {
			String serverName = (String) m_serverNames.get(i);
			File propertiesFile = new File(m_configBaseFile, (new StringBuffer()).append(serverName)
					.append(".properties").toString());
			// File.lastModified returns 0 for a missing file, so a missing properties file is
			// recorded as the epoch date and counts as a change once the file appears.
			Date date = new Date(propertiesFile.lastModified());
			m_propertiesDates.add(date);
		}

		m_running = true;
		m_thread = new Thread(this);
		m_thread.start();
	}

	/**
	 * Polls once per second until m_running is cleared by destroy. A file whose date differs from
	 * the recorded one triggers a restart of that server only.
	 */
	public void run() {
		// restarts a server whenever its properties file has changed
		while (m_running)
			try {
				Thread.sleep(1000L);
				// Checking m_running inside the loop lets destroy stop the scan between servers
				// instead of after a full pass.
				for (int i = 0; i < m_serverNames.size() && m_running; i++)
					try {
						String serverName = (String) m_serverNames.get(i);
						Date oldDate = (Date) m_propertiesDates.get(i);
						File propertiesFile = new File(m_configBaseFile, (new StringBuffer()).append(serverName)
								.append(".properties").toString());
						Date newDate = new Date(propertiesFile.lastModified());
						if (!newDate.equals(oldDate)) {
							InterpartsServer interpartsServerOld = (InterpartsServer) m_serverMap.get(serverName);
							InterpartsServer interpartsServerNew = restart(serverName, interpartsServerOld);
							// restart has already installed the new server in its fresh map;
							// putting it again keeps the map current unless destroy ran meanwhile.
							if (interpartsServerNew != null && m_running)
								m_serverMap.put(serverName, interpartsServerNew);
							// The new date is stored only after a restart that did not throw; if
							// restart fails, the date stays old and the restart is retried on the
							// next tick.
							m_propertiesDates.set(i, newDate);
						}
					} catch (Throwable throwable) {
						ServerDispatcher.logger.error("Error restarting server", throwable);
					}
			} catch (InterruptedException interruptedException) {
			}
	}

	/**
	 * Each line names a server to mark active in its range; names not in m_serverNames are
	 * skipped, and a later line for the same range wins. A missing or unreadable file is ignored,
	 * so the first server of each range stays active.
	 */
	private void loadActiveServerNames() {
		try {
			File activeServerNamesFile = new File(m_directoryBaseFile, "/WEB-INF/.activeservernames");
			FileReader fileReader = new FileReader(activeServerNamesFile);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
				String serverName = line.trim();
				if (m_serverNames.contains(serverName))
					setActive(serverName);
			}

			bufferedReader.close();
		} catch (IOException ioException) {
		}
	}

	/**
	 * Overwrites the file with one line for each active server, in configuration order. Write
	 * errors are ignored, so the in-memory state can differ from the file.
	 */
	private void saveActiveServerNames() {
		try {
			File activeServerNamesFile = new File(m_directoryBaseFile, "/WEB-INF/.activeservernames");
			FileWriter fileWriter = new FileWriter(activeServerNamesFile, false);
			PrintWriter printWriter = new PrintWriter(fileWriter);
			for (int i = 0; i < m_serverNames.size(); i++) {
				String serverName = (String) m_serverNames.get(i);
				if (isActive(serverName))
					printWriter.println(serverName);
			}

			printWriter.close();
		} catch (IOException ioException) {
		}
	}

	/**
	 * The first server found for a range becomes that range's default active server. A server
	 * whose constructor throws stays in the name and range lists without a map entry, so requests
	 * routed to it find no server.
	 */
	private void constructServers(String serverNames) {
		String splittedServerNames[] = StringUtil.split(serverNames, ",");
		for (int i = 0; i < splittedServerNames.length; i++) {
			String serverName = splittedServerNames[i].trim();
			m_serverNames.add(serverName);
			String range = getRangeFromServerName(serverName);
			if (!m_rangesMap.containsKey(range)) {
				m_rangeNames.add(range);
				m_rangesMap.put(range, new ArrayList());
				m_activeServerForRange.put(range, serverName);
			}
			ArrayList rangeServerList = (ArrayList) m_rangesMap.get(range);
			rangeServerList.add(serverName);
			try {
				InterpartsServer interpartsServer = new InterpartsServer(this, m_configBaseFile, serverName);
				m_serverMap.put(serverName, interpartsServer);
			} catch (Throwable throwable) {
				if (m_startupError == null)
					m_startupError = throwable;
				ServerDispatcher.logger.error("Error constructing servers", throwable);
			}
		}

	}

	/**
	 * Reads the General scope that init has set. For config-base, an empty value falls back to the
	 * WEB-INF directory, as with log-base.
	 */
	private void configureServerDispatcher() {
		String configBase = m_configurator.getString("config-base", (new File(m_directoryBaseFile, "/WEB-INF"))
				.toString());
		if (!"".equals(configBase))
			m_configBaseFile = new File(configBase);
		else
			m_configBaseFile = new File(m_directoryBaseFile, "/WEB-INF");
		m_configurator.addPasswordName("password");
		m_password = m_configurator.getString("password", null);
		m_webAppBase = m_configurator.getString("webapp", null);
		String adminAccess = m_configurator.getString("admin-access", "127.0.0.1");
		m_adminAccessMask = prepareAccessMask(adminAccess);
		m_autorestart = m_configurator.getBoolean("autorestart", "false");
		m_fallbackLocale = m_configurator.getString("fallbacklocale", null);
	}

	/**
	 * Content types and compressors come from two parallel arrays each; entries pair up by index,
	 * a count mismatch is logged, and entries past the shorter array are ignored.
	 */
	private void configureResponders() {
		m_configurator.setScope("Content Type");
		String extentions[] = m_configurator.getArray("content.extention");
		String contenttypes[] = m_configurator.getArray("content.type");
		if (extentions.length != contenttypes.length)
			ServerDispatcher.logger
					.error((new StringBuffer()).append("Count of properties Extention[").append(extentions.length)
							.append("] does not equal properties ContentType[").append(contenttypes.length)
							.append("]").toString());
		// Capacity is the count divided by the load factor of 0.25; for 10 content types this
		// gives 40 buckets with a resize threshold of 10. An empty list gives a capacity of 0.
		m_contentTypeMap = new HashMap((int) ((float) contenttypes.length / 0.25F), 0.25F);
		for (int i = 0; i < extentions.length && i < contenttypes.length; i++)
			m_contentTypeMap.put(extentions[i].toLowerCase(), contenttypes[i]);
		m_configurator.setScope("Compression");
		String compressorcontents[] = m_configurator.getArray("compressor.name");
		String compressors[] = m_configurator.getArray("compressor.class");
		if (compressorcontents.length != compressors.length)
			ServerDispatcher.logger.error((new StringBuffer())
					.append("Count of properties CompressionContent[").append(compressorcontents.length)
					.append("] does not equal properties Compressor[").append(compressors.length).append("]")
					.toString());
		m_compressorMap = new HashMap((int) ((float) compressorcontents.length / 0.25F), 0.25F);
		for (int i = 0; i < compressorcontents.length && i < compressors.length; i++)
			try {
				Class compressor = Class.forName(compressors[i].trim());
				// Only classes extending FilterOutputStream are registered as compressors; others
				// are logged and skipped.
				if (java.io.FilterOutputStream.class.isAssignableFrom(compressor))
					m_compressorMap.put(compressorcontents[i].toLowerCase().trim(), compressor);
				else
					ServerDispatcher.logger.error((new StringBuffer()).append("Compressor ")
							.append(compressors[i]).append(" of CompressorContent ").append(compressorcontents[i])
							.append(" is not a subclass of java.io.FilterOutputStream").toString());
			} catch (ClassNotFoundException classNotFoundException) {
				ServerDispatcher.logger.error((new StringBuffer()).append("Compressor ").append(compressors[i])
						.append(" of CompressorContent ").append(compressorcontents[i]).append(" is not a class")
						.toString());
			}

		m_configurator.setScope("Encryption");
		String encryptorname = m_configurator.getString("encryptor.class", null);
		if (encryptorname != null && !encryptorname.equals(""))
			try {
				m_encryptor = Class.forName(encryptorname.trim());
				// The encryptor class is assigned before this check, so a class that fails it is
				// logged but remains set.
				if (!java.io.FilterOutputStream.class.isAssignableFrom(m_encryptor))
					ServerDispatcher.logger.error((new StringBuffer()).append("Encryptor ").append(encryptorname)
							.append(" is not a subclass of java.io.FilterOutputStream").toString());
			} catch (ClassNotFoundException classNotFoundException) {
				ServerDispatcher.logger.error((new StringBuffer()).append("Encryptor ").append(encryptorname)
						.append(" is not a class").toString());
			}
		// Resets the configurator scope so later lookups are not read from the Encryption scope.
		m_configurator.setScope("Without Scope");
	}

	/**
	 * Runs its body once until freeLogger clears m_logInitialized. File logging is skipped when a
	 * log file name already exists, even after freeLogger. The first appender set up goes through
	 * BasicConfigurator.configure and a second one is added to the root logger. If neither can be
	 * set up, log4j's basic configuration is used. Setup errors are logged only at the end, once
	 * some appender exists.
	 */
	private void configureLogger(boolean useFileLogging, String syslogHost) {
		if (!m_logInitialized) {
			m_logInitialized = true;
			boolean loggingConfigured = false;
			Throwable fileLoggingThrowable = null;
			Throwable syslogLoggingThrowable = null;
			if (useFileLogging && m_logFileName == null)
				try {
					if (!m_logBaseFile.isDirectory())
						m_logBaseFile.mkdirs();
					// The timestamp gives each startup its own file, named like
					// interparts.yyyy-MM-dd_HH-mm-ss.log in the log base directory.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
					String now = simpleDateFormat.format(new Date());
					m_logFileName = (new File(m_logBaseFile, (new StringBuffer()).append("interparts.").append(now)
							.append(".log").toString())).toString();
					PatternLayout filePatternLayout = new PatternLayout("%d [%t] %-5p %c %x %l - %m%n");
					m_fileAppender = new FileAppender(filePatternLayout, m_logFileName);
					if (!loggingConfigured)
						BasicConfigurator.configure(m_fileAppender);
					else
						Logger.getRootLogger().addAppender(m_fileAppender);
					loggingConfigured = true;
				} catch (Throwable throwable) {
					if (m_startupError == null)
						m_startupError = throwable;
					fileLoggingThrowable = throwable;
				}
			if (syslogHost != null && !"".equals(syslogHost))
				try {
					// The web application's directory name, with spaces turned into underscores,
					// tags every syslog message so several deployments can share one syslog host.
					String context = m_directoryBaseFile.getName();
					context = context.replace(' ', '_');
					PatternLayout syslogPatternLayout = new NoNowlinePatternLayout((new StringBuffer())
							.append("de.quamefen.interpartsserver3.").append(context)
							.append(": %d [%t] %-5p %c %x - %m").toString());
					m_syslogAppender = new SyslogAppender(syslogPatternLayout, syslogHost, 8);
					if (!loggingConfigured)
						BasicConfigurator.configure(m_syslogAppender);
					else
						Logger.getRootLogger().addAppender(m_syslogAppender);
					loggingConfigured = true;
				} catch (Throwable throwable) {
					if (m_startupError == null)
						m_startupError = throwable;
					syslogLoggingThrowable = throwable;
				}
			if (!loggingConfigured)
				BasicConfigurator.configure();
			if (fileLoggingThrowable != null)
				ServerDispatcher.logger.error("Error configuring file logger", fileLoggingThrowable);
			if (syslogLoggingThrowable != null)
				ServerDispatcher.logger.error("Error configuring syslog logger", syslogLoggingThrowable);
		}
	}

	/**
	 * Rebuilds all three responder tables from scratch. A class is put in the class map before its
	 * constructor lookup, so a class lacking the expected constructor still appears in the class
	 * map but not in the constructor map or the name list.
	 */
	protected void initResponders(Object responderDescriptions[][]) {
		try {
			m_responderClassMap = new HashMap();
			m_responderConstructorMap = new HashMap();
			m_responderNames = new ArrayList();
			for (int j = 0; j < responderDescriptions.length; j++) {
				String responderName = (String) responderDescriptions[j][0];
				Class responderClass = (Class) responderDescriptions[j][1];
				m_responderClassMap.put(responderName, responderClass);
				try {
					ServerDispatcher.logger.debug((new StringBuffer()).append("Responder: ").append(responderName)
							.append("  ").append(responderClass).toString());
					Constructor responderConstructor = responderClass.getConstructor(new Class[] {
							HttpServletRequest.class, HttpServletResponse.class, ServerDispatcher.class });
					m_responderConstructorMap.put(responderName, responderConstructor);
					m_responderNames.add(responderName);
				} catch (NoSuchMethodException noSuchMethodException) {
					ServerDispatcher.logger.error((new StringBuffer())
							.append("Cannot initialize responder ").append(responderName).toString(),
							noSuchMethodException);
				}
			}

		} catch (Throwable throwable) {
			if (m_startupError == null)
				m_startupError = throwable;
			ServerDispatcher.logger.error("Error initializing responders", throwable);
		}
	}

	/**
	 * Marks the server active in its range, replacing the range's previous active server, and
	 * persists every range's choice at once.
	 */
	protected synchronized InterpartsServer activate(InterpartsServer interpartsServer) throws Throwable {
		String serverName = interpartsServer.getServerName();
		setActive(serverName);
		saveActiveServerNames();
		return interpartsServer;
	}

	protected InterpartsServer restart(InterpartsServer interpartsServerOld) throws Throwable {
		return restart(interpartsServerOld.getServerName(), interpartsServerOld);
	}

	/**
	 * A server that could not be constructed has no old instance, so only the new one starts.
	 */
	protected synchronized InterpartsServer restart(String serverName, InterpartsServer interpartsServerOld) throws Throwable {
		// Works on a copy so that m_serverMap is never modified in place by this method; the copy
		// is assigned only after the new server has started and the old one has stopped.
		HashMap newServerMap = (HashMap) m_serverMap.clone();
		InterpartsServer interpartsServerNew = new InterpartsServer(this, m_configBaseFile, serverName);
		// The new server starts before the old one stops; with an old server present, both run for
		// about one second.
		interpartsServerNew.start();
		newServerMap.remove(serverName);
		newServerMap.put(serverName, interpartsServerNew);
		if (interpartsServerOld != null) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException interruptedException) {
			}
			interpartsServerOld.stop();
		}
		m_serverMap = newServerMap;
		return interpartsServerNew;
	}

	public boolean allowedAdministration(HttpServletRequest request) {
		return allowedAccess(request, m_adminAccessMask);
	}

	public String[][] prepareAccessMask(String access) {
		// every entry becomes four IP parts, missing parts are wildcards
		String splittedAdminAccess[] = StringUtil.split(access, ",");
		String adminAccessMask[][] = new String[splittedAdminAccess.length][4];
		for (int i = 0; i < splittedAdminAccess.length; i++) {
			String splittedAccessEntry[] = StringUtil.split(splittedAdminAccess[i], ".");
			for (int partIndex = 0; partIndex < 4; partIndex++)
				if (partIndex < splittedAccessEntry.length)
					adminAccessMask[i][partIndex] = splittedAccessEntry[partIndex].trim();
				else
					adminAccessMask[i][partIndex] = "*";

		}

		return adminAccessMask;
	}

	public boolean allowedAccess(HttpServletRequest request, String adminAccessMask[][]) {
		String ip = request.getRemoteAddr();
		String splittedIp[] = StringUtil.split(ip, ".");
		for (int i = 0; i < adminAccessMask.length; i++) {
			String adminAccessEntry[] = adminAccessMask[i];
			int correctIpParts = 0;
			for (int partIndex = 0; partIndex < adminAccessEntry.length; partIndex++)
				if ("*".equals(adminAccessEntry[partIndex])
						|| (partIndex < splittedIp.length && splittedIp[partIndex].equals(adminAccessEntry[partIndex])))
					correctIpParts++;

			if (correctIpParts == 4)
				return true;
		}

		return false;
	}

	/**
	 * The server is resolved even for dispatcher commands, which updates the session's current
	 * server name. A missing command shows the dispatcher info. A command with no dispatcher
	 * responder is passed to the chosen server. NoServerException reaches the caller, but any
	 * other failure, including one from a responder, is only logged.
	 */
	public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException,
			NoServerException {
		try {
			InterpartsServer interpartsServer = getInterpartsServer(request);
			String command = getCommand(request);
			if (command == null)
				command = "dispatcherinfo";
			Class responderClass = (Class) m_responderClassMap.get(command);
			// commands without a dispatcher responder are passed on to the server
			if (responderClass == null)
				if (interpartsServer == null)
					throw new NoServerException((new StringBuffer()).append("No server named \"")
							.append(request.getSession().getAttribute("interpartsservlet.currentservername"))
							.append("\" installed").toString());
				else {
					interpartsServer.handle(request, response);
					return;
				}
			try {
				Constructor responderConstructor = (Constructor) m_responderConstructorMap.get(command);
				// A new responder instance is built for every request, using the constructor
				// cached by initResponders.
				Responder responder = (Responder) responderConstructor.newInstance(new Object[] { request, response,
						this });
				responder.respond();
			} catch (Throwable throwable) {
				throw throwable;
			}
		} catch (NoServerException noServerException) {
			ServerDispatcher.logger.error(noServerException.getMessage(), noServerException);
			throw noServerException;
		} catch (Throwable throwable) {
			ServerDispatcher.logger.error("Error handling request", throwable);
		}
	}

	/**
	 * A server is active when it is the recorded active server of its own range.
	 */
	public boolean isActive(String serverName) {
		boolean active = serverName.equals(m_activeServerForRange.get(getRangeFromServerName(serverName)));
		return active;
	}

	private void setActive(String serverName) {
		m_activeServerForRange.put(getRangeFromServerName(serverName), serverName);
	}

	/**
	 * A name that splitInTwo leaves without a second part belongs to the empty-string range;
	 * otherwise the first part names the range.
	 */
	protected String getRangeFromServerName(String serverName) {
		String splitted[] = StringUtil.splitInTwo(serverName, "-");
		if (splitted[1] == null)
			return "";
		else
			return splitted[0];
	}

	/**
	 * Resolution order: a forceserver parameter updates the session (an empty value clears it),
	 * and a forced server in the session overrides everything. Otherwise the server parameter is
	 * used, then the active server of the range parameter, then the session's current server, then
	 * the first configured server. The choice is stored back in the session even when no server
	 * exists under that name, in which case null is returned.
	 */
	protected InterpartsServer getInterpartsServer(HttpServletRequest request) throws NoServerException {
		HttpSession session = request.getSession();
		String forceServerParameter = request.getParameter("forceserver");
		if (forceServerParameter != null) {
			if ("".equals(forceServerParameter))
				session.removeAttribute("interpartsservlet.forceserver");
			else
				session.setAttribute("interpartsservlet.forceserver", forceServerParameter);
		}
		String serverName;
		forceServerParameter = (String) session.getAttribute("interpartsservlet.forceserver");
		serverName = forceServerParameter;
		if (forceServerParameter == null) {
			serverName = request.getParameter("server");
			if (serverName == null) {
				String rangeName = request.getParameter("range");
				// When no range parameter is given, the lookup uses a null key, which the map
				// never holds, so the session value is tried next.
				serverName = (String) m_activeServerForRange.get(rangeName);
			}
			if (serverName == null)
				serverName = (String) session.getAttribute("interpartsservlet.currentservername");
		}
		if (serverName == null)
			serverName = (String) m_serverNames.get(0);
		session.setAttribute("interpartsservlet.currentservername", serverName);
		InterpartsServer interpartsServer = (InterpartsServer) m_serverMap.get(serverName);
		return interpartsServer;
	}

	public ArrayList getServerNames(HttpServletRequest request) {
		return new ArrayList(m_serverNames);
	}

	/**
	 * Returns null when no server is resolved. A name without a constructed server makes the call
	 * on null throw, which is logged here before returning null.
	 */
	public String getCurrentServerName(HttpServletRequest request) {
		try {
			InterpartsServer interpartsServer = getInterpartsServer(request);
			return interpartsServer.getServerName();
		} catch (NoServerException noServerException) {
			return null;
		} catch (Throwable throwable) {
			ServerDispatcher.logger.error("Cannot get current server name", throwable);
			return null;
		}
	}

	public String getCurrentRange(HttpServletRequest request) {
		try {
			InterpartsServer interpartsServer = getInterpartsServer(request);
			return getRangeFromServerName(interpartsServer.getServerName());
		} catch (NoServerException noServerException) {
			return null;
		} catch (Throwable throwable) {
			ServerDispatcher.logger.error("Cannot get current range", throwable);
			return null;
		}
	}

	/**
	 * Clearing m_running first stops the autorestart loop after its current sleep. Taking the lock
	 * waits for any restart in progress, so every server is stopped from the final map. A server
	 * failing to stop is logged and the others are still stopped. The logger is freed last, so
	 * those errors are still logged.
	 */
	public void destroy() {
		m_running = false;
		synchronized (this) {
			for (int i = 0; i < m_serverNames.size(); i++) {
				String serverName = (String) m_serverNames.get(i);
				InterpartsServer interpartsServer = (InterpartsServer) m_serverMap.get(serverName);
				try {
					interpartsServer.stop();
				} catch (Throwable t) {
					ServerDispatcher.logger.error("Cannot destroy Interparts Server.", t);
				}
			}
		}

		freeLogger();
	}

	/**
	 * Close errors are ignored. Clearing the flag lets configureLogger run again, but
	 * m_logFileName stays set, so a second run adds no file appender.
	 */
	private void freeLogger() {
		if (m_logInitialized) {
			try {
				if (m_fileAppender != null) {
					m_fileAppender.close();
					m_fileAppender = null;
				}
			} catch (Throwable throwable) {
			}
			try {
				if (m_syslogAppender != null) {
					m_syslogAppender.close();
					m_syslogAppender = null;
				}
			} catch (Throwable throwable) {
			}
			m_logInitialized = false;
		}
	}

	public InterpartsServlet getServlet() {
		return m_interpartsServlet;
	}

	public Properties getConfigProperties(HttpServletRequest request) throws NoServerException {
		InterpartsServer interpartsServer = getInterpartsServer(request);
		return interpartsServer.getConfigProperties(request);
	}

	public Configurator getConfigurator(HttpServletRequest request) throws NoServerException {
		InterpartsServer interpartsServer = getInterpartsServer(request);
		// Returns the resolved server's configurator field directly rather than through a method
		// of the server.
		return interpartsServer.m_configurator;
	}

	public void checkAvailability(String serverName) throws Throwable {
		InterpartsServer interpartsServer = (InterpartsServer) m_serverMap.get(serverName);
		interpartsServer.checkAvailability();
	}

	public String getCommand(HttpServletRequest request) {
		String command = request.getParameter("command");
		return command;
	}

	/**
	 * Finds the data and GUI locale strings in order of precedence. First comes the Language
	 * cookie, whose value "gui|data" may use an encoded "%7C" separator. Then the language and
	 * dataLanguage parameters override, and missing values come from the session. If one is still
	 * missing it takes the other's value, then the fallbacklocale parameter, then the configured
	 * fallback. Both are saved in the session before quicklocale is applied, so quicklocale
	 * affects only the current request's data locale.
	 */
	private Locale[] getLocales(HttpServletRequest request) {
		String dataLocaleString = null;
		String guiLocaleString = null;
		try {
			Cookie cookies[] = request.getCookies();
			if (cookies != null) {
				for (int cookieIndex = 0; cookieIndex < cookies.length; cookieIndex++) {
					Cookie cookie = cookies[cookieIndex];
					if ("Language".equals(cookie.getName())) {
						String guiDataLocaleString = cookie.getValue();
						if (guiDataLocaleString != null && !"".equals(guiDataLocaleString)) {
							String localeStrings[];
							// For example, the cookie value "de_DE%7Cen_GB" gives the GUI locale
							// string de_DE and the data locale string en_GB.
							if (guiDataLocaleString.indexOf("%7C") != -1)
								localeStrings = StringUtil.split(guiDataLocaleString, "%7C");
							else
								localeStrings = StringUtil.split(guiDataLocaleString, "|");
							if (localeStrings.length >= 1)
								guiLocaleString = localeStrings[0];
							if (localeStrings.length >= 2)
								dataLocaleString = localeStrings[1];
							ServerDispatcher.logger.debug((new StringBuffer()).append("[1] DataLocaleString: ")
									.append(dataLocaleString).append("   GuiLocaleString: ")
									.append(guiLocaleString).toString());
							// Only the first Language cookie with a non-empty value is used.
							break;
						}
					}
				}

			}
			HttpSession session = request.getSession(true);
			try {
				String guiLocaleParameter = request.getParameter("language");
				if (guiLocaleParameter != null && !"".equals(guiLocaleParameter)) {
					guiLocaleString = guiLocaleParameter;
					ServerDispatcher.logger.debug((new StringBuffer()).append("[2] DataLocaleString: ")
							.append(dataLocaleString).append("   GuiLocaleString: ").append(guiLocaleString)
							.toString());
				}
			} catch (Exception exception) {
				ServerDispatcher.logger.error(exception, exception);
			}
			try {
				String dataLocaleParameter = request.getParameter("dataLanguage");
				if (dataLocaleParameter != null && !"".equals(dataLocaleParameter)) {
					dataLocaleString = dataLocaleParameter;
					ServerDispatcher.logger.debug((new StringBuffer()).append("[3] DataLocaleString: ")
							.append(dataLocaleString).append("   GuiLocaleString: ").append(guiLocaleString)
							.toString());
				}
			} catch (Exception exception) {
				ServerDispatcher.logger.error(exception, exception);
			}
			if (dataLocaleString == null) {
				dataLocaleString = (String) session.getAttribute("interpartsserver.locale");
				ServerDispatcher.logger.debug((new StringBuffer()).append("[4] DataLocaleString: ")
						.append(dataLocaleString).append("   GuiLocaleString: ").append(guiLocaleString)
						.toString());
			}
			if (guiLocaleString == null) {
				guiLocaleString = (String) session.getAttribute("interpartsserver.guilocale");
				ServerDispatcher.logger.debug((new StringBuffer()).append("[5] DataLocaleString: ")
						.append(dataLocaleString).append("   GuiLocaleString: ").append(guiLocaleString)
						.toString());
			}
			if (guiLocaleString == null)
				guiLocaleString = dataLocaleString;
			if (dataLocaleString == null)
				dataLocaleString = guiLocaleString;
			if (guiLocaleString == null)
				guiLocaleString = request.getParameter("fallbacklocale");
			if (dataLocaleString == null)
				dataLocaleString = request.getParameter("fallbacklocale");
			if (guiLocaleString == null)
				guiLocaleString = m_fallbackLocale;
			if (dataLocaleString == null)
				dataLocaleString = m_fallbackLocale;
			session.setAttribute("interpartsserver.locale", dataLocaleString);
			session.setAttribute("interpartsserver.guilocale", guiLocaleString);
			try {
				String quickLocaleString = request.getParameter("quicklocale");
				if (quickLocaleString != null)
					dataLocaleString = quickLocaleString;
			} catch (Exception exception) {
				ServerDispatcher.logger.error(exception, exception);
			}
		} catch (Exception exception) {
			ServerDispatcher.logger.error(exception, exception);
		}
		ServerDispatcher.logger.debug((new StringBuffer()).append("[6] DataLocaleString: ").append(dataLocaleString)
				.append("   GuiLocaleString: ").append(guiLocaleString).toString());
		// A string still null here, for example with no cookie, parameter, session value or
		// fallback, becomes the placeholder locale with language and country "00".
		Locale dataLocale = makeLocale(dataLocaleString);
		Locale guiLocale = makeLocale(guiLocaleString);
		String dbLocaleString = makeDbLocaleString(dataLocale);
		ParameterContainer parameterContainer = new ParameterContainer(request, m_configurator);
		parameterContainer.setResponderVariable("language", dataLocale.getLanguage().toLowerCase());
		parameterContainer.setResponderVariable("country", dataLocale.getCountry().toLowerCase());
		parameterContainer.setResponderVariable("locale", dataLocale.toString().toLowerCase());
		parameterContainer.setResponderVariable("guilanguage", guiLocale.getLanguage().toLowerCase());
		parameterContainer.setResponderVariable("guicountry", guiLocale.getCountry().toLowerCase());
		parameterContainer.setResponderVariable("guilocale", guiLocale.toString().toLowerCase());
		parameterContainer.setResponderVariable("dblocale", dbLocaleString);
		ServerDispatcher.logger.debug((new StringBuffer()).append("[final] DataLocale: ").append(dataLocale)
				.append("   GuiLocale: ").append(guiLocale).toString());
		return (new Locale[] { dataLocale, guiLocale });
	}

	public Locale getDataLocale(HttpServletRequest request) {
		return getLocales(request)[0];
	}

	public Locale getGuiLocale(HttpServletRequest request) {
		return getLocales(request)[1];
	}

	/**
	 * For example, de/DE gives "_dede", a locale with country "00" such as en/00 gives "_en", and
	 * the placeholder 00/00 gives the empty string.
	 */
	private String makeDbLocaleString(Locale dataLocale) {
		if ("00".equals(dataLocale.getLanguage()) && "00".equals(dataLocale.getCountry()))
			return "";
		if ("00".equals(dataLocale.getCountry()))
			return (new StringBuffer()).append("_").append(dataLocale.getLanguage()).toString();
		else
			return (new StringBuffer())
					.append("_")
					.append(
							(new StringBuffer()).append(dataLocale.getLanguage()).append(dataLocale.getCountry())
									.toString().toLowerCase()).toString();
	}

	/**
	 * Reads fixed positions: the first two characters are the language and characters 3 to 5 the
	 * country, skipping the separator at index 2. "de_DE" gives de/DE and "en" gives en/00.
	 * Strings shorter than two characters, and null, keep "00" for both parts.
	 */
	private Locale makeLocale(String localeString) {
		Locale locale = new Locale("00", "00");
		if (localeString != null) {
			String language = "00";
			String country = "00";
			if (localeString.length() >= 2)
				language = localeString.substring(0, 2).toLowerCase();
			if (localeString.length() >= 5)
				country = localeString.substring(3, 5).toUpperCase();
			locale = new Locale(language, country);
		}
		return locale;
	}

	/**
	 * A configured webapp value always wins. Otherwise the servlet path up to its last slash is
	 * appended to the context path: context /app with servlet path /admin/run gives /app/admin/,
	 * and servlet path /run gives /app/.
	 */
	public String getWebAppBase(HttpServletRequest request) {
		if (m_webAppBase != null)
			return m_webAppBase;
		String servletPath = request.getServletPath();
		int lastIndex = servletPath.lastIndexOf('/');
		if (lastIndex > 0)
			return (new StringBuffer()).append(request.getContextPath()).append("/")
					.append(servletPath.substring(1, lastIndex)).append("/").toString();
		else
			return (new StringBuffer()).append(request.getContextPath()).append("/").toString();
	}

	public boolean doLogin(HttpServletRequest request, HttpServletResponse response, String queryName,
			String passwordParameter, String randomString, String md5String) throws ServletException {
		try {
			InterpartsServer interpartsServer = getInterpartsServer(request);
			// Delegates the whole login check to the resolved server. A missing server is reported
			// to the servlet container as a ServletException.
			return interpartsServer.doLogin(request, response, queryName, passwordParameter, randomString, md5String);
		} catch (NoServerException noServerException) {
			throw new ServletException("Interparts Server not found");
		}
	}

	public void initDatabaseManager(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		try {
			// Refreshes the locale session attributes from this request before the server's
			// database manager is initialised.
			getLocales(request);
			InterpartsServer interpartsServer = getInterpartsServer(request);
			interpartsServer.initDatabaseManager();
		} catch (NoServerException noServerException) {
			throw new ServletException("Interparts Server not found");
		}
	}

	public void finishDatabaseManager(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		try {
			InterpartsServer interpartsServer = getInterpartsServer(request);
			// Uses the same server resolution as the other request methods; a missing server
			// becomes a ServletException.
			interpartsServer.finishDatabaseManager();
		} catch (NoServerException noServerException) {
			throw new ServletException("Interparts Server not found");
		}
	}

}
