package com.quamefen.interpartsserver3;

import com.quamefen.dataconnect.DatabaseManager;
import com.quamefen.dataconnect.ParameterContainer;
import com.quamefen.dataconnect.ResultSetRowContainer;
import com.quamefen.dataconnect.Row;
import com.quamefen.dataconnect.RowContainer;
import com.quamefen.dataconnect.Template;
import com.quamefen.util.Configurator;

import javax.servlet.http.HttpServletRequest;

/**
 * A database Note storage provides the functionality to store/retrieve/remove
 * Note records using a DatabaseManager obtained from the InterpartsServer.
 * 
 */
public class DatabaseNoteStorage implements NoteStorage {
	private DatabaseManager m_databaseManager;
	
	private String m_noteQueryRetrieve;
	private String m_noteQueryStore;
	private String m_noteQueryRemove;
	private boolean m_noteStoreWithRetrieve;
	
	private Configurator m_configurator;
	
	/**
	 * Constructs a DatabaseNoteStorage object.
	 */
	public DatabaseNoteStorage(InterpartsServer interpartsServer) {
		// Query texts and flags are read once here, so the storage keeps the values the server had
		// at construction.
		m_databaseManager = interpartsServer.getDatabaseManager();
		
		m_noteQueryRetrieve = interpartsServer.m_noteQueryRetrieve;
		m_noteQueryStore = interpartsServer.m_noteQueryStore;
		m_noteQueryRemove = interpartsServer.m_noteQueryRemove;
		m_noteStoreWithRetrieve = interpartsServer.m_noteStoreWithRetrieve;
		m_configurator = interpartsServer.m_configurator;
	}

	/**
	 * Returns a Note built from the first row of the container, or the empty
	 * Note when the container has no rows.
	 */
	private Note getNoteFromRowContainer(RowContainer rowContainer) {
		// Callers get the empty Note, never null, when no row matches.
		Note note = Note.EMPTY_FILE_NOTE;
		
		if (!rowContainer.isEmpty()) {
			// Only the first row is used; any further rows are ignored.
			Row row = rowContainer.nextRow();
			
			note = new Note(row);
		}
		
		return note;
	}

	/**
	 * Performs a retrieve query on the database to obtain a Note row. If a row
	 * is found it is translated into a Note object, otherwise an empty Note
	 * object is returned.
	 */
	public Note retrieveNote(HttpServletRequest httpServletRequest) {
		ParameterContainer parameterContainer = new ParameterContainer(httpServletRequest, m_configurator);
		Template template = new Template(m_noteQueryRetrieve, parameterContainer);
		RowContainer rowContainer = new ResultSetRowContainer(m_databaseManager, template);	
		
		return getNoteFromRowContainer(rowContainer);
	}

	/*
	 * Enters a Note record in the database using the instruction in the template.
	 * Depending on configuration either a lookup operation will be started to
	 * retrieve the Note just entered or will be retrieved as part of the
	 * store operation.
	 */
	public Note storeNote(HttpServletRequest httpServletRequest) {
		ParameterContainer parameterContainer = new ParameterContainer(httpServletRequest, m_configurator);
		Template storeTemplate = new Template(m_noteQueryStore, parameterContainer);
		RowContainer rowContainer = new ResultSetRowContainer(m_databaseManager, storeTemplate);	
		
		// When the store query does not return the stored row, a separate retrieve runs with the
		// same parameter container, so it sees the same request parameters as the store.
		if (!m_noteStoreWithRetrieve) {
			Template retrieveTemplate = new Template(m_noteQueryRetrieve, parameterContainer);
		
			rowContainer = new ResultSetRowContainer(m_databaseManager, retrieveTemplate);	
		}
		
		return getNoteFromRowContainer(rowContainer);
	}

	/*
	 * Performs the remove query on the database and returns the Note built
	 * from the resulting row, if any.
	 */
	public Note removeNote(HttpServletRequest httpServletRequest) {
		ParameterContainer parameterContainer = new ParameterContainer(httpServletRequest, m_configurator);
		Template template = new Template(m_noteQueryRemove, parameterContainer);
		RowContainer rowContainer = new ResultSetRowContainer(m_databaseManager, template);	
		
		return getNoteFromRowContainer(rowContainer);
	}

	/**
	 * Not implemented in this storage type.
	 */
	public FileNote getFileNoteByIdNote(String idNote) {
		// Always null here; DeviceResponder treats null as "no stored note" and keeps the row's
		// id_note.
		return null;
	}
	
	/**
	 * Not implemented in this storage type.
	 */
	public FileNote getFileNoteByIdObject(String idObject) {
		return null;
	}
}
