-- The database of the webapp (Derby). The build runs this file into WEB-INF/db.
CREATE TABLE dummy_placeholder (id INTEGER);
