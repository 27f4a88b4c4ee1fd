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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Answers a device request with an XML itemlist holding a tabledef link and a device whose items
 * are built from the configured device query.
 */
public class DeviceResponder extends Responder {
	private static final Logger logger = Logger.getLogger(
			DeviceResponder.class);

	/**
	 * The InterpartsServer this Responder works for.
	 */
	protected InterpartsServer m_interpartsServer;

	/**
	 * Reference to the DatabaseManager object used to obtain a database connection.
	 */
	protected DatabaseManager m_databaseManager;

	/**
	 * Device query templates, taken from the configuration.
	 */
	protected Properties m_queryTemplates;

	/**
	 * Device query keys stored as loaded from configuration.
	 */
	protected ArrayList m_deviceQueryKeys;
	protected HashMap m_deviceQueryKeysSplittedMap;

	/**
	 * Multicolumn properties for each device query, taken from the configuration.
	 */
	protected ArrayList m_deviceMulticolumnProperties;
	
	protected ArrayList m_multicolumnKeys;
	protected ArrayList m_multicolumnValues;
	private ArrayList m_mappings;
	private ArrayList m_listOfFieldNameUmbrellas;
	
	
	/**
	 * Constructs a DeviceResponder object with the specified server.
	 */
	public DeviceResponder(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Server server) {
		super(httpServletRequest, httpServletResponse, server);
		
		m_interpartsServer = (InterpartsServer) m_server;
		m_databaseManager = m_interpartsServer.getDatabaseManager();
		m_queryTemplates = m_interpartsServer.m_deviceQueries;
		m_deviceQueryKeys = new ArrayList(m_interpartsServer.m_deviceQueryKeys);
		m_deviceQueryKeysSplittedMap = new HashMap();
		m_deviceMulticolumnProperties = m_interpartsServer.m_deviceMulticolumnProperties;
	}
	
	/**
	 * Accepts an HTTP request with parameters for Device and writes the XML to the
	 * output stream.
	 */
	protected void respond() throws Exception {
		try {
			m_httpServletResponse.setContentType("text/xml");

			m_databaseManager.startTransaction();

			String idDevice = m_httpServletRequest.getParameter("id");

			OutputStream outputStream = startOutputStream(true, true);

			// The XML is always encoded as UTF-8.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF8");

			Element itemlistElement = constructDevice(idDevice);

			Document document = DocumentHelper.createDocument(itemlistElement);

			try {

				// A failed write is dropped, and the writer is still closed below.
				document.write(outputStreamWriter);

				outputStreamWriter.flush();
			} catch (IOException ioe) {
				// Write failures are ignored.
			}

			outputStreamWriter.close();
		} catch (Exception e) {
			logger.error(e, e);
		} finally {
			// The transaction started above is finished even when building or writing failed.
			try {
				m_databaseManager.finishTransaction();
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

	/**
	 * Builds one item element for a row: hotspot, fields, external links, subtable link and note,
	 * in that order.
	 */
	private Element buildItemElement(Row row) throws SQLException {
		// id_object is required on every row and is trimmed before use as the item id.
		String idObject = row.getString("id_object").trim();

		Element itemElement = DocumentHelper.createElement("item");

		itemElement.addAttribute("id", idObject);

		// Set contextid, if any, to itemid, if present.
		itemElement.addAttribute("contextid", idObject);

		addHotspot(row, itemElement);

		Element fieldsElement = DocumentHelper.createElement("fields");
		itemElement.add(fieldsElement);

		addFields(row, fieldsElement);

		addExtlinkHref(row, fieldsElement);
		
		addSubtable(row, fieldsElement);
		
		addNote(row, itemElement);

		return itemElement;
	}

	private void addHotspot(Row row, Element itemElement) {
		RowContainer rowContainer = row.getRowContainer();

		String hotspotid = row.getString("hotspot_id");
		String hotspotfile = row.getString("hotspot_file");
		String hotspotname = row.getString("hotspot_name");
		String hotspotposno = row.getString("hotspot_number");

		// As we also need to have file information present to display the hotspot,
		// hotspot will be omitted if either is not present.
		if (hotspotid != null && hotspotfile != null && !hotspotid.equals("") && !hotspotfile.equals("")) {
			Element hotspotElement = DocumentHelper.createElement("hotspot");

			itemElement.add(hotspotElement);

			hotspotElement.addAttribute("id", hotspotid);

			if (hotspotposno != null && !hotspotposno.equals("")) {
				hotspotElement.addAttribute("posno", hotspotposno);

				// Set contextid, if any, to itemid#posno, if both are present.
				hotspotElement.addAttribute("contextid", hotspotid + "#" + hotspotposno);
			}

			// Add any hotspot fields from the row.
			String hotspotFieldNames[] = rowContainer.getFieldNamesByMeaning("hotspot");

			for (int hotspotFieldNamesIndex=0; hotspotFieldNamesIndex<hotspotFieldNames.length; hotspotFieldNamesIndex++) {
				String fieldName = hotspotFieldNames[hotspotFieldNamesIndex];

				if ("hotspot_id".equals(fieldName) || "hotspot_file".equals(fieldName) || "hotspot_name".equals(fieldName) || "hotspot_number".equals(fieldName)) {
					// Skip these fields because they have already been added above.
					continue;
				}
				
				String fieldValue = row.getString(fieldName);
				
				if (fieldValue != null && !fieldValue.equals("")) {
					// The attribute takes the name that nameOfField returns for the column, not
					// the raw column name.
					hotspotElement.addAttribute(rowContainer.nameOfField(fieldName), fieldValue);
				}
			}

			Element aElement = DocumentHelper.createElement("a");

			// The data path and file name are joined without adding a separator.
			aElement.addAttribute("href", m_interpartsServer.m_dataPath + hotspotfile);

			addText(aElement, hotspotname);

			hotspotElement.add(aElement);
		}
	}

	private void addFields(Row row, Element fieldsElement) {
		RowContainer rowContainer = row.getRowContainer();

		String descriptionsByMeaning[] = rowContainer.getDescriptionsByMeaning("field");

		for (int descriptionsByMeaningIndex=0; descriptionsByMeaningIndex<descriptionsByMeaning.length; descriptionsByMeaningIndex++) {
			boolean fieldHasContents = false;

			String description = descriptionsByMeaning[descriptionsByMeaningIndex];

			// Drops the first six characters of the description and lower-cases the rest; a
			// description shorter than six characters throws.
			String fieldid = description.substring(6).toLowerCase();

			Element fieldElement = DocumentHelper.createElement("field");

			fieldElement.addAttribute("id", fieldid);

			String fieldNames[] = rowContainer.getFieldNamesByDescription(description);

			for (int fieldNamesIndex=0; fieldNamesIndex<fieldNames.length; fieldNamesIndex++) {
				String fieldName = fieldNames[fieldNamesIndex];

				Locale locale = rowContainer.getLocaleFromFieldName(fieldName);

				Element valueElement = DocumentHelper.createElement("value");

				if (locale != null) {
					addAttribute(valueElement, "lang", locale.getLanguage());

					if (locale.getCountry() != null) {
						addAttribute(valueElement, "country", locale.getCountry());
					}
				}

				String value = row.getString(fieldName);

				// Empty or null values produce no value element; the field is added only when at
				// least one value was found.
				if (value != null && !value.equals("")) {
					addText(valueElement, value);

					fieldElement.add(valueElement);

					fieldHasContents = true;
				}
			}

			if (fieldHasContents) {
				fieldsElement.add(fieldElement);
			}
		}
	}

	private void old_addExtlinkHref(Row row, Element fieldsElement) {
		String idObject = row.getString("id_object").trim();

		RowContainer rowContainer = row.getRowContainer();

		String descriptionsByMeaning[] = rowContainer.getDescriptionsByMeaning("href");

		for (int descriptionsByMeaningIndex=0; descriptionsByMeaningIndex<descriptionsByMeaning.length; descriptionsByMeaningIndex++) {
			boolean fieldHasContents = false;

			String description = descriptionsByMeaning[descriptionsByMeaningIndex];

			String fieldid = description.substring(5).toLowerCase();

			Element fieldElement = DocumentHelper.createElement("field");

			fieldElement.addAttribute("id", fieldid);

			String fieldNames[] = rowContainer.getFieldNamesByDescription(description);

			Element extlinkElement = DocumentHelper.createElement("extlink");

			extlinkElement.addAttribute("id", "EXTLINK" + idObject);
			
			// Set contextid, if any, to itemid, if present.
			extlinkElement.addAttribute("contextid", "EXTLINK" + idObject);

			for (int fieldNamesIndex=0; fieldNamesIndex<fieldNames.length; fieldNamesIndex++) {
				String fieldName = fieldNames[fieldNamesIndex];

				Locale locale = rowContainer.getLocaleFromFieldName(fieldName);

				Element aElement = DocumentHelper.createElement("a");

				if (locale != null) {
					addAttribute(aElement, "lang", locale.getLanguage());

					if (locale.getCountry() != null) {
						addAttribute(aElement, "country", locale.getCountry());
					}
				}

				String href = row.getString("href_" + fieldid);

				if (href != null && !href.equals("")) {
					aElement.addAttribute("href", m_interpartsServer.m_dataPath + href);

					fieldElement.add(extlinkElement);

					extlinkElement.add(aElement);

					fieldHasContents = true;

					String hreftext = row.getString("hreftext_" + fieldid);

					if (hreftext != null && !hreftext.equals("")) {
						addText(aElement, hreftext);
					}
				}
			}

			if (fieldHasContents) {
				fieldsElement.add(fieldElement);
			}
		}
	}

	/**
	 * Adds one field per mapped href group; each umbrella of field names becomes one extlink with
	 * one anchor per non-empty href.
	 */
	private void addExtlinkHref(Row row, Element fieldsElement) {
		String idObject = row.getString("id_object").trim();

		RowContainer rowContainer = row.getRowContainer();

		for (int mappingsIndex=0; mappingsIndex<m_mappings.size(); mappingsIndex++) {
			boolean fieldHasContents = false;

			String description = (String) m_mappings.get(mappingsIndex);
			String fieldid = description;

			Element fieldElement = DocumentHelper.createElement("field");

			fieldElement.addAttribute("id", fieldid);

			ArrayList umbrella = (ArrayList) m_listOfFieldNameUmbrellas.get(mappingsIndex);

			for (int umbrellaIndex=0; umbrellaIndex<umbrella.size(); umbrellaIndex++) {
				boolean extlinkHasContents = false;

				Element extlinkElement = DocumentHelper.createElement("extlink");

				// Get the first fieldname in the umbrella, and use the
				// description (i.e the rest of the fieldname after either
				// 'href_' og 'hreftext_') for that first fieldname to
				// build the id of the extlink element. This way we ensure
				// that both 'href_' elements and 'hreftext' elements will
				// have the same id (and hence contectid), even though
				// one of them is not present for a particular line.
				ArrayList fieldNames = (ArrayList) umbrella.get(umbrellaIndex);
				String desc_antecedens = rowContainer.nameOfField((String) fieldNames.get(0));

				extlinkElement.addAttribute("id", "EXTLINK_" + desc_antecedens + "_" + idObject);

				// Set contextid, if any, to itemid, if present.
				extlinkElement.addAttribute("contextid", "EXTLINK_" + desc_antecedens + "_" + idObject);

				for (int fieldNamesIndex=0; fieldNamesIndex<fieldNames.size(); fieldNamesIndex++) {
					String fieldName = (String) fieldNames.get(fieldNamesIndex);

					Locale locale = rowContainer.getLocaleFromFieldName(fieldName);

					Element aElement = DocumentHelper.createElement("a");

					if (locale != null) {
						addAttribute(aElement, "lang", locale.getLanguage());

						if (locale.getCountry() != null) {
							addAttribute(aElement, "country", locale.getCountry());
						}
					}

					String href = row.getString(fieldName);

					if (href != null && !href.equals("")) {
						aElement.addAttribute("href", m_interpartsServer.m_dataPath + href);

						extlinkElement.add(aElement);

						extlinkHasContents = true;
						
						fieldHasContents = true;

						// Drops the first five characters of the href field name, e.g.
						// "href_manual" gives "hreftext_manual". The href and its text must share
						// the same suffix.
						String hreftextName = "hreftext_" + fieldName.substring(5);
						
						String hreftext = row.getString(hreftextName);

						if (hreftext != null && !hreftext.equals("")) {
							addText(aElement, hreftext);
						}
					}
				}
				
				// An extlink with no non-empty href is left out, and a field with no such extlink
				// is left out as well.
				if (extlinkHasContents) {
					fieldElement.add(extlinkElement);
				}
			}

			if (fieldHasContents) {
				fieldsElement.add(fieldElement);
			}
		}
	}

	/**
	 * Adds a subtable field linking to the device query for the subdevice,
	 * when the row names both a subdevice and a subquery.
	 */
	private void addSubtable(Row row, Element fieldsElement) {
		String subdeviceid = row.getString("id_subdevice");

		String href = row.getString("id_subquery");

		// Remove initial 'device.' from 'device.groupeng', as we should only
		// use the trailing 'groupeng'.
		if (href != null && href.startsWith("device.")) {
			href = href.substring("device.".length());
		}

		// The subtable field appears only when both the subdevice id and the query name are
		// non-empty.
		if (subdeviceid != null && !subdeviceid.equals("") && href != null && !href.equals("")) {
			// For id_subquery "device.groupeng" and id_subdevice "42" this gives the web app base
			// followed by "server?command=device&query=groupeng&id=42".
			href = m_interpartsServer.m_serverDispatcher.getWebAppBase(m_httpServletRequest) + "server?command=device&query=" + href + "&id=" + subdeviceid;

			Element fieldElement = fieldsElement.addElement("field");

			fieldElement.addAttribute("id", "subtable");

			Element extlinkElement = fieldElement.addElement("extlink");

			extlinkElement.addAttribute("type", "subtable");

			extlinkElement.addAttribute("id", subdeviceid);

			// Set contextid, if any, to itemid, if present.
			extlinkElement.addAttribute("contextid", subdeviceid);

			Element aElement = extlinkElement.addElement("a");

			aElement.addAttribute("href", href);

			aElement.addText("subtable");
		}
	}

	private void addNote(Row row, Element itemElement) {
		String idObject = row.getString("id_object").trim();

		String idNote = row.getString("id_note");

		// A note found in the note storage for the object overrides the row's id_note; a null
		// result keeps the row value.
		if (m_interpartsServer.m_noteStorage != null) {
			Note note = m_interpartsServer.m_noteStorage.getFileNoteByIdObject(idObject);

			// A Note stored for the idObject replaces the idNote specified in the row.
			if (note != null) {
				idNote = note.getIdNote();
			}
		}

		if (idNote != null && !idNote.equals("")) {
			Element noteElement = itemElement.addElement("note");

			noteElement.addAttribute("id", idNote);
		}
	}

	/**
	 * Returns an Element starting with tag itemlist containing the Device elements to be returned.
	 */
	private Element constructDevice(String idDevice) throws Exception {
		Element itemlistElement = DocumentHelper.createElement("itemlist");

		Element tabledefElement = DocumentHelper.createElement("tabledef");
		itemlistElement.add(tabledefElement);

		Element deviceElement = DocumentHelper.createElement("device");
		itemlistElement.add(deviceElement);

		deviceElement.addAttribute("id", idDevice);

		Element itemsElement = DocumentHelper.createElement("items");

		deviceElement.add(itemsElement);

		String query = m_httpServletRequest.getParameter("query");

		String queryTemplate = (String) m_queryTemplates.get(query);

		// respond catches and logs this, so no XML document is written for an unknown query.
		if (queryTemplate == null) {
			throw new RuntimeException("Requested query template " + query + " not found in configuration.");
		}

		// Add any multicolumn parameters specified for the query to the
		// ArrayList that contains the definitions from the configuration file.
		int position = m_deviceQueryKeys.indexOf(query);
		Properties multicolumnProperties = (Properties) m_deviceMulticolumnProperties.get(position);

		Iterator multicolumnPropertiesKeyIterator = multicolumnProperties.keySet().iterator();

		while (multicolumnPropertiesKeyIterator.hasNext()) {
			String key = (String) multicolumnPropertiesKeyIterator.next();
			m_deviceQueryKeys.add(key);
		}

		ParameterContainer parameterContainer = new ParameterContainer(m_httpServletRequest, m_configurator);
		Template template = new Template(queryTemplate, parameterContainer);
		
		RowContainer rowContainer = new ResultSetRowContainer(m_databaseManager, template);	

		try {
			String parentid = null;
			String tabledeffile = null;

			while (rowContainer.hasNext()) {
				Row row = rowContainer.nextRow();

				// Values taken once, from the first row.
				if (parentid == null) {
					parentid = row.getString("id_parent").trim();

					tabledeffile = row.getString("tabledef_file");

					// Determine which fields to use when making links for column/value pairs.
					ArrayList mappedFieldNames[] = rowContainer.getMappedFieldNamesByMeaning("href");

					// The two lists are parallel: entry i of mappedFieldNames[0] is the field id
					// whose umbrellas are entry i of mappedFieldNames[1].
					m_mappings = mappedFieldNames[0];
					m_listOfFieldNameUmbrellas = mappedFieldNames[1];
				}

				Element itemElement = buildItemElement(row);

				itemsElement.add(itemElement);
			}

			// With no rows the device id stays the requested id; otherwise the first row's
			// id_parent replaces it.
			if (parentid != null) {
				deviceElement.addAttribute("id", parentid);
			}

			// An empty href is written when there are no rows or the first row has no tabledef
			// file.
			if (tabledeffile != null) {
				tabledefElement.addAttribute("href", m_interpartsServer.m_deviceTabledefpath + tabledeffile);
			} else {
				tabledefElement.addAttribute("href", "");	
			}

			return itemlistElement;
		} finally {
			// Released in finally so the container is destroyed even when building an item throws.
			rowContainer.destroy();
		}
	}
}
