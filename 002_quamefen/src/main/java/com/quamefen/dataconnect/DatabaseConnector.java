/*
 * Reads database settings from a Configurator in three scopes (JNDI, JDBC, Database) and sets up a
 * JNDI DataSource, a JDBC Driver or both as the source of new connections. Subclasses borrow
 * connections through provideConnection or provideTestedConnection and hand them back through
 * releaseConnection or releaseBadConnection. All pool state (every open connection, the free and
 * in-use lists, and the prepared-statement Vector kept per connection) is guarded by locking on
 * m_connections. A returned connection is committed and kept only while the free list is below its
 * limit; otherwise it is closed. destroy closes everything, and an optional daemon thread in run
 * closes random connections for testing.
 */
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
 * JDBC Database Connector. Use JNDI or JDBC Data Sources
 * 
 */
abstract class DatabaseConnector implements Runnable
{
    /**
     * Besides general logging, this logger's info level also gates isLogged and log.
     */
    private static final Logger logger = Logger.getLogger(DatabaseConnector.class);

    private Configurator m_configurator;

    private Driver m_driver;

    /**
     * Class name of the JDBC driver; provideTestedConnection also checks it for non-null to decide
     * whether to test a free connection.
     */
    private String m_databaseDriver;

    private String m_databaseUrl;

    /**
     * When non-empty, the URL is assembled as url + working directory + postfix instead of url
     * alone.
     */
    private String m_databaseUrlPostfix;

    /**
     * Example: url "jdbc:x:", working directory "/work" and postfix "/db.data" give
     * "jdbc:x:/work/db.data"; with an empty or missing postfix the URL is used unchanged.
     */
    private String m_databaseUrlAssembled;

    private String m_databaseUser;

    private String m_databasePassword;

    /**
     * Number of in-use connections at which provideConnection closes the oldest one before opening
     * another; defaults to 255 for JNDI and 16 for JDBC unless database.poolmax overrides it.
     */
    private int m_databasePoolMax;

    /**
     * Largest number of idle connections kept for reuse; releaseConnection closes any connection
     * returned once the free list has reached it.
     */
    private int m_databasePoolMaxFree;

    private boolean m_databaseLog;

    /**
     * Settings from the configurator's "database" filter; handed to Driver.connect on the JDBC
     * path.
     */
    private Properties m_databaseProperties;

    /**
     * Set only when the JNDI lookup succeeds; obtainConnection prefers it over the driver.
     */
    private DataSource m_dataSource;

    private String m_initialContextFactoryName;

    private String m_jndiName;

    private boolean m_prepared;

    /**
     * Boxed so that null can mean "leave the connection's auto-commit alone"; only the JDBC path
     * assigns it.
     */
    private Boolean m_autocommit;

    /**
     * Zero leaves the driver's default isolation; any other value is passed to
     * setTransactionIsolation.
     */
    private int m_isolationlevel;

    private boolean m_ensureColumnNamesBeforeResultSetNext;

    private boolean m_scrollInsensitive;

    /**
     * Statements run, in array order, on every newly opened connection.
     */
    private String m_initialQuery[];

    // throws if the two objects are not mutually equal
    private boolean assertEqual(Object object1, Object object2) throws Exception
    {
        // Reports equality by returning and inequality by throwing, so equals can chain checks and
        // treat any exception as "not equal".
        if (object1 == null && object2 == null) {
            return true;
        }
        if (object1 == null || object2 == null) {
            throw new Exception();
        }
        // Both directions are tested, so an equals that holds only one way still counts as
        // unequal.
        if (!object1.equals(object2) || !object2.equals(object1)) {
            throw new Exception();
        }
        return true;
    }

    private boolean assertEqual(Object[] object1, Object[] object2) throws Exception
    {
        if (object1 == null && object2 == null) {
            return true;
        }
        if (object1 == null || object2 == null) {
            throw new Exception();
        }
        // Arrays must match in length first, then element by element with the same two-way test.
        if (object1.length != object2.length) {
            throw new Exception();
        }
        for (int object1Index = 0; object1Index < object1.length; object1Index++) {
            if (!object1[object1Index].equals(object2[object1Index]) || !object2[object1Index].equals(object1[object1Index])) {
                throw new Exception();
            }
        }
        return true;
    }

    /**
     * Compares configuration only, not pool contents; the scroll and column-name flags are not
     * part of the comparison, and the URL is compared in its assembled form.
     */
    public boolean equals(Object object)
    {
        if (object instanceof DatabaseConnector) {
            DatabaseConnector databaseConnector = (DatabaseConnector)object;
            try {
                assertEqual(m_initialContextFactoryName, databaseConnector.m_initialContextFactoryName);
                assertEqual(m_jndiName, databaseConnector.m_jndiName);
                assertEqual(m_databaseDriver, databaseConnector.m_databaseDriver);
                assertEqual(m_databaseUrlAssembled, databaseConnector.m_databaseUrlAssembled);
                assertEqual(m_databaseUser, databaseConnector.m_databaseUser);
                assertEqual(m_databasePassword, databaseConnector.m_databasePassword);
                // Primitives are boxed so the Object overload can be used.
                assertEqual(new Boolean(m_databaseLog), new Boolean(databaseConnector.m_databaseLog));
                assertEqual(m_databaseProperties, databaseConnector.m_databaseProperties);
                assertEqual(new Integer(m_databasePoolMax), new Integer(databaseConnector.m_databasePoolMax));
                assertEqual(new Integer(m_databasePoolMaxFree), new Integer(databaseConnector.m_databasePoolMaxFree));
                assertEqual(new Boolean(m_prepared), new Boolean(databaseConnector.m_prepared));
                assertEqual(m_autocommit, databaseConnector.m_autocommit);
                assertEqual(new Integer(m_isolationlevel), new Integer(databaseConnector.m_isolationlevel));
                // Array overload: the initial queries must match in count and order.
                assertEqual(m_initialQuery, databaseConnector.m_initialQuery);
                return true;
            } catch (Exception exception) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * get parameters from configurator
     */
    protected DatabaseConnector(Configurator configurator, File workingDirectoryPath) throws IllegalAccessException, InstantiationException,
            NamingException, SQLException
    {
        m_configurator = configurator;

        // The scope must be set before each group of reads, because the keys that follow are
        // looked up within it.
        m_configurator.setScope("JNDI");

        m_initialContextFactoryName = m_configurator.getString("database.jndifactory", null);
        m_jndiName = m_configurator.getString("database.jndiname", null);

        m_configurator.setScope("JDBC");

        m_databaseDriver = m_configurator.getString("database.driver", null);

        m_databaseUrl = m_configurator.getString("database.url", null);
        m_databaseUrlPostfix = m_configurator.getString("database.urlpostfix", null);
        // The URL is assembled only when a base URL exists; otherwise m_databaseUrlAssembled stays
        // null and the JDBC branch below is skipped.
        if (m_databaseUrl != null) {
            if (m_databaseUrlPostfix == null || m_databaseUrlPostfix.equals("")) {
                m_databaseUrlAssembled = m_databaseUrl;
            } else {
                m_databaseUrlAssembled = new StringBuffer().append(m_databaseUrl).append(workingDirectoryPath).append(m_databaseUrlPostfix)
                        .toString();
            }
            logger.info(new StringBuffer().append("Using Databese URL ").append(m_databaseUrlAssembled).toString());
        }

        // these are valid for both, JNDI and JDBC
        m_configurator.setScope("Database");

        // Registers the password key with the configurator before the value is read.
        m_configurator.addPasswordName("database.password");
        m_databaseUser = m_configurator.getString("database.user", null);
        m_databasePassword = m_configurator.getString("database.password", null);

        m_databaseLog = m_configurator.getBoolean("database.log", "false");
        m_databaseProperties = m_configurator.filterProperties("database");

        // JNDI if parameters given, overriding some default values below
        if (m_initialContextFactoryName != null && m_jndiName != null && !"".equals(m_initialContextFactoryName) && !"".equals(m_jndiName)) {
            Hashtable hashtable = new Hashtable();
            hashtable.put(Context.INITIAL_CONTEXT_FACTORY, m_initialContextFactoryName);
            InitialContext initialContext = new InitialContext(hashtable);
            m_dataSource = (DataSource)initialContext.lookup(m_jndiName);
            if (m_dataSource == null) {
                throw new RuntimeException(new StringBuffer().append("DataSource ").append(m_jndiName)
                        .append(" not found for JNDI Context ").append(m_initialContextFactoryName).toString());
            }
            // container handles pool, we only obtain from it
            m_databasePoolMax = 255;
            m_databasePoolMaxFree = 0;
        }

        // JDBC if parameters given, overriding some default values below
        if (m_databaseDriver != null && m_databaseUrlAssembled != null && !"".equals(m_databaseDriver) && !"".equals(m_databaseUrlAssembled)) {
            try {
                // Instantiating the driver class lets it register with DriverManager, which
                // getDriver then searches by URL, throwing SQLException if no driver accepts it.
                Class.forName(m_databaseDriver).newInstance();
            } catch (ClassNotFoundException exc) {
                throw new RuntimeException(new StringBuffer().append("Database driver class '").append(m_databaseDriver).append("' not found.")
                        .toString());
            }
            m_driver = DriverManager.getDriver(m_databaseUrlAssembled);
            // pool management
            m_databasePoolMax = 16;
            m_databasePoolMaxFree = 2;
        }

        // pool management might be overriden
        m_databasePoolMax = m_configurator.getInteger("database.poolmax", Integer.toString(m_databasePoolMax));
        m_databasePoolMaxFree = m_configurator.getInteger("database.poolmaxfree", Integer.toString(m_databasePoolMaxFree));

        m_prepared = m_configurator.getBoolean("database.prepared", "false");

        // additional parameters, only if JDBC
        if (m_driver != null) {
            // commit and thus free changes is done by pool management
            m_autocommit = new Boolean(m_configurator.getBoolean("database.autocommit", "false"));
        }

        m_isolationlevel = m_configurator.getInteger("database.isolationlevel", "0");

        m_ensureColumnNamesBeforeResultSetNext = m_configurator.getBoolean("database.ensurecolumnnamesbeforeresultsetnext", "false");
        m_scrollInsensitive = m_configurator.getBoolean("database.scrollinsensitive", "false");

        m_initialQuery = m_configurator.getArray("database.initialquery");

        // User and password are required for both paths; these checks run only after every setting
        // has been read.
        if (m_databaseUser == null) {
            throw new RuntimeException("Database user not given.");
        }
        if (m_databasePassword == null) {
            throw new RuntimeException("Database password not given.");
        }

        // The test thread starts before the final check below, so it keeps running even if that
        // check throws.
        if (m_configurator.getBoolean("database.invalidateconnectionsrandomly", "false")) {
            invalidateConnectionsRandomly();
        }

        // Reached when neither branch produced a source, for example when the driver or URL is
        // missing and JNDI is not set.
        if (m_dataSource == null && m_driver == null) {
            throw new RuntimeException("Neither JNDI Datasource nor JDBC Datasource defined correctly");
        }
    }

    /**
     * Starts a daemon thread that runs this object's run method, so it never keeps the JVM alive;
     * it gets maximum priority.
     */
    private void invalidateConnectionsRandomly()
    {
        logger.warn("Test-Mode: connections are invalidated randomly. Disable database.invalidateconnectionsrandomly for production.");
        Thread thread = new Thread(this, "Connection Invalidater (only for testing purposes)");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.setDaemon(true);
        thread.start();
    }

    // random connection invalidation, compromizes runtime stability
    public void run()
    {
        while (true) {
            // wait for a rather random time
            try {
                // Sleeps between 0 and just under 60000 ms; an interrupt only cuts the wait short.
                Thread.sleep((long)Math.floor(Math.random() * 1000 * 60));
            } catch (InterruptedException interruptedException) {
                // ignored
            }
            try {
                // Picks an index in [0, size): with 3 connections and a random value of 0.7, pos
                // is 2 and the third connection is closed; with an empty list next() throws, and
                // the catch below swallows it.
                int pos = (int)Math.floor((Math.random() * m_connections.size()));
                Iterator connectionsIterator = m_connections.iterator();
                for (int connectionsIteratorIndex = 0; connectionsIteratorIndex < pos; connectionsIteratorIndex++) {
                    connectionsIterator.next();
                }
                Connection connection = (Connection)connectionsIterator.next();
                // Closes the connection without removing it from the pool lists, so a later
                // borrower gets a closed connection; that is the failure this test mode produces.
                connection.close();
            } catch (Exception exception) {
                // ignored
            }
        }
    }

    public boolean usePreparedStatements()
    {
        return m_prepared;
    }

    public Properties getDatabaseProperties()
    {
        return m_databaseProperties;
    }

    //
    // Connection Management
    //

    private LinkedList m_connections = new LinkedList();

    /**
     * Idle connections; provideConnection reuses them from the front.
     */
    private LinkedList m_availableConnections = new LinkedList();

    /**
     * Borrowed connections in borrowing order, so the first is the one held longest.
     */
    private LinkedList m_usedConnections = new LinkedList();

    /**
     * Maps each open connection to its Vector of prepared statements; the Vector is created empty
     * when the connection is opened and dropped when it is closed.
     */
    private HashMap m_preparedStatementCollectionMap = new HashMap();

    /**
     * Returns null for a connection this pool did not open or has already closed.
     */
    protected Vector getPreparedStatementCollection(Connection connection)
    {
        // native prepared statements exist per connection, so we have to map
        // them...
        synchronized (m_connections) {
            return (Vector)m_preparedStatementCollectionMap.get(connection);
        }
    }

    /**
     * The connection is removed from every list and from the map before close, so a failing close
     * still leaves the pool consistent; the SQLException is discarded.
     */
    private void closeConnection(Connection connection)
    {
        try {
            synchronized (m_connections) {
                logger.debug("================================= close connection =================================");
                // remove persistent storage
                m_connections.remove(connection);
                m_availableConnections.remove(connection);
                m_usedConnections.remove(connection);
                // remove and free stuff
                m_preparedStatementCollectionMap.remove(connection);
                connection.close();
            }
        } catch (SQLException sqlException) {
            // ignored
        }
    }

    /** connector shutdown */
    public void destroy()
    {
        synchronized (m_connections) {
            Iterator connectionsIterator = new LinkedList(m_connections).iterator();
            while (connectionsIterator.hasNext()) {
                Connection connection = (Connection)connectionsIterator.next();
                closeConnection(connection);
            }
            // make sure no changes can be made after destruction...
            m_connections = null;
            m_availableConnections = null;
            m_usedConnections = null;
            m_preparedStatementCollectionMap = null;
        }
    }

    /** close a connection that proved unusable */
    protected void releaseBadConnection(Connection connection)
    {
        // Closes the connection outright instead of committing and reusing it; the call is ignored
        // if the connection is already gone from the lists.
        synchronized (m_connections) {
            logger.debug(new StringBuffer().append("Connections: ").append(m_connections.size()).append("   used: ").append(
                    m_usedConnections.size()).append("   free: ").append(m_availableConnections.size()).toString());
            closeConnection(connection);
        }
    }

    /** put connection back into pool */
    protected void releaseConnection(Connection connection)
    {
        synchronized (m_connections) {
            logger.debug(new StringBuffer().append("Connections: ").append(m_connections.size()).append("   used: ").append(
                    m_usedConnections.size()).append("   free: ").append(m_availableConnections.size()).toString());
            // A connection the pool does not know, for example one closed as the oldest in-use
            // connection, is just closed; known ones are committed first, and a failed commit
            // rules out reuse.
            if (m_connections.contains(connection)) {
                boolean reuse = true;
                try {
                    if (!connection.getAutoCommit()) {
                        connection.commit();
                    }
                } catch (SQLException e) {
                    reuse = false;
                }
                // Example: with max free 2, a connection returned while one is idle joins the free
                // list; one returned while two are idle is closed, and closeConnection also drops
                // it from the used list.
                if (m_availableConnections.size() < m_databasePoolMaxFree) {
                    m_usedConnections.remove(connection);
                    if (reuse) {
                        m_availableConnections.add(connection);
                    } else {
                        closeConnection(connection);
                    }
                } else {
                    closeConnection(connection);
                }
            } else {
                closeConnection(connection);
            }
        }
    }

    /**
     * Applies auto-commit, isolation and the initial queries to a fresh connection; an
     * SQLException here propagates through obtainConnection, so the connection is never added to
     * the pool.
     */
    private void initConnection(Connection connection) throws SQLException
    {
        if (m_autocommit != null) {
            connection.setAutoCommit(m_autocommit.booleanValue());
        }
        if (m_isolationlevel != 0) {
            connection.setTransactionIsolation(m_isolationlevel);
        }
        // Each initial query gets its own Statement and runs in array order.
        for (int initialQueryIndex = 0; initialQueryIndex < m_initialQuery.length; initialQueryIndex++) {
            String query = m_initialQuery[initialQueryIndex];
            Statement statement = connection.createStatement();
            try {
                statement.execute(query);
            } finally {
                statement.close();
            }
        }

    }

    /** obtain new connection from datasource or driver */
    private Connection obtainConnection() throws SQLException
    {
        synchronized (m_connections) {
            logger.debug("================================= new connection =================================");

            // The DataSource receives the user and password directly; the driver gets only
            // m_databaseProperties.
            if (m_dataSource != null) {
                Connection connection = m_dataSource.getConnection(m_databaseUser, m_databasePassword);
                try {
                    initConnection(connection);
                } catch (SQLException sqlException) {
                    connection.close();
                    throw sqlException;
                }
                return connection;
            }
            if (m_driver != null) {
                Connection connection = m_driver.connect(m_databaseUrlAssembled, m_databaseProperties);
                try {
                    initConnection(connection);
                } catch (SQLException sqlException) {
                    connection.close();
                    throw sqlException;
                }
                return connection;
            } else
                throw new RuntimeException("Neither JNDI nor JDBC configured");
        }
    }

    /** get valid connection, don't test... */
    protected Connection provideConnection() throws SQLException
    {
        synchronized (m_connections) {
            logger.debug(new StringBuffer().append("Connections: ").append(m_connections.size()).append("   used: ").append(
                    m_usedConnections.size()).append("   free: ").append(m_availableConnections.size()).toString());
            Connection connection;
            if (m_availableConnections.size() == 0) {
                // Example: with pool max 16, 16 in use and none free, the oldest in-use connection
                // is closed, a new one is opened, and the in-use count stays at 16; whoever still
                // holds the closed one will find it unusable.
                if (m_usedConnections.size() >= m_databasePoolMax) {
                    // not optimal,but safe and stable...
                    logger.info("================================= close longest USED connection =================================");
                    closeConnection((Connection)m_usedConnections.getFirst());
                }
                connection = obtainConnection();
                m_connections.add(connection);
                // A new connection gets its empty prepared-statement Vector here, before anyone
                // borrows it.
                m_preparedStatementCollectionMap.put(connection, new Vector());
            } else {
                // Takes the front of the free list, which is the connection that has been idle
                // longest.
                Iterator availableConnectionsIterator = m_availableConnections.iterator();
                connection = (Connection)availableConnectionsIterator.next();
                availableConnectionsIterator.remove();
            }
            m_usedConnections.add(connection);
            return connection;
        }
    }

    /** get valid and tested connection */
    protected Connection provideTestedConnection() throws SQLException
    {
        // Only reused idle connections are tested; on failure the connection is closed and the
        // next idle one tried, and once the free list is empty a new connection is opened without
        // testing.
        synchronized (m_connections) {
            logger.debug(new StringBuffer().append("Connections: ").append(m_connections.size()).append("   used: ").append(
                    m_usedConnections.size()).append("   free: ").append(m_availableConnections.size()).toString());
            while (m_availableConnections.size() > 0) {
                // While idle connections exist, provideConnection always returns one of them;
                // taking the same lock again is allowed because Java monitors are reentrant.
                Connection connection = provideConnection();
                try {
                    // test a JDBC connection, automatically committing it
                    if (m_databaseDriver != null) {
                        if (m_autocommit != null) {
                            // Switching auto-commit off and back on makes the driver act on the
                            // connection, so a dead connection shows up here as an SQLException.
                            connection.setAutoCommit(!m_autocommit.booleanValue());
                            connection.setAutoCommit(m_autocommit.booleanValue());
                        }
                    }
                    // a JNDI connection is not tested
                    if (m_dataSource != null) {
                    }
                    return connection;
                } catch (SQLException sqlException) {
                    releaseBadConnection(connection);
                    continue;
                } finally {
                }
            }
            Connection connection = provideConnection();
            return connection;
        }
    }

    public boolean isEnsureColumnNamesBeforeResultSetNext()
    {
        return m_ensureColumnNamesBeforeResultSetNext;
    }

    public boolean isScrollInsensitive()
    {
        return m_scrollInsensitive;
    }

    /**
     * True only when database.log is set and info logging is enabled; log below applies the same
     * test.
     */
    public boolean isLogged()
    {
        return m_databaseLog && logger.isInfoEnabled();
    }

    public void log(String string)
    {
        if (m_databaseLog && logger.isInfoEnabled()) {
            logger.info(string);
        }
    }
}
