package com.quamefen.dataconnect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Class DerbyProcedures<br><br>
 * implementation of Apache Derby stored procedures.
 */
public class DerbyProcedures {

	/**
	 * Procedure storeNote<br>
	 * Stores a note (text field).
	 * Variable idNote may be empty:
	 * set note_ + idObject if field is empty.
	 */
	public static void storeNote(String idNote,
	                                            String idObject,
	                                            String fieldTitle,
	                                            String fieldContent)
	                                            throws SQLException {
		String newIdNote;
		if ((idNote == null) || (idNote.equals(""))) {
			// Example: idObject x7 with no idNote gives note_x7. A null idObject gives note_null.
			newIdNote = "note_" + idObject;
		} else {
			newIdNote = idNote;
		}

		// Derby's default connection runs inside the calling SQL statement's context.
		Connection connection =
			DriverManager.getConnection("jdbc:default:connection");

		// Deleting the id first and then inserting stores at most one row per id_note written
		// here. A second call replaces the first note.
		PreparedStatement preparedStatementDeleteNotes =
			connection.prepareStatement(
				"DELETE FROM iparts_notes WHERE iparts_notes.id_note = ?");
		preparedStatementDeleteNotes.setString(1, newIdNote);
		// Execute delete notes.
		preparedStatementDeleteNotes.executeUpdate();
		preparedStatementDeleteNotes.close();

		PreparedStatement preparedStatementInsertNotes =
			connection.prepareStatement(
				"INSERT INTO iparts_notes (id_note, id_object, field_title, field_content)"
					+ " VALUES (?, ?, ?, ?)");
		preparedStatementInsertNotes.setString(1, newIdNote);
		preparedStatementInsertNotes.setString(2, idObject);
		preparedStatementInsertNotes.setString(3, fieldTitle);
		preparedStatementInsertNotes.setString(4, fieldContent);
		// Execute and close insert notes.
		preparedStatementInsertNotes.executeUpdate();
		preparedStatementInsertNotes.close();
 		connection.close();
	}

}
