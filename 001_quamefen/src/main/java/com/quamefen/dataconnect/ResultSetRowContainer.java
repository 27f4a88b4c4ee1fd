package com.quamefen.dataconnect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * A container for Row elements obtained by a database query.
 */
public class ResultSetRowContainer extends AbstractRowContainer {

  private static final Logger logger = Logger.getLogger(ResultSetRowContainer.class);

  private boolean m_working = true;

  private boolean m_resultContinuesAfterLast = true;

  private DatabaseManager m_databaseManager;

  private Connection m_connection;

  private Statement m_statement;

  private ResultSet m_resultSet;

  private String[] m_columnNames;

  private int m_maxRows;

  /**
   * Generates a new container for a query based on the given template.
   * @param databaseManager The manager to use for database access
   * @param template The template describing the query string to run fetching the
   *          resultSet and the parameters
   * @throws RowException If the query cannot be run
   */
  public ResultSetRowContainer(DatabaseManager databaseManager,
      Template template) {
    this(databaseManager, template, 100000);
  }

  /**
   * Generates a new container for a query based on the given template. Like
   * the other constructor, but allows to set a maximum number of rows. Only
   * the first maxRows rows are loaded into the container.
   * @param databaseManager The manager to use for database access
   * @param template The template describing the query string to run fetching the
   *          resultSet and the parameters
   * @param maxRows Maximum rows to retrieve
   * @throws RowException If the query cannot be run
   */
  public ResultSetRowContainer(DatabaseManager databaseManager,
      Template template, int maxRows) {
    template.fill();
    m_databaseManager = databaseManager;
    m_maxRows = maxRows;
    try {
      m_connection = m_databaseManager.getConnection();
      fillResultSet(template, true);
    } catch (SQLException sqlException) {
      // try one time again
      m_working = false;
      close();
      m_working = true;
      try {
        m_connection = m_databaseManager.getConnection();
        fillResultSet(template, false);
      } catch (SQLException retrySqlException) {
        m_working = false;
        close();
        throw new RowException("Cannot retrieve row.", sqlException);
      }
    }

    // load all rows up to the maximum
    while (!isFinished()) {
      nextResult();
    }
    m_databaseManager.log(new StringBuffer().append("RowContainer loaded. ").append(m_rows.size())
        .append(" rows found.").append(resultContinuesAfterLast() ? " (continued)" : "").toString());
  }

  private void fillResultSet(Template template, boolean withLogging)
      throws SQLException {
    boolean isResultSet;
    if (m_databaseManager.usePreparedStatements()) {
      if (withLogging && m_databaseManager.isLogged()) {
        String query = template.fill();
        m_databaseManager.log(new StringBuffer().append(
            "RowContainer Query (prepared): ").append(query).toString());
      }
      PreparedStatement preparedStatement = template.fill(m_connection);
      m_statement = preparedStatement;
      preparedStatement.setMaxRows(m_maxRows + 1);
      isResultSet = preparedStatement.execute();
    } else {
      String query = template.fill();
      if (withLogging) {
        m_databaseManager.log(new StringBuffer().append("RowContainer Query: ")
            .append(query).toString());
      }
      Statement statement = m_connection.createStatement();
      m_statement = statement;
      statement.setMaxRows(m_maxRows + 1);
      isResultSet = statement.execute(query);
    }

    if (isResultSet) {
      m_resultSet = m_statement.getResultSet();
    } else {
      // no result set, so there are no columns
      m_columnNames = new String[0];
      m_resultContinuesAfterLast = false;
      destroy();
    }
  }

  private void close() {
    m_databaseManager.close(m_statement, m_resultSet, m_working);
    // avoid closing the same resources twice
    m_resultSet = null;
    m_statement = null;
    m_connection = null;
  }

  public void destroy() {
    close();
    super.destroy();
  }

  protected synchronized void nextResult() {
    if (!isFinished()) {
      try {
        if (m_resultSet.next()) {
          ensureColumnNames();
          Object[] fields = new Object[m_columnNames.length];
          for (int columnIndex = 0; columnIndex < m_columnNames.length; columnIndex++) {
            fields[columnIndex] = m_resultSet.getObject(columnIndex + 1);
          }
          Row row = new Row(this, fields);
          m_rows.add(row);
          
          // stop at the maximum number of rows
          if (m_rows.size() >= m_maxRows) {
            m_resultContinuesAfterLast = m_resultSet.next();
            close();
          } 
        } else {
          ensureColumnNames();
          m_resultContinuesAfterLast = false;
          close();
        }
      } catch (SQLException sqlException) {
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
      ResultSetMetaData resultSetMetaData = m_resultSet.getMetaData();
      int columnCount = resultSetMetaData.getColumnCount();
      m_columnNames = new String[columnCount];
      for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
        m_columnNames[columnIndex] = resultSetMetaData.getColumnName(
            columnIndex + 1).toLowerCase();
      }
    }
  }

  public synchronized String[] getColumnNames() {
    if (m_columnNames == null) {
      throw new IllegalStateException("First row needs to be read");
    }
    return m_columnNames;
  }

  protected boolean isFinished() {
    return m_resultSet == null;
  }

  public boolean resultContinuesAfterLast() {
    // reads all remaining rows first
    while (!isFinished()) {
      nextResult();
    }
    return m_resultContinuesAfterLast;
  }

}
