/*
 * Builds an XML tree document from a configured database query. respond runs inside a database
 * transaction: it reads the query and id parameters, optionally adds an xml-stylesheet
 * instruction, and has constructTree build the root element. constructTree turns each result row
 * into one entry element through buildEntryElement, which uses constructHref for links. The
 * transaction is finished in finally whether or not building succeeds. The fields read m_server in
 * instance initializers, which run after the superclass constructor.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.dataconnect.DatabaseManager;
import com.quamefen.dataconnect.ParameterContainer;
import com.quamefen.dataconnect.ResultSetRowContainer;
import com.quamefen.dataconnect.Row;
import com.quamefen.dataconnect.RowContainer;
import com.quamefen.dataconnect.Template;
import com.quamefen.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A Responder to create a XML document which shows the tree structure and its entries.
 */
public class TreeResponder extends Responder {

	public TreeResponder(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Server server) {
		super(httpServletRequest, httpServletResponse, server);
	}

	/* (non-Javadoc)
	 * @see com.quamefen.interpartsserver3.Responder#respond()
	 */
	protected void respond() throws Exception {
		// Unlike write errors, any other failure is logged and rethrown to the caller.
		try {
			m_databaseManager.startTransaction();
			String id = m_httpServletRequest.getParameter("id");
			String query = m_httpServletRequest.getParameter("query");
			if (query == null) throw new RuntimeException("Parameter query must be set.");

			// The stylesheet instruction is added before the root element so that it precedes the
			// tree in the written document.
			m_document = DocumentHelper.createDocument();
			String xslName = (String) m_xslNames.get(query);
			if (xslName != null) {
                HashMap instruction = new HashMap();
                instruction.put("type", "text/xsl");
				instruction.put("href", xslName);
				m_document.addProcessingInstruction("xml-stylesheet", instruction);
			}

			Element treeElement = constructTree(query, id);
			m_document.add(treeElement);
			// Output starts only after the whole tree is built, so a failing query is thrown
			// before any response bytes are sent; IOExceptions while writing are swallowed.
			try {
				m_httpServletResponse.setContentType("text/xml");
		        OutputStream outputStream = startOutputStream(true, true);
		        OutputStreamWriter outputWriter = new OutputStreamWriter(outputStream, "UTF8");
				m_document.write(outputWriter);
				outputWriter.flush();
				outputWriter.close();
			} catch(IOException e) {
				// write errors are ignored
			}
		} catch (Exception e) {
			logger.error(e, e);
			throw e;
		} finally {
			try { m_databaseManager.finishTransaction(); } catch (Exception ex) { logger.error(ex, ex); }
		}
	}

	/**
	 * Builds the element for one tree entry.
	 * @param row
	 * @return the entry element
	 * @throws SQLException
	 */
	private Element buildEntryElement(Row row) throws SQLException {
		RowContainer rowContainer = row.getRowContainer();

		String typeEntry = row.getString("type_entry");
		String idObject = row.getString("id_object").trim();
		String idQuery = row.getString("id_query");
		String idDevice = row.getString("id_device");

		// The element name comes from the type_entry column; "device" entries are handled
		// differently below.
		Element entryElement = DocumentHelper.createElement(typeEntry);
		
		// A device carries its link on the entry itself as itemlist_href, together with its id;
		// other types get a localized href on each label instead.
		if ("device".equals(typeEntry)) {
			String href = constructHref(row, typeEntry, idQuery, idDevice, null);
			addAttribute(entryElement, "itemlist_href", href);
			entryElement.addAttribute("id", idDevice);
		}
        entryElement.addAttribute("contextid", idObject);

		String[] attFields = rowContainer.getFieldNamesByMeaning("att");
		for (int i = 0; i < attFields.length; i++) {
			String attField = attFields[i];
			String value = row.getString(attField);
			if (value != null) value = value.trim();
			// The first four characters of the column name are dropped, e.g. column "att_color"
			// with value " red " becomes attribute color="red"; null or blank values add nothing.
			String realAttName = attField.substring(4); // skip alias att
			if (value == null || value.equals("")) continue;
			entryElement.addAttribute(realAttName, value);
		}

		// Adds one "a" child per localized field_name column, tagged with that column's language
		// and country when a locale is known.
		String[] labelFields = rowContainer.getFieldNamesByDescription("field_name");
		for (int j = 0; j < labelFields.length; j++) {
			String labelField = labelFields[j];
			Locale locale = rowContainer.getLocaleFromFieldName(labelField);
			String value = row.getString(labelField);
			Element aElement = entryElement.addElement("a");
			aElement.addText(value);
			if (locale != null) {
				addAttribute(aElement, "lang", locale.getLanguage());
				if (locale.getCountry() != null) {
					addAttribute(aElement, "country", locale.getCountry());
				}
			}
			if (!"device".equals(typeEntry)) {
				String href = constructHref(row, typeEntry, idQuery, idDevice, locale);
				addAttribute(aElement, "href", href);
			}
		}

        // A note found in the note storage for this object overrides the id_note column; a note
        // element is written only for a non-empty id.
        String idNote = row.getString("id_note");
        if (m_interpartsServer.m_noteStorage != null) {
            Note note = m_interpartsServer.m_noteStorage.getFileNoteByIdObject(idObject);
            if (note != null) {
                idNote = note.getIdNote();
            }
        }
		if (idNote != null && !idNote.equals("")) {
			Element noteElement = entryElement.addElement("note");
			noteElement.addAttribute("id", idNote);
		}
		return entryElement;
	}

	/**
	 * Builds the link for an entry. A non-empty href_name for the locale gives m_dataPath + name,
	 * but when id_query and id_device are both non-empty a server command URL replaces it; if
	 * neither applies, the result is null.
	 */
	private String constructHref(Row row, String typeEntry, String idQuery, String idDevice, Locale locale) {
		String urlname = row.getString("href_name", locale, true);
		String href = null;
		if (urlname != null && !urlname.equals("")) {
			href = m_interpartsServer.m_dataPath + urlname;
		}
		if (idQuery != null && !idQuery.equals("") && idDevice != null && !idDevice.equals("") ) {
			// For id_query "list.parts" the command is list and the query is parts; a plain
			// "parts" uses typeEntry as the command. With id_device "D1" the result ends in
			// "server?command=list&query=parts&id=D1".
			String[] idQueryA = StringUtil.split(idQuery, ".");
			String command = idQueryA.length == 1 ? typeEntry : idQueryA[0];
			String query = idQueryA.length == 1 ? idQueryA[0] : idQueryA[1];
			href = m_interpartsServer.m_serverDispatcher.getWebAppBase(m_httpServletRequest) + "server?command=" + command +
					"&query=" + query + "&id=" + idDevice;
		}
		return href;
	}

	/**
	 * Delivers the tree element with one entry for every row of the configured query.
	 * @return the tree element
	 * @throws Exception
	 */
	private Element constructTree(String query, String id) throws Exception {
		Element treeElement = DocumentHelper.createElement("tree");

		// contextid starts as the request id, and each row then overwrites it with its trimmed
		// id_parent, so the last row's parent wins.
		treeElement.addAttribute("contextid", id);
		String queryTemplate = (String) m_queryTemplates.get(query);
		if (queryTemplate == null) {
			throw new RuntimeException("Call with parameter query=" + query + " not in properties-file.");
		}

		// The template is filled from request parameters and the configurator before the query
		// runs.
		Template template = new Template(queryTemplate, new ParameterContainer(m_httpServletRequest, m_configurator));

		RowContainer rowContainer = new ResultSetRowContainer(m_databaseManager, template);

		while (rowContainer.hasNext()) {
			Row row = rowContainer.nextRow();
			String parentid = row.getString("id_parent").trim();
			treeElement.addAttribute("contextid", parentid);
			Element entryElement = buildEntryElement(row);
			treeElement.add(entryElement);
		}
		return treeElement;
	}

    protected InterpartsServer m_interpartsServer = (InterpartsServer) m_server;
	protected DatabaseManager m_databaseManager = m_interpartsServer.getDatabaseManager();
	protected Properties m_queryTemplates = m_interpartsServer.m_treeQueries;
	protected Properties m_xslNames = m_interpartsServer.m_treeXslNames;
	protected Document m_document;

    private static final Logger logger = Logger.getLogger(TreeResponder.class);

}
