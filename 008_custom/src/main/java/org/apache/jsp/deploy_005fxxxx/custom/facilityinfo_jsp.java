/*
 * Renders an HTML page for the tree node named by the request's id parameter: the head holds
 * stylesheet and script includes, event hooks for an embedded player object, and a JavaScript
 * jumpMapping table built from the node's children, and the body holds one info bar plus an
 * embedded picture. _jspService gets the page context and writer, wraps the JspWriter in a
 * PrintWriter, and passes that writer, the shared DatabaseManager and a request-backed
 * ParameterContainer to printJumpMapping and then printFacilityInfo. That order places the mapping
 * script inside head and the info table inside body. Any Throwable other than SkipPageException
 * discards buffered output and goes to the page context, which is released in finally.
 */
package org.apache.jsp.deploy_005fxxxx.custom;

import com.quamefen.dataconnect.DatabaseManager;
import com.quamefen.dataconnect.ParameterContainer;
import com.quamefen.dataconnect.ResultSetRowContainer;
import com.quamefen.dataconnect.Row;
import com.quamefen.dataconnect.RowContainer;
import com.quamefen.dataconnect.Template;
import com.quamefen.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;

public final class facilityinfo_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * Never assigned in this class, so it stays null and getDependants returns null.
   */
  private static Vector _jspx_dependants;


  /**
   * Selects the children whose id_parent equals the request id, ordered by num_position, and
   * writes one script block mapping each child's field_name to its id_object. For example, a row
   * with name "A" and id "17" yields jumpMapping["A"] = "17";. With no rows only the empty array
   * declaration is written between the script tags.
   */
  private void printJumpMapping(PrintWriter out, DatabaseManager dbmgr, ParameterContainer paramtr) throws ServletException {
    String sqlTemplate=""
      +"SELECT \n"
      +"    iparts_trees.id_object AS id_object, \n"
      +"    iparts_trees.num_position AS num_position, \n"
      +"    iparts_trees.field_name AS field_name \n"
      +"  FROM \n"
      +"    iparts_trees AS iparts_trees \n"
      +"  WHERE \n"
      +"    iparts_trees.id_parent = {String: Request.id} \n"
      +"  ORDER BY \n"
      +"    num_position";
    // paramtr wraps the current request and is handed to the Template together with the SQL, so
    // the Request.id placeholder is resolved from that container.
    Template tmpl = new Template(sqlTemplate, paramtr);
    RowContainer rc = new ResultSetRowContainer(dbmgr, tmpl);
    // HTML
    out.println("<script language=\"JavaScript\">");
    out.println("var jumpMapping = new Array();");
    // Assignments are emitted in row order, so if two children share a field_name, the later row's
    // id overwrites the earlier one in the browser.
    while (rc.hasNext()) {
      Row row = rc.nextRow();
      String id_object=row.getString("id_object");
      String field_name=row.getString("field_name");
      // Both values are passed through encodeForSGMLForASCIIOutput before they go inside the
      // double-quoted JavaScript string literals.
      out.println("jumpMapping[\""+StringUtil.encodeForSGMLForASCIIOutput(field_name)+"\"] = \""+StringUtil.encodeForSGMLForASCIIOutput(id_object)+"\";");
    }
    out.println("</script>");
  }

  /**
   * The LEFT JOIN keeps the treepath row even when there is no matching iparts_facilityinfos row.
   * Only the first result row is used, and if the id matches nothing, the body gets no table.
   */
  private void printFacilityInfo(PrintWriter out, DatabaseManager dbmgr, ParameterContainer paramtr) throws ServletException {
    String sqlTemplate=""
      +"SELECT \n"
      +"    iparts_treepathes.id_object AS id_object, \n"
      +"    iparts_treepathes.id_commission AS id_commission, \n"
      +"    iparts_facilityinfos.field_geraetnr AS field_geraetnr, \n"
      +"    iparts_facilityinfos.field_motornr AS field_motornr, \n"
      +"    iparts_facilityinfos.field_aggregatnr AS field_aggregatnr, \n"
      +"    iparts_facilityinfos.href_picture AS href_picture \n"
      +"  FROM \n"
      +"    iparts_treepathes AS iparts_treepathes \n"
      +"    LEFT JOIN iparts_facilityinfos AS iparts_facilityinfos ON (iparts_treepathes.id_object = iparts_facilityinfos.id_facility) \n"
      +"  WHERE \n"
      +"    iparts_treepathes.id_object = {String: Request.id}";
    Template tmpl = new Template(sqlTemplate, paramtr);
    RowContainer rc = new ResultSetRowContainer(dbmgr, tmpl);
    // HTML
    if (rc.hasNext()) {
      Row row = rc.nextRow();
      String id_object=row.getString("id_object");
      String id_commission=row.getString("id_commission");
      String field_geraetnr = row.getString("field_geraetnr");
      String field_motornr = row.getString("field_motornr");
      String field_aggregatnr = row.getString("field_aggregatnr");
      String href_picture = row.getString("href_picture");
      // The first row has three label/value cells, each followed by a separator cell, plus one
      // link cell, which makes 7 cells. That count is why the second row's cell uses colspan="7".
      out.println("<table width=\"100%\" height=\"100%\" style=\"border:1px solid #cccccc;background-color:#f7f7f7;\"><tr height=\"20\">");
      out.println("<td><span class=\"x\" id=\"t0\">.</span><span>: </span><span class=\"data\" id=\"geraetnr\">"+StringUtil.encodeForSGMLForASCIIOutput(field_geraetnr)+"</span></td><td>&#x00a0;|&#x00a0;</td>");
      out.println("<td><span class=\"x\" id=\"t1\">.</span><span>: </span><span class=\"data\" id=\"motornr\">"+StringUtil.encodeForSGMLForASCIIOutput(field_motornr)+"</span></td><td>&#x00a0;|&#x00a0;</td>");
      out.println("<td><span class=\"x\" id=\"t2\">.</span><span>: </span><span class=\"data\" id=\"aggregatnr\">"+StringUtil.encodeForSGMLForASCIIOutput(field_aggregatnr)+"</span></td><td>&#x00a0;|&#x00a0;</td>");
      // The CSV link carries the commission and facility ids as query parameters, each run through
      // the same SGML encoding because it sits inside an href attribute.
      out.println("<td><a href=\"../server?command=searchcsv&query=facility&searchmax=100000&resultid=facilityinfo&restart=true&commission="+StringUtil.encodeForSGMLForASCIIOutput(id_commission)+"&facility="+StringUtil.encodeForSGMLForASCIIOutput(id_object)+"\"><img src=\"./viewer/custom/images/csv_save.gif\" border=\"0\" width=\"16\" height=\"16\"></a></td></tr><tr><td colspan=\"7\">");
      out.println("<object style=\"border:1px solid #ffffff;border-top-width:0px;\" id=\"CGMPlayerX\" width=\"100%\" height=\"100%\" classid=\"CLSID:865B2280-2B71-11D1-BC01-006097AC382A\">");
      // The picture path is the encoded href_picture appended to a fixed overviews media
      // directory.
      out.println("<param name=\"src\" value=\"/sample-catalog_media/overviews/"+StringUtil.encodeForSGMLForASCIIOutput(href_picture)+"\">");
      out.println("You need the <a style=\"color:blue;text-decoration:underline\" href=\"viewer/custom/isoviewx4_cust.exe\" target=\"_blank\">ISOVIEW-Plugin</a><br>and a Microsoft Internet Explorer to see this document.");
      out.println("</object></td></tr></table>");
    }
  }

  public List getDependants() {
    return _jspx_dependants;
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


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
      // Both helper methods write through this PrintWriter, which wraps the page's JspWriter, so
      // their output interleaves with the surrounding println calls in call order.
      PrintWriter HTMLOUT = new PrintWriter(out);
      DatabaseManager databaseManager = DatabaseManager.getDatabaseManager();
      ParameterContainer paramtr = new ParameterContainer(request);
      HTMLOUT.println("<html>");
      // CSS
      HTMLOUT.println("<head><link type=\"text/css\" rel=\"stylesheet\" href=\"viewer/custom/content.css\" />");
      // JS
      HTMLOUT.println("<script language=\"JavaScript\" src=\"viewer/js/fbh.js\"></script>");
      HTMLOUT.println("<script language=\"JavaScript\" src=\"custom/translations.js\"></script>");
      HTMLOUT.println("<script language=\"JavaScript\" src=\"custom/cgm.js\"></script>");
      HTMLOUT.println("<script language=\"JavaScript\" for=\"CGMPlayerX\" event=\"InitFinished()\">CGMInitFinished(document.getElementById(\"CGMPlayerX\"));</script>");
      HTMLOUT.println("<script language=\"JavaScript\" for=\"CGMPlayerX\" event=\"HsHit(nMouseBtn, lRefID, strName,strViewPortName, strViewPortFile)\">");
      HTMLOUT.println("	CGMSelectedPart(nMouseBtn,lRefID,strName,strViewPortName,strViewPortFile);");
      HTMLOUT.println("</script>");
      // Map JavaScript
      printJumpMapping(HTMLOUT, databaseManager, paramtr);
    
      // head is closed only after printJumpMapping, so the jumpMapping script ends up inside head.
      HTMLOUT.println("<style type=\"text/css\">td {font-size:12px;color:#000000;white-space:nowrap} .x {font-weight:800;color:#000000;}</style></head>");
      // The onload handler calls setTranslations with the key 'facilityinfo'; that function comes
      // from one of the scripts included above.
      HTMLOUT.println("<body style=\"margin:5px\" scroll=\"no\" onload=\"setTranslations('facilityinfo')\">");
      // Get Facility Infos
      printFacilityInfo(HTMLOUT, databaseManager, paramtr);
      HTMLOUT.println("</body></html>");
    } catch (Throwable t) {
      // SkipPageException is ignored. Other errors clear any buffered, unsent output so the error
      // page is not appended to a partial page.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on success and failure alike. The null check covers a failure in getDefaultFactory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
