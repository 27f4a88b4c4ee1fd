package com.quamefen.dataconnect;

/**
 * A container for Row objects that performs recursive queries upon
 * finding a parent-child relation in a database result. The values of every
 * row are set as responder variables and the query is run again with them,
 * collecting the rows depth first.
 */
public class RecursiveRowContainer extends AbstractRowContainer {
  AbstractRowContainer m_initialRowContainer;

  public RecursiveRowContainer(DatabaseManager databaseManager, Template template) {
    m_initialRowContainer = new ResultSetRowContainer(databaseManager,
        template);

    if (m_initialRowContainer.hasNext()) {
      Row initialRow = m_initialRowContainer.nextRow();
      m_rows.add(initialRow);

      AbstractRowContainer currentRowContainer = m_initialRowContainer;

      while (true) {
        Row previousRow = (Row) m_rows.get(m_rows.size() - 1);
        ParameterContainer parameterContainer = template
            .getParameterContainer();
        parameterContainer.setResponderVariables(previousRow);
        Template recursiveTemplate = new Template(template.getTemplateString(),
            parameterContainer);
        AbstractRowContainer newRowContainer = new ResultSetRowContainer(
            databaseManager, recursiveTemplate);
        if (newRowContainer.isEmpty()) {
          // climb up to the next container that still has rows
          while (!currentRowContainer.hasNext()) {
            Row surroundingRow = currentRowContainer.getSurroundingRow();
            if (surroundingRow == null) {
              // finished
              return;
            }
            currentRowContainer = (AbstractRowContainer) surroundingRow.getRowContainer();
          }
        } else {
          newRowContainer.setSurroundingRow(previousRow);
          currentRowContainer = newRowContainer;
        }
        Row currentRow = currentRowContainer.nextRow();
        m_rows.add(currentRow);
      }

    } 
    m_initialRowContainer.destroy();
  }

  public void destroy() {
    // nothing to do
  }

  protected synchronized void nextResult() {
    // nothing to do, everything is loaded in constructor
  }

  public String[] getColumnNames() {
    // taken from the initial query
    return m_initialRowContainer.getColumnNames();
  }

  public boolean isFinished() {
    return true;
  }

  public boolean resultContinuesAfterLast() {
    return false;
  }

}
