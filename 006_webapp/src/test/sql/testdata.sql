-- The tests' data (Derby ij), put into the webapp's database before Tomcat starts.

INSERT INTO iparts_trees (id_object, id_parent, num_position, type_entry, id_query, id_device, field_name, href_name, id_note) VALUES
  ('F1', '0ROOT', 2, 'folder', NULL, NULL, 'Pumps', 'pumps.htm', NULL),
  ('F2', '0ROOT', 1, 'folder', NULL, NULL, 'Motors', NULL, 'N7'),
  ('D1', 'F1', 1, 'device', 'parts', 'DEV1', 'Pump P100', NULL, NULL);
INSERT INTO iparts_translations VALUES
  ('Pumps', 'de', '00', 'Pumpen'), ('Pumps', 'en', '00', 'Pumps'),
  ('Motors', 'de', '00', 'Motoren'), ('Pump P100', 'de', '00', 'Pumpe P100');
INSERT INTO iparts_devices VALUES ('DEV1', 'parts', 'DRW1', 'drawings/p100.tif', 'P100 drawing'),
  ('DEV2', 'parts', NULL, NULL, NULL);
INSERT INTO iparts_items (id_item, id_device, num_position, field_posno, field_partno, field_description_de, field_description_en, field_quantity, href_datasheet, hreftext_datasheet, id_subdevice, id_subquery) VALUES
  ('I1', 'DEV1', 1, '1', 'A-100', 'Gehaeuse', 'Housing', 1, 'sheets/a100.pdf', 'Data sheet', NULL, NULL),
  ('I2', 'DEV1', 2, '2', 'B-200', 'Welle', 'Shaft', 2, NULL, NULL, 'DEV2', 'device.parts'),
  ('I3', 'DEV2', 1, '1', 'C-300', 'Lager', 'Bearing', 4, NULL, NULL, NULL, NULL);
INSERT INTO iparts_tabledefs VALUES
  ('parts', 1, 'posno', 'string', 40, 'Pos.', 'Pos.'),
  ('parts', 2, 'partno', 'string', 120, 'Teilenummer', 'Part number'),
  ('parts', 3, 'quantity', 'integer', 60, 'Menge', NULL),
  ('parts', 4, 'description', 'string', 200, 'Benennung', 'Description'),
  ('parts', 5, 'datasheet', 'extlink', 80, 'Datenblatt', 'Data sheet'),
  ('parts', 6, 'subtable', 'subtable', 60, 'Untertabelle', 'Subtable');
INSERT INTO iparts_customers (id_customer, field_name, field_password) VALUES ('C1', 'Smith Ltd', 'pw1'), ('C2', 'Jones plc', 'pw2');
-- the pages of 008_custom: commission COM1 with the facilities FAC1 (with FAC3 below it) and FAC2
INSERT INTO iparts_trees (id_object, id_parent, num_position, type_entry, field_name, href_thumbnail) VALUES
  ('COM1', '0ROOT', 3, 'folder', 'Commission 1', NULL),
  ('FAC1', 'COM1', 1, 'folder', 'Plant 1', 'fac1_ueb.gif'),
  ('FAC2', 'COM1', 2, 'folder', 'Boiler', 'fac2.gif'),
  ('FAC3', 'FAC1', 1, 'folder', 'Burner', 'fac3.gif');
INSERT INTO iparts_translations VALUES ('Boiler', 'de', '00', 'Kessel');
INSERT INTO iparts_facilityinfos VALUES
  ('FAC1', 'G-1', 'M-1', 'A-1', 'plant1.cgm'), ('FAC2', 'G-2', 'M-2', 'A-2', 'boiler.cgm'),
  ('FAC3', 'G-3', NULL, NULL, NULL);
INSERT INTO iparts_treepathes VALUES ('FAC1', 'COM1'), ('FAC2', 'COM1');
INSERT INTO iparts_commissioninfos VALUES ('COM1', 'G-1', 'Alpha', 'Standard', 'V2', 'DE', 'de', 'Boiler', 'B100', '2006', 'Miller', '2007-01-15', '3');
UPDATE iparts_customers SET field_firma = 'Smith Ltd', field_ort = 'Leeds', field_email = 'smith@example.com' WHERE id_customer = 'C1';
INSERT INTO iparts_customers (id_customer, field_name, field_password, field_firma, field_ort) VALUES ('SUP1', 'Supplier', 'x', 'Parts Supply', 'York');
INSERT INTO iparts_rights VALUES ('CAT1', 'C1', 'SUP1');
INSERT INTO iparts_ordereraddresses (id_ordereraddress, id_customer, field_firma, field_ort) VALUES (1, 'C1', 'Smith Ltd Purchasing', 'Leeds');
INSERT INTO iparts_deliveryaddresses (id_deliveryaddress, id_customer, field_firma, field_ort, field_type) VALUES (5, 'C1', 'Smith Ltd Works', 'Hull', 'truck');
