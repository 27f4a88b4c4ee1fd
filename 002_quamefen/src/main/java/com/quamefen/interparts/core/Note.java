/*
 * Holds one note's text, title, note ID and object ID and tells registered NoteListener objects,
 * in registration order, when text or title actually changes or when deleteNote is called. Setting
 * the IDs notifies nobody, and deleteNote only fires the event while the fields stay as they are.
 */
package com.quamefen.interparts.core;

import java.util.Enumeration;
import java.util.Vector;

public class Note 
{
	String text = null;
	String title = null;
	String noteID = null;	
	String objectID = null;
	
	public Note(String text, String title, String noteID, String objectID)
	{
		this.text = text;
		this.title = title;
		this.noteID = noteID;
		this.objectID = objectID;
	}
	
	public String getText()
	{
		return text;
	}
	public void setText(String newText)
	{
		// Fires only on a real change: a non-null old value that differs, or a null old value
		// replaced by a non-null one, so setting the same text twice notifies once.
		if ((
			text != null && !(text.equals(newText)))
			||
			(
			text == null && text!=newText))
		{
			text = newText;
			fireNoteChangedEvent();
		}
	}
	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(String newTitle)
	{
		if ((
			title != null && !(title.equals(newTitle)))
			||
			(
			title == null && title!=newTitle))
		{
			title = newTitle;
			fireNoteChangedEvent();
		}
	}
	
	public void deleteNote()
	{
		fireNoteDeletedEvent();
	}

	public String getID() {
		return noteID;
	}
	
	public void setID(String newID) {
		noteID = newID;
	}
	
	public String getObjectID() 
	{
		return objectID;
	}
	
	public void setObjectID(String objectID) 
	{
		this.objectID = objectID;
	}
	
	private Vector noteListeners = new Vector(2, 2);
	
	public void addNoteListener(NoteListener l) {
		noteListeners.addElement(l);
	}
	
	public void removeNoteListener(NoteListener l) {
		noteListeners.removeElement(l);
	}
	
	private void fireNoteChangedEvent() 
	{
		Enumeration e = noteListeners.elements();
		while (e.hasMoreElements()) {
			((NoteListener)e.nextElement()).noteChanged(this);
		}
	}
	
	private void fireNoteDeletedEvent() 
	{
		Enumeration e = noteListeners.elements();
		while (e.hasMoreElements()) {
			((NoteListener)e.nextElement()).noteDeleted(this);
		}
	}
	
	
}
