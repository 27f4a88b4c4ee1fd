package com.quamefen.interpartsserver3;

import com.quamefen.dataconnect.DatabaseManager;
import com.quamefen.dataconnect.ParameterContainer;
import com.quamefen.dataconnect.ResultSetRowContainer;
import com.quamefen.dataconnect.Row;
import com.quamefen.dataconnect.RowContainer;
import com.quamefen.dataconnect.Template;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A Responder to create an XML document which describes the fields used in tables,
 * with their attributes and localized headers.
 */
public class TabledefResponder extends Responder {

	public TabledefResponder(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Server server) {
		super(httpServletRequest, httpServletResponse, server);
	}

	/* (non-Javadoc)
	 * @see com.quamefen.interpartsserver3.Responder#respond()
	 */
	protected void respond() throws Exception {
		// Every exception, including a missing query parameter, is logged here and answered with
		// an error status as long as the response is not yet committed.
		try {
			String query = m_httpServletRequest.getParameter("query");
			if (query == null) {
				throw new RuntimeException("Call with parameter query= required.");
			}
			// finishTransaction in the finally block runs in every case, even when this call or
			// anything after it throws.
			m_databaseManager.startTransaction();
			m_httpServletResponse.setContentType("text/xml");
			OutputStream outputStream = startOutputStream(true, true);
			OutputStreamWriter outputWriter = new OutputStreamWriter(outputStream, "UTF8");
			Element rootElement = DocumentHelper.createElement("tabledef");
            // The initialsort attribute is only added when one is configured for this query.
            String initSort = (String) m_tabledefInitialsort.get(query);
            if (initSort != null) rootElement.addAttribute("initialsort", initSort);
            rootElement.addAttribute("id", query);
			Element fieldsElement = rootElement.addElement("fields");
			// An unknown query throws here after the output stream has been opened, so the
			// response has started but no document is written.
			buildTabledef(fieldsElement, query);
			m_document = DocumentHelper.createDocument(rootElement);
			try {
				m_document.write(outputWriter);
				outputWriter.flush();
			} catch(IOException e) {
				// write errors are ignored
			}
			// An IOException from close is not covered by the inner catch and ends up logged by
			// the outer one.
			outputWriter.close();
		} catch (Exception e) {
			logger.error(e, e);
			if (!m_httpServletResponse.isCommitted()) {
				m_httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			}
		} finally {
			try { m_databaseManager.finishTransaction(); } catch (Exception ex) {logger.error(ex, ex);}
		}
	}

	/**
	 * Adds a field element for every row delivered by the query configured under the given name.
	 * The query is read from the properties and processed as template.
	 * @param aFieldsElement
	 * @param query
	 */
	private void buildTabledef(Element aFieldsElement, String query) {
		String queryTemplate = (String) m_queryTemplates.get(query);
		if (queryTemplate == null) {
			throw new RuntimeException("Call with parameter query=" + query + " not in complete properties-file (query " + query + ").");
		}

		Template template = new Template(queryTemplate, new ParameterContainer(m_httpServletRequest, m_configurator));

		RowContainer rowContainer = new ResultSetRowContainer(m_databaseManager, template);
		while (rowContainer.hasNext()) {
			Row row = rowContainer.nextRow();
			buildField(aFieldsElement, row);
		}
	}

	/**
	 * Process data of one row and create a field element for it.
	 * @param aFieldsElement
	 * @param row
	 */
	private Element buildField(Element aFieldsElement, Row row) {
		Element element = aFieldsElement.addElement("field");

		RowContainer rowContainer = row.getRowContainer();

		String[] attFields = rowContainer.getFieldNamesByMeaning("att");
		for (int i = 0; i < attFields.length; i++) {
			String attField = attFields[i];
			String value = row.getString(attField);
			// Null or empty values produce no attribute at all.
			if (value == null || value.equals("")) continue;
			element.addAttribute(rowContainer.nameOfField(attField), value);
		}

		int headerCount = 0;
		String[] labelFields = rowContainer.getFieldNamesByDescription("header_name");
		for (int j = 0; j < labelFields.length; j++) {
			String labelField = labelFields[j];
			String value = row.getString(labelField);
			if (value == null || value.equals("")) continue;
			Element headerElement = element.addElement("header");
			Locale locale = rowContainer.getLocaleFromFieldName(labelField);
			if (locale != null) {
				headerElement.addAttribute("lang", locale.getLanguage());
				// Locale.getCountry returns an empty string rather than null, so country is added
				// whenever a locale is found, possibly empty.
				if (locale.getCountry() != null) {
					headerElement.addAttribute("country", locale.getCountry());
				}
			}
			headerElement.addText(value);
			headerCount++;
		}
		// Every field keeps at least one header: without any filled label, a text-less header with
		// lang and country "00" is added.
		if (headerCount == 0) {
			Element headerElement = element.addElement("header");
			headerElement.addAttribute("lang", "00");
			headerElement.addAttribute("country", "00");
		}
		
		return element;
	}

    /**
     * Field initializers run after the super constructor has set m_server, and each one depends on
     * the line above, so their order matters.
     */
    protected InterpartsServer m_interpartsServer = (InterpartsServer) m_server;
    protected DatabaseManager m_databaseManager = m_interpartsServer.getDatabaseManager();
    protected Properties m_queryTemplates = m_interpartsServer.m_tabledefQueries;
    protected Properties m_tabledefInitialsort = m_interpartsServer.m_tabledefInitialsort;
	protected Document m_document;

    private static final Logger logger = Logger.getLogger(TabledefResponder.class);

}
