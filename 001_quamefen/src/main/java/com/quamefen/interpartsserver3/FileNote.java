/*
 * Keeps one note as an XML file named after its note id and reads the file only when the row is
 * first needed. A note built from a file takes its ids from the file name and leaves the row
 * unread until getRow. A note built from a Row writes its file at once, and setRow rewrites it.
 * validateIds runs before every write and after every read. It raises a RuntimeException when an
 * id contains a path separator or when the id pair does not match.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.dataconnect.Row;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;

public class FileNote extends Note {

  private static final Logger logger = Logger.getLogger(FileNote.class);

  private File m_file;

  protected void validateIds() {
    // IDs must not contain path separators and id_note must be "note_" followed by id_object.
    if (m_idNote == null || m_idObject == null) {
      throw new RuntimeException("Invalid IDs for note.");
    }
    if (m_idNote.indexOf('/') != -1 || m_idNote.indexOf('\\') != -1) {
      throw new RuntimeException("Invalid IDs for note.");
    }
    if (m_idObject.indexOf('/') != -1 || m_idObject.indexOf('\\') != -1) {
      throw new RuntimeException("Invalid IDs for note.");
    }
    if (!m_idNote.equals("note_" + m_idObject)) {
      throw new RuntimeException("Invalid IDs for note.");
    }
  }

  /**
   * Only the file name is examined here. For "note_42.xml", m_idNote becomes "note_42" and
   * m_idObject becomes "42".
   */
  FileNote(File noteFile) {
    m_file = noteFile;
    String fileName = m_file.getName();
    if (!fileName.startsWith("note_") || !fileName.endsWith(".xml")) {
      throw new RuntimeException("Invalid file name for note: " + fileName);
    }
    m_idNote = fileName.substring(0, fileName.length() - ".xml".length());
    m_idObject = m_idNote.substring("note_".length());
    validateIds();
  }

  FileNote(Row row, File notesDirectory) {
    super(row);
    // The file name comes from the m_idNote that super(row) left. persist writes the file before
    // the constructor returns, or throws if the ids fail validateIds.
    m_file = new File(notesDirectory, m_idNote + ".xml");
    persist();
  }

  File getFile() {
    return m_file;
  }

  /**
   * @see Note#getRow()
   */
  public Row getRow() {
    if (m_row == null) {
      materialize();
    }
    return super.getRow();
  }

  /**
   * @see Note#setRow
   */
  void setRow(Row row) {
    super.setRow(row);
    persist();
  }

  private void materialize() {
    try {
      // This is assigned before reading, so a failed parse still leaves a non-null row. Because of
      // that, getRow does not call materialize again after the first attempt.
      m_row = EMPTY_ROW;
      if (m_file != null) {
        FileInputStream fileInputStream = new FileInputStream(m_file);
        try {
          parseXML(fileInputStream);
        } finally {
          fileInputStream.close();
        }
      }
    } catch (IOException ioException) {
      logger.error("Cannot read file " + m_file);
    } catch (DocumentException documentException) {
      logger.error("Incorrect format of note.");
    } catch (RuntimeException runtimeException) {
      logger.error("Incorrect format of note.");
    }
    // Checks whatever ids the parse left, so an unmatched pair read from the file throws here.
    validateIds();
  }

  private void persist() {
    // Runs before opening the stream, so invalid ids never create or overwrite a file.
    validateIds();
    try {
      if (m_file != null) {
        FileOutputStream fileOutputStream = new FileOutputStream(m_file);
        try {
          buildXML(fileOutputStream);
        } finally {
          fileOutputStream.close();
        }
      }
    } catch (IOException ioException) {
      // write errors are ignored
    }
  }

}
