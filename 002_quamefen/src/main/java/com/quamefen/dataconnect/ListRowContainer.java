/*
 * Holds rows supplied through addRow in memory, behind the same container interface as
 * query-backed containers. It always reports itself finished and never continued, and nextResult
 * does nothing.
 */
package com.quamefen.dataconnect;

import org.apache.log4j.Logger;

public class ListRowContainer extends AbstractRowContainer {

	private static final Logger logger = Logger.getLogger(ListRowContainer.class);

	/**
	 * Column names of the rows
	 */
	private String[] m_columnNames;

	public ListRowContainer(String[] columnNames) {
		m_columnNames = columnNames;
	}

	public void addRow(Row row) {
		m_rows.add(row);
	}

	@Override
	public void destroy() {
		// After destroy the list is gone, so a later addRow throws NullPointerException.
		m_rows = null;
	}

	@Override
	public boolean isFinished() {
		return true;
	}

	@Override
	public boolean resultContinuesAfterLast() {
		return false;
	}

	@Override
	protected void nextResult() {
		return;
	}

	@Override
	public String[] getColumnNames() {
		return m_columnNames;
	}

}
