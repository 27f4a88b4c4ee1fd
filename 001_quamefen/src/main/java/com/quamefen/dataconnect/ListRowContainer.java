/*
 * Holds rows added through addRow under column names fixed at construction; nothing is read from a
 * database, so it always counts as finished and never as continued.
 */
package com.quamefen.dataconnect;

import org.apache.log4j.Logger;

public class ListRowContainer extends AbstractRowContainer {

	private final static Logger logger = Logger.getLogger(ListRowContainer.class);

	private String[] m_columnNames;

	public ListRowContainer(String[] columnNames) {
		super();
		m_columnNames = columnNames;
	}

	public void addRow(Row row) {
		m_rows.add(row);
	}

	public void destroy() {
		m_rows = null;
	}

	public boolean isFinished() {
		return true;
	}

	public boolean resultContinuesAfterLast() {
		return false;
	}

	protected void nextResult() {
	}

	public String[] getColumnNames() {
		return m_columnNames;
	}
}
