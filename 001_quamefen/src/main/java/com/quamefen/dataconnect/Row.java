package com.quamefen.dataconnect;

import java.util.Locale;

/**
 * A class representing a row in an InterPartsServer database result
 */
public class Row {
  RowContainer m_rowContainer;

  Object[] m_fields;

  RowContainer m_containingRowContainer;

  boolean m_skip;

  public Row(RowContainer rowContainer, Object[] fields) {
    m_rowContainer = rowContainer;
    m_fields = fields;
  }

  protected void setRowContainer(RowContainer rowContainer) {
    m_rowContainer = rowContainer;
  }

  public RowContainer getRowContainer() {
    return m_rowContainer;
  }

  public RowContainer getContainingRowContainer() {
    return m_containingRowContainer;
  }

  public void setContainingRowContainer(RowContainer rowContainer) {
    m_containingRowContainer = rowContainer;
    rowContainer.setSurroundingRow(this);
  }

  public String[] getFieldNames() {
    return m_rowContainer.getColumnNames();
  }

  public Object[] getFields() {
    return m_fields;
  }

  public int getFieldNameIndex(String fieldName) {
    String[] fieldNames = m_rowContainer.getColumnNames();
    // column names are compared in lower case
    fieldName = fieldName.toLowerCase();
    for (int fieldNamesIndex = 0; fieldNamesIndex < fieldNames.length; fieldNamesIndex++) {
      if (fieldNames[fieldNamesIndex].equals(fieldName)) {
        return fieldNamesIndex;
      }
    }
    return -1;
  }

  private Object getObject(String fieldName) {
    int fieldNamesIndex = getFieldNameIndex(fieldName);
    if (fieldNamesIndex != -1) {
      return m_fields[fieldNamesIndex];
    }
    return null;
  }

  private Object getObject(String fieldName, Locale locale, boolean fallback) {
    String localizedFieldName = fieldName;
    if (locale != null) {
      String language = locale.getLanguage();
      String country = locale.getCountry();
      if (language != null) {
        localizedFieldName = new StringBuffer().append(localizedFieldName)
            .append("_").append(language).toString();
        if (country != null) {
          localizedFieldName = new StringBuffer()
              .append(localizedFieldName).append(country).toString();
        }
      }
    } 
    int localizedFieldNameIndex = getFieldNameIndex(localizedFieldName);
    if (localizedFieldNameIndex != -1) {
      return m_fields[localizedFieldNameIndex];
    } 
    if (fallback) {
      int fieldNamesIndex = getFieldNameIndex(fieldName);
      if (fieldNamesIndex != -1) {
        return m_fields[fieldNamesIndex];
      }
    }
    return null;
  }

  /**
   * Returns the String content of the specified column.
   * 
   * Note, for binary columns this can result in incorrect String
   * representations. The value is trimmed.
   * @param fieldName The name of the column
   * @return The String with null returned as ""
   */
  public String getString(String fieldName) {
    Object object = getObject(fieldName);
    if (object != null) {
      return object.toString().trim();
    } 
    return "";
  }

  /**
   * Returns the String content of the specified column in the given locale.
   * 
   * Note, for binary columns this can result in incorrect String
   * representations. The value is trimmed.
   * @param fieldName The name of the column
   * @param locale The locale of the column, null for none
   * @param fallback Whether the plain column is used if no localized column exists
   * @return The String with null returned as ""
   */
  public String getString(String fieldName, Locale locale, boolean fallback) {
    Object object = getObject(fieldName, locale, fallback);
    if (object != null) {
      return object.toString().trim();
    } 
    return "";
  }

  /**
   * Marks whether this row should be skipped
   */
  public void setSkip(boolean skip) {
    m_skip = skip;
  }

  public boolean getSkip() {
    return m_skip;
  }

  /**
   * Creates a String representation of the row.
   */

  public String toString() {
    String[] columnNames = m_rowContainer.getColumnNames();
    StringBuffer result = new StringBuffer();
    result.append("Row[");
    for (int fieldsIndex = 0; fieldsIndex < m_fields.length; fieldsIndex++) {
      if (fieldsIndex > 0) {
        result.append(", ");
      };
      result.append(columnNames[fieldsIndex]).append(":").append(
          String.valueOf(m_fields[fieldsIndex]));
    }
    result.append("]");
    return result.toString();
  }
}
