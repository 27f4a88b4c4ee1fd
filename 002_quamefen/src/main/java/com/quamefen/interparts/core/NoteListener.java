package com.quamefen.interparts.core;

/**
 * Gets informed when a note is deleted or changed
 */
public interface NoteListener 
{
	/**
	 * Fired when the note has been changed (not deleted)
	 * @param n Note that has been changed
	 */
	public void noteChanged(Note n);
	

	/**
	 * Fired when the note has been deleted
	 * @param n Note that has been deleted
	 */
	public void noteDeleted(Note n);
}
