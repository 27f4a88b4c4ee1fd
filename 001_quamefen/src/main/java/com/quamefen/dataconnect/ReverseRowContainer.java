package com.quamefen.dataconnect;

/**
 * This is a wrapper class for other RowContainer classes, reversing access
 * order.
 * <P>
 * All rows of the wrapped container are loaded and taken over in reversed
 * order.
 */
public class ReverseRowContainer extends AbstractRowContainer {

  AbstractRowContainer m_abstractRowContainer;

  public ReverseRowContainer(AbstractRowContainer abstractRowContainer) {
    m_abstractRowContainer = abstractRowContainer;
    m_abstractRowContainer.setToEnd();
    for (int rowsIndex = 0; rowsIndex < m_abstractRowContainer.m_rows.size(); rowsIndex++) {
      Row row = (Row) m_abstractRowContainer.m_rows.get(rowsIndex);
      row.setRowContainer(this); // hack!!
      m_rows.add(0, row);
    }
  }

  protected void nextResult() {
  // nothing to do, everything is loaded in constructor
  }

  protected boolean isFinished() {
    return true;
  }

  public String[] getColumnNames() {
    // taken from the wrapped container
    return m_abstractRowContainer.getColumnNames();
  }

  public boolean resultContinuesAfterLast() {
    return m_abstractRowContainer.resultContinuesAfterLast();
  }

  public void destroy() {
    m_abstractRowContainer.destroy();
  }

}
