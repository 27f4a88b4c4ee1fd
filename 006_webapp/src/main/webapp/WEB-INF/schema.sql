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

-- The pages of 008_custom (facilityinfo, facilitydata, commissioninfo, thumbnails, basket)

-- A facility (a tree node) and its numbers; href_picture is its overview picture.
CREATE TABLE iparts_facilityinfos (
  id_facility VARCHAR(64) NOT NULL PRIMARY KEY,
  field_geraetnr VARCHAR(64),
  field_motornr VARCHAR(64),
  field_aggregatnr VARCHAR(64),
  href_picture VARCHAR(255)
);

-- The commission a tree node belongs to.
CREATE TABLE iparts_treepathes (
  id_object VARCHAR(64) NOT NULL PRIMARY KEY,
  id_commission VARCHAR(64)
);

CREATE TABLE iparts_commissioninfos (
  id_commission VARCHAR(64) NOT NULL PRIMARY KEY,
  field_geraetnr VARCHAR(64),
  field_kennwort VARCHAR(64),
  field_ausfuehrung VARCHAR(64),
  field_version VARCHAR(64),
  field_land VARCHAR(64),
  field_sprache VARCHAR(64),
  field_geraeteart VARCHAR(64),
  field_geraetetyp VARCHAR(64),
  field_baujahr VARCHAR(16),
  field_erstellt VARCHAR(64),
  field_datumerstellt VARCHAR(32),
  field_index VARCHAR(16)
);

-- Which catalogue (id_object) a customer may order from, and through which supplier.
CREATE TABLE iparts_rights (
  id_object VARCHAR(64) NOT NULL,
  id_customer VARCHAR(64) NOT NULL,
  id_supplier VARCHAR(64),
  PRIMARY KEY (id_object, id_customer)
);

-- The address columns of a customer (iparts_customers above has the login columns).
ALTER TABLE iparts_customers ADD COLUMN field_firma VARCHAR(255);
ALTER TABLE iparts_customers ADD COLUMN field_strasse VARCHAR(255);
ALTER TABLE iparts_customers ADD COLUMN field_plz VARCHAR(16);
ALTER TABLE iparts_customers ADD COLUMN field_ort VARCHAR(255);
ALTER TABLE iparts_customers ADD COLUMN field_tel VARCHAR(64);
ALTER TABLE iparts_customers ADD COLUMN field_fax VARCHAR(64);
ALTER TABLE iparts_customers ADD COLUMN field_kontakt VARCHAR(255);
ALTER TABLE iparts_customers ADD COLUMN field_land VARCHAR(64);
ALTER TABLE iparts_customers ADD COLUMN field_email VARCHAR(255);
ALTER TABLE iparts_customers ADD COLUMN field_kundenart VARCHAR(64);

CREATE TABLE iparts_ordereraddresses (
  id_ordereraddress INTEGER NOT NULL PRIMARY KEY,
  id_customer VARCHAR(64) NOT NULL,
  field_firma VARCHAR(255), field_strasse VARCHAR(255), field_plz VARCHAR(16), field_ort VARCHAR(255),
  field_tel VARCHAR(64), field_fax VARCHAR(64), field_kontakt VARCHAR(255), field_land VARCHAR(64),
  field_email VARCHAR(255)
);

CREATE TABLE iparts_deliveryaddresses (
  id_deliveryaddress INTEGER NOT NULL PRIMARY KEY,
  id_customer VARCHAR(64) NOT NULL,
  field_firma VARCHAR(255), field_strasse VARCHAR(255), field_plz VARCHAR(16), field_ort VARCHAR(255),
  field_tel VARCHAR(64), field_fax VARCHAR(64), field_kontakt VARCHAR(255), field_land VARCHAR(64),
  field_email VARCHAR(255), field_date VARCHAR(32), field_type VARCHAR(64)
);

-- Today's date, part of the order number that the basket makes on the CD edition.
CREATE VIEW iparts_today (now) AS VALUES VARCHAR(CURRENT_DATE);

-- Stored baskets and orders, used by the basket's other (non-CD) branch.
CREATE TABLE iparts_orders (
  id_order INTEGER NOT NULL PRIMARY KEY,
  id_customer VARCHAR(64), id_supplier VARCHAR(64), type_status VARCHAR(64), type_kind VARCHAR(64),
  field_name VARCHAR(255), field_note VARCHAR(2000), field_deliverydate VARCHAR(32), field_deliverytype VARCHAR(64),
  field_ordererfirma VARCHAR(255), field_ordererstrasse VARCHAR(255), field_ordererplz VARCHAR(16),
  field_ordererort VARCHAR(255), field_orderertel VARCHAR(64), field_ordererfax VARCHAR(64),
  field_ordererkontakt VARCHAR(255), field_ordererland VARCHAR(64), field_ordereremail VARCHAR(255),
  field_deliveryfirma VARCHAR(255), field_deliverystrasse VARCHAR(255), field_deliveryplz VARCHAR(16),
  field_deliveryort VARCHAR(255), field_deliverytel VARCHAR(64), field_deliveryfax VARCHAR(64),
  field_deliverykontakt VARCHAR(255), field_deliveryland VARCHAR(64), field_deliveryemail VARCHAR(255),
  field_customerfirma VARCHAR(255), field_customerstrasse VARCHAR(255), field_customerplz VARCHAR(16),
  field_customerort VARCHAR(255), field_customertel VARCHAR(64), field_customerfax VARCHAR(64),
  field_customerkontakt VARCHAR(255), field_customerland VARCHAR(64), field_customeremail VARCHAR(255),
  field_supplierfirma VARCHAR(255), field_supplierstrasse VARCHAR(255), field_supplierplz VARCHAR(16),
  field_supplierort VARCHAR(255), field_suppliertel VARCHAR(64), field_supplierfax VARCHAR(64),
  field_supplierkontakt VARCHAR(255), field_supplierland VARCHAR(64), field_supplieremail VARCHAR(255)
);

CREATE TABLE iparts_orderlines (
  id_order INTEGER NOT NULL,
  num_orderline INTEGER NOT NULL,
  field_geraetnr VARCHAR(64), field_motornr VARCHAR(64), field_aggregatnr VARCHAR(64),
  field_partno VARCHAR(64), field_description VARCHAR(255), field_menge VARCHAR(16), field_sme VARCHAR(16),
  field_note VARCHAR(2000),
  PRIMARY KEY (id_order, num_orderline)
);
