/*
 * Runs a query on a connection that belongs to no transaction and collects its rows into the
 * inherited m_rows list. The constructor executes the statement and reads the first row itself. It
 * then starts a low-priority daemon thread whose run loop reads the rest through nextResult, until
 * the result ends, the row limit is reached or destroy is called. nextResult is synchronized, so
 * the reader thread and callers of resultContinuesAfterLast take turns. close releases the result
 * set and statement and returns the connection to the DatabaseManager.
 */
package com.quamefen.dataconnect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class LiberatedResultSetRowContainer
	extends AbstractRowContainer implements Runnable
{

	private static final Logger logger = Logger.getLogger(LiberatedResultSetRowContainer.class);

	/**
	 * This shared counter is used only to number the names of the reader threads.
	 */
	private static int m_currentRowContainer = 0;

	/**
	 * Set by destroy; the reader thread's loop checks it and stops reading.
	 */
	private boolean m_stopped;

	/**
	 * False once a database error occurred; decides how the connection is released.
	 */
	private boolean m_working = true;

	/**
	 * True in case the rows have been reduced to m_maxRows.
	 */
	private boolean m_resultContinuesAfterLast = true;

	/**
	 * DatabaseManager the Row is associated to.
	 */
	private DatabaseManager m_databaseManager;

	/**
	 * Connection not bound to a transaction
	 */
	private Connection m_connection;

	/**
	 * Statement executed on the connection
	 */
	private Statement m_statement;

	/**
	 * ResultSet retrieved from statement
	 */
	private ResultSet m_resultSet;

	/**
	 * Lower-cased column names of the result
	 */
	private String[] m_columnNames;

	/**
	 * Max number of rows too be retrieved.
	 */
	private int m_maxRows;

	/**
	 * Runs the template either as a prepared statement or as plain SQL text, as the
	 * DatabaseManager is configured, and keeps the statement so close can release it.
	 */
	private void fillResultSet(Template template, boolean withLogging) throws SQLException {
		boolean scrollInsensitive = m_databaseManager.isScrollInsensitive();
		boolean isResultSet;
		if (m_databaseManager.usePreparedStatements() == true) {
			// The SQL text is built here only for the log line, since the prepared statement is
			// filled separately.
			if ((withLogging) && (m_databaseManager.isLogged())) {
				String query = template.fill();
				m_databaseManager.log("RowContainer Query (prepared): " + query);
			}
			PreparedStatement preparedStatement = template.fill(m_connection, scrollInsensitive);
			// The driver limit is one above m_maxRows. With 100000, the driver returns at most
			// 100001 rows, while nextResult stops at 100000.
			preparedStatement.setMaxRows(m_maxRows + 1);
			isResultSet = preparedStatement.execute();
			m_statement = preparedStatement;
		}
		else {
			String query = template.fill();
			if (withLogging) {
				m_databaseManager.log("RowContainer Query: " + query);
			}
			int resultSetMode = ((scrollInsensitive == false) ? ResultSet.TYPE_FORWARD_ONLY : ResultSet.TYPE_SCROLL_INSENSITIVE);
			Statement statement = m_connection.createStatement(resultSetMode, ResultSet.CONCUR_READ_ONLY);
			statement.setMaxRows(m_maxRows + 1);
			isResultSet = statement.execute(query);
			m_statement = statement;
		}
		if (isResultSet) {
			m_resultSet = m_statement.getResultSet();
		}
		else {
			// A statement without a result set yields no rows. The column list is empty,
			// m_resultSet stays null so isFinished is true, and destroy stops the reader thread,
			// whose run then releases the connection.
			m_columnNames = new String[0];
			destroy();
		}
	}

	public LiberatedResultSetRowContainer(DatabaseManager databaseManager, Template template) {
		this(databaseManager, template, 100000);
	}

	LiberatedResultSetRowContainer(DatabaseManager databaseManager, Template template, int maxRows) {

		template.fill();

		m_databaseManager = databaseManager;
		m_maxRows = maxRows;
		try {
			m_connection = m_databaseManager.getLiberatedConnection();
			fillResultSet(template, true);
		}
		catch (SQLException sqlException) {
			// On a first failure, the connection goes back through the abort path and one retry is
			// made on a new connection, without logging. m_working stays false, so the retry's
			// connection is also released as failed. A second failure throws RowException carrying
			// the first exception.
			m_working = false;
			close();
			try {
				m_connection = m_databaseManager.getLiberatedConnection();
				fillResultSet(template, false);
			}
			catch (SQLException sqlException2) {
				m_working = false;
				close();
				throw new RowException("Cannot retrieve row.", sqlException);
			}
		}

		// Reading the first row here also fills m_columnNames, so getColumnNames works once the
		// constructor has returned.
		nextResult();

		Thread thread = new Thread(this, "RowContainer " + (m_currentRowContainer++));
		// As a daemon, the reader thread does not keep the JVM running.
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();

	}

	@Override
	public void run() {
		while ((isFinished() == false) && (m_stopped == false)) {
			nextResult();
			Thread.yield();
		}
		// Closing here returns the connection even when the loop ended through destroy rather than
		// at the end of the result.
		synchronized (this) {
			close();
		}
		m_databaseManager.log("RowContainer loaded. " + m_rows.size() + " rows found." + ((resultContinuesAfterLast() == true) ? " (continued)" : ""));
	}

	private void close() {
		if (m_resultSet != null) {
			try { m_resultSet.close(); } catch (SQLException sqlException) { }
			m_resultSet = null;
		}
		if (m_statement != null) {
			try { m_statement.close(); } catch (SQLException sqlException) { }
			m_statement = null;
		}
		if (m_connection != null) {
			// m_working picks the release path: finishLiberatedConnection after clean reads,
			// abortLiberatedConnection after any SQLException.
			if (m_working) {
				m_databaseManager.finishLiberatedConnection(m_connection);
			}
			else {
				m_databaseManager.abortLiberatedConnection(m_connection);
			}
			m_connection = null;
		}
	}

	@Override
	public synchronized void destroy() {
		m_stopped = true;
		super.destroy();
	}

	@Override
	protected synchronized void nextResult() {
		if (isFinished() == false) {
			try {
				boolean hasNext;
				// The DatabaseManager flag decides whether the metadata is read before or after
				// the cursor moves.
				if (m_databaseManager.isEnsureColumnNamesBeforeResultSetNext()) {
					ensureColumnNames();
					hasNext = m_resultSet.next();
				} else {
					hasNext = m_resultSet.next();
					ensureColumnNames();
				}
				if (hasNext) {
					Object resultSetRow[] = new Object[m_columnNames.length];
					for (int i=0; i<m_columnNames.length; i++) {
						resultSetRow[i] = m_resultSet.getObject(i + 1);
					}
					Row row = new Row(this, resultSetRow);
					m_rows.add(row);
					// Reaching m_maxRows closes the result at once and marks it as continued
					// only when the driver holds a further row.
					if (m_rows.size() >= m_maxRows) {
						m_resultContinuesAfterLast = m_resultSet.next();
						close();
					}
				}
				else {
					m_resultContinuesAfterLast = false;
					close();
				}
			}
			catch (SQLException sqlException) {
				// On a read error, the connection goes back through the abort path, and the caller
				// or the reader thread gets RowException.
				m_working = false;
				close();
				throw new RowException("No next rows available in RowContainer or problem retrieving row.", sqlException);
			}
		}
	}

	private void ensureColumnNames() throws SQLException {
		if (m_columnNames == null) {
			ResultSetMetaData metaData = m_resultSet.getMetaData();
			int size = metaData.getColumnCount();
			m_columnNames = new String[size];
			for (int i=0; i<size; i++) {
				// Names are lower-cased, so lookups by name must use lower case.
				m_columnNames[i] = metaData.getColumnName(i + 1).toLowerCase();
			}
		}
	}

	@Override
	public synchronized String[] getColumnNames() {
		if (m_columnNames == null) {
			throw new IllegalStateException("First row needs to be read");
		}
		return m_columnNames;
	}

	@Override
	protected boolean isFinished() {
		// close sets the result set to null, so finished covers the end of the rows, the row limit
		// and errors alike.
		return (m_resultSet == null);
	}

	@Override
	public boolean resultContinuesAfterLast() {
		// Reads the remaining rows on the calling thread and blocks until finished, because the
		// flag is final only then.
		while (isFinished() == false) {
			nextResult();
		}
		return m_resultContinuesAfterLast;
	}

}
