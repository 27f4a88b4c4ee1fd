package com.quamefen.util;

/**
 * A RuntimeException that carries the Throwable that caused it.
 */
public class ChainedRuntimeException extends RuntimeException {

	/** The cause, readable by subclasses. */
	protected Throwable cause;

	public ChainedRuntimeException(String reason) {
		super(reason);
	}

	public ChainedRuntimeException(String reason, Throwable cause) {
		super(reason, cause);
		this.cause = cause;
	}

	public String toString() {
		String result = super.toString();
		if (cause != null) {
			result += " caused by " + cause;
		}
		return result;
	}
}
