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
  ('parts', 3, 'quantity', 'integer', 60, 'Menge', NULL);
INSERT INTO iparts_customers VALUES ('C1', 'Smith Ltd', 'pw1'), ('C2', 'Jones plc', 'pw2');
