/*
 * Contract for note storage: it retrieves, stores or removes a note for a request and returns it,
 * and it looks up file notes by note id or object id.
 */
package com.quamefen.interpartsserver3;

import javax.servlet.http.HttpServletRequest;

public interface NoteStorage {

    Note retrieveNote( HttpServletRequest httpServletRequest );

    Note storeNote( HttpServletRequest httpServletRequest );

    Note removeNote( HttpServletRequest httpServletRequest );

    FileNote getFileNoteByIdNote( String idNote );

    FileNote getFileNoteByIdObject( String idObject );

}
