/*
 * Hands out shared database managers, binds a manager to the calling thread, and keeps one
 * transaction per thread in each manager, through which transactional connections are reached. It
 * also lends connections outside any transaction and builds SQL WHERE fragments from identifiers.
 * getDatabaseManager(Configurator, File) reuses an equal registered instance. setDatabaseManager
 * and unsetDatabaseManager bind that instance to the thread for the no-argument
 * getDatabaseManager(). A thread must call startTransaction before getConnection or
 * refreshConnection, and end with finishTransaction or abortTransaction, which free that thread's
 * slot.
 */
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
 * Instantiate this class for database access (usually once within a servlet application).
 * <p>
 * Connections can only be yielded from a transaction that can be started with
 * <code>startTransaction()</code>. Read the documentation to the <code>Transaction</code>
 * class for further details how to work with them.
 * <p>
 * New transactions can only be started if no transaction is running in the current thread.
 *
 * @see com.quamefen.dataconnect.Transaction
 */
public class DatabaseManager extends DatabaseConnector {

	private static final Logger logger = Logger.getLogger(DatabaseManager.class);

	/**
	 * Map links DatabaseManager objects to threads.
	 */
	private static Hashtable<Thread, DatabaseManager> s_databaseManagerMap = new Hashtable<Thread, DatabaseManager>(89);

	/**
	 * Databasemanager instance management.
	 */
	private static ArrayList<DatabaseManager> s_databaseManagers = new ArrayList<DatabaseManager>();

	/**
	 * Map links transaction objects to threads.
	 */
	private Hashtable<Thread, Transaction> m_transactionMap = new Hashtable<Thread, Transaction>(89);

	/**
	 * Only called by <code>getDatabaseManager(Configurator, File)</code>.
	 *
	 * @throws NamingException
	 */
	protected DatabaseManager(Configurator configurator, File workingDirectoryPath)
		throws IllegalAccessException, InstantiationException, NamingException, SQLException
	{
		// Construction is done by the superclass with the same arguments. Every call through
		// getDatabaseManager builds a fresh instance, even when an older one is returned in its
		// place.
		super(configurator, workingDirectoryPath);
	}

	public static DatabaseManager getDatabaseManager(Configurator configurator, File workingDirectoryPath)
		throws IllegalAccessException, InstantiationException, NamingException, SQLException
	{
		// Locking the registry makes the lookup and the add one step, so two threads with equal
		// settings cannot both register a new instance.
		synchronized (s_databaseManagers) {
			// A candidate is always built first, including whatever setup the superclass does, so
			// it can be compared with equals. When an equal one is already registered, the
			// candidate is dropped and the registered one is returned.
			DatabaseManager newDatabaseManager = new DatabaseManager(configurator, workingDirectoryPath);
			for (int i=0; i<s_databaseManagers.size(); i++) {
				DatabaseManager databaseManager = s_databaseManagers.get(i);
				if (databaseManager.equals(newDatabaseManager)) {
					logger.info("Using preinitialized DatabaseManager - now in use: " + s_databaseManagers.size());
					return databaseManager;
				}
			}
			// Registered instances stay in this list; nothing in this class removes them.
			s_databaseManagers.add(newDatabaseManager);
			logger.info("Using new DatabaseManager - now in use: " + s_databaseManagers.size());
			return newDatabaseManager;
		}
	}

	/**
	 * Gets databaseManager for this Thread.
	 *
	 * @return
	 */
	public static DatabaseManager getDatabaseManager() {
		// Looks up the binding that setDatabaseManager made for the current thread. A thread that
		// never bound a manager, or has unbound it, gets IllegalStateException rather than null.
		DatabaseManager databaseManager = (DatabaseManager)(s_databaseManagerMap.get(Thread.currentThread()));
		if (databaseManager == null) {
			throw new IllegalStateException("DatabaseManager not set.");
		}
		return databaseManager;
	}

	/**
	 * Sets databaseManager for this Thread.
	 *
	 * Called when access is supposed to be bound to this Thread.
	 *
	 * @param databaseManager
	 */
	public static void setDatabaseManager(DatabaseManager databaseManager) {
		// A binding stays in the static map until unsetDatabaseManager runs on the same thread, so
		// a reused thread still sees the previous manager until then.
		s_databaseManagerMap.put(Thread.currentThread(), databaseManager);
	}

	/**
	 * Removes databaseManager for this Thread.
	 */
	public static void unsetDatabaseManager() {
		s_databaseManagerMap.remove(Thread.currentThread());
	}

	/**
	 * Starts a new Transaction object for the current thread.
	 *
	 * @return
	 */
	public Transaction startTransaction() {
		Thread currentThread = Thread.currentThread();
		// The map belongs to this manager, so a thread may hold one transaction in each manager.
		// Checking and putting under one lock keeps a second startTransaction on the same thread
		// from replacing the first.
		synchronized(m_transactionMap) {
			Transaction transaction = (Transaction)(m_transactionMap.get(currentThread));
			if (transaction != null) {
				throw new TransactionException("Thread has transaction already assigned");
			}
			transaction = new Transaction(this);
			m_transactionMap.put(currentThread, transaction);
			return transaction;
		}
	}

	/**
	 * Checks if a transaction exists for the current thread.
	 *
	 * @return <code>true</code> if a transaction exists for the current thread. Else <code>false</code>
	 */
	public boolean hasTransaction() {
		Thread currentThread = Thread.currentThread();
		synchronized(m_transactionMap) {
			return m_transactionMap.containsKey(currentThread);
		}
	}

	/**
	 * Retrieves the transaction for the current thread.
	 *
	 * @return
	 */
	public Transaction getTransaction() {
		Thread currentThread = Thread.currentThread();
		synchronized(m_transactionMap) {
			Transaction transaction = (Transaction)(m_transactionMap.get(currentThread));
			if (transaction == null) {
				throw new TransactionException("Transaction either not started or already closed");
			}
			return transaction;
		}
	}

	/**
	 * Looks up the transaction of the current thread; the transaction stays associated
	 * with the current thread.
	 */
	public void releaseTransaction() {
		Thread currentThread = Thread.currentThread();
		synchronized(m_transactionMap) {
			Transaction transaction = (Transaction)(m_transactionMap.get(currentThread));
			if (transaction == null) {
				return;
			}
		}
	}

	/**
	 * Disassociates the <code>Transaction</code> from the current thread and finishes it.
	 *
	 * This calls the <code>.finish()</code> method on the <code>Transaction</code> object
	 * and thereby finishes it.
	 *
	 * @see Transaction#finish
	 */
	public void finishTransaction() {
		Thread currentThread = Thread.currentThread();
		synchronized(m_transactionMap) {
			Transaction transaction = (Transaction)(m_transactionMap.get(currentThread));
			if (transaction == null) {
				throw new TransactionException("Transaction either not started or already closed");
			}
			// The entry is removed before finish() runs, so even if finish throws, the thread is
			// free to start a new transaction.
			m_transactionMap.remove(currentThread);
			transaction.finish();
		}
	}

	/**
	 * Disassociates the <code>Transaction</code> from the current thread and aborts it.
	 *
	 * This calls the <code>.abort()</code> method on the <code>Transaction</code> object
	 * and thereby aborts it and throws all changes away.
	 *
	 * @see Transaction#abort
	 */
	public void abortTransaction() {
		Thread currentThread = Thread.currentThread();
		synchronized(m_transactionMap) {
			Transaction transaction = (Transaction)(m_transactionMap.get(currentThread));
			if (transaction == null) {
				// Unlike finishTransaction, a missing transaction is ignored here, so this can be
				// called from cleanup code without checking hasTransaction first.
				return;
			}
			m_transactionMap.remove(currentThread);
			transaction.abort();
		}
	}

	/**
	 * Retrieve a connection from the transaction.
	 *
	 * @return
	 */
	public Connection getConnection() {
		Thread currentThread = Thread.currentThread();
		synchronized(m_transactionMap) {
			Transaction transaction = (Transaction)(m_transactionMap.get(currentThread));
			if (transaction == null) {
				throw new TransactionException("Transaction either not started or already closed");
			}
			// The connection comes from the thread's Transaction. If that transaction was already
			// finished or aborted, TransactionException is thrown instead.
			return transaction.getConnection();
		}
	}

	/**
	 * Closes connection in transaction and retrieves a new one.
	 */
	public void refreshConnection() {
		Thread currentThread = Thread.currentThread();
		synchronized(m_transactionMap) {
			Transaction transaction = (Transaction)(m_transactionMap.get(currentThread));
			if (transaction == null) {
				throw new TransactionException("Transaction either not started or already closed");
			}
			transaction.refreshConnection();
		}
	}

	/**
	 * Releases a connection obtained from <code>getLiberatedConnection()</code> after successful use.
	 *
	 * @param connection
	 */
	public void finishLiberatedConnection(Connection connection) {
		// Both liberated release methods end in the same releaseConnection call, so success and
		// failure are released alike here.
		releaseConnection(connection);
	}

	/**
	 * Releases a connection obtained from <code>getLiberatedConnection()</code> after failed use.
	 *
	 * @param connection
	 */
	public void abortLiberatedConnection(Connection connection) {
		releaseConnection(connection);
	}

	/**
	 * Returns a connection that is not bound to a transaction.
	 *
	 * To get a connection bound to a transaction <code>getConnection()</code>
	 * needs to be called.
	 *
	 * @see Transaction#getConnection
	 *
	 * @return
	 */
	public Connection getLiberatedConnection() {
		try {
			// No transaction map entry is made, so the caller owns this connection and must hand
			// it to finishLiberatedConnection or abortLiberatedConnection.
			return provideConnection();
		}
		catch (SQLException sqlException) {
			throw new TransactionException("Cannot get connection (cannot connect to database): " + sqlException.getMessage(), sqlException);
		}
	}

	/**
	 * Closes statement and resultset.
	 *
	 * @param statement
	 * @param resultSet
	 * @param working
	 */
	public void close(Statement statement, ResultSet resultSet, boolean working) {
		// The result set is closed before its statement. Close errors are swallowed, so both
		// closes are always attempted.
		try { if (resultSet != null) resultSet.close(); } catch (SQLException sqlException) { }
		try { if (statement != null) statement.close(); } catch (SQLException sqlException) { }
		// Passing false replaces the transaction's connection. This needs a transaction on the
		// current thread, otherwise TransactionException is thrown.
		if (working == false) {
			refreshConnection();
		}
	}

	/**
	 * Checks if connection to the database is available.
	 *
	 * @throws Throwable
	 */
	public void checkAvailbility() throws Throwable {
		// Exercises the whole path: it opens a transaction, takes a connection, swaps it for a new
		// one, then creates and closes a statement on the new one. Any failure propagates to the
		// caller; a transaction the thread already has makes the start throw before the try, so
		// that transaction is left to its owner.
		startTransaction();
		try {
			getConnection();
			refreshConnection();

			Connection connection = getConnection();
			Statement statement = connection.createStatement();

			close(statement, null, true);
		}
		finally {
			// The transaction started above is finished even when a step throws, so the thread's
			// slot is freed.
			finishTransaction();
		}
	}

	/**
	 * Escapes single quotes for use inside an SQL string literal.
	 */
	private static String escapeLiteral(String value) {
		// Doubling each single quote keeps the value inside its literal; for example, it's becomes
		// 'it''s' once pick quotes it.
		return value.replace("'", "''");
	}

	public static StringBuffer pick(String tablecolumn, Collection identifiers) {
		// An empty collection yields the literal FALSE, so the condition matches no row.
		if (identifiers.size() == 0) {
			return new StringBuffer("FALSE");
		}
		if (identifiers.size() == 1) {
			Iterator identifiersIterator = identifiers.iterator();
			// A single element is passed to the single-value form, giving for example id='a' or id
			// IS NULL instead of an IN list.
			return pick(tablecolumn, identifiersIterator.next());
		}
		// The capacity is only a size estimate; the StringBuffer grows if the identifiers are
		// longer.
		StringBuffer idListString = new StringBuffer(tablecolumn.length() + identifiers.size() * 36 + 20);
		idListString.append(tablecolumn).append(" IN (");
		Iterator identifiersIterator = identifiers.iterator();
		// Each element becomes NULL or a quoted, escaped literal, and elements are separated by
		// commas; column id with a and b gives id IN ('a', 'b'). An element of any other type
		// throws IllegalArgumentException partway through the loop.
		while (identifiersIterator.hasNext()) {
			Object identifier = identifiersIterator.next();
			if (identifier == null) {
				idListString.append("NULL");
			}
			else if (identifier instanceof String) {
				idListString.append('\'').append(escapeLiteral((String)identifier)).append('\'');
			}
			else if (identifier instanceof StringBuffer) {
				idListString.append('\'').append(escapeLiteral(identifier.toString())).append('\'');
			}
			else if (identifier instanceof Identifiable) {
				idListString.append('\'').append(escapeLiteral(((Identifiable)identifier).getIdentifier())).append('\'');
			}
			else {
				throw new IllegalArgumentException("Identifier is not of a allowed type. It is " + identifier.getClass().getName());
			}
			if (identifiersIterator.hasNext()) {
				idListString.append(", ");
			}
		}
		idListString.append(")");
		return idListString;
	}

	public static StringBuffer pick(String tablecolumn, Object identifier) {
		// A null identifier maps to IS NULL, because = NULL is never true in SQL.
		if (identifier == null) {
			return new StringBuffer(tablecolumn).append(" IS NULL");
		}
		else if (identifier instanceof String) {
			return new StringBuffer(tablecolumn).append("='").append(escapeLiteral((String)identifier)).append('\'');
		}
		else if (identifier instanceof StringBuffer) {
			return new StringBuffer(tablecolumn).append("='").append(escapeLiteral(((StringBuffer)identifier).toString())).append('\'');
		}
		else if (identifier instanceof Identifiable) {
			return new StringBuffer(tablecolumn).append("='").append(escapeLiteral(((Identifiable)identifier).getIdentifier())).append('\'');
		}
		else if (identifier instanceof Collection) {
			return pick(tablecolumn, (Collection)identifier);
		}
		else {
			throw new IllegalArgumentException("Identifier is not of a allowed type. It is " + identifier.getClass().getName());
		}
	}

	/**
	 * Works like the collection form of pick, but writes each distinct value only once.
	 */
	public static StringBuffer pickDistinct(String tablecolumn, Collection identifiers) {
		if (identifiers.size() == 0) {
			return new StringBuffer("FALSE");
		}
		// The size test counts raw elements, so a collection holding a twice still gets the list
		// form: id IN ('a').
		if (identifiers.size() == 1) {
			Iterator identifiersIterator = identifiers.iterator();
			return pick(tablecolumn, identifiersIterator.next());
		}
		// Seen values are tracked by their string form, so a String and an Identifiable with the
		// same identifier count as one. Null is tracked as well and written only once.
		HashSet identifiersSet = new HashSet();
		StringBuffer idListString = new StringBuffer(tablecolumn.length() + identifiers.size() * 36 + 20);
		idListString.append(tablecolumn).append(" IN (");
		Iterator identifiersIterator = identifiers.iterator();
		boolean alreadyAddedOne = false;
		while (identifiersIterator.hasNext()) {
			Object identifier = identifiersIterator.next();
			if (identifier == null) {
				if (!identifiersSet.contains(null)) {
					identifiersSet.add(null);
					if (alreadyAddedOne == true) {
						idListString.append(", ");
					}
					idListString.append("NULL");
				}
			}
			else {
				String identifierString = null;
				if (identifier instanceof String) {
					identifierString = (String)identifier;
				}
				else if (identifier instanceof StringBuffer) {
					identifierString = identifier.toString();
				}
				else if (identifier instanceof Identifiable) {
					identifierString = ((Identifiable)identifier).getIdentifier();
				}
				else {
					throw new IllegalArgumentException("Identifier is not of a allowed type. It is " + identifier.getClass().getName());
				}
				identifierString = identifierString.intern();
				if (!identifiersSet.contains(identifierString)) {
					identifiersSet.add(identifierString);
					if (alreadyAddedOne == true) {
						idListString.append(", ");
					}
					idListString.append('\'').append(escapeLiteral(identifierString)).append('\'');
				}
			}
			// The first element is always written, so every value written after it needs a leading
			// comma.
			alreadyAddedOne = true;
		}
		idListString.append(")");
		return idListString;
	}

}
