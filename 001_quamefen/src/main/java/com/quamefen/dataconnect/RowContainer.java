package com.quamefen.dataconnect;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Interface for a class implementing a container for fetching queried data
 * collections.
 * <P>
 * A RowContainer allows to traverse results from a database query or other
 * data providers.
 */
public interface RowContainer {

  /**
   * The names of all columns available in this container
   * @return A String array with the names of the columns
   */
  public String[] getColumnNames();
  
  /**
   * This method returns the previous Row in this RowContainer and moves the
   * position. If there is no previous Row available, the result is undefined.
   * @return The previous row
   */
  public Row previousRow();
  
  /**
   * Returns the current data Row.
   * @return The current data Row.
   */

  public Row currentRow();

  /**
   * This method returns the next Row in this RowContainer and moves the
   * position. If there is no next Row available, the result is undefined.
   * @return The next row
   */
  public Row nextRow();
  
  /**
   * Retrieves the current position in the RowContainer.
   * @return The position after last row retrieved. Before any row is retrieved,
   *         this value is 0, when the first is retrieved, this value is
   *         incremented to 1, etc.
   */
  public int getPosition();

  /**
   * Sets the position in the RowContainer to the desired state.
   * @param position The position to set
   */
  public void setPosition(int position);

  /**
   * Resets the position of the row to the start of the results
   */
  public void setToStart();
  
  /**
   * Resets the position of the row to the end of the results
   */
  public void setToEnd();

  /**
   * Resets the position of the row
   */
  public void resetPosition();

  /**
   * Tells whether some more previous rows can be retrieved from this row
   * container
   * @return true, if some more previous rows can be retrieved, false otherwise
   */
  public boolean hasPrevious();

  /**
   * Tells whether some more next rows can be retrieved from this row container
   * @return true, if some more next rows can be retrieved, false otherwise
   */
  public boolean hasNext();

  /**
   * Tells whether a row container is empty
   * @return true, if the container is empty, false otherwise
   */
  public boolean isEmpty();
  
  /**
   * Tells the number of results available in this container.
   * @return The number of rows in this container
   */
  public int resultCount();

  /**
   * Tells whether more data was available than is included in this
   * container.
   * @return True if more results are available, but were not included into the
   *         container
   */
  public boolean resultContinuesAfterLast();

  /**
   * This method dismisses all content and processing associated with this
   * RowContainer.
   */
  public void destroy();

  /**
   * @return The containing Row that acts as a "parent" element to this
   *         RowContainer.
   */
  public Row getSurroundingRow();

  public void setSurroundingRow(Row row);

  /**
   * This method returns all column names in the RowContainer of a given
   * meaning.
   * @param semantics The meaning the fields should have
   * @return Names of fields of the given meaning.
   */
  public String[] getFieldNamesByMeaning(String semantics);

  /**
   * This method returns all field names in this RowContainer having the given
   * description.
   * @param description The description which the fields should have.
   * @return An array with field names containing the specified description.
   */
  public String[] getFieldNamesByDescription(String description);

  /**
   * This method returns all descriptions in this RowContainer having the given
   * meaning
   * @param meaning The meaning the content of the field should have.
   * @return An array with descriptions of the given meaning.
   */
  public String[] getDescriptionsByMeaning(String meaning);

  /**
   * This method translates a given field name to a language specific
   * field name.
   * @param fieldName The name of the field
   * @return The language specific field name
   */
  public String nameOfField(String fieldName);

  /**
   * This method returns a Locale specific to the given field
   * @param fieldName The name of the field to extract the Locale from
   * @return The specified Locale, null if non-existent or no specific
   *         localization
   */
  public Locale getLocaleFromFieldName(String fieldName);

  /**
   * This retrieves all field names with a certain meaning, mapped by their
   * specialization part.
   * @param meaning The meaning of the expected field names
   * @return An array of lists of the mapped field names
   */
  public ArrayList[] getMappedFieldNamesByMeaning(String meaning);

}
