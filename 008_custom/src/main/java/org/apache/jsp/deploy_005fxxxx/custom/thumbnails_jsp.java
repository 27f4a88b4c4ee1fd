/*
 * Renders a thumbnail gallery for the children of a tree node, writing one fixed-size table per
 * child with a thumbnail image and a caption, both linking to the client function treejump with
 * the child's id. The SQL template is built first; then the servlet instance's Configurator and a
 * ParameterContainer built from request and configurator supply its placeholders (Config
 * substring/concat literals, Responder language and country, Request id). The head and the
 * treejump script are written before the query runs, and the rows then stream into the body.
 * Errors other than SkipPageException clear the buffer and go to handlePageException, and the page
 * context is released in finally.
 */
package org.apache.jsp.deploy_005fxxxx.custom;

import com.quamefen.dataconnect.DatabaseManager;
import com.quamefen.dataconnect.ParameterContainer;
import com.quamefen.dataconnect.ResultSetRowContainer;
import com.quamefen.dataconnect.Row;
import com.quamefen.dataconnect.RowContainer;
import com.quamefen.dataconnect.Template;
import com.quamefen.interpartsserver3.InterpartsServlet;
import com.quamefen.util.Configurator;
import com.quamefen.util.StringUtil;

import java.io.IOException;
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

public final class thumbnails_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * Never assigned in this class, so getDependants returns null.
   */
  private static Vector _jspx_dependants;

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
      response.setContentType("text/html; charset=utf-8");
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

// JSP-Block
String baseTemplate=""
  +"SELECT DISTINCT \n"
  +"    iparts_trees.id_parent AS id_parent, \n"
  +"    iparts_trees.id_object AS id_object, \n"
  +"    iparts_trees.num_position AS num_position, \n"
  +"    COALESCE(iparts_translations.field_text, iparts_trees.field_name) AS field_name, \n"
  +"    {Literal: Config.substring}(iparts_trees.href_thumbnail, 1, 4) {Literal: Config.concat} '/' {Literal: Config.concat} iparts_trees.href_thumbnail AS href_thumbnail \n"
  +"  FROM \n"
  +"    iparts_trees AS iparts_trees \n"
  +"    LEFT JOIN iparts_translations AS iparts_translations ON (iparts_trees.field_name = iparts_translations.id_text AND iparts_translations.id_language = {String:Responder.language} AND iparts_translations.id_country = {String:Responder.country}) \n"
  +"  WHERE \n"
  +"    iparts_trees.id_parent = COALESCE(NULLIF({String:Request.id}, ''), '0ROOT') \n"
  +"  ORDER BY num_position, id_object";

// The Configurator obtained here is what the ParameterContainer below receives, and it is the
// source the Config.substring and Config.concat placeholders in baseTemplate refer to.
InterpartsServlet ipsrv = InterpartsServlet.getInstance("/deploy_xxxx/server", this, request,response);
Configurator configurator = ipsrv.getConfigurator(request);

DatabaseManager databaseManager = DatabaseManager.getDatabaseManager();
ParameterContainer paramtr = new ParameterContainer(request, configurator);
// Ende JSP-Block

      out.write("<html>\r\n");
      out.write("<head>\r\n");
      out.write("<link type=\"text/css\" rel=\"stylesheet\" href=\"viewer/custom/content.css\">\r\n");
      out.write("  <script language=\"javascript\" src=\"viewer/js/fbh.js\"></script>\r\n");
      out.write("  <script language=\"javascript\" src=\"viewer/js/no_right_click.js\"></script>\r\n");
      out.write("  <script language=\"javascript\">\r\n");
      // treejump appends the id to quamefenHome.currentTreePath with exactly one slash: "a/b" or
      // "a/b/" with id "X" both give "parts:a/b/X". An empty path does nothing.
      out.write("  \tfunction treejump(id) {\r\n");
      out.write("  \t\tvar treePath = quamefenHome.currentTreePath;\r\n");
      out.write("  \t\tif(treePath.length > 0) {\r\n");
      out.write("  \t\t\tif(treePath.charAt(treePath.length-1) == \"/\")\r\n");
      out.write("  \t\t\t\tquamefenHome.eventHandler(\"OpenLink\",\"URL=parts:\"+treePath+id);\r\n");
      out.write("  \t\t\telse\r\n");
      out.write("  \t\t\t\tquamefenHome.eventHandler(\"OpenLink\",\"URL=parts:\"+treePath+\"/\"+id);\r\n");
      out.write("  \t\t}\r\n");
      out.write("  \t}\r\n");
      out.write("  </script>\r\n");
      out.write("  <style type=\"text/css\">\r\n");
      out.write("  \tbody { background-color:#ffffff; }\r\n");
      out.write("    table { border:0; padding:0; }\r\n");
      out.write("    .outer { font-family:sans-serif; align:center; }\r\n");
      out.write("    .outer { background-color:#ffffff; width:120; height:140; font-family:sans-serif; font-size:10; }\r\n");
      out.write("    .inner{ width:100; height:100; }\r\n");
      out.write("    .picture { max-width:100; max-height:100; }\r\n");
      out.write("    .container { display:inline; }\r\n");
      out.write("  </style>\r\n");
      out.write("</head>\r\n");
      out.write("<body>\r\n");

// Template-Objekt aus dem Template-String erstellen
Template tmpl = new Template(baseTemplate, paramtr);

// RowContainer-Objekt mit diesem Template
RowContainer rc=new ResultSetRowContainer(databaseManager,tmpl);

// Rows are the distinct children of the request id, or of '0ROOT' when the id is an empty string.
// Names come from the translation for the responder's language and country, falling back to
// field_name, and rows are ordered by num_position then id_object. href_thumbnail arrives as its
// first four characters, a slash, then the full value, for example "ab12cd.png" becomes
// "ab12/ab12cd.png".
while(rc.hasNext()) {
  Row row = rc.nextRow();
  // Values are encoded once here and reused both inside the JavaScript string in the href and as
  // HTML text.
  String id_object = StringUtil.encodeForSGMLForASCIIOutput(row.getString("id_object"));
  String field_name = StringUtil.encodeForSGMLForASCIIOutput(row.getString("field_name"));
  String href_thumbnail = StringUtil.encodeForSGMLForASCIIOutput(row.getString("href_thumbnail"));
  // Applied after encoding, this replaces "_ueb" with the empty string, so "ab12/ab12_ueb.png"
  // becomes "ab12/ab12.png".
  href_thumbnail = StringUtil.replaceAll(href_thumbnail, "_ueb", "");
  
  
  out.write("    <table width=\"140\" height=\"160\" border=\"0\" cellpadding=\"5\" cellspacing=\"10\" class=\"container\">\r\n");
  out.write("      <tr><td class=\"outer\">\r\n");
  out.write("    <table border=\"0\">\r\n");
  out.write("      <tr><td class=\"inner\" align=\"center\" valign=\"middle\">\r\n");
  out.write("        <a href=\"javascript:treejump('");
  // id_object is printed twice, once for the image link and once for the caption link, so both go
  // to the same node.
  out.print(id_object);
  out.write("');\">\r\n");
  // The image src is the adjusted href_thumbnail appended to a fixed thumbnails media directory.
  out.write("          <img border=\"0\" class=\"picture\" src=\"/sample-catalog_media/thumbnails/");
  out.print(href_thumbnail);
  out.write("\" /><br />\r\n");
  out.write("        </a>\r\n");
  out.write("      </td></tr>\r\n");
  out.write("      </table>\r\n");
  out.write("      <a href=\"javascript:treejump('");
  out.print(id_object);
  out.write("');\">");
  out.print(field_name);
  out.write("</a>\r\n");
  out.write("    </td></tr>\r\n");
  out.write("    </table>\r\n");
} // End while
  out.write("</body>\r\n");
  out.write("</html>\r\n");
    } catch (Throwable t) {
      // SkipPageException is ignored. Other errors clear any buffered output and are handed to the
      // page context for error handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs whether or not an error occurred. The null check covers a failure before the factory
      // was obtained.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
