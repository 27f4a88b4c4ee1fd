/*
 * Fetches a note from a URL by parsing its XML on a background thread while the calling thread
 * polls for the outcome. readNote starts run in a new Thread; NoteParser collects field values and
 * endDocument stores the finished Note in the reader's note field, or run stores a parse exception
 * in exc. readNote returns whichever appears first, or gives up after timeout milliseconds.
 */
package com.quamefen.interparts.core;

import com.quamefen.xml.XMLWrapper;

import java.net.URL;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;

public class NoteReader implements Runnable {

	URL notesURL = null;
	volatile Note note = null;
	
	/*
	 * Time that readNote waits for the result of an asynchronous operation of this class
	 * before assume that the read failed (in milliseconds)
	 */
	static long timeout = 20000;
	
	volatile Exception exc = null;
	
	
	private NoteReader(URL notesURL) 
	{
		this.notesURL = notesURL;
	}
	
	
	/**
	 * Sets the timeout time for readNote
	 * @param milliSecs Milliseconds to wait before assuming the read failed
	 */
	public static void setTimeout(long milliSecs)
	{
		timeout = milliSecs;
	}
	
	
	public static Note readNote(URL notesURL) throws TimeoutException, Exception 
	{
		NoteReader reader = new NoteReader(notesURL);
		long readStart = System.currentTimeMillis();
		new Thread(reader).start();
		// Polls every 200 ms, so the default 20000 ms timeout allows about 100 checks; interrupts
		// are ignored and polling continues.
		while (reader.exc == null && reader.note == null && System.currentTimeMillis() < readStart + timeout)
		{
			try{Thread.sleep(200);}
			catch (InterruptedException ie) {}
		}
		// An exception is reported ahead of a note, and on timeout nothing stops the reader
		// thread.
		if (reader.exc != null) throw reader.exc;
		if (reader.note == null) 
			throw new TimeoutException("Timeout reading note from URL " + notesURL, timeout);
		return reader.note;
	}
	
	
	public void run() 
	{
		XMLWrapper xmlWrapper = XMLWrapper.getDefaultXMLWrapper();
		try 
		{
			// With a null URL nothing is parsed, so readNote ends with a TimeoutException.
			if (this.notesURL != null)
				xmlWrapper.parseFile(this.notesURL,  new NoteParser());
		}
		catch (Exception e) 
		{
			exc = e;
		}
	}
    
	class NoteParser implements DocumentHandler 
	{
		private String  currentTag;
		private String title = "";
		private String text = "";
		private String noteID = null;
		private String objectID = null;
 
   		public NoteParser() {}
    
    	public void startDocument() 
    	{

    	}
  		
    	public void endDocument() 
    	{
    		// Fields never seen keep their defaults: empty title and text, null IDs.
    		note = new Note(text, title, noteID, objectID);
    	}
    
	
	  	public void ignorableWhitespace(char[] ch, int start, int length) { }
	  	
	 	public void processingInstruction(String target, String data) {    }                    
	
	  	public void setDocumentLocator(Locator l) { }
	
	  	public void characters(char[] ch, int start, int length) 
	  	{
    		// Text is kept only for the four field tags; a chunk starting with a newline is
    		// dropped, title and text chunks are appended, and a later ID chunk replaces an
    		// earlier one.
    		if ("field_title".equals(currentTag)) 
    		{
    			if (ch[start] != '\n') 
					title = title + new String(ch, start, length);
    		} 
    		else if ("field_content".equals(currentTag)) 
    		{
    			if (ch[start] != '\n')
					text = text + new String(ch, start, length);
			}
			else if ("id_note".equals(currentTag)) 
			{
    			if (ch[start] != '\n')
					this.noteID = new String(ch, start, length);
			}
			else if ("id_object".equals(currentTag)) 
			{
    			if (ch[start] != '\n')
					this.objectID = new String(ch, start, length);
			}
    	}
  
    	public void startElement(String tag, AttributeList attList) 
    	{
    		currentTag = tag;
    	}

    	public void endElement(String tag) { currentTag = null; }
	}
}
