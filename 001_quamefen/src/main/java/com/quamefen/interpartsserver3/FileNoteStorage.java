/*
 * Serves notes to HTTP requests from a directory of XML files and keeps every loaded FileNote in
 * two Hashtables, keyed by note id and by object id. Each create, modify or delete must update
 * both maps together. A request is resolved by id_note first and then by id_object. storeNote
 * turns all request parameters into a Row and either creates a note or rewrites the found one.
 * removeNote deletes the file and both map entries. Both end with retrieveNote, so they return the
 * note as it now stands, or EMPTY_FILE_NOTE.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.dataconnect.ListRowContainer;
import com.quamefen.dataconnect.Row;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public class FileNoteStorage implements NoteStorage {

  private File m_notesDirectory;

  // write through fileNote-objects are cached in memory
  private Hashtable m_fileNoteMapByIdNote = new Hashtable();
  private Hashtable m_fileNoteMapByIdObject = new Hashtable();

  /**
   * The five search modes for findFileNotes. SET matches any note whose field exists and is not
   * null, whatever searchValue is.
   */
  public static final int SET = 0;

  public static final int EXACT = 1;

  public static final int EXACT_IGNORECASE = 2;

  public static final int SUBSTRING = 3;

  public static final int SUBSTRING_IGNORECASE = 4;

  public FileNoteStorage(File notesDirectory) {
    super();
    m_notesDirectory = notesDirectory;
    if (!m_notesDirectory.isDirectory()) {
      m_notesDirectory.mkdirs();
    }
    // Any .xml file whose name does not follow note_<id>.xml makes the FileNote constructor throw,
    // and that exception leaves this constructor.
    File[] files = m_notesDirectory.listFiles(
      new FilenameFilter()
      {
        public boolean accept(File dir, String name) {
          if (name.endsWith(".xml")) {
            return true;
          } else {
            return false;
          }
        }
      });
    for (int filesIndex = 0; filesIndex < files.length; filesIndex++) {
      FileNote fileNote = new FileNote(files[filesIndex]);
      m_fileNoteMapByIdNote.put(fileNote.getIdNote(), fileNote);
      m_fileNoteMapByIdObject.put(fileNote.getIdObject(), fileNote);
    }
  }

  public FileNote getFileNoteByIdNote(String idNote) {
    if (idNote != null) {
      return (FileNote) m_fileNoteMapByIdNote.get(idNote);
    } else {
      return null;
    }
  }

  public FileNote getFileNoteByIdObject(String idObject) {
    if (idObject != null) {
      return (FileNote) m_fileNoteMapByIdObject.get(idObject);
    } else {
      return null;
    }
  }

  private FileNote createFileNote(Row row) {
    FileNote fileNote = new FileNote(row, m_notesDirectory);
    m_fileNoteMapByIdNote.put(fileNote.getIdNote(), fileNote);
    m_fileNoteMapByIdObject.put(fileNote.getIdObject(), fileNote);
    return fileNote;
  }

  private void deleteFileNoteByIdNote(String idNote) {
    FileNote fileNote = (FileNote) m_fileNoteMapByIdNote.get(idNote);
    m_fileNoteMapByIdNote.remove(fileNote.getIdNote());
    m_fileNoteMapByIdObject.remove(fileNote.getIdObject());
    File file = fileNote.getFile();
    file.delete();
  }

  private void deleteFileNoteByIdObject(String idObject) {
    FileNote fileNote = (FileNote) m_fileNoteMapByIdObject.get(idObject);
    m_fileNoteMapByIdNote.remove(fileNote.getIdNote());
    m_fileNoteMapByIdObject.remove(fileNote.getIdObject());
    File file = fileNote.getFile();
    file.delete();
  }

  private FileNote modifyFileNoteByIdNote(String idNote, Row row) {
    FileNote fileNote = (FileNote) m_fileNoteMapByIdNote.get(idNote);
    // The old object-id key is removed first because the new row may carry a different id_object.
    // The note is then re-added under whatever id it reports after setRow.
    m_fileNoteMapByIdObject.remove(fileNote.getIdObject());
    // persist inside setRow validates the ids and throws if the new row breaks the "note_" +
    // id_object rule. The object-id entry has already been removed by then.
    fileNote.setRow(row);
    if (fileNote.getIdObject() != null) {
      m_fileNoteMapByIdObject.put(fileNote.getIdObject(), fileNote);
    }
    return fileNote;
  }

  private FileNote modifyFileNoteByIdObject(String idObject, Row row) {
    FileNote fileNote = (FileNote) m_fileNoteMapByIdObject.get(idObject);
    fileNote.setRow(row);
    return fileNote;
  }

  /**
   * Each getRow reads a note's file on first access, so the first search over many notes touches
   * the disk. For example, the value "Hello World" matches "world" under SUBSTRING_IGNORECASE but
   * not under SUBSTRING.
   */
  private ArrayList findFileNotes(String fieldName, String searchValue, int searchMode) {
    ArrayList result = new ArrayList();
    Iterator fileNoteMapByIdNoteKeysIterator = m_fileNoteMapByIdNote.keySet().iterator();
    while (fileNoteMapByIdNoteKeysIterator.hasNext()) {
      String idNote = (String) fileNoteMapByIdNoteKeysIterator.next();
      FileNote fileNote = (FileNote) m_fileNoteMapByIdNote.get(idNote);
      Row row = fileNote.getRow();
      // Notes that lack the field, or hold null for it, never match, even in SET mode.
      if (row.getFieldNameIndex(fieldName) == -1)
        continue;
      String value = row.getString(fieldName);
      if (value == null) {
        continue;
      }
      if (searchMode == SET) {
        result.add(fileNote);
      } else if (searchMode == EXACT) {
        if (value.equals(searchValue)) {
          result.add(fileNote);
        }
      } else if (searchMode == EXACT_IGNORECASE) {
        if (value.toLowerCase().equals(searchValue.toLowerCase())) {
          result.add(fileNote);
        }
      } else if (searchMode == SUBSTRING) {
        if (value.indexOf(searchValue) != -1) {
          result.add(fileNote);
        }
      } else if (searchMode == SUBSTRING_IGNORECASE) {
        if (value.toLowerCase().indexOf(searchValue.toLowerCase()) != -1) {
          result.add(fileNote);
        }
      }
    }
    return result;
  }

  private Note getFileNoteFromRequest(HttpServletRequest httpServletRequest) {
    String idNote = httpServletRequest.getParameter("id_note");
    String idObject = httpServletRequest.getParameter("id_object");
    // id_note wins when both parameters are given. An absent parameter arrives as null, and the
    // lookup methods return null for it.
    Note fileNote = getFileNoteByIdNote(idNote);
    if (fileNote == null) {
      fileNote = getFileNoteByIdObject(idObject);
    }
    return fileNote;
  }

  /**
   * @see NoteStorage
   */
  public Note retrieveNote(HttpServletRequest httpServletRequest) {
    Note fileNote = getFileNoteFromRequest(httpServletRequest);
    if (fileNote != null) {
      return fileNote;
    } else {
      // Callers always get a Note back rather than null.
      return Note.EMPTY_FILE_NOTE;
    }
  }

  /**
   * @see NoteStorage
   */
  public Note storeNote(HttpServletRequest httpServletRequest) {
    Note fileNote = getFileNoteFromRequest(httpServletRequest);

    Enumeration parameterNamesEnumeration = httpServletRequest.getParameterNames();
    ArrayList fieldNameList = new ArrayList();
    ArrayList valuesList = new ArrayList();
    while (parameterNamesEnumeration.hasMoreElements()) {
      String fieldName = (String) parameterNamesEnumeration.nextElement();
      // getParameter yields only the first value of a repeated parameter. The ids are stored as
      // fields too; for example, id_object=42&text=hi gives the fields [id_object, text] with the
      // values ["42", "hi"].
      String value = httpServletRequest.getParameter(fieldName);
      fieldNameList.add(fieldName);
      valuesList.add(value);
    }
    String[] fieldNames = (String[]) fieldNameList.toArray(new String[fieldNameList.size()]);
    String[] values = (String[]) valuesList.toArray(new String[fieldNames.length]);
    ListRowContainer listRowContainer = new ListRowContainer(fieldNames);
    Row row = new Row(listRowContainer, values);

    if (fileNote == null) {
      // The FileNote constructor writes and validates before the maps are touched, so a row with
      // invalid ids throws and leaves the storage unchanged.
      createFileNote(row);
    } else {
      modifyFileNoteByIdNote(fileNote.getIdNote(), row);
    }

    // The lookup is repeated against the updated maps, so the caller sees the note as stored.
    return retrieveNote(httpServletRequest);
  }

  /**
   * @see NoteStorage
   */
  public Note removeNote(HttpServletRequest httpServletRequest) {
    Note fileNote = getFileNoteFromRequest(httpServletRequest);
    if (fileNote != null) {
      deleteFileNoteByIdNote(fileNote.getIdNote());
    }

    return retrieveNote(httpServletRequest);
  }

}
