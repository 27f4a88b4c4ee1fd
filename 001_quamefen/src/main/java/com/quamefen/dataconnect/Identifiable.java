package com.quamefen.dataconnect;

/**
 * Interface Identifiable<br><br>
 * implemented by objects that have an identifier.
 */

public interface Identifiable {

	/**
	 * Returns the identifier.
	 *
	 *@return the identifier
	 */
	public String getIdentifier();

}
