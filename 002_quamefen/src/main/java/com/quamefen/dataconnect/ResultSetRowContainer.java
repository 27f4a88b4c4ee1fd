/*
 * Runs one SQL query and reads its rows into the inherited m_rows list during construction, up to
 * m_maxRows. The constructor fills the template, takes a connection from the DatabaseManager and
 * runs the query in fillResultSet, using a prepared or plain statement as the manager chooses. It
 * then calls nextResult until isFinished, which is simply m_resultSet being null. Each nextResult
 * reads one row and calls close once the rows run out or the limit is reached. The statement
 * fetches one row beyond the limit so the container can tell whether more results exist.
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
 * Class which retrieves the rows from the database based on a pure SQL query.
 */
public class ResultSetRowContainer extends AbstractRowContainer
{
    static Class resultSetRowContainerClass;
    /**
     * The class object is resolved once and cached in the static field; loadClass turns a
     * ClassNotFoundException into a NoClassDefFoundError.
     */
    private static final Logger logger = Logger.getLogger( resultSetRowContainerClass == null ? ( resultSetRowContainerClass = loadClass( "com.quamefen.dataconnect.ResultSetRowContainer" ) ) : resultSetRowContainerClass );

	/**
	 * Passed to DatabaseManager.close and set to false after any SQLException.
	 */
	private boolean m_working = true;
	/**
	 * Stays true only if reading stopped at m_maxRows and one more row was still available.
	 */
	private boolean m_resultContinuesAfterLast = true;
	private DatabaseManager m_databaseManager;
	private Connection m_connection;
	private Statement m_statement;
	private ResultSet m_resultSet;
	private String[] m_columnNames;
	private int m_maxRows;
	
	/**
	 * Constructor which takes a databaseManager and a queryTemplate as parameter.
	 */
	public ResultSetRowContainer( final DatabaseManager databaseManager, final Template queryTemplate )
	{
		// Default limit of 100000 rows.
		this( databaseManager, queryTemplate, 100000 );
	}

	/**
	 * Constructor which takes a databaseManager, a queryTemplate and the maximum number of rows as parameter.
	 */
	public ResultSetRowContainer( final DatabaseManager databaseManager, final Template queryTemplate, final int maxRows )
	{
		// First try it with logging. If that goes wrong, try it once more without logging.
		queryTemplate.fill();
		m_databaseManager = databaseManager;
		m_maxRows = maxRows;
		
		SQLException sqlException;
		try
		{
			m_connection = m_databaseManager.getConnection();
			fillResultSet( queryTemplate, true );
		}
		catch( SQLException sqlException2 )
		{
			// Only this first exception is kept; it becomes the cause if the retry also fails.
			sqlException = sqlException2;
			m_working = false;
			// Cleanup resources quickly.
			close();
			try
			{
				m_connection = m_databaseManager.getConnection();
				fillResultSet( queryTemplate, false );
			}
			catch( SQLException sqlException3 )
			{
				m_working = false;
				// Cleanup resources quickly.
				close();
				throw new RowException( "Cannot retrieve row.", sqlException );
			}
		}
		
		// Reads every row now, so after construction the container is finished and its database
		// resources are already released.
		while ( !isFinished() )
		{
			nextResult();
		}
		// resultContinuesAfterLast does no further reading here, because the loop above has
		// already finished.
		m_databaseManager.log( "RowContainer loaded. " + m_rows.size() + " rows found." + ( resultContinuesAfterLast() ? " (continued)" : "" ) );
	}

	/**
	 * Fill the resultSet after the connection and statement have been made.
	 */
	private void fillResultSet( final Template queryTemplate, final boolean withLogging )
		throws SQLException
	{
		boolean scrollInsensitive = m_databaseManager.isScrollInsensitive();

		boolean isResultSet;
		if ( m_databaseManager.usePreparedStatements() )
		{
			if ( withLogging && m_databaseManager.isLogged() )
			{
				// The statement sent uses the prepared-statement text, so this log line comes from
				// a separate direct fill of the same template.
				String query = queryTemplate.fill();
				m_databaseManager.log( "RowContainer Query (prepared): " + query );
			}
			PreparedStatement preparedStatement = queryTemplate.fill( m_connection, scrollInsensitive );
			m_statement = preparedStatement;
			// The limit is one row above m_maxRows so that nextResult can peek at one extra row.
			// For example, with maxRows 100 the driver returns up to 101 rows, 100 are kept, and
			// the 101st only sets m_resultContinuesAfterLast.
			preparedStatement.setMaxRows( m_maxRows + 1 );
			isResultSet = preparedStatement.execute();
		}
		else
		{
			String query = queryTemplate.fill();
			if ( withLogging )
			{
				m_databaseManager.log( "RowContainer Query: " + query );
			}

			int resultSetType = scrollInsensitive ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY;
			Statement statement = m_connection.createStatement( resultSetType, ResultSet.CONCUR_READ_ONLY );
			statement.setMaxRows( m_maxRows + 1 );

			isResultSet = statement.execute( query );
			m_statement = statement;
		}
		if ( isResultSet )
		{
			m_resultSet = m_statement.getResultSet();
		}
		else
		{
			// A statement without a result set gives an empty container. Setting empty column
			// names keeps getColumnNames from throwing, and destroy leaves m_resultSet null so the
			// container counts as finished.
			m_columnNames = new String[ 0 ];
			m_resultContinuesAfterLast = false;
			destroy();
		}
	}
	
	/**
	 * Close, i.e. release the statement, resultSet and connection.
	 */
	private void close()
	{
		m_databaseManager.close( m_statement, m_resultSet, m_working );
		// Clearing m_resultSet is what makes isFinished true and ends the reading loops.
		m_resultSet = null;
		m_statement = null;
		m_connection = null;
	}

	public void destroy()
	{
		close();
		super.destroy();
	}
		
	/**
	 * In the case of a SQL AbstractRowContainer, next a row from the result set.
	 */
	protected synchronized void nextResult()
	{
		if ( !isFinished() )
		{
			try
			{
				boolean hasNext;
				// The DatabaseManager decides whether metadata is read before or after the first
				// next call. Either way the column names are set on the first pass, even when
				// there are no rows.
				if ( m_databaseManager.isEnsureColumnNamesBeforeResultSetNext() )
				{
					ensureColumnNames();
					hasNext = m_resultSet.next();
				}
				else
				{
					hasNext = m_resultSet.next();
					ensureColumnNames();
				}
				
				if ( hasNext )
				{
					Object[] fields = new Object[ m_columnNames.length ];
					for ( int columnIndex = 0; columnIndex < m_columnNames.length; columnIndex++ )
					{
						fields[ columnIndex ] = m_resultSet.getObject( columnIndex + 1 ); // By convention, column indexes are one-based.
					}
					Row row = new Row( this, fields);
					m_rows.add( row );
					// At the limit, one further next call only records whether more rows exist;
					// those rows are never stored.
					if ( m_rows.size() >= m_maxRows )
					{
						m_resultContinuesAfterLast = m_resultSet.next();

						// Cleanup resources quickly.
						close();
					}
				}
				else
				{
					// Signal that there are no more rows.
					m_resultContinuesAfterLast = false;

					// Cleanup resources quickly.
					close();
				}
			}
			catch( SQLException sqlException )
			{
				m_working = false;
				// Cleanup resources quickly.
				close();

				throw new RowException( "No next rows available in RowContainer or problem retrieving row.", sqlException );
			}
		}
	}
	
	private void ensureColumnNames()
		throws SQLException
	{
		// Computed once and lower-cased, so a column reported as "USER_ID" is found as "user_id".
		if ( m_columnNames == null )
		{
			ResultSetMetaData resultSetMetaData = m_resultSet.getMetaData();
			int columnCount = resultSetMetaData.getColumnCount();
			m_columnNames = new String[ columnCount ];
			for ( int columnIndex = 0; columnIndex < columnCount; columnIndex++ )
			{
				m_columnNames[ columnIndex ] = resultSetMetaData.getColumnName( columnIndex + 1 ).toLowerCase();
			}
		}	
	}
	
	/**
	 * Column names are set by the first nextResult call, or set to empty when there is no result
	 * set, so this throws only before then.
	 */
	public synchronized String[] getColumnNames()
	{
		if ( m_columnNames == null )
		{
			throw new IllegalStateException( "First row needs to be read" );
		}
		return m_columnNames;
	}
		
	protected boolean isFinished()
	{
		return m_resultSet == null;
	}
	
	public boolean resultContinuesAfterLast()
	{
		// Reads any remaining rows first, because the flag is only final once reading has
		// finished.
		while ( !isFinished() )
		{
			nextResult();
		}
		return m_resultContinuesAfterLast;
	}

	static Class loadClass( String className )
	{
		try
		{
			return Class.forName( className );
		}
		catch ( java.lang.ClassNotFoundException classNotFoundException )
		{
			throw ( NoClassDefFoundError )new NoClassDefFoundError().initCause( classNotFoundException );
		}
	}

}
