package com.quamefen.dataconnect;

import com.quamefen.util.Configurator;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Class DatabaseManager<br><br>
 * Provides database managers and manages one Transaction per thread.
 */
public class DatabaseManager extends DatabaseConnector {

	private static final Logger logger = Logger.getLogger(DatabaseManager.class);

	/**
	 * Maps each thread to the DatabaseManager set for it. Entries are removed only by
	 * unsetDatabaseManager, so a thread that sets one should unset it when done.
	 */
	private static Hashtable s_databaseManagerMap = new Hashtable(89);
	private static ArrayList s_databaseManagers = new ArrayList();

	/**
	 * One Transaction per thread for this manager, keyed by Thread. Every access locks this table.
	 */
	private Hashtable m_transactionMap = new Hashtable(89);

	protected DatabaseManager(Configurator configurator, File workingDirectoryPath)
		throws IllegalAccessException, InstantiationException, NamingException, SQLException {
		super(configurator, workingDirectoryPath);
	}

	/**
	 * Method getDatabaseManager<br>
	 * Returns an equal DatabaseManager that is already in use, or registers a new one.
	 */
	public static DatabaseManager getDatabaseManager(Configurator configurator, File workingDirectoryPath)
		throws IllegalAccessException, InstantiationException, NamingException, SQLException {
		// The lock makes the search and the add one step, so two threads passing equal settings
		// get the same manager.
		synchronized (s_databaseManagers) {
			// A candidate is built first because sharing is decided by equals() against managers
			// already registered. If an equal one exists, the candidate is dropped.
			DatabaseManager newDatabaseManager = new DatabaseManager(configurator, workingDirectoryPath);
			for (int databaseManagersIndex = 0;
				databaseManagersIndex < s_databaseManagers.size();
				databaseManagersIndex++) {
				DatabaseManager databaseManager =
					(DatabaseManager) s_databaseManagers.get(databaseManagersIndex);
				if (databaseManager.equals(newDatabaseManager)) {
					logger.info("Using preinitialized DatabaseManager - now in use: " + s_databaseManagers.size());
					return databaseManager;
				}
			}
			s_databaseManagers.add(newDatabaseManager);
			logger.info("Using new DatabaseManager - now in use: " + s_databaseManagers.size());
			return newDatabaseManager;
		}
	}

	/**
	 * Returns only what setDatabaseManager stored for this thread. A thread that never set one
	 * gets an IllegalStateException, never null.
	 */
	public static DatabaseManager getDatabaseManager() {
		DatabaseManager databaseManager =
			(DatabaseManager) s_databaseManagerMap.get(Thread.currentThread());
		if (databaseManager == null) {
			throw new IllegalStateException("DatabaseManager not set.");
		}
		return databaseManager;
	}

	/**
	 * Method setDatabaseManager<br>
	 * Sets the current threads DatabaseManager.
	 *
	 * @param databaseManager The databaseManager to set.
	 */
	public static void setDatabaseManager(DatabaseManager databaseManager) {
		s_databaseManagerMap.put(Thread.currentThread(), databaseManager);
	}

	/**
	 * Unsets the current threads DatabaseManager.
	 */
	public static void unsetDatabaseManager() {
		s_databaseManagerMap.remove(Thread.currentThread());
	}

	/**
	 * A thread may hold at most one open Transaction per manager. A second start before finish or
	 * abort throws.
	 */
	public Transaction startTransaction() {
		final Thread currentThread = Thread.currentThread();
		synchronized (m_transactionMap) {
			Transaction transaction = (Transaction) m_transactionMap.get(currentThread);
			if (transaction != null) {
				throw new TransactionException("Thread has transaction already assigned");
			}
			transaction = new Transaction(this);
			m_transactionMap.put(currentThread, transaction);
			return transaction;
		}
	}

	public boolean hasTransaction() {
		final Thread currentThread = Thread.currentThread();
		synchronized (m_transactionMap) {
			return m_transactionMap.containsKey(currentThread);
		}
	}

	public Transaction getTransaction() {
		final Thread currentThread = Thread.currentThread();
		synchronized (m_transactionMap) {
			Transaction transaction = (Transaction) m_transactionMap.get(currentThread);
			if (transaction == null) {
				throw new TransactionException("Transaction either not started or already closed");
			}
			return transaction;
		}
	}

	/**
	 * Looks up the current threads Transaction; neither finishes nor removes it.
	 */
	public void releaseTransaction() {
		final Thread currentThread = Thread.currentThread();
		synchronized (m_transactionMap) {
			Transaction transaction = (Transaction) m_transactionMap.get(currentThread);
		}
	}

	/**
	 * Throws if this thread has no open Transaction, so finishing twice fails.
	 */
	public void finishTransaction() {
		final Thread currentThread = Thread.currentThread();
		synchronized (m_transactionMap) {
			Transaction transaction = (Transaction) m_transactionMap.get(currentThread);
			if (transaction == null) {
				throw new TransactionException("Transaction either not started or already closed");
			}
			// The entry is removed before finish() runs, so the thread can start a new Transaction
			// even if finish throws.
			m_transactionMap.remove(currentThread);
			transaction.finish();
		}
	}

	/**
	 * Unlike finishTransaction, this does nothing when no Transaction is open, so it can be called
	 * during cleanup after a failed start.
	 */
	public void abortTransaction() {
		final Thread currentThread = Thread.currentThread();
		synchronized (m_transactionMap) {
			Transaction transaction = (Transaction) m_transactionMap.get(currentThread);
			if (transaction != null) {
				m_transactionMap.remove(currentThread);
				transaction.abort();
			}
		}
	}

	/**
	 * Method getConnection<br>
	 * Returns the connection of the current threads Transaction.
	 */
	public Connection getConnection() {
		final Thread currentThread = Thread.currentThread();
		synchronized (m_transactionMap) {
			Transaction transaction = (Transaction) m_transactionMap.get(currentThread);
			if (transaction == null) {
				throw new TransactionException("Transaction either not started or already closed");
			}
			return transaction.getConnection();
		}
	}

	/**
	* Tries to reestablish a broken connection.
	* Must be called from within an transaction.
	*/
	public void refreshConnection(){
		final Thread currentThread = Thread.currentThread();
		synchronized (m_transactionMap) {
			Transaction transaction = (Transaction) m_transactionMap.get(currentThread);
			if (transaction == null) {
				throw new TransactionException("Transaction either not started or already closed");
			}
			// Requires an open Transaction. Callers should fetch the connection again afterwards,
			// not reuse one taken before the refresh.
			transaction.refreshConnection();
		}
	}

	/**
	 * Finish and abort both return the connection through releaseConnection in the same way.
	 */
	public void finishLiberatedConnection(Connection connection) {
		releaseConnection(connection);
	}

	public void abortLiberatedConnection(Connection connection) {
		releaseConnection(connection);
	}

	/**
	 * Method getLiberatedConnection<br>
	 * Provides a connection that is not bound to a Transaction.
	 */
	public Connection getLiberatedConnection() {
		// The connection is not stored in the transaction table. The caller owns it and must hand
		// it back through finishLiberatedConnection or abortLiberatedConnection.
		try {
			final Connection connection = provideConnection();
			return connection;
		} catch (SQLException sqlException) {
			// The checked SQLException is wrapped in the unchecked TransactionException.
			throw new TransactionException("Cannot get connection (cannot connect to database): " + sqlException.getMessage(), sqlException);
		}
	}

	/**
	 * Closes the result set before its statement. Errors while closing are ignored so both closes
	 * are always attempted.
	 */
	public void close(Statement statement, ResultSet resultSet, boolean working) {
		try {
			if (resultSet != null) {
				resultSet.close();
			}
		} catch (SQLException sqlException2) {
		}
		try {
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException sqlException2) {
		}
		// working=false refreshes the thread's connection. This needs an open Transaction,
		// otherwise TransactionException is thrown.
		if (!working) {
			refreshConnection();
		}
	}

	/**
	 * Checks if there is a valid database connection.
	 */
	public void checkAvailbility() throws Throwable{
		// Throws if this thread already has a Transaction, before the try, so that Transaction is
		// left to its owner.
		startTransaction();
		try{
			getConnection();
			refreshConnection();
			// The connection is fetched again after the refresh, so the statement is created on
			// the connection the Transaction holds now.
			Connection connection1 = getConnection();
			Statement statement = connection1.createStatement();
			close(statement, null, true);
		}finally{
			// Runs even when the probe throws, ending the Transaction started above.
			finishTransaction();
		}
	}

	/**
	 * Doubles single quotes so the value can be used inside an sql string literal.
	 */
	private static String escapeLiteral(String value) {
		// Example: it's becomes it''s, which inside quotes reads back as it's. A null value stays
		// null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Constructs a string that is appropriate to use in sql in the form tablecolumn='id4'
	 * or tablecolumn IN ('id4', 'ß0') etc.
	 *
	 * @param tablecolumn the column name
	 * @param identifierList the list of objects
	 * @return the resulting sql string in the form tablecolumn='id4'
	 *         or tablecolumn IN ('id4', 'ß0') etc.
	 */
	public static StringBuffer pick(String tablecolumn, Collection identifierList) {
		// An empty collection yields the literal FALSE, so the condition matches no row. "col IN
		// ()" would not be valid SQL.
		if (identifierList.size() == 0) {
			return new StringBuffer("FALSE");
		} else if (identifierList.size() == 1) {
			Iterator identifierListIterator = identifierList.iterator();
			Object identifier = identifierListIterator.next();
			// Goes through the single-object form, so one element gives "col='x'" or "col IS
			// NULL".
			return pick(tablecolumn, identifier);
		} else {
			// The capacity is only a starting size, about 36 characters per identifier plus 20.
			// Example: column "id" with 3 identifiers gives 2 + 108 + 20 = 130.
			StringBuffer idListString = new StringBuffer(tablecolumn.length() + identifierList.size() * 36 + 20);
			idListString.append(tablecolumn).append(" IN (");
			Iterator identifierListIterator = identifierList.iterator();
			while (identifierListIterator.hasNext()) {
				Object identifier = identifierListIterator.next();
				if (identifier == null) {
					idListString.append("NULL");
				} else if (identifier instanceof String) {
					idListString.append('\'').append(escapeLiteral((String) identifier)).append('\'');
				} else if (identifier instanceof StringBuffer) {
					idListString.append('\'').append(escapeLiteral(identifier.toString())).append('\'');
				} else if (identifier instanceof Identifiable) {
					idListString.append('\'').append(escapeLiteral(((Identifiable) identifier).getIdentifier())).append('\'');
				} else {
					throw new IllegalArgumentException("Identifier is not of a allowed type. It is " + identifier.getClass().getName());
				}
				// A separator is added only between elements. Example: a, b gives col IN ('a',
				// 'b').
				if (identifierListIterator.hasNext()) {
					idListString.append(", ");
				}
			}
			idListString.append(")");
			return idListString;
		}
	}

	/**
	 * Constructs a string that is appropriate to use in sql in the form tablecolumn='id4'
	 * or tablecolumn IS NULL; a Collection is handled by {@link #pick(String, Collection)}.
	 *
	 * @param tablecolumn the column name
	 * @param identifier the object
	 * @return the resulting sql string in the form tablecolumn='id4'
	 */
	public static StringBuffer pick(String tablecolumn, Object identifier) {
		if (identifier == null) {
			return new StringBuffer(tablecolumn).append(" IS NULL");
		} else if (identifier instanceof String) {
			return new StringBuffer(tablecolumn).append("='").append(escapeLiteral((String) identifier)).append('\'');
		} else if (identifier instanceof StringBuffer) {
			return new StringBuffer(tablecolumn).append("='").append(escapeLiteral(((StringBuffer) identifier).toString())).append('\'');
		} else if (identifier instanceof Identifiable) {
			return new StringBuffer(tablecolumn).append("='").append(escapeLiteral(((Identifiable) identifier).getIdentifier())).append('\'');
		} else if (identifier instanceof Collection) {
			// A nested Collection goes to the list form, so a one-element collection still becomes
			// "col='x'".
			return pick(tablecolumn, (Collection) identifier);
		} else {
			throw new IllegalArgumentException("Identifier is not of a allowed type. It is " + identifier.getClass().getName());
		}
	}

	/**
	 * Constructs a string that is appropriate to use in sql in the form tablecolumn='id4'
	 * or tablecolumn IN ('id4', 'ß0') etc., listing each identifier only once.
	 *
	 * @param tablecolumn the column name
	 * @param identifierList the list of objects
	 * @return the resulting sql string in the form tablecolumn='id4'
	 *         or tablecolumn IN ('id4', 'ß0') etc.
	 */
	public static StringBuffer pickDistinct(String tablecolumn, Collection identifierList) {
		// Handles empty and single-element input like pick, so duplicates only matter in the IN
		// branch.
		if (identifierList.size() == 0) {
			return new StringBuffer("FALSE");
		} else if (identifierList.size() == 1) {
			Iterator identifierListIterator = identifierList.iterator();
			Object identifier = identifierListIterator.next();
			return pick(tablecolumn, identifier);
		} else {
			HashSet identifierSet = new HashSet();
			StringBuffer idListString = new StringBuffer(tablecolumn.length() + identifierList.size() * 36 + 20);
			idListString.append(tablecolumn).append(" IN (");
			Iterator identifierListIterator = identifierList.iterator();
			boolean alreadyAddedOne = false;
			while (identifierListIterator.hasNext()) {
				Object identifier = identifierListIterator.next();
				if (identifier == null) {
					if (!identifierSet.contains(null)) {
						identifierSet.add(null);
						if (alreadyAddedOne) {
							idListString.append(", ");
						}
						idListString.append("NULL");
					}
				} else {
					String identifierString;
					if (identifier instanceof String) {
						identifierString = (String) identifier;
					} else if (identifier instanceof StringBuffer) {
						identifierString = identifier.toString();
					} else if (identifier instanceof Identifiable) {
						identifierString = ((Identifiable) identifier).getIdentifier();
					} else {
						throw new IllegalArgumentException("Identifier is not of a allowed type. It is " + identifier.getClass().getName());
					}
					// Duplicates are found by text, so a String, a StringBuffer and an
					// Identifiable with the same identifier appear once. Example: a, a, b gives
					// col IN ('a', 'b').
					identifierString = identifierString.intern();
					if (!identifierSet.contains(identifierString)) {
						identifierSet.add(identifierString);
						if (alreadyAddedOne) {
							idListString.append(", ");
						}
						idListString.append('\'').append(escapeLiteral(identifierString)).append('\'');
					}
				}
				// The first element is always written because the set starts empty. From then on,
				// every later entry needs a separator.
				alreadyAddedOne = true;
			}
			idListString.append(")");
			return idListString;
		}
	}

}
