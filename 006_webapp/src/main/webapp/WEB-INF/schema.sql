-- The database of the webapp (Derby). The build runs this file into WEB-INF/db with Derby's ij.
-- Column names follow the server's conventions: field_* values, href_* links, id_* keys.

-- The tree: one row per node; id_parent '0ROOT' marks the top level. A device node names the
-- device query (id_query) and the device (id_device) whose item list it opens.
CREATE TABLE iparts_trees (
  id_object VARCHAR(64) NOT NULL PRIMARY KEY,
  id_parent VARCHAR(64) NOT NULL,
  num_position INTEGER,
  type_entry VARCHAR(32) NOT NULL,
  id_query VARCHAR(64),
  id_device VARCHAR(64),
  field_name VARCHAR(255),
  href_name VARCHAR(255),
  href_thumbnail VARCHAR(255),
  id_note VARCHAR(64)
);

-- Texts per language: id_text is the neutral text (iparts_trees.field_name); '00' for no country.
CREATE TABLE iparts_translations (
  id_text VARCHAR(255) NOT NULL,
  id_language VARCHAR(2) NOT NULL,
  id_country VARCHAR(2) NOT NULL,
  field_text VARCHAR(255),
  PRIMARY KEY (id_text, id_language, id_country)
);

-- A device: its table definition and its drawing.
CREATE TABLE iparts_devices (
  id_device VARCHAR(64) NOT NULL PRIMARY KEY,
  tabledef_file VARCHAR(64),
  id_drawing VARCHAR(64),
  href_drawing VARCHAR(255),
  field_drawingname VARCHAR(255)
);

-- The items of a device; field_posno is the item's hotspot number on the drawing.
CREATE TABLE iparts_items (
  id_item VARCHAR(64) NOT NULL PRIMARY KEY,
  id_device VARCHAR(64) NOT NULL,
  num_position INTEGER,
  field_posno VARCHAR(16),
  field_partno VARCHAR(64),
  field_description_de VARCHAR(255),
  field_description_en VARCHAR(255),
  field_quantity INTEGER,
  href_datasheet VARCHAR(255),
  hreftext_datasheet VARCHAR(255),
  id_subdevice VARCHAR(64),
  id_subquery VARCHAR(64),
  id_note VARCHAR(64)
);

-- The columns of a table definition, in num_position order.
CREATE TABLE iparts_tabledefs (
  id_tabledef VARCHAR(64) NOT NULL,
  num_position INTEGER NOT NULL,
  id_field VARCHAR(64) NOT NULL,
  type_field VARCHAR(16),
  num_width INTEGER,
  header_name_de VARCHAR(255),
  header_name_en VARCHAR(255),
  PRIMARY KEY (id_tabledef, num_position)
);

-- Notes on tree nodes and items (note command, note.query.*); storeNote replaces a note.
CREATE TABLE iparts_notes (
  id_note VARCHAR(64) NOT NULL PRIMARY KEY,
  id_object VARCHAR(64) NOT NULL,
  field_title VARCHAR(255),
  field_content VARCHAR(32000)
);

-- The customers who log in (login.query.customer); each column goes into the session.
CREATE TABLE iparts_customers (
  id_customer VARCHAR(64) NOT NULL PRIMARY KEY,
  field_name VARCHAR(255),
  field_password VARCHAR(64) NOT NULL
);

-- The server's own procedure and functions (com.quamefen.dataconnect)
CREATE PROCEDURE storeNote(IN id_note VARCHAR(64), IN id_object VARCHAR(64), IN field_title VARCHAR(255),
  IN field_content VARCHAR(32000))
  PARAMETER STYLE JAVA MODIFIES SQL DATA LANGUAGE JAVA
  EXTERNAL NAME 'com.quamefen.dataconnect.DerbyProcedures.storeNote';
CREATE FUNCTION replace(workinput VARCHAR(32000), replace VARCHAR(32000), replacewith VARCHAR(32000))
  RETURNS VARCHAR(32000) PARAMETER STYLE JAVA NO SQL LANGUAGE JAVA CALLED ON NULL INPUT
  EXTERNAL NAME 'com.quamefen.dataconnect.DerbyFunctions.replace';
CREATE FUNCTION decimalPoint(workinput DECIMAL(31, 10), replace VARCHAR(32000), replacewith VARCHAR(32000))
  RETURNS VARCHAR(32000) PARAMETER STYLE JAVA NO SQL LANGUAGE JAVA CALLED ON NULL INPUT
  EXTERNAL NAME 'com.quamefen.dataconnect.DerbyFunctions.decimalPoint';
