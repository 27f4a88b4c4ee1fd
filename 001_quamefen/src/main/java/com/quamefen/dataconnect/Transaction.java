/*
 * Holds at most one connection, taken lazily from the DatabaseManager, for a unit of work. finish
 * commits and releases it, abort rolls back and releases it as bad, and both clear the field
 * before acting, so even after a failed commit or rollback the next getConnection takes a fresh
 * connection.
 */
package com.quamefen.dataconnect;

import java.sql.Connection;
import java.sql.SQLException;

class Transaction {

    Connection currentConnection;
    DatabaseManager databaseManager;

	Transaction(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    /**
     * The connection is released in finally, so it is handed back even when commit fails, and the
     * failure is rethrown as a TransactionException.
     */
    private void finish(Connection connection) throws TransactionException {
        try {
            connection.commit();
        } catch (SQLException sqlException) {
            throw new TransactionException("Cannot finish connection (cannot commit to database): " + sqlException.getMessage(), sqlException);
        } finally {
            databaseManager.releaseConnection(connection);
        }
    }

    /**
     * After a rollback, successful or not, the connection goes back through releaseBadConnection.
     */
    private void abort(Connection connection) throws TransactionException {
        try {
            connection.rollback();
        } catch (SQLException sqlException) {
            throw new TransactionException("Cannot finish connection (cannot rollback from database): " + sqlException.getMessage(), sqlException);
        } finally {
            databaseManager.releaseBadConnection(connection);
        }
    }

    /**
     * Does nothing when no connection has been taken.
     */
    void finish() throws TransactionException {
        if (currentConnection != null) {
            Connection connection = currentConnection;
            currentConnection = null;
            finish(connection);
        }
    }

    void abort() throws TransactionException {
        if (currentConnection != null) {
            Connection connection = currentConnection;
            currentConnection = null;
            abort(connection);
        }
    }

    /**
     * Reuses the same connection until finish, abort or refreshConnection clears it.
     */
    Connection getConnection() throws TransactionException {
        try {
            if (currentConnection == null) {
                currentConnection = databaseManager.provideConnection();
            }
            return currentConnection;
        } catch (SQLException sqlException) {
            throw new TransactionException("Cannot get connection (cannot connect to database): " + sqlException.getMessage(), sqlException);
        }
    }

    /**
     * Requires a connection already taken; if no tested connection can be obtained, the field
     * stays null and the old connection is already released.
     */
    void refreshConnection() throws TransactionException {
        if (currentConnection == null) {
            throw new TransactionException("Connection not started");
        }
        databaseManager.releaseBadConnection(currentConnection);
        currentConnection = null;
        try {
            currentConnection = databaseManager.provideTestedConnection();
        } catch (SQLException sqlException) {
            throw new TransactionException("Cannot refresh connection (cannot connect to database): " + sqlException.getMessage(), sqlException);
        }
    }

}
