package com.quamefen.dataconnect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Implements common functionality for all 'containers' that provide access
 * to one or more records in a generic way.
 */
public abstract class AbstractRowContainer implements RowContainer {
  
  private static final Logger logger =
      Logger.getLogger(AbstractRowContainer.class);
  
  /**
   * The absolute maximum number of rows supported by the container.
   */
  protected static final int MAX_ROWS = 100000;
  
  /**
   * The rows themselves.
   */
  protected Vector m_rows = new Vector();
  
  /**
   * The current row index within the result set.
   */
  protected int m_currentRowIndex = -1;
  
  /**
   * Surrounding row, i.e. the row on which the row container's data is based.
   */
  protected Row m_surroundingRow;
  
  /**
   * Loads further results into m_rows. nextRow() calls it when the position passes the last loaded
   * row, and fails if no row was added. setToEnd() and resultCount() call it until isFinished() is
   * true, so it must eventually make isFinished() return true.
   */
  protected abstract void nextResult();
  
  /**
   * True once no further results can be loaded. Until then, m_rows may hold only part of the
   * result.
   */
  protected abstract boolean isFinished();
  
  
  /**
   * Goes back to previous row and retrieves the record (that is, the gthe
   * entry for all fields) for the current row of the record source.
   * @return the previous valid entry
   * @throws IllegalStateException if there is no previous row available
   * @see #nextRow()
   */
  public synchronized Row previousRow() {
    // Positions 0 and -1 have no predecessor. On failure the position is reset to -1, so a
    // following nextRow() starts again at the first row.
    if (m_currentRowIndex > 0 ) {
      m_currentRowIndex--;
      return (Row)m_rows.get(m_currentRowIndex);
    }
    else {
      m_currentRowIndex = -1;
      throw new IllegalStateException("No previous rows available in RowContainer");
    }
  }
  
  
  /**
   * Returns the current row.
   * @return the row at the current position
   * @throws IllegalStateException if the current position is out of range
   */
  public synchronized Row currentRow() {
    // currentRow is only allowed to publicly return a valid row!
    if (m_currentRowIndex >= 0 && m_currentRowIndex <= m_rows.size() -1) {
      return (Row)m_rows.get(m_currentRowIndex);
    }
    else {
      throw new IllegalStateException("Out of range");
    }
  }
  
    
  /**
   * Advances to the next row and returns it, fetching further results
   * if necessary.
   * @return the next row
   * @throws IllegalStateException if there is no next row available
   * @see #previousRow()
   */
  public synchronized Row nextRow() {
    Row row = null;
    // The index is advanced before the bounds check. A failed call therefore leaves it clamped to
    // m_rows.size(), one past the last row, and previousRow() then returns the last row.
    m_currentRowIndex++;
    if (m_currentRowIndex >= m_rows.size()) {
      // Only one load is tried; if it adds no row, the call fails.
      nextResult();
      if (m_currentRowIndex >= m_rows.size()) {
        m_currentRowIndex = m_rows.size();
        throw new IllegalStateException("No next rows available in RowContainer");
      }
    }
    row = (Row)m_rows.get(m_currentRowIndex);
    return row;
  }
  
  /**
   * Resets the position to its default value, so that a new iteration
   * can be started via calls to hasNext()/nextRow(). 
   * @see #hasNext()
   * @see #nextRow()
   */
  public synchronized void resetPosition() {
    m_currentRowIndex = -1;
  }
  
  
  /**
   * Retrieves the current row position.
   * @return the index of the row in the data source
   */
  public synchronized int getPosition() {
    return m_currentRowIndex;
  }
  
  /**
   * Sets the current row position within the row container.
   * @param iPosition the position to set; use a positive number here to get the
   *                  record at the position in the results.
   *                  -1 is allowed and will get you a row before the first
   *                  real row in the results - this is the initial position.
   */
  public synchronized void setPosition(int iPosition) {
    if (iPosition == -1) {
      resetPosition();
    }
    else if (iPosition >= 0 && iPosition < m_rows.size()) {
      // Inside valid range, hence that's ok.
      m_currentRowIndex = iPosition;
    }
    else if (iPosition < 0 || isFinished()) {
      // Reached for negative positions other than -1, and for positions beyond the loaded rows
      // once nothing more can be loaded.
      throw new IllegalArgumentException("Position in RowContainer out of range");
    }
    else {
      // Steps forward from the last loaded row, loading as needed. With 10 rows loaded and
      // position 15, the index starts at 9 and six nextRow() calls reach 15. If the results end
      // first, nextRow() throws IllegalStateException.
      m_currentRowIndex = m_rows.size() -1;
      while (m_currentRowIndex < iPosition) {
        nextRow();
      }
    }
  } 
  
  
  /**
   * Sets the pointer position to the end of the iterator. A call to nextRow()
   * will invalidate the pointer again.
   */
  public synchronized void setToEnd() {
    // Loads all outstanding results first. For an empty result the position ends at -1.
    while (!isFinished()) {
      nextResult();
    }
    m_currentRowIndex = m_rows.size() -1;
  }
  
  
  public synchronized void setToStart() {
    // On an empty container the position is left as it is.
    if (0 < m_rows.size()) {
      m_currentRowIndex = 0;
    }
  }
  
  
  /**
   * Check if a previous row is available.
   * @return true if previous row is available
   * @see #previousRow()
   */
  public synchronized boolean hasPrevious() {
    // Mirrors previousRow(): a previous row exists only from index 1 on.
    return (m_currentRowIndex > 0);
  }
  
  
  /**
   * Check if a next row is available.
   * In difference to hasPrevious() this may cause data transfer from the
   * database.
   * @return true if next row is available
   * @see #nextRow()
   */
  public synchronized boolean hasNext() { 
    // Only loaded rows are counted; at the end of them at most one further load is attempted.
    boolean bHasNext = (m_currentRowIndex < m_rows.size() -1);
    if (!bHasNext) {
      if (!isFinished()) {
        nextResult();
      }
      bHasNext = (m_currentRowIndex < m_rows.size() -1);
    }
    return bHasNext;
  }
  
  /**
   * Checks if the row container is empty, i.e. if it contains no rows.
   * @return true if there is no row to process, i.e. result set is empty
   */
  public synchronized boolean isEmpty() {
    // Only rows loaded so far are counted; nothing is fetched here.
    return !(m_rows.size() > 0);
  }
  
  
  /**
   * Delete current row. In situations where result data is completely grouped
   * or otherwise processed it may be useful to ignore some results. These can
   * be effectively removed from the content of the rows if they are removed 
   * from the row container via this method.
   */
  public void remove() {
    // The position is not changed, so afterwards it refers to the row that followed the removed
    // one. At position -1 or past the end, Vector throws ArrayIndexOutOfBoundsException.
    m_rows.remove(m_currentRowIndex);
  }
  
  
  /**
   * Insert a row, make sure it originates from within this result set.
   * @param Row a row created via the controller for this container.
   */
  public void insert(Row Row) {
    // The row must have been created for this container and carry one field per column.
    if (this == Row.getRowContainer() && Row.getFields().length == getColumnNames().length) {
      // Inserts at the current index and shifts the current row back by one, so the position then
      // refers to the inserted row.
      m_rows.add(m_currentRowIndex, Row);
    }
    else {
      throw new IllegalArgumentException("Row does not match RowContainer");
    }
  }
  
  /**
   * Destroys the containers referenced by the rows' m_containingRowContainer; the rows themselves
   * stay in m_rows. Null rows and rows without such a container are skipped.
   */
  public void destroy() {
    for(int rowsIndex = 0; rowsIndex < m_rows.size(); ++ rowsIndex) {
      Row row = (Row)m_rows.get(rowsIndex);
      if (row != null && row.m_containingRowContainer != null) {
        row.m_containingRowContainer.destroy();
      }
    }
  }
  
  /**
   * Destroys the container before it is garbage collected.
   */
  public void finalize() throws Throwable {
    destroy();
    super.finalize();
  }
  
  /**
   * Returns all fields with a name starting with the given meaning plus an underscore _
   * (e.g. phone for fields starting with phone_) 
   * @param  meaning the meaning of the field (e.g. phone) 
   * @return the field names of all fields with the given meaning
   */
  public String[] getFieldNamesByMeaning(String meaning) { 
    ArrayList foundFieldNames = new ArrayList();
    // The trailing underscore makes phone match phone_FAX, but neither a bare phone nor
    // phonetic_x.
    String meaning_ = meaning + "_";
    int iFieldNamesIndex;
    String[] fieldNames = getColumnNames();
    for (iFieldNamesIndex = 0; iFieldNamesIndex < fieldNames.length; ++iFieldNamesIndex) {
      String fieldName = fieldNames[iFieldNamesIndex];
      if (fieldName.startsWith(meaning_)) {
        foundFieldNames.add(fieldName);
      }
    }
    return (String[])foundFieldNames.toArray(new String[foundFieldNames.size()]);
  }
  
  
  /**
   * Returns the distinct descriptions of all fields starting with the given
   * meaning plus "_", i.e. the field names without a trailing locale part
   * (e.g. phone_FAX for the field phone_FAX_de).
   * @param meaning the meaning of the field (e.g. phone) 
   * @return the descriptions of all fields with the given meaning
   */
  public String[] getDescriptionsByMeaning(String meaning) { 
    // A set removes duplicates such as phone_FAX from phone_FAX_de and phone_FAX_fr, so the order
    // of the returned names is not defined.
    HashSet foundFieldNames = new HashSet();
    String meaning_ = meaning + "_";
    int iFieldNamesIndex;
    String[] fieldNames = getColumnNames();
    for (iFieldNamesIndex = 0; iFieldNamesIndex < fieldNames.length; ++iFieldNamesIndex) {
      String fieldName = fieldNames[iFieldNamesIndex];
      if (fieldName.startsWith(meaning_)) {
        // First and last underscore of the whole name. phone_FAX_de gives phone_FAX, while
        // phone_de has a single underscore and is kept whole.
        int pos1 = fieldName.indexOf('_');
        int pos2= fieldName.lastIndexOf('_');
        String meaning_description;
        if (pos1 < pos2) {
          //fieldName containts an additional description and is NOT locale neutral
          meaning_description = fieldName.substring(0,pos2);
        } 
        else {
          meaning_description = fieldName;
        }
        if (!foundFieldNames.contains(meaning_description)) {
          foundFieldNames.add(meaning_description);
        }
      }
    }
    return (String[])foundFieldNames.toArray(new String[foundFieldNames.size()]);
  }
  
  
  /**
   * Returns the Name of the Field without the Fieldtype, the Description or the Locale.<br>
   * E.g. <code>phone</code> for the field <code>phone_FAX_de</code>.<br>
   * If no underscore occures in the fieldname it is returned completely i.e. <code>customerNumber</code>.<br>
   * If the fieldname occures twice in a result set, the fieldnames are probably modified by the database
   * and cannot be used any more. E.g. <code>phone_2</code>
   * @param fieldName The full name of the field as given by {@link AbstractRowContainer#getColumnNames()}
   * @return just the meaning of the field
   */
  public String nameOfField(String fieldName) {
    // By this code, phone_FAX_de gives FAX, a_b_c_d gives b_c and phone_de gives de.
    // customerNumber is returned unchanged.
    int pos1 = fieldName.indexOf('_');
    int pos2 = fieldName.lastIndexOf('_');
    if (pos1 == -1) {
      return fieldName;
    }else if (pos1 < pos2) {
      //fieldName containts an additional description and is NOT locale neutral
      return fieldName.substring(pos1+1,pos2);
    } 
    else {
      return fieldName.substring(pos1+1);
    }
  }
  
  
  /**
   * Returns just the fields which have the given description stored in the results of the last query.<br>
   * A list of available descriptions can be given by {@link AbstractRowContainer#getDescriptionsByMeaning(String)}<br>
   * The return value is the same no matter which query created the row container or which row is given.
   * To access data in the query is is necessary to access the field.
   * @param description the meaning including aliases or the meaning + description
   * @return fieldNames the fields which exist for the given description
   */
  // Use cases: Columnname = meaning: just this column
  //            Columnname = meaning+"_"+description: just this column
  //            Columnname = meaning+"_"+alias description: complete group
  public String[] getFieldNamesByDescription(String meaning_description) { 
    ArrayList foundFieldNames = new ArrayList();
    String meaning_description_ = meaning_description+"_";
    int iFieldNamesIndex;
    String[] fieldNames = getColumnNames();
    for (iFieldNamesIndex = 0; iFieldNamesIndex < fieldNames.length; ++iFieldNamesIndex) {
      String fieldName = fieldNames[iFieldNamesIndex];
      // Matches the exact name or the name followed by an underscore. phone_FAX matches phone_FAX
      // and phone_FAX_de, but not phone_FAXES.
      if (fieldName.equals(meaning_description)) {
        foundFieldNames.add(fieldName);
      }
      else if (fieldName.startsWith(meaning_description_)) {
        foundFieldNames.add(fieldName);
      }
    }
    return (String[])foundFieldNames.toArray(new String[foundFieldNames.size()]);
  }
  
  
  /**
   * Gets the locale's identifier. This is usually the string at the end of the
   * field name, such as '_fr'
   * @param fieldName the fields name
   * @return the locale or null if the field name contains no locale
   */
  public Locale getLocaleFromFieldName(String fieldName) {
    int pos1 = fieldName.indexOf('_');
    int pos2 = fieldName.lastIndexOf('_');
    // A locale part needs at least two underscores, so phone_de yields null while phone_FAX_de
    // yields the language de.
    if (pos1 < pos2) {
      // The current field has locale-sensitive information 
      //that's included in the name.
      // 1. resolve the language part
      String localeIdentifier = fieldName.substring(pos2 +1);
      // A 2-character suffix is a language (de). A 4-character suffix is language plus country, so
      // deCH gives de_CH. Other lengths give null.
      String language = localeIdentifier.length() < 2 ? null : localeIdentifier.substring(0, 2).toLowerCase();
      if (localeIdentifier.length() == 2) {
       return new Locale(language);
      }
      else if (localeIdentifier.length() == 4)  {
       String country = localeIdentifier.substring(2, 4).toUpperCase();
       return new Locale(language, country);
      }
      else {
        return null;
      }
    }
    else {
      return null;
    }
  }
  
  /**
   * Method setSurroundingRow(). Sets the row this result set is based on, 
   * e.g. to allow for later access of parent rows via alias.field notation.
   * @param Row row
   */
  public void setSurroundingRow(Row row) {
    m_surroundingRow = row;
  }
  
  
  /**
   * Method getSurroundingRow(). Some results are obtained from the surrounding
   * row (probably a result set itself). This row must be remembered for a 
   * correct access to the surrounding result's contents.
   * @return Row the surrounding result set, or null if there is none
   */
  public Row getSurroundingRow() {
    return m_surroundingRow;
  }
  
  
  /**
   * Returns the number of results in the recordset. 
   * All outstanding results are fetched before counting.
   * @return int number of results
   */
  public int resultCount() {
    // Loads all outstanding results before counting; the position is not changed.
    while (!isFinished()) {
      nextResult();
    }
    return m_rows.size();
  }
  
  /**
   * Returns two arrays of which the first contains the generalized mapped meanings of the given meaning.
   * The second array  
   * contains at the same index the sequentially arranged arrays 
   * containing the index of all fields which blong to the unempped meaning.  
   * <br> E.g.: Assume the following returned fields: custphone_1, custphone_2, bankphone_1 and custcellphone_1.
   * The fields are obtained via {@link AbstractRowContainer#getFieldNamesByMeaning(String)}.
   * @param meaning
   * @return two arrays of arrays 
   */
  public ArrayList[] getMappedFieldNamesByMeaning(String meaning) {
    // Result[0] lists the distinct general mappings in order of first appearance. Result[1] holds,
    // at the same index, a list of groups, each a list of full field names sharing the same
    // nameOfField(). E.g. phone_home1_de, phone_home1_fr, phone_home2_de and phone_work_de give
    // mappings [home, work] and groups [[[phone_home1_de, phone_home1_fr], [phone_home2_de]],
    // [[phone_work_de]]].
    String[] fieldNamesByMeaning = getFieldNamesByMeaning(meaning);
    ArrayList mappings = new ArrayList();
    ArrayList listOfFieldNames = new ArrayList();
    for(int fieldNamesByMeaningIndex = 0; fieldNamesByMeaningIndex < fieldNamesByMeaning.length; ++fieldNamesByMeaningIndex) {
      String fieldName = fieldNamesByMeaning[fieldNamesByMeaningIndex];
      String mapping = getGeneralMapped(fieldName);
      // mappings and listOfFieldNames are always appended together, so an index into one is valid
      // for the other.
      int mappingsIndex = mappings.indexOf(mapping);
      if (mappingsIndex != -1) {
        //The mapping of the field is already known
        ArrayList umbrella = (ArrayList)listOfFieldNames.get(mappingsIndex);
        String nameOfField = nameOfField(fieldName);
        boolean allreadyInUmbrella = false;
        for (int umbrellaIndex = 0; umbrellaIndex < umbrella.size(); ++umbrellaIndex) {
          ArrayList fieldNames = (ArrayList)umbrella.get(umbrellaIndex);
          // A group is identified by the nameOfField() of its first entry, which every group has
          // from its creation.
          String nameOfUmbrella = nameOfField((String) fieldNames.get(0));
          if (nameOfField.equals(nameOfUmbrella)) {
            fieldNames.add(fieldName);
            allreadyInUmbrella = true;
            break;
          }
        }
        if (!allreadyInUmbrella) {
          //The completely qualified Field name (The umbrella) is not yet known inside of a mapping
          ArrayList fields = new ArrayList();
          fields.add(fieldName);
          umbrella.add(fields);
        }
      }
      else {
        //The mapping of this field is not yet known
        mappings.add(mapping);
        ArrayList fields = new ArrayList();
        fields.add(fieldName);
        ArrayList umbrella = new ArrayList();
        umbrella.add(fields);
        listOfFieldNames.add(umbrella);
      }
    }
    return new ArrayList[]{mappings, listOfFieldNames};
  }
  
  
  /**
   * Returns the name of the field (see {@link #nameOfField(String)}) up to
   * the first digit.
   * @param fieldName the full name of the field
   * @return the general mapping of the field
   */
  private String getGeneralMapped (String fieldName) {
    // Stays empty when the name starts with a digit, so a name like 2nd maps to an empty string.
    String mapped = "";
    String nameOfField = nameOfField(fieldName);
    // Example: home2 maps to home and h2o to h. A name without digits is returned whole.
    for (int nameOfFieldIndex = 0; nameOfFieldIndex < nameOfField.length(); ++nameOfFieldIndex) {
      char ch = nameOfField.charAt(nameOfFieldIndex);
      if (ch >= '0' && ch <= '9') {
        return mapped;
      } else {
        mapped = nameOfField.substring(0,nameOfFieldIndex+1);
      }
    }
    return nameOfField;
  }
}
