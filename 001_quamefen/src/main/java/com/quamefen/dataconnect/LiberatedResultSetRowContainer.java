/*
 * Loads a query's rows into the inherited row list over a connection from getLiberatedConnection,
 * not one bound to the thread's Transaction. The constructor runs the query, retrying once on a
 * new connection, reads the first row itself, then starts a daemon thread whose run loop calls
 * nextResult until the rows end, the limit is hit or destroy stops it. The synchronized nextResult
 * lets that thread and callers take turns reading, and close releases everything at the end of
 * each path.
 */
package com.quamefen.dataconnect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Class LiberatedResultSetRowContainer<br>
 * Row container that reads its rows in a background thread
 * over a connection not bound to a Transaction.
 */
public class LiberatedResultSetRowContainer extends AbstractRowContainer implements Runnable {

	private final static Logger logger = Logger.getLogger(LiberatedResultSetRowContainer.class);

	/**
	 * Used only to number the loader threads' names.
	 */
	private static int m_currentRowContainer = 0;

	private boolean m_stopped = false;
	/**
	 * Decides in close whether the connection goes back through finishLiberatedConnection or
	 * abortLiberatedConnection; each failure sets it to false before close.
	 */
	private boolean m_working = true;
	/**
	 * Stays true until a read meets the end; after the row limit it holds whether one more row
	 * existed.
	 */
	private boolean m_resultContinuesAfterLast = true;
	private DatabaseManager m_databaseManager;
	private Connection m_connection;
	private Statement m_statement;
	private ResultSet m_resultSet;
	private String[] m_columnNames;
	private int m_maxRows;

	private void fillResultSet(Template baseTemplate, boolean useDBLogging)
		throws SQLException {
		boolean result;
		if (m_databaseManager.usePreparedStatements()) {
			if (useDBLogging && m_databaseManager.isLogged()) {
				final String logTemplate1 = baseTemplate.fill();
				m_databaseManager.log("RowContainer Query (prepared): " + logTemplate1);
			}
			final PreparedStatement preparedStatement = baseTemplate.fill(m_connection);
			m_statement = preparedStatement;
			// One row beyond the limit is allowed so nextResult can tell whether the result goes
			// on: with maxRows 3 the statement returns at most 4 rows and the fourth is only
			// peeked at.
			preparedStatement.setMaxRows(m_maxRows + 1);
			result = preparedStatement.execute();
		} else {
			final String logTemplate1 = baseTemplate.fill();
			if (useDBLogging) {
				m_databaseManager.log("RowContainer Query: " + logTemplate1);
			}
			final Statement statement = m_connection.createStatement();
			m_statement = statement;
			statement.setMaxRows(m_maxRows + 1);
			result = statement.execute(logTemplate1);
		}
		if (result) {
			m_resultSet = m_statement.getResultSet();
		} else {
			// Without a result set m_resultSet stays null, so isFinished is true at once and the
			// container has no columns and no rows.
			m_columnNames = new String[0];
			m_resultContinuesAfterLast = false;
			destroy();
		}
	}

	/**
	 * Constructs and fetches data from the database.
	 * Fetching is performed asynchronously.
	 *
	 * @param baseTemplate
	 */
	public LiberatedResultSetRowContainer(DatabaseManager databaseManager, Template baseTemplate) {
		this(databaseManager, baseTemplate, 100000);
	}

	/**
	 * Constructs and fetches data from the database.
	 * Fetching is performed asynchronously.
	 *
	 * @param baseTemplate
	 * @param maxRows maximum number of rows
	 */
	LiberatedResultSetRowContainer(DatabaseManager databaseManager,
			Template baseTemplate,
			int maxRows) {
		super();
		baseTemplate.fill();
		m_databaseManager = databaseManager;
		m_maxRows = maxRows;
		
		// on failure the query is retried once with a fresh connection
		try{
			m_connection = m_databaseManager.getLiberatedConnection();
			fillResultSet(baseTemplate, true);
		}catch(SQLException initialSqlException) {
			// Marks the failed connection so that close aborts it instead of finishing it.
			m_working = false;
			close();
			
			try{
				m_working = true;
				m_connection = m_databaseManager.getLiberatedConnection();
				fillResultSet(baseTemplate, false);
			}catch(SQLException sqlException){
				m_working = false;
				close();
				// The first failure is reported as the cause, not the retry's.
				throw new RowException("Cannot retrieve row.", initialSqlException);
			}
				
		}
		
		// The first row is read before the thread starts; both branches of nextResult set the
		// column names, so getColumnNames works once the constructor returns.
		nextResult();
		Thread thread =
			new Thread(this, "RowContainer " + (m_currentRowContainer++));
		// A daemon thread does not keep the JVM running while it is still reading.
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// destroy sets m_stopped, ending the loop between rows while the result set may still be
		// open; the close below then releases it.
		while (!isFinished() && !m_stopped) {
			nextResult();
			Thread.yield();
		}
		synchronized (this) {
			close();
		}
		m_databaseManager.log("RowContainer loaded. "
			+ m_rows.size()
			+ " rows found."
			+ (resultContinuesAfterLast() ? " (continued)" : ""));
	}

	/**
	 * Each resource is nulled after closing, so repeated calls do nothing; nulling m_resultSet is
	 * what marks the container finished.
	 */
	private void close() {
		if (m_resultSet != null) {
			try {
				m_resultSet.close();
			} catch (SQLException sqlException) {
				// close quietly
			}
			m_resultSet = null;
		}
		if (m_statement != null) {
			try {
				m_statement.close();
			} catch (SQLException sqlException) {
				// close quietly
			}
			m_statement = null;
		}
		if (m_connection != null) {
			if (m_working) {
				m_databaseManager.finishLiberatedConnection(m_connection);
			} else {
				m_databaseManager.abortLiberatedConnection(m_connection);
			}
			m_connection = null;
		}
	}

	public synchronized void destroy() {
		m_stopped = true;
		super.destroy();
	}

	protected synchronized void nextResult() {
		if (!isFinished()) {
			try {
				if (m_resultSet.next()) {
					ensureColumnNames();
					final Object[] objectArray = new Object[m_columnNames.length];
					for (int index = 0; index < m_columnNames.length; index++) {
						objectArray[index] = m_resultSet.getObject(index + 1);
					}
					final Row row = new Row(this, objectArray);
					m_rows.add(row);
					// The limit ends reading and marks the result as continued when the statement
					// holds a further row.
					if (m_rows.size() >= m_maxRows) {
						m_resultContinuesAfterLast = m_resultSet.next();
						// not more rows are gone into!
						close();
					}
				} else {
					ensureColumnNames();
					m_resultContinuesAfterLast = false;
					close();
				}
			} catch (SQLException sqlException) {
				// Set before close so the connection is aborted.
				m_working = false;
				close();
				throw new RowException(
					"No next rows available in RowContainer or problem retrieving row.",
					sqlException);
			}
		}
	}

	private void ensureColumnNames() throws SQLException {
		if (m_columnNames == null) {
			final ResultSetMetaData metaData = m_resultSet.getMetaData();
			final int columnCount = metaData.getColumnCount();
			m_columnNames = new String[columnCount];
			for (int index = 0; index < columnCount; index++) {
				// column names are case-in-sensitive, hence make everything lowercase
				m_columnNames[index] = metaData.getColumnName(index + 1).toLowerCase();
			}
		}
	}

	public synchronized String[] getColumnNames() {
		if (m_columnNames == null) {
			throw new IllegalStateException("First row needs to be read");
		} else {
			return m_columnNames;
		}
	}

	protected boolean isFinished() {
		return m_resultSet == null;
	}

	public boolean resultContinuesAfterLast() {
		// wait for final result
		while (!isFinished()) {
			nextResult();
		}
		return m_resultContinuesAfterLast;
	}
}
