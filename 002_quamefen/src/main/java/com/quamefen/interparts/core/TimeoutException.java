package com.quamefen.interparts.core;

/**
 * Thrown when a read does not finish within its time.
 */
public class TimeoutException extends Exception {

	private long timeoutMillis;

	public TimeoutException(String message, long timeoutMillis) {
		super(message);
		this.timeoutMillis = timeoutMillis;
	}
}
