package com.quamefen.interpartsserver3;

/**
 * Signals that no server is available where one is expected.
 */
public class NoServerException extends Exception
    {
    /**
     * Package-private, so only classes in this package can raise it.
     */
    NoServerException(String str) 
	    {
	    super(str);
	    }
    }
