/*
 * Serves an SQL console page for an InterpartsServer. When the server's m_showSql flag is off, it
 * returns a short "Not enabled." page. Otherwise it shows a form holding the submitted query and,
 * for a non-blank query, runs it on a connection taken from the server's DatabaseManager. execute
 * walks every result the statement produces, printing update counts and HTML tables capped at
 * maxrow rows, and prints SQLExceptions inline. The statement is closed and the connection handed
 * back in a finally block, and errors from either step are ignored.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.dataconnect.DatabaseManager;
import com.quamefen.util.CharArray;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

class SqlResponder extends Responder {

    private final static Logger logger = Logger.getLogger(SqlResponder.class);

    protected InterpartsServer m_interpartsServer;
    protected DatabaseManager m_databaseManager;

    public SqlResponder(HttpServletRequest _req,
                        HttpServletResponse _res,
                        Server _server) {
        super(_req, _res, _server);
        // The cast requires the server passed in to be an InterpartsServer; any other Server
        // subtype throws ClassCastException here.
        m_interpartsServer = (InterpartsServer) m_server;
        m_databaseManager = m_interpartsServer.getDatabaseManager();
    }

    /**
     * Result cells replace each space with &nbsp; so that their spacing survives HTML rendering.
     */
    private static final char[] SPACE = " ".toCharArray();
    private static final char[] SPACE_ESC = "&nbsp;".toCharArray();

    protected void respond()
            throws Exception {
        if (!m_interpartsServer.m_showSql) {
            m_httpServletResponse.setContentType("text/html");
            PrintStream out = new PrintStream(m_httpServletResponse.getOutputStream());
            out.println("<html><head></head><body>Not enabled.</body></html>");
        } else {
            String query = m_httpServletRequest.getParameter("query");
            if (query == null)
                query = "";


            // Integer.parseInt throws NumberFormatException for a null or non-numeric parameter,
            // so a missing or bad maxrow keeps 100. Zero or negative values are accepted, and then
            // the first row already prints "more...".
            int maxrow = 100;
            String maxRowParameter = m_httpServletRequest.getParameter("maxrow");
            try {
                maxrow = Integer.parseInt(maxRowParameter);
            } catch (NumberFormatException e) {
            }

            boolean working = false;
            m_httpServletResponse.setContentType("text/html");

            PrintStream out = new PrintStream(m_httpServletResponse.getOutputStream());

            // The query is escaped before it goes into the textarea, so markup characters show as
            // typed instead of being parsed.
            String sgMLQuery = new String(CharArray.encodeForSGML(query.toCharArray()));

            out.println("<html><head><title>SQL</title></head><body>");
            out.println("<form method=\"post\" action=\"server\">");
            out.println("<input type=\"hidden\" name=\"command\" value=\"sql\">");
            out.println("<textarea cols=\"100\" rows=\"10\" name=\"query\">" + sgMLQuery + "</textarea>");
            out.println("<br>");
            // The field is always filled with 100, not the submitted value, so each new submit
            // falls back to 100 unless it is edited.
            out.println("maxrow: <input type=\"text\" name=\"maxrow\" value=\"100\">");

            out.println("<input type=\"submit\" value=\"Execute SQL\">");

            // A query that is empty or only whitespace shows just the form.
            if (query.trim().length() != 0) {
                execute(out, query, maxrow);
            }
            out.println("</body></html>");
            out.flush();
            out.close();
            working = true;

        }
    }

    private void execute(PrintStream out, String query, int maxrow) {
        Connection connection = null;
        Statement statement = null;
        try {
            try {
                out.println("<br><hr>Executing Query:<pre>" + new String(CharArray.encodeForSGML(query.toCharArray())) + "</pre>");
                connection = m_databaseManager.getLiberatedConnection();
                // A scrollable, read-only result set is requested; the row cap below relies on
                // getRow.
                statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                boolean hasResultSet = statement.execute(query);
                out.println("Executed: " + hasResultSet + "<br>");
                out.println("Maxrow: " + maxrow + "<br>");
                
                int updateCount;
                // Each pass prints the current update count (-1 while the current result is a
                // ResultSet) and then any result set. getMoreResults then moves on to the next
                // result.
                do  {
                    updateCount = statement.getUpdateCount();

                    out.println("<hr>UpdateCount: " + updateCount + "<br>");
                    out.flush();

                    ResultSet resultSet = statement.getResultSet();
                    if (resultSet != null) {
                        boolean first = true;
                        // next() is called once before the metadata is read; hasFirst carries that
                        // first row into the loop so it is printed rather than skipped.
                        boolean hasFirst = resultSet.next();
                        ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
                        int columnCount = resultSetMetaData.getColumnCount();
                        out.println("<table border=\"1\" cellspacing=\"0\" cellpadding=\"1\" columns=\"" + columnCount + "\">");
                        out.print("<tr>");
                        for (int i = 1; i <= columnCount; i++) {
                            out.print("<th>" + resultSetMetaData.getColumnName(i) + "</th>");
                        }
                        out.println("</tr>");
                        out.flush();
                        boolean cont = true;
                        // Example with maxrow 2 and five rows: rows 1 and 2 are printed, row 3 has
                        // getRow 3 > 2, so "more..." is printed and cont stops the loop; rows 4
                        // and 5 are never read.
                        while (cont && ((first && hasFirst) || resultSet.next())) {
                            first = false;
                            if (resultSet.getRow() <= maxrow) {
                                out.print("<tr>");
                                for (int i = 1; i <= columnCount; i++) {

                                    Object object = resultSet.getObject(i);
                                    if (object != null) {
                                        String objectString = new String(CharArray.encodeForSGML(object.toString().toCharArray()));
                                        // An empty string shows as italic "empty", kept apart from
                                        // a SQL NULL, which shows as italic "null".
                                        if (!"".equals(objectString)) {
                                            objectString = new String(CharArray.replaceAll(objectString.toCharArray(), SPACE, SPACE_ESC));
                                            out.print("<td>" + objectString + "</td>");
                                        } else
                                            out.print("<td><i>empty</i></td>");
                                    } else {
                                        out.print("<td><i>null</i></td>");
                                    }
                                }
                                out.println("</tr>");
                                out.flush();
                            } else {
                                cont = false;
                                out.println("<tr><td columnwidth=\"" + columnCount + "\"><b>more...</b></td></tr>");
                            }
                        }
                        out.println("</table>");
                    }
                    out.flush();

                    // By JDBC rules the results are used up only when getMoreResults is false and
                    // the update count is -1. False with a count of 0 or more means the next
                    // result is an update count, so the loop runs again.
                    if (!statement.getMoreResults()) {
                        updateCount = statement.getUpdateCount();
                        if( updateCount == -1 ) {
                            // There is no more result set, so we can quit the loop.
                            break;
                        }
                    }
                } while( true );
            } catch (SQLException e) {
                // The error is both logged and shown on the page, and any results after the
                // failure are skipped.
                logger.error(e.getMessage(), e);
                out.println("<hr><pre>" + e + "</pre>");
                out.flush();
            }
        } finally {
            // A close failure is ignored so that the connection below is still handed back.
            try {
                if (statement != null)
                    statement.close();

            } catch (SQLException e) {
            }
            try {
                // The connection goes back through finishLiberatedConnection, pairing the
                // getLiberatedConnection call above, rather than being closed directly.
                if (connection != null)
                    m_databaseManager.finishLiberatedConnection(connection);
            } catch (Exception e) {
            }
        }
    }


}
