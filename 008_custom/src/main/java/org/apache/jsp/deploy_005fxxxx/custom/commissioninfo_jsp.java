/*
 * Renders an HTML page describing one commission and the facilities under it, both looked up by
 * the request's id value. _jspService sets up the Jasper page context and writes the head and body
 * wrapper. It then calls printCommissionInfo and then printFacilityInfos, passing both the same
 * PrintWriter over the page's JspWriter, one DatabaseManager and one ParameterContainer built from
 * the request. Each print method runs its own templated SQL query and writes table markup only for
 * the rows it finds, so an id with no matching rows yields a body with no tables. Any Throwable
 * other than SkipPageException clears the buffer and goes to the page's error handling.
 */
package org.apache.jsp.deploy_005fxxxx.custom;

import com.quamefen.dataconnect.DatabaseManager;
import com.quamefen.dataconnect.ParameterContainer;
import com.quamefen.dataconnect.ResultSetRowContainer;
import com.quamefen.dataconnect.Row;
import com.quamefen.dataconnect.RowContainer;
import com.quamefen.dataconnect.Template;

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

public final class commissioninfo_jsp extends HttpJspBase
                 implements org.apache.jasper.runtime.JspSourceDependent {

    /**
     * Writes one summary table for the commission whose id_commission matches the request's id.
     * The query is paired with pc in a Template, and ResultSetRowContainer runs it on iDbmanager.
     * Only the first row is read, so further matches are ignored, and no match writes nothing at
     * all. Every value passes through encodeForSGMLForASCIIOutput before it is placed inside an
     * HTML span.
     */
    private void printCommissionInfo(PrintWriter iPw, DatabaseManager iDbmanager, ParameterContainer pc) throws ServletException {
      String commissionQuery = 
                      "SELECT \n" +
                      "    iparts_commissioninfos.field_geraetnr AS field_geraetnr, \n" +
                      "    iparts_commissioninfos.field_kennwort AS field_kennwort, \n" +
                      "    iparts_commissioninfos.field_ausfuehrung AS field_ausfuehrung, \n" +
                      "    iparts_commissioninfos.field_version AS field_version, \n" +
                      "    iparts_commissioninfos.field_land AS field_land, \n" +
                      "    iparts_commissioninfos.field_sprache AS field_sprache, \n" +
                      "    iparts_commissioninfos.field_geraeteart AS field_geraeteart, \n" +
                      "    iparts_commissioninfos.field_geraetetyp AS field_geraetetyp, \n" +
                      "    iparts_commissioninfos.field_baujahr AS field_baujahr, \n" +
                      "    iparts_commissioninfos.field_erstellt AS field_erstellt, \n" +
                      "    iparts_commissioninfos.field_datumerstellt AS field_datumerstellt, \n" +
                      "    iparts_commissioninfos.field_index AS field_index \n" +
                      "  FROM \n" +
                      "    iparts_commissioninfos AS iparts_commissioninfos \n" +
                      "  WHERE \n" +
                      "    iparts_commissioninfos.id_commission = {String: Request.id}";

      Template t = new Template(commissionQuery, pc);
      RowContainer rc = new ResultSetRowContainer(iDbmanager, t);

      if (rc.hasNext()){
        Row r = rc.nextRow();

        /*  alle benoetigten Informationen fuer Ausgabe */
          String  field_geraetnr = r.getString("field_geraetnr"),
                  field_kennwort = r.getString("field_kennwort"),
                  field_ausfuehrung = r.getString("field_ausfuehrung"),
                  field_version = r.getString("field_version"),
                  field_land = r.getString("field_land"),
                  field_sprache = r.getString("field_sprache"),
                  field_geraeteart = r.getString("field_geraeteart"),
                  field_geraetetyp = r.getString("field_geraetetyp"),
                  field_baujahr = r.getString("field_baujahr"),
                  field_erstellt = r.getString("field_erstellt"),
                  field_datumerstellt = r.getString("field_datumerstellt"),
                  field_index = r.getString("field_index");

          // The table uses two columns, and each following row pairs two fields; a one-cell spacer
          // row holding a non-breaking space comes first.
          iPw.println("<table width=\"100%\" style=\"border:1px solid #cccccc;background-color:#f7f7f7;\">");
          iPw.println("<tr><td colspan=\"2\" height=\"1\">&#x00a0;</td></tr>");
          /*  geraetnr|kennwort */
          iPw.println("<tr><td><span class=\"x\" id=\"t0\">.</span><span>: </span><span class=\"data\" name=\"geraetnr\">" + com.quamefen.util.StringUtil.encodeForSGMLForASCIIOutput(field_geraetnr) + "</span></td>");
          iPw.println("<td><span class=\"x\" id=\"t1\">.</span><span>: </span><span class=\"data\" name=\"kennwort\">" + com.quamefen.util.StringUtil.encodeForSGMLForASCIIOutput(field_kennwort) + "</span></td></tr>");
          /*  ausfuehrung|version */
          iPw.println("<tr><td><span class=\"x\" id=\"t2\">.</span><span>: </span><span class=\"data\" name=\"ausfuehrung\">" + com.quamefen.util.StringUtil.encodeForSGMLForASCIIOutput(field_ausfuehrung) + "</span></td>");
          iPw.println("<td><span class=\"x\" id=\"t3\">.</span><span>: </span><span class=\"data\" name=\"version\">" + com.quamefen.util.StringUtil.encodeForSGMLForASCIIOutput(field_version) + "</span></td></tr>");
          /*  land|baujahr */
          iPw.println("<tr><td><span class=\"x\" id=\"t4\">.</span><span>: </span><span class=\"data\" name=\"land\">" + com.quamefen.util.StringUtil.encodeForSGMLForASCIIOutput(field_land) + "</span></td>");
          // Label ids follow each column's position in the SELECT list, not the display order.
          // field_baujahr is the ninth selected column, index 8, so its label is t8, even though
          // it shares a row with land (t4).
          iPw.println("<td><span class=\"x\" id=\"t8\">.</span><span>: </span><span class=\"data\" name=\"baujahr\">" + com.quamefen.util.StringUtil.encodeForSGMLForASCIIOutput(field_baujahr) + "</span></td></tr>");
          /*  geraeteart|geraetetyp */
          iPw.println("<tr><td><span class=\"x\" id=\"t6\">.</span><span>: </span><span class=\"data\" name=\"geraeteart\">" + com.quamefen.util.StringUtil.encodeForSGMLForASCIIOutput(field_geraeteart) + "</span></td>");
          iPw.println("<td><span class=\"x\" id=\"t7\">.</span><span>: </span><span class=\"data\" name=\"geraetetyp\">" + com.quamefen.util.StringUtil.encodeForSGMLForASCIIOutput(field_geraetetyp) + "</span></td></tr>");
          /*  erstellt|datumerstellt */
          iPw.println("<tr><td><span class=\"x\" id=\"t9\">.</span><span>: </span><span class=\"data\" name=\"erstellt\">" + com.quamefen.util.StringUtil.encodeForSGMLForASCIIOutput(field_erstellt) + "</span></td>");
          iPw.println("<td><span class=\"x\" id=\"t10\">.</span><span>: </span><span class=\"data\" name=\"datumerstellt\">" + com.quamefen.util.StringUtil.encodeForSGMLForASCIIOutput(field_datumerstellt) + "</span></td></tr>");
          /*  sprache|index -> INVISIBLE */
          iPw.println("<tr style=\"display:none\"><td><span class=\"x\" id=\"t5\">.</span><span>: </span><span class=\"data\" name=\"sprache\">" + com.quamefen.util.StringUtil.encodeForSGMLForASCIIOutput(field_sprache) + "</span></td>");
          iPw.println("<td><span class=\"x\" id=\"t11\">.</span><span>: </span><span class=\"data\" name=\"index-reference-renamed\">" + com.quamefen.util.StringUtil.encodeForSGMLForASCIIOutput(field_index) + "</span></td></tr>");

          iPw.println("</table>");
      }
    }

    /**
     * Writes one small table per facility whose tree node has the request's id as id_parent. The
     * query joins iparts_trees to iparts_facilityinfos on id_object = id_facility and sorts by
     * num_position, so the tables appear in tree order. If no rows match, nothing is written.
     */
    private void printFacilityInfos(PrintWriter iPw, DatabaseManager iDbmanager, ParameterContainer pc) throws ServletException {
      String facilityQuery =
                "SELECT \n" +
                "    iparts_trees.num_position AS num_position, \n" +
                "    iparts_facilityinfos.field_geraetnr AS field_geraetnr, \n" +
                "    iparts_facilityinfos.field_motornr AS field_motornr, \n" +
                "    iparts_facilityinfos.field_aggregatnr AS field_aggregatnr, \n" +
                "    iparts_facilityinfos.href_picture AS href_picture \n" +
                "  FROM \n" +
                "    iparts_trees AS iparts_trees \n" +
                "    INNER JOIN iparts_facilityinfos AS iparts_facilityinfos ON (iparts_trees.id_object = iparts_facilityinfos.id_facility) \n" +
                "  WHERE \n" +
                "    iparts_trees.id_parent = {String: Request.id} \n" +
                "  ORDER BY \n" +
                "    num_position";

      Template t = new Template(facilityQuery, pc);
      RowContainer rc = new ResultSetRowContainer(iDbmanager, t);

      // i counts the rows written so far and keeps ids and classes distinct per facility. The
      // first row gets label ids t0_0, t0_1 and t0_2 with data class data_0, and the second row
      // gets t1_0, t1_1 and t1_2 with data_1.
      int i = 0;
      while (rc.hasNext()){
        Row r = rc.nextRow();

        /*  alle benoetigten Informationen fuer Ausgabe */
        String  field_geraetnr = r.getString("field_geraetnr"),
                field_motornr = r.getString("field_motornr"),
                field_aggregatnr = r.getString("field_aggregatnr");

        // Each facility gets its own table holding a single 20-pixel row of three fields separated
        // by '|' cells; margin-top keeps consecutive tables apart.
        iPw.println("<table width=\"100%\" style=\"border:1px solid #cccccc;margin-top:2px;background-color:#f7f7f7;\"><tr height=\"20\">");
        /* Geraetenummer */
        iPw.println("<td><span class=\"x\" id=\"t" + i + "_0\">.</span><span>: </span><span class=\"data_" + i + "\" name=\"geraetnr\">" + com.quamefen.util.StringUtil.encodeForSGMLForASCIIOutput(field_geraetnr) + "</span></td><td>&#x00a0;|&#x00a0;</td>");
        /* Motornummer */
        iPw.println("<td><span class=\"x\" id=\"t" + i + "_1\">.</span><span>: </span><span class=\"data_" + i + "\" name=\"motornr\">" + com.quamefen.util.StringUtil.encodeForSGMLForASCIIOutput(field_motornr) + "</span></td><td>&#x00a0;|&#x00a0;</td>");
        /* Aggregatnummer */
        iPw.println("<td><span class=\"x\" id=\"t" + i + "_2\">.</span><span>: </span><span class=\"data_" + i + "\" name=\"aggregatnr\">" + com.quamefen.util.StringUtil.encodeForSGMLForASCIIOutput(field_aggregatnr) + "</span></td></tr></table>");
        i++;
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
     * Handles each request: obtains a PageContext from the default JspFactory, writes the page
     * through a PrintWriter over its JspWriter, and releases the context in finally.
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
            // Arguments to getPageContext: no error page URL, session participation on, an
            // 8192-character output buffer, and autoflush on.
            pageContext = _jspxFactory.getPageContext(this, request, response,
            			null, true, 8192, true);
            _jspx_page_context = pageContext;
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
            _jspx_out = out;

            // pw, dbmgr and pc are shared by both print methods; pc is built from this request,
            // and each query's Template combines it with the {String: Request.id} placeholder.
            PrintWriter pw = new PrintWriter(out);
            DatabaseManager dbmgr = com.quamefen.dataconnect.DatabaseManager.getDatabaseManager();
            ParameterContainer pc = new ParameterContainer(request);

            pw.println("<html>");

            pw.println("<head><link type=\"text/css\" rel=\"stylesheet\" href=\"viewer/custom/content.css\" />");
            pw.println("<script language=\"JavaScript\" src=\"viewer/js/fbh.js\"></script>");
            pw.println("<script language=\"JavaScript\" src=\"custom/translations.js\"></script>");
            pw.println("<style type=\"text/css\">td {font-size:12px;color:#000000;white-space:nowrap} .x {font-weight:800;color:#000000;}</style></head>");

            // onload runs setTranslations('commissioninfo') once the page, including the scripts
            // from the head, has loaded; scroll="no" turns off scrolling.
            pw.println("<body style=\"margin:5px\" scroll=\"no\" onload=\"setTranslations('commissioninfo')\">");

            // The commission summary comes before the facility list, and both write straight into
            // the open body.
            printCommissionInfo(pw, dbmgr, pc);
            printFacilityInfos(pw, dbmgr, pc);

            pw.println("</body></html>");

        } catch (Throwable t) {
            // SkipPageException ends the page quietly. Any other error first discards buffered,
            // unsent output, so that partial HTML is not mixed into the error response, and is
            // then handed to handlePageException.
            if (!(t instanceof SkipPageException)){
                out = _jspx_out;
                if (out != null && out.getBufferSize() != 0)
                    out.clearBuffer();
                if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
            }
        } finally {
            // Runs whether or not rendering failed; it is skipped only when no factory was
            // obtained.
            if( _jspxFactory != null ) _jspxFactory.releasePageContext(_jspx_page_context);
        }
    }
}
