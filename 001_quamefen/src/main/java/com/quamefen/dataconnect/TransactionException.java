/*
 * Extends ChainedRuntimeException so that toString also reports the SQL error code and SQL state
 * of an SQLException cause and of the exceptions chained after it through getNextException.
 */
package com.quamefen.dataconnect;

import com.quamefen.util.ChainedRuntimeException;

import java.sql.SQLException;

public class TransactionException extends ChainedRuntimeException {

    /**
     * Caps the SQLException chain walk at five links.
     */
    private static final int MAX_DEPTH = 5;

	TransactionException(String reason, Throwable cause) {
        super(reason, cause);
	}

	TransactionException(String reason) {
        super(reason);
	}

	/**
	 * For a cause SQLException with one next exception, it appends the cause's code and state,
	 * then the next exception's toString in brackets, and then that exception's code and state if
	 * it is also an SQLException; the walk stops at the first non-SQL cause.
	 */
	public String toString() {
        String result = super.toString();
        int depth = 0;
        Throwable sqlCause = super.cause;
        while (depth < MAX_DEPTH && sqlCause != null) {
            if (sqlCause instanceof SQLException) {
                SQLException sqlException = (SQLException)sqlCause;
                result += " with SQL Exception Error Code: " + sqlException.getErrorCode() + " SQL State: " + sqlException.getSQLState();
                sqlCause = sqlException.getNextException();
                if (sqlCause != null) {
                    result += " [" +  sqlCause.toString() + "]";
                }
                depth++;
            } else {
                break;
            }
        }
        return result;
    }

}
