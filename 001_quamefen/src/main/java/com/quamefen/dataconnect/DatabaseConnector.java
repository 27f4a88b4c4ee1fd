package com.quamefen.dataconnect;

import com.quamefen.util.Configurator;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * This is an abstract base class to implement anything responsible for managing
 * a pool of database connections or a single data-source.
 */
abstract class DatabaseConnector implements Runnable {

  // Statics
  private static final Logger logger = Logger.getLogger(DatabaseConnector.class);
  
  /**
   * Collection of all connections created and currently alive
   */
  private LinkedList m_connections = new LinkedList();  
  
  /**
   * Collection of all connections available for reuse
   */
  private LinkedList m_availableConnections = new LinkedList();
  
  /**
   * Collection of all connections currently in use
   */
  private LinkedList m_usedConnections = new LinkedList();
  
  /**
   * Maps each pooled connection to the Vector of its prepared statements. provideConnection() puts
   * an empty Vector for every new connection, and closeConnection() removes the entry. Guarded by
   * the m_connections lock.
   */
  private HashMap m_preparedStatementCollectionMap = new HashMap();

  /**
   * Instance of a Configurator to read values from a properties file
   */
  private Configurator m_configurator;
  
  /**
   * The driver to use for database access.
   */
  private Driver m_driver;
  
  /**
   * The database driver to use. It is activated as part of this
   * class's initialization.
   */
  private String m_databaseDriver;
  
  /**
   * The database connection URL to use
   */
  private String m_databaseUrl;
  
  /**
   * The constant part of the database connection URL to use
   */
  private String m_databaseUrlPostfix;
  
  /**
   * The complete URL used
   */
  private String m_databaseUrlAssembled;
  
  private String m_databaseUser;
  
  private String m_databasePassword;
  
  /**
   * Maximum size of the database connection pool
   */
  private int m_databasePoolMax;
  
  /**
   * Maximum free elements in the database connection pool
   */
  private int m_databasePoolMaxFree;
  
  /**
   * Whether or not the complete SQL strings are to be written 
   * out to the log file before they are processed
   */
  private boolean m_databaseLog;
  
  /**
   * For drivers that support this feature: Additional properties
   * to pass to the driver.
   */
  private Properties m_databaseProperties;
  
  /**
   * Instance of a DataSource to access databases via JNDI
   */
  private DataSource m_dataSource;
  
  /**
   * Initial Context Factory Class name
   */
  private String m_initialContextFactoryName;
  
  /**
   * JNDI name of the DataSource
   */
  private String m_jndiName;
  
  /**
   * Controls if prepared statements are to be used
   */
  private boolean m_prepared;
  
  /**
   * Controls if autocommit is default
   */
  private boolean m_autocommit;
  
  /**
   * Controls the isolation level to set for new connections
   */
  private int m_isolationlevel;
  
  /**
   * Controls the initial query to execute
   */
  private String[] m_initialQuery;


  /**
   * Signals a mismatch by throwing, which equals() turns into false. Two nulls are equal. equals()
   * is checked both ways, so an asymmetric equals() counts as a mismatch.
   */
  private void assertEqual(Object o1, Object o2) throws Exception {
    if (o1 == null && o2 == null) { return; }
    if (o1 == null || o2 == null) { throw new Exception(); }
    if (!o1.equals(o2) || !o2.equals(o1)) { throw new Exception(); }
  }
  
  /**
   * Compares element by element. A null element makes equals() throw NullPointerException, which
   * also ends up as a mismatch.
   */
  private void assertEqual(Object[] a, Object[] b) throws Exception {
    if (a == null && b == null) { return; }
    if (a == null || b == null) { throw new Exception(); }
    if (a.length != b.length) { throw new Exception(); }
    for (int i=0;i<a.length;i++) {
      if (!a[i].equals(b[i]) || !b[i].equals(a[i])) { throw new Exception(); }
    }
  }
  
  /**
   * Method equals(). Method determines if two instances of this class
   * have the same or equal contents, i.e. if they can be changed to become
   * the same class without anyone noticing.
   * @param o Object
   * @return boolean
   */
  public boolean equals(Object o) {
    // Compares only configuration, never the pool lists or the driver and data source instances.
    // Two connectors with the same settings are equal whatever their connections.
    if (o instanceof DatabaseConnector) {
      DatabaseConnector dc = (DatabaseConnector)o;
      try {
        // Never compare dependentclasses of DatabaseConnector as they are
        // allowed to be destroyed and new ones are expected to be created.
        // They are not allowed to affect the behaviour of a DatabaseConnector.
        // JNDI Access
        assertEqual(m_initialContextFactoryName, dc.m_initialContextFactoryName);
        assertEqual(m_jndiName, dc.m_jndiName);
        // Driver and URL
        assertEqual(m_databaseDriver, dc.m_databaseDriver);
        assertEqual(m_databaseUrlAssembled, dc.m_databaseUrlAssembled);
        // Default Login and behaviour
        assertEqual(m_databaseUser, dc.m_databaseUser);
        assertEqual(m_databasePassword, dc.m_databasePassword);
        assertEqual(new Boolean(m_databaseLog), new Boolean(dc.m_databaseLog));
        // Properties are compared by Hashtable.equals(), i.e. by all key/value pairs.
        assertEqual(m_databaseProperties, dc.m_databaseProperties);
        assertEqual(new Integer(m_databasePoolMax), new Integer(dc.m_databasePoolMax));
        assertEqual(new Integer(m_databasePoolMaxFree), new Integer(dc.m_databasePoolMaxFree));
        // Behaviour / Efficiency
        assertEqual(new Boolean(m_prepared), new Boolean(dc.m_prepared));
        assertEqual(new Boolean(m_autocommit), new Boolean(dc.m_autocommit));
        assertEqual(new Integer(m_isolationlevel), new Integer(dc.m_isolationlevel));
        assertEqual(m_initialQuery, dc.m_initialQuery);
        return true;
      } catch (Exception ex) {
        // not equal
      }
    }
    return false;
  }

  /**
   * Constructor to create a DatabaseController.
   * @param configurator global application configurator
   * @param workingDirectoryPath the working directory of an application.
   * A DatabaseConnector maybe does not use it, but there is also no reason why it may be forbidden to take the current 
   * working directory into account.
   */
  protected DatabaseConnector(Configurator configurator, File workingDirectoryPath) throws IllegalAccessException, InstantiationException, NamingException, SQLException {
    m_configurator = configurator;

    // The scope is set before each group of keys, so the keys that follow are read within it.
    m_configurator.setScope("JNDI");
    m_initialContextFactoryName = m_configurator.getString("database.jndifactory", null);
	  m_jndiName = m_configurator.getString("database.jndiname", null);
    
    m_configurator.setScope("JDBC");
    m_databaseDriver = m_configurator.getString("database.driver", null);
    m_databaseUrl = m_configurator.getString("database.url", null);
    m_databaseUrlPostfix = m_configurator.getString("database.urlpostfix", null);
    // An empty URL is accepted here. With a postfix, the working directory path is placed between
    // URL and postfix: jdbc:db: plus /data plus /app.db gives jdbc:db:/data/app.db.
    if (m_databaseUrl != null) {//Url.length() == 0 is allowed 
      if (m_databaseUrlPostfix != null && !m_databaseUrlPostfix.equals("")) {
    	m_databaseUrlAssembled = m_databaseUrl+workingDirectoryPath+m_databaseUrlPostfix;
      } else {
      	m_databaseUrlAssembled = m_databaseUrl;
      }
      logger.info("Using Databese URL " + m_databaseUrlAssembled);
    }

    m_configurator.setScope("Database");
    m_configurator.addPasswordName("database.password");
    m_databaseUser = m_configurator.getString("database.user", null);
    m_databasePassword = m_configurator.getString("database.password", null);
    m_databaseLog = m_configurator.getBoolean("database.log", "false");
    m_databaseProperties = m_configurator.filterProperties("database");
    
    // JNDI is set up first and JDBC second. If both are configured, the JDBC pool defaults (16 and
    // 2) overwrite the JNDI ones, while obtainConnection() still prefers the data source.
    if (m_initialContextFactoryName != null && m_jndiName != null)
    if (!"".equals(m_initialContextFactoryName) && !"".equals(m_jndiName)) {
      Hashtable env = new Hashtable(); 
      env.put(Context.INITIAL_CONTEXT_FACTORY, m_initialContextFactoryName); 
      InitialContext initialContext = new InitialContext(env); 
      m_dataSource = (DataSource)initialContext.lookup(m_jndiName);
      if (m_dataSource==null)
        throw new RuntimeException("DataSource "+m_jndiName+" not found for JNDI Context "+m_initialContextFactoryName);
      // Now install JNDI configured defaults to be possibly modified 
      // by JDBC configuration which follows now as last in order
      m_databasePoolMax = 0xff; // up to 255 are OK with JNDI defaultly
      // With no free connections kept, JNDI connections are closed on release rather than kept
      // idle.
      m_databasePoolMaxFree = 0; // JNDI does not need unused connections
    }
    // Access via JDBC driver
    if (m_databaseDriver != null && m_databaseUrlAssembled != null)
    if (!"".equals(m_databaseDriver) && !"".equals(m_databaseUrlAssembled)) {
      // Try to register the database driver given in the configuration file.
      try {
        // Loading and instantiating the class lets the driver register itself with DriverManager.
        // getDriver() below throws SQLException if no registered driver accepts the URL.
        Class.forName(m_databaseDriver).newInstance();
      } catch (ClassNotFoundException exc) {
        throw new RuntimeException("Database driver class '" + m_databaseDriver + "' not found.");
      }
      m_driver = DriverManager.getDriver(m_databaseUrlAssembled);
      // Now install JDBC configured defaults to be possibly modified 
      // by non-scope-specific configuration which follows now as last in order
      m_databasePoolMax = 0x10; // up to 16 are OK with JDBC defaultly
      m_databasePoolMaxFree = 0x02; // two unused connectiones are OK per defaultly
    }
    
    // Override defaults by non-scope-specific configuration settings
    m_databasePoolMax = configurator.getInteger("database.poolmax", Integer.toString(m_databasePoolMax));
    // Explicit settings override whichever defaults applied; the defaults are passed as strings.
    // If neither JNDI nor JDBC was set up, both default to 0.
    m_databasePoolMaxFree = configurator.getInteger("database.poolmaxfree", Integer.toString(m_databasePoolMaxFree));
    m_prepared = configurator.getBoolean("database.prepared", "false");
    m_autocommit = configurator.getBoolean("database.autocommit", "false");
    // 0 leaves the driver's isolation level untouched; initConnection() then skips it.
    m_isolationlevel = configurator.getInteger("database.isolationlevel", "0");
    m_initialQuery = configurator.getArray("database.initialquery");

    // User and password are checked only after the JNDI lookup and driver loading. Both kinds of
    // access require them.
    if (m_databaseUser == null)
      throw new RuntimeException("Database user not given.");
    if (m_databasePassword == null)
      throw new RuntimeException("Database password not given.");

    if (configurator.getBoolean("database.invalidateconnectionsrandomly", "false"))
      invalidateConnectionsRandomly();
    if (m_dataSource==null && m_driver==null)
      throw new RuntimeException("Neither JNDI Datasource nor JDBC Datasource defined correctly");
  }
  
  private void invalidateConnectionsRandomly() {
    //Not for productive environments only for testing
    logger.warn("Test-Mode: connections are invalidated randomly. Disable database.invalidateconnectionsrandomly for production.");
    // Daemon thread, so it never keeps the JVM alive; run() is the body of this thread.
    final Thread invalidater = new Thread(this,"Connection Invalidater (only for testing purposes)");
    invalidater.setPriority(Thread.MAX_PRIORITY);
    invalidater.setDaemon(true);
    invalidater.start();
  }
  
  public void run() {
    while (true) {
      try {
        // Waits between 0 and just under 60 seconds before each invalidation.
        Thread.sleep((long)Math.floor(Math.random() * 1000 * 60));
      } catch (InterruptedException e) {
        //nop
      }
      try {
        // The closed connection stays in the pool lists; provideTestedConnection() later detects
        // and drops it. Any exception, including one from an empty list, is ignored.
        int index = (int)Math.floor(Math.random() * m_connections.size());
        Iterator iterator = m_connections.iterator();
        for (int i = 0;i < index; ++i) {
          iterator.next();
        }
        Connection toInvalidate = (Connection)iterator.next();
        toInvalidate.close();
      } catch (Exception e) {
        //nop
      }
    }
  }
  
  public boolean usePreparedStatements() {
    return m_prepared;
  }
  
  
  public Properties getDatabaseProperties() {
    return m_databaseProperties;
  }
  
  /**
   * Returns null for a connection this pool did not create.
   */
  protected Vector getPreparedStatementCollection(Connection connection) {
    synchronized (m_connections) {
      return (Vector)m_preparedStatementCollectionMap.get(connection);
    }
  }
  
  private void closeConnection (Connection connection) {
    try {
      synchronized(m_connections) {
        logger.debug("================================= close connection =================================");
        // The connection is removed from all bookkeeping before close(), so it is untracked even
        // when close() throws; that SQLException is ignored.
        m_connections.remove(connection);
        m_availableConnections.remove(connection);
        m_usedConnections.remove(connection);
        m_preparedStatementCollectionMap.remove(connection);
        connection.close();
      }
    } catch (SQLException e) {
      // nop. Ignore.
    }
  }
  
  public void destroy() {
    // Close all connections
    synchronized (m_connections) {
      // Iterate over a copy, as closeConnection() removes from m_connections
      Iterator iterator = new LinkedList(m_connections).iterator();
      while (iterator.hasNext()) {
        Connection connection = (Connection)iterator.next();
        closeConnection(connection);
      }
      // After destroy() the instance cannot be reused: every method that synchronizes on
      // m_connections throws NullPointerException.
      m_connections = null;
      m_availableConnections = null;
      m_usedConnections = null;
      m_preparedStatementCollectionMap = null;
    }
  }
  
  
  protected void releaseBadConnection(Connection connection) {
    synchronized(m_connections) { 
      logger.debug("Connections: " + m_connections.size() + "   used: " + m_usedConnections.size() + "   free: " + m_availableConnections.size());
      closeConnection(connection);
    }
  }
  
  /**
   * Method releaseConnection(). Marks a connection for reuse. If there is a
   * transaction at the time DISCIPLINE should be used. 
   * @param connection to be released
   */
  protected void releaseConnection(Connection connection) {
    synchronized(m_connections) {
      logger.debug("Connections: " + m_connections.size() + "   used: " + m_usedConnections.size() + "   free: " + m_availableConnections.size());
      if (m_connections.contains(connection)) {
        // The connection really was a connection of this database instance.
        // So if there is space as free connection, use it.
        if (m_availableConnections.size() < m_databasePoolMaxFree) {
          // At most m_databasePoolMaxFree connections are kept idle; with a value of 0, every
          // released connection is closed.
          m_usedConnections.remove(connection);
          m_availableConnections.add(connection);
        }
        else {
          // Otherwise destroy.
          closeConnection(connection);
        }
      }
      else {
        // This connection is a "foreign" one. Destroy it.
        closeConnection(connection);
      }
    }
  }
     
  private void initConnection (Connection connection) throws SQLException {
    connection.setAutoCommit(m_autocommit);
    if (m_isolationlevel != 0) {
      connection.setTransactionIsolation(m_isolationlevel);
    }
    // Process initial maintenance
    for (int i = 0; i < m_initialQuery.length; ++i) {
      String initialQuery = m_initialQuery[i];
      Statement statement1 = connection.createStatement();
      try {
        statement1.execute(initialQuery);
      } finally {
        statement1.close();
      }
    }
  }
  
  
  private Connection obtainConnection() throws SQLException {
    synchronized(m_connections) {
      logger.debug("================================= new connection =================================");
      // No connection available; create new one.
      if (m_dataSource!=null) {
        // The data source is tried first, so with both configured the JDBC driver is not used. The
        // caller adds the result to the pool.
        Connection connection = m_dataSource.getConnection(m_databaseUser, m_databasePassword);
        // Configure connection's behaviour
        try {
          initConnection(connection);
        } catch (SQLException e) {
          try { connection.close(); } catch (SQLException ignored) { }
          throw e;
        }
        return connection;
      }
      if (m_driver!=null) {
        Connection connection = m_driver.connect(m_databaseUrlAssembled, m_databaseProperties);
        // Configure connection's behaviour
        try {
          initConnection(connection);
        } catch (SQLException e) {
          try { connection.close(); } catch (SQLException ignored) { }
          throw e;
        }
        return connection;
      }
      throw new RuntimeException("Neither JNDI nor JDBC configured");
    }
  }
  
  
  /**
   * Method provideConnection(). Returns a connection. An already used but free
   * connection is returned if there is one, otherwise a new one is generated.
   * @return Connection the reusable connection
   * @throws SQLException if a new connection was necessary and it could not be generated
   */
  protected Connection provideConnection() throws SQLException {
    synchronized(m_connections) {
      logger.debug("Connections: " + m_connections.size() + "   used: " + m_usedConnections.size() + "   free: " + m_availableConnections.size());
      Connection toReuse;
      if (m_availableConnections.size() == 0) {
        // no usable connection in pool, create a new one.
        if (m_usedConnections.size() >= m_databasePoolMax) {
          // no more free connections! close the longest used one.
          logger.info("================================= close longest USED connection =================================");
          // When m_databasePoolMax connections are in use, the one handed out earliest is closed
          // even though a caller still holds it. E.g. with a maximum of 16 and 16 in use, the 17th
          // request closes the first.
          closeConnection((Connection)m_usedConnections.getFirst());
        }
        // If creating the connection fails, nothing is added to the pool lists.
        toReuse = obtainConnection();
        m_connections.add(toReuse);
        m_preparedStatementCollectionMap.put(toReuse, new Vector());
      }
      else {
        // Get existing connection.
        Iterator iterator = m_availableConnections.iterator();
        // Free connections are reused in the order they were released.
        toReuse = (Connection)iterator.next();
        iterator.remove();
      }
      // Mark the connection as used
      m_usedConnections.add(toReuse);
      return toReuse;
    }
  }
  
  
  /**
   * Method provideTestedConnection(). Returns a connection. Free connections
   * are tested before they are returned and dropped if unusable; if none is
   * usable, a new one is generated.
   * @return Connection the reusable connection
   * @throws SQLException if a new connection was necessary and it could not be generated
   */
  protected Connection provideTestedConnection() throws SQLException {
    synchronized(m_connections) {
      logger.debug("Connections: " + m_connections.size() + "   used: " + m_usedConnections.size() + "   free: " + m_availableConnections.size());
      // try all existing connections if they are .. 
      while (m_availableConnections.size() > 0) {
        // provideConnection() takes the first free connection, so each pass shrinks the free list
        // and the loop ends.
        Connection existingConnection = provideConnection();
        try {
          // .. still usable
          existingConnection.setAutoCommit(!m_autocommit);
          existingConnection.setAutoCommit(m_autocommit);
          return existingConnection;
        } catch (SQLException e) {
          // Try next..
          releaseBadConnection(existingConnection);
        }
      }
      // no connection found -> create new one
      Connection toReuse = provideConnection();
      // Reached when no free connection passed the test; provideConnection() then creates a new
      // one.
      return toReuse;
    }
  }
  
  /**
   * Method isLogged(). Tells whether database logging is enabled.
   * @return true if database logging is configured and info logging is enabled
   */
  public boolean isLogged() {
    // Both the database.log setting and info-level logging must be enabled.
    return m_databaseLog && logger.isInfoEnabled();
  }
  
  public void log(String msg) {
    if (m_databaseLog && logger.isInfoEnabled()) {
      logger.info(msg);
    } 
  }
  
}
