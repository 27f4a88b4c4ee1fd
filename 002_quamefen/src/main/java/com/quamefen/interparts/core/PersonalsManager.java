/*
 * Builds request URLs for reading, deleting and writing notes by filling placeholders in
 * configured URL templates, resolves them against documentBase and sends them through
 * NoteReader.readNote, whose parsed XML response is the reply. A null template disables that
 * operation: the getters report this, and the method throws a RuntimeException. Each request is
 * repeated once if it fails with an IOException.
 */
package com.quamefen.interparts.core;

import com.quamefen.util.Toolbox;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 *   Talks to the server program that provides 'personal' information (notes).
 *   
 *   The server URLs contain placeholders that are replaced by the escaped note id, object id,
 *   text and title before the request is made.
 */
public class PersonalsManager
{
	private String readNotesURL = null;
	private String deleteNotesURL = null;
	private String writeNotesURL = null;
	private URL documentBase = null;
		
	public void setReadNotesURL(String baseURL) {readNotesURL = baseURL;}
	public void setDeleteNotesURL(String baseURL) {deleteNotesURL = baseURL;}
	public void setWriteNotesURL(String baseURL) {writeNotesURL = baseURL;}
	/**
	 * Editing is available once a write template is set, reading once a read template is set.
	 */
	public boolean getNotesEditable() { return writeNotesURL != null; }
	public boolean getNotesEnabled() { return readNotesURL != null; }

	/**
	 * The placeholder tokens are public, so callers may change them before building requests.
	 */
	public String objectIDPlaceholder = "$ObjectID$";
	public String noteIDPlaceholder = "$NoteID$";
	public String noteTextVar = "$Text$";
	public String noteTitleVar = "$Title$";

	public PersonalsManager(URL documentBase) {this.documentBase = documentBase;}


	public Note readNote(String notesID, String objectID) throws MalformedURLException, Exception 
	{
		if (this.readNotesURL == null) throw new RuntimeException("Reading notes not possible - no server URL specified.");
		// Example: template "notes?id=$NoteID$&obj=$ObjectID$" with IDs that need no escaping, 5
		// and A7, becomes "notes?id=5&obj=A7".
		String url = Toolbox.replace(this.readNotesURL, noteIDPlaceholder, Toolbox.qsEscape(notesID));
		url = Toolbox.replace(url, objectIDPlaceholder, Toolbox.qsEscape(objectID));
		// A relative template is resolved against documentBase; an absolute one is used as it is.
		try{return NoteReader.readNote(new URL(this.documentBase, url));}
		catch(IOException ioe){
		    System.out.println("Error reading note \""+url+"\" - retrying once");
		    return NoteReader.readNote(new URL(this.documentBase, url));
		}
	}

	public void deleteNote(String notesID, String objectID) throws MalformedURLException, Exception 
	{
		if (this.deleteNotesURL == null) throw new RuntimeException("Deleting notes not possible - no server URL specified.");
		String url = Toolbox.replace(this.deleteNotesURL, noteIDPlaceholder, Toolbox.qsEscape(notesID));
		url = Toolbox.replace(url, objectIDPlaceholder, Toolbox.qsEscape(objectID));
		// Deletion is a request whose response is parsed like a note and then discarded; only
		// success or an exception matters.
		try{NoteReader.readNote(new URL(this.documentBase, url));}
		catch(IOException ioe){
		    System.out.println("Error deleting note \""+url+"\" - retrying once");
		    NoteReader.readNote(new URL(this.documentBase, url));
		}
	}

	public String writeNote(Note note) throws MalformedURLException, Exception 
	{
		if (this.writeNotesURL == null) throw new RuntimeException("Writing notes not possible - no server URL specified.");
		String url = Toolbox.replace(this.writeNotesURL, objectIDPlaceholder, Toolbox.qsEscape(note.getObjectID()));
		// A new note has no ID yet, so the placeholder becomes empty and the ID parsed from the
		// reply is returned to the caller.
		url = Toolbox.replace(url, noteIDPlaceholder, note.getID() != null ? Toolbox.qsEscape(note.getID()) : "");
		// Text and title are escaped with qsEscapeUTF8, while the IDs use qsEscape.
		url = Toolbox.replace(url, noteTextVar, Toolbox.qsEscapeUTF8(note.getText()));
		url = Toolbox.replace(url, noteTitleVar, Toolbox.qsEscapeUTF8(note.getTitle()));
		Note result = null;
		
		try{
		    result = NoteReader.readNote(new URL(this.documentBase, url));
		    return result.getID();
		}catch(IOException ioe){
		    System.out.println("Error writing note \""+url+"\" - retrying once");
		    result = NoteReader.readNote(new URL(this.documentBase, url));
			return result.getID();
		}
	}
	
	public String addToFavorites(String label, String id)
	{
		throw new IllegalArgumentException("addToFavorites not implemented");
	}
	
	
}
