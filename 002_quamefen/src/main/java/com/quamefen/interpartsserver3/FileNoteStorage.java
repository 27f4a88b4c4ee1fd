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

/*
 * An object of this class maintains FileNote objects
 * corresponding to the .xml-files located in a certain
 * directy.
 */
public class FileNoteStorage implements NoteStorage {
    // Name of the directory in which the .xml-files are located.
    private File m_notesDirectory;
    // A Hashtable to find a FileNote by Id_Note.
    private Hashtable m_fileNoteMapByIdNote = new Hashtable();
    // A Hashtable to find a FileNote by Id_Object.
    private Hashtable m_fileNoteMapByIdObject = new Hashtable();
    
    /*
     * Constants to be used in findFileNotes (private)
     * as a "searchMode".
     */
    public static final int SET = 0;
    public static final int EXACT = 1;
    public static final int EXACT_IGNORECASE = 2;
    public static final int SUBSTRING = 3;
    public static final int SUBSTRING_IGNORECASE = 4;
    
    /*
     * Constructor.
     * Walks through the m_notesDirectory constructing
     * a FileNote object from each .xml-file in it.
     */
    public FileNoteStorage(File notesDirectory) {
        // Initialize the directory to be used,
        m_notesDirectory = notesDirectory;
        // and create it if necessary.
        if (!m_notesDirectory.isDirectory()) {
            m_notesDirectory.mkdirs();            
        }
        // Create a filter that only selects the .xml-files in the directory.
        FilenameFilter filenameFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.endsWith(".xml")) {
                    return true;
                }
                return false;
            }
        };
        // Get an array of .xml-files.
        File[] files = m_notesDirectory.listFiles(filenameFilter);
        /*
         * For each file in the array, construct a FileNote object
         * using the file.
         */
        for (int filesIndex = 0; filesIndex < files.length; filesIndex++) {
            FileNote fileNote = new FileNote(files[filesIndex]);
            // Store it in a Hashtable for finding it by Id_Note;
            m_fileNoteMapByIdNote.put(fileNote.getIdNote(), fileNote);
            // and also store it in a Hashtable for finding by Id_Object.
            m_fileNoteMapByIdObject.put(fileNote.getIdObject(), fileNote);
        }
    }
    
    /*
     * Get the FileNote corresponding to the given Id_Note, or null
     * if it doesn't exist.
     */
    public FileNote getFileNoteByIdNote(String idNote) {
        if (idNote != null) {
            return (FileNote) m_fileNoteMapByIdNote.get(idNote);
        } else {
            return null;
        }
    }
    
    /*
     * Get the FileNote corresponding to the given Id_Object, or null
     * if it doesn't exist.
     */
    public FileNote getFileNoteByIdObject(String idObject) {
        if (idObject != null) {
            return (FileNote) m_fileNoteMapByIdObject.get(idObject);
        } else {
            return null;
        }
    }
    
    /*
     * Construct a new FileNote object from the given row.
     * The result is stored under Id_Note and Id_Object.
     */
    private FileNote createFileNote(Row row) {
        FileNote fileNote = new FileNote(row, m_notesDirectory);
        // Store it in a Hashtable for finding it by Id_Note;
        m_fileNoteMapByIdNote.put(fileNote.getIdNote(), fileNote);
        // and also store it in a Hashtable for finding by Id_Object.
        m_fileNoteMapByIdObject.put(fileNote.getIdObject(), fileNote);
        // Finally return the FileNote.
        return fileNote;
    }
    
    /*
     * Delete the FileNote belonging to the given Id_Note
     * from the Hashtables as well as the .xml-file if it exists.
     */
    private void deleteFileNoteByIdNote(String idNote) {
        FileNote fileNote = (FileNote) m_fileNoteMapByIdNote.get(idNote);
        m_fileNoteMapByIdNote.remove(fileNote.getIdNote());
        m_fileNoteMapByIdObject.remove(fileNote.getIdObject());
        File file = fileNote.getFile();
        file.delete();
    }
    
    // Same but for Id_Object.
    private void deleteFileNoteByIdObject(String idObject) {
        FileNote fileNote = (FileNote) m_fileNoteMapByIdObject.get(idObject);
        m_fileNoteMapByIdNote.remove(fileNote.getIdNote());
        m_fileNoteMapByIdObject.remove(fileNote.getIdObject());
        File file = fileNote.getFile();
        file.delete();
    }
    
    /*
     * Modify the FileNote belonging to the given Id_Note.
     * The new version is represented by the given row.
     */
    private FileNote modifyFileNoteByIdNote(String idNote, Row row) {
        FileNote fileNote = (FileNote) m_fileNoteMapByIdNote.get(idNote);
        m_fileNoteMapByIdObject.remove(fileNote.getIdObject());
        fileNote.setRow(row);
        if (fileNote.getIdObject() != null) {
            m_fileNoteMapByIdObject.put(fileNote.getIdObject(), fileNote);
        }
        return fileNote;
    }
    
    // Same but for Id_Object.
    private FileNote modifyFileNoteByIdObject(String idObject, Row row) {
        FileNote fileNote = (FileNote) m_fileNoteMapByIdObject.get(idObject);
        fileNote.setRow(row);
        return fileNote;
    }
    
    /*
     * Retrieve a set of FileNote objects satisfying the search condition
     * of field fieldName having value searchValue according to searchMode.
     */
    private ArrayList findFileNotes(String fieldName, String searchValue, int searchMode) {
        // Construct an array to store the results.
        ArrayList result = new ArrayList();
        // Walk through the hashtable of FileNote's.
        Iterator fileNoteMapByIdNoteKeysIterator = m_fileNoteMapByIdNote.keySet().iterator();
        while (fileNoteMapByIdNoteKeysIterator.hasNext()) {
            // Get a FileNote.
            String idNote = (String) fileNoteMapByIdNoteKeysIterator.next();
            FileNote fileNote = (FileNote) m_fileNoteMapByIdNote.get(idNote);
            Row row = fileNote.getRow();
            // Check whether the FileNote contains the field searched for.
            if (row.getFieldNameIndex(fieldName) != -1) {
                String value = row.getString(fieldName);
                // Check whether the value is set.
                if (value != null) {
                    // Check whether the FileNote should be added to the results.
                    if (searchMode == FileNoteStorage.SET) {
                        // If the value is set then a match is found.
                        result.add(fileNote);
                    } else if (searchMode == FileNoteStorage.EXACT) {
                        // If the value equals the searchValue then a match is found.
                        if (value.equals(searchValue)) {
                            result.add(fileNote);
                        }
                    } else if (searchMode == FileNoteStorage.EXACT_IGNORECASE) {
                        // If the value equals the searchValue (case-insensitive)
                        // then a match is found.
                        if (value.toLowerCase().equals(searchValue.toLowerCase())) {
                            result.add(fileNote);
                        }
                    } else if (searchMode == FileNoteStorage.SUBSTRING) {
                        // If the searchValue is a substring of the value
                        // then a match is found.
                        if (value.indexOf(searchValue) != -1) {
                            result.add(fileNote);
                        }
                    } else if (searchMode == FileNoteStorage.SUBSTRING_IGNORECASE) {
                        // If the searchValue is a substring of the value (case-insensitive)
                        // then a match is found.
                        if (value.toLowerCase().indexOf(searchValue.toLowerCase()) != -1) {
                            result.add(fileNote);
                        }
                    }
                }
            }
        }
        // Return the result.
        return result;
    }
    
    private Note getFileNoteFromRequest(HttpServletRequest httpServletRequest) {
        // Get the id_note from the httpServletRequest.
        String idNote = httpServletRequest.getParameter("id_note");
        // Get the id_object from the httpServletRequest.
        String idObject = httpServletRequest.getParameter("id_object");
        // Retrieve the note belonging to this id_note (or null if not found).
        Note fileNote = getFileNoteByIdNote(idNote);
        if (fileNote == null) {
            // Retrieve the note belonging to this id_object (or null if not found).
            fileNote = getFileNoteByIdObject(idObject);
        }
        return fileNote;
    }
    
    /*
     * Retrieve the note object using the given httpServletRequest
     * and return the set values together with id_note
     * or an empty note object if no note exists.
     */
    public Note retrieveNote(HttpServletRequest httpServletRequest) {
        Note fileNote = getFileNoteFromRequest(httpServletRequest);
        // Check whether a note has been retrieved.
        if (fileNote != null) {
            // Return the note.
            return fileNote;
        } else {
            // Return an empty note object.
            return Note.EMPTY_FILE_NOTE;
        }
    }
    
    /*
     * Retrieve the note object using the given httpServletRequest
     * and store the other parameters as the note objects values
     * or create a note object when it doesn't exist.
     * Return a note object having the set values and id_note.
     */
    public Note storeNote(HttpServletRequest httpServletRequest) {
        Note fileNote = getFileNoteFromRequest(httpServletRequest);
        // Walk through all the parameter names.
        Enumeration parameterNamesEnumeration = httpServletRequest.getParameterNames();
        ArrayList fieldNameList = new ArrayList();
        ArrayList valuesList = new ArrayList();
        while (parameterNamesEnumeration.hasMoreElements()) {
            String fieldName = (String) parameterNamesEnumeration.nextElement();
            String value = httpServletRequest.getParameter(fieldName);
            fieldNameList.add(fieldName);
            valuesList.add(value);
        }
        String[] fieldNames = (String[]) fieldNameList.toArray(new String[fieldNameList.size()]);
        String[] values = (String[]) valuesList.toArray(new String[fieldNames.length]);
        // Construct a Row-object using the request-parameters.
        ListRowContainer listRowContainer = new ListRowContainer(fieldNames);
        Row row = new Row(listRowContainer, values);
        /*
         * The stored note will depend on the retrieved note.
         * - If no note could be retrieved the new note must be constructed,
         *   using id_object for lookup next time.
         * - If a note has been retrieved, change its value.
         */
        if (fileNote == null) {
            // Create a new FileNote object.
            fileNote = createFileNote(row);
        } else {
            // Change an existing FileNote object.
            fileNote = modifyFileNoteByIdNote(fileNote.getIdNote(), row);
        }
        // Return the result of retrieveNote.
        return retrieveNote(httpServletRequest);
    }
    
    /*
     * Retrieve the note object using the given httpServletRequest
     * and remove its storage if present.
     * Return an empty note object.
     */
    public Note removeNote(HttpServletRequest httpServletRequest) {
        Note fileNote = getFileNoteFromRequest(httpServletRequest);
        // Check whether the note exists.
        if (fileNote != null) {
            // Remove the note.
            deleteFileNoteByIdNote(fileNote.getIdNote());
        }        
        // Return the result of retrieveNote.
        return retrieveNote(httpServletRequest);
    }
    
}
