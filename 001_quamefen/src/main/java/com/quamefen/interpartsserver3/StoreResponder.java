/*
 * Accepts a multipart upload of XML documents and writes their contents to the database through
 * configured query templates, answering with an HTML confirmation or an HTTP error. The
 * constructor copies the password, access mask, prequery and per-element query templates from the
 * InterpartsServer. respond checks the access mask and password, parses the upload, and hands the
 * parts to store, which opens a transaction, runs the optional prequery and passes each file part
 * to storeInDatabase. Two flags shared across these calls, m_accessAllowed and m_stored, decide at
 * the end of respond whether the reply is 403, 500 or success.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.dataconnect.DatabaseManager;
import com.quamefen.dataconnect.ParameterContainer;
import com.quamefen.dataconnect.ResultSetRowContainer;
import com.quamefen.dataconnect.Row;
import com.quamefen.dataconnect.RowContainer;
import com.quamefen.dataconnect.Template;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class StoreResponder extends Responder
{
	protected InterpartsServer m_interpartsServer;
	protected DatabaseManager m_databaseManager;
	protected String m_prequeryTemplate = null;
	protected Properties m_queryTemplates;
	protected String m_storePassword;
	protected String[][] m_storeAccessMask;
	protected Document m_document;
	/**
	 * Set only by store once the password matches; it stays false for every earlier rejection,
	 * which respond turns into a 403.
	 */
	protected boolean m_accessAllowed = false;
	/**
	 * Set only after every file part has been stored without an exception; false while access is
	 * allowed gives a 500.
	 */
	protected boolean m_stored = false;
	/**
	 * A 1 MiB (1048576 bytes) cap on the whole multipart request, also used as the mark limit in
	 * showBufferedInputStream so the echoed upload can be re-read.
	 */
	private static final int MAX_FILE_SIZE = 1048576;

	private static final Logger logger = Logger.getLogger(StoreResponder.class);

	public StoreResponder(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Server server)
	{
		super(httpServletRequest, httpServletResponse, server);
		m_interpartsServer = (InterpartsServer)m_server;
		m_databaseManager = m_interpartsServer.getDatabaseManager();
		m_prequeryTemplate = m_interpartsServer.m_storePrequery;
		m_queryTemplates = m_interpartsServer.m_storeQueries;
		m_storePassword = m_interpartsServer.m_storePassword;
		m_storeAccessMask = m_interpartsServer.m_storeAccessMask;
	}

	protected void respond() throws Exception
	{
		// An unset or empty configured password disables storing entirely, as does a client the
		// access mask rejects; either way m_accessAllowed stays false.
		if(m_storePassword==null || m_storePassword.equals("") || !m_serverDispatcher.allowedAccess(m_httpServletRequest, m_storeAccessMask))
		{
			//Throughout this block, do nothing; this will cause an access error to be returned.
		}
		else
		{
			boolean isMultipartContent = FileUpload.isMultipartContent(m_httpServletRequest);
			// A password given as an ordinary request parameter takes precedence; a multipart form
			// field named password is used only when this is null.
			String password = m_httpServletRequest.getParameter("password");
			if(!isMultipartContent)
			{
				logger.warn("No multipart content.");
				m_httpServletResponse.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "No multipart content");
				return;
			}
			DiskFileUpload fileUpload = new DiskFileUpload();
			fileUpload.setSizeMax(MAX_FILE_SIZE);
			// A request larger than MAX_FILE_SIZE makes parseRequest throw, so the exception
			// leaves respond before any response is written here.
			List fileItems = fileUpload.parseRequest(m_httpServletRequest);
			ParameterContainer parameterContainer = new ParameterContainer(m_httpServletRequest, m_configurator);
			for (int fileItemsIndex = 0; fileItemsIndex < fileItems.size(); fileItemsIndex++)
			{
				FileItem fileItem = (FileItem)fileItems.get(fileItemsIndex);
				String fieldName = fileItem.getFieldName();
				if(fileItem.isFormField())
				{
					String fieldValue = fileItem.getString();
					parameterContainer.setRequestVariable(fieldName, fieldValue);
					if(password==null && "password".equals(fieldName))
					{
						password = fieldValue;
					}
				}
			}
			// A null or wrong password skips store, leaving m_accessAllowed false, so the reply is
			// the same 403 as a failed access check.
			if(m_storePassword.equals(password))
			{
				store(fileItems);
			}
		}
		if (!m_accessAllowed)
		{
			logger.warn("Unauthorized access to StoreResponder");
			m_httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN, "Access not allowed");
		}
		else
		{
			if (!m_stored)
			{
				logger.info("StoreResponder had error");
				m_httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not store data");
			}
			else
			{
				logger.info("StoreResponder finished");
				// Reached only when store finished without an exception; the reply is a fixed
				// confirmation page.
				OutputStream outputStream = startOutputStream(false, false);
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
				outputStreamWriter.write("<html><head><title>Data Stored</title></head><body>Data has been stored.</body></html>");
				outputStreamWriter.flush();
				outputStreamWriter.close();
			}
		}
	}

	/**
	 * Take the uploaded items, run the prequery if there is one, and
	 * put the data into the database.
	 */
	private void store(List fileItems) throws IOException, DocumentException
	{
		try
		{
			// Set before anything can fail, so a database or parsing error is reported as 500
			// rather than 403.
			m_accessAllowed = true;
			m_databaseManager.startTransaction();
			// The prequery runs once per upload; only its first row is used, handed to
			// setFixedResponderVariables, and an empty result leaves the container unchanged.
			if(m_prequeryTemplate!=null)
			{
				ParameterContainer parameterContainer = new ParameterContainer(m_httpServletRequest, m_configurator);
				Template template = new Template(m_prequeryTemplate, parameterContainer);
				RowContainer rowContainer = new ResultSetRowContainer(m_databaseManager, template);
				Row row = rowContainer.nextRow();
				if(row!=null)
				{
					parameterContainer.setFixedResponderVariables(row);
				}
				rowContainer.destroy();
			}
			//Put all the non-form fields into our database.
			for (int fileItemsIndex = 0; fileItemsIndex < fileItems.size(); fileItemsIndex++)
			{
				FileItem fileItem = (FileItem)fileItems.get(fileItemsIndex);
				// Form fields were already consumed in respond; each file part is treated as one
				// XML document and parsed on its own.
				if(!fileItem.isFormField())
				{
					InputStream inputStream = fileItem.getInputStream();
					if (inputStream != null)
					{
						try
						{
							storeInDatabase(inputStream);
						}
						finally
						{
							inputStream.close();
						}
					}
				}
			}
			// Any exception from the prequery or from any part, including an unknown query
			// element, skips this line so m_stored stays false; statements for earlier parts have
			// already run inside the open transaction.
			m_stored = true;
		}
		catch (Exception exc)
		{
			logger.error(exc, exc);
		}
		finally
		{
			try
			{
				// Called whether or not storing succeeded; a failure here is only logged and does
				// not change m_stored.
				m_databaseManager.finishTransaction();
			}
			catch (Exception exc)
			{
				logger.error(exc, exc);
			}
		}
	}

	/**
	 * Read the xml from the input stream, and add it to the database.
	 */
	private void storeInDatabase(InputStream inputStream) throws DocumentException, IOException, SAXException
	{
		// The buffer supports the mark and reset in showBufferedInputStream, which echoes the
		// whole document before the parser reads it from the start.
		BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
		showBufferedInputStream(bufferedInputStream);
		SAXReader saxReader = new SAXReader();
		//Uploaded XML may not pull in external entities or DTDs.
		saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = saxReader.read(bufferedInputStream);
		// Each child of the root names a query template; for example
		// <data><q><r><a>7</a></r></q></data> runs the template configured for q once, with a set
		// to 7.
		Element dataElement = document.getRootElement();
		List elements = dataElement.elements();
		for(int elementsIndex=0; elementsIndex<elements.size(); elementsIndex++)
		{
			Element queryElement = (Element)elements.get(elementsIndex);
			storeInDatabase(queryElement);
		}
	}

	/**
	 * Runs the template named by the element once per child row, binding each field element's name
	 * and text as responder variables on a fresh, cleared container per row.
	 */
	private void storeInDatabase(Element queryElement)
	{
		String queryElementName = queryElement.getName();
		String queryTemplate = m_queryTemplates.getProperty(queryElementName);
		if(queryTemplate!=null)
		{
			List rowElements = queryElement.elements();
			for(int rowElementsIndex=0; rowElementsIndex<rowElements.size(); rowElementsIndex++)
			{
				Element rowElement = (Element)rowElements.get(rowElementsIndex);
				ParameterContainer parameterContainer = new ParameterContainer(m_httpServletRequest, m_configurator);
				parameterContainer.clearResponderVariables();
				List fieldElements = rowElement.elements();
				for(int fieldElementsIndex=0; fieldElementsIndex<fieldElements.size(); fieldElementsIndex++)
				{
					Element fieldElement = (Element)fieldElements.get(fieldElementsIndex);
					String fieldElementName = fieldElement.getName();
					String fieldElementText = fieldElement.getText();
					parameterContainer.setResponderVariable(fieldElementName, fieldElementText);
				}
				Template template = new Template(queryTemplate, parameterContainer);
				RowContainer rowContainer = new ResultSetRowContainer(m_databaseManager, template);
				// Nothing is read from the result; the container is created for the template's
				// effect and destroyed at once.
				rowContainer.destroy();
			}
		}
		else
		{
			// An element with no configured template aborts the whole upload: the exception
			// reaches store's catch, leaving m_stored false.
			throw new RuntimeException("No known query for element "+queryElementName);
		}
	}

	private void showBufferedInputStream(BufferedInputStream bufferedInputStream) throws IOException
	{
		// The read limit equals the upload size cap, and a file part cannot exceed the whole
		// request, so the reset below still works after reading to the end.
		bufferedInputStream.mark(MAX_FILE_SIZE);
		byte[] buffer = new byte[1024];
		int newLength = bufferedInputStream.read(buffer);
		int length = 0;
		while(newLength!=-1)
		{
			// Each chunk is decoded with the platform default charset just for the console echo;
			// the parser later reads the raw bytes.
			System.out.print(new String(buffer, 0, newLength));
			length += newLength;
			newLength = bufferedInputStream.read(buffer);
		}
		System.out.println();
		System.out.println("Length: "+length);
		// Rewinds to the mark so SAXReader sees the document from its first byte.
		bufferedInputStream.reset();
	}
}
