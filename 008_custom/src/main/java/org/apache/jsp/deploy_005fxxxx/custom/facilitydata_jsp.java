/*
 * Looks up one facility by the request's id and returns a script-only page that passes its
 * field_geraetnr, field_motornr and field_aggregatnr values to the parent frame's event handler.
 * _jspService calls initDatabaseManager for the /deploy_xxxx/server path, builds a PrintWriter and
 * a ParameterContainer, and calls printFacilityData. finishDatabaseManager sits in a finally
 * block, so it runs even when querying or writing throws.
 */
package org.apache.jsp.deploy_005fxxxx.custom;

import com.quamefen.dataconnect.DatabaseManager;
import com.quamefen.dataconnect.ParameterContainer;
import com.quamefen.dataconnect.ResultSetRowContainer;
import com.quamefen.dataconnect.Row;
import com.quamefen.dataconnect.RowContainer;
import com.quamefen.dataconnect.Template;
import com.quamefen.interpartsserver3.InterpartsServlet;

import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;

/**
 * Returns a script-only page that reports one facility's numbers to
 * parent.quamefenHome.eventHandler as an addItem2BasketJag event.
 */
public final class facilitydata_jsp extends HttpJspBase
                 implements org.apache.jasper.runtime.JspSourceDependent {

    /**
     * Reads only the first row matching id_facility. With a row, each value is encoded by
     * encodeForJSForASCIIOutput and written as the whole right-hand side of a var statement, so
     * the encoder's output stands as a complete JavaScript expression. The script then applies
     * escape() to each variable and joins them, so the values 12, 34 and 56 send g=12&m=34&a=56.
     * With no row, the same event fires with all three values empty, so the parent still receives
     * a reply.
     */
    private void printFacilityData(PrintWriter iPw, DatabaseManager iDbmanager, ParameterContainer pc) throws ServletException {
      String facilityQuery =
                "SELECT \n" +
                "    iparts_facilityinfos.field_geraetnr AS field_geraetnr, \n" +
                "    iparts_facilityinfos.field_motornr AS field_motornr, \n" +
                "    iparts_facilityinfos.field_aggregatnr AS field_aggregatnr \n" +
                "  FROM \n" +
                "    iparts_facilityinfos AS iparts_facilityinfos \n" +
                "  WHERE \n" +
                "    iparts_facilityinfos.id_facility = {String: Request.id}";

      Template t = new Template(facilityQuery, pc);
      RowContainer rc = new ResultSetRowContainer(iDbmanager, t);

      if (rc.hasNext()){
        Row r = rc.nextRow();

        /*  alle benoetigten Informationen fuer Ausgabe */
        String  field_geraetnr = r.getString("field_geraetnr"),
                field_motornr = r.getString("field_motornr"),
                field_aggregatnr = r.getString("field_aggregatnr");

        /* Return parameters */
        iPw.println("<html><head><script>");
        iPw.println("var geraetnummer=" + com.quamefen.util.StringUtil.encodeForJSForASCIIOutput(field_geraetnr) + ";");
        iPw.println("var motornummer=" + com.quamefen.util.StringUtil.encodeForJSForASCIIOutput(field_motornr) + ";");
        iPw.println("var aggregatnummer=" + com.quamefen.util.StringUtil.encodeForJSForASCIIOutput(field_aggregatnr) + ";");
        iPw.println("parent.quamefenHome.eventHandler(\"addItem2BasketJag\",\"g=\"+escape(geraetnummer)+\"&m=\"+escape(motornummer)+\"&a=\"+escape(aggregatnummer))");
        iPw.println("</script></head><body/></html>");
      }else{
        /* Return parameters */
        iPw.println("<html><head><script>");
        iPw.println("parent.quamefenHome.eventHandler(\"addItem2BasketJag\",\"g=&m=&a=\")");
        iPw.println("</script></head><body/></html>");
      }
    }

    /**
     * Static list returned by getDependants for the JspSourceDependent interface; no code in this
     * class fills it.
     */
    private static java.util.Vector _jspx_dependants;

    public List getDependants() {
        return _jspx_dependants;
    }

    /**
     * Uses the usual Jasper page setup and error handling, with the database work wrapped in its
     * own inner try/finally.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
          throws java.io.IOException, ServletException {

        JspFactory _jspxFactory = null;
        javax.servlet.jsp.PageContext pageContext = null;
        HttpSession session = null;
        ServletContext application = null;
        ServletConfig config = null;
        JspWriter out = null;
        Object page = this;
        JspWriter _jspx_out = null;
        javax.servlet.jsp.PageContext _jspx_page_context = null;


        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            response.setContentType("text/html");
            pageContext = _jspxFactory.getPageContext(this, request, response,
            			null, true, 8192, true);
            _jspx_page_context = pageContext;
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
            _jspx_out = out;

            try{
              PrintWriter pw = new PrintWriter(out);
              // Called before getDatabaseManager. The finishDatabaseManager call below uses the
              // same path string, so the two calls must stay paired on it.
              InterpartsServlet.initDatabaseManager("/deploy_xxxx/server", this, request, response);

              DatabaseManager dbmgr = com.quamefen.dataconnect.DatabaseManager.getDatabaseManager();
              ParameterContainer pc = new ParameterContainer(request);

              printFacilityData(pw, dbmgr, pc);    
            }finally{
              // Runs even if printFacilityData throws. The exception then continues to the outer
              // catch, which clears the buffer and forwards it to handlePageException.
              InterpartsServlet.finishDatabaseManager("/deploy_xxxx/server", this, request, response);
            }

        } catch (Throwable t) {
            // SkipPageException ends the page quietly; anything else discards unsent buffered
            // output before it is passed on.
            if (!(t instanceof SkipPageException)){
                out = _jspx_out;
                if (out != null && out.getBufferSize() != 0)
                    out.clearBuffer();
                if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
            }
        } finally {
            // Releases the page context on every path; it is skipped only when no factory was
            // obtained.
            if( _jspxFactory != null ) _jspxFactory.releasePageContext(_jspx_page_context);
        }
    }
}
