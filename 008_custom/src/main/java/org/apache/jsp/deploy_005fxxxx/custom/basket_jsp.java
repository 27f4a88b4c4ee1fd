/*
 * Answers a basket request from a browser frame. It reads request, session and config values
 * through a ParameterContainer, runs templated SQL through a DatabaseManager, and writes an HTML
 * page whose script block defines JavaScript variables such as addresses, orders, order lines, an
 * error or a reference id. The page then calls parent.cartManagerMenu.responseHandler. _jspService
 * sets up the page and the database manager and hands a PrintWriter to handle, which picks a
 * branch from Request.action and Request.id. The print helpers each overwrite one shared global
 * (address, order or orderLine), so the caller must copy that global into its array before the
 * next helper call. Save branches chain remove, store and retrieve in a fixed order.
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

/**
 * Page class run by the JSP runtime through HttpJspBase; since handle is synchronized, calls to
 * handle on one instance never overlap.
 */
public final class basket_jsp extends HttpJspBase
    implements JspSourceDependent {

  private static Vector _jspx_dependants;

  /**
   * Overwrites the page global address with a new array keyed by field name. Each value comes from
   * the row column passed through encodeForJSForASCIIOutput, which turns it into a JS literal.
   * listAddresses uses these same keys for rows from all four of its address queries. Both
   * 'deliveryEmail' and 'email' are filled from field_email.
   */
  private void printAddress(PrintWriter out, Row r) {
    // Print a JS variable with the address.
    out.println("address = new Array();");
    out.println("address['idDeliveryAddress'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("id_deliveryaddress")) + ";");
    out.println("address['idCustomer'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("id_customer")) + ";");
    out.println("address['deliveryFirma'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_firma")) + ";");
    out.println("address['deliveryStrasse'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_strasse")) + ";");
    out.println("address['deliveryPlz'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_plz")) + ";");
    out.println("address['deliveryOrt'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_ort")) + ";");
    out.println("address['deliveryTel'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_tel")) + ";");
    out.println("address['deliveryFax'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_fax")) + ";");
    out.println("address['deliveryKontakt'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_kontakt")) + ";");
    out.println("address['deliveryLand'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_land")) + ";");
    out.println("address['deliveryEmail'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_email")) + ";");
    out.println("address['deliveryDate'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_date")) + ";");
    out.println("address['deliveryType'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_type")) + ";");
    out.println("address['kundenart'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_kundenart")) + ";");
    out.println("address['email'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_email")) + ";");
  }
  
  /**
   * Overwrites the global order with a new array. Each key drops the field_ prefix of its column,
   * for example field_deliveryort becomes 'deliveryOrt'. Only the delivery columns are printed,
   * not the orderer, customer or supplier columns that store writes.
   */
  private void printOrder(PrintWriter out, Row r) {
    // Print a JS variable with the order.
    out.println("order = new Array();");
    out.println("order['idOrder'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("id_order")) + ";");
    out.println("order['idCustomer'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("id_customer")) + ";");
    out.println("order['idSupplier'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("id_supplier")) + ";");
    out.println("order['typeStatus'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("type_status")) + ";");
    out.println("order['typeKind'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("type_kind")) + ";");
    out.println("order['name'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_name")) + ";");
    out.println("order['note'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_note")) + ";");
    out.println("order['deliveryFirma'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_deliveryfirma")) + ";");
    out.println("order['deliveryStrasse'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_deliverystrasse")) + ";");
    out.println("order['deliveryPlz'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_deliveryplz")) + ";");
    out.println("order['deliveryOrt'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_deliveryort")) + ";");
    out.println("order['deliveryTel'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_deliverytel")) + ";");
    out.println("order['deliveryFax'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_deliveryfax")) + ";");
    out.println("order['deliveryKontakt'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_deliverykontakt")) + ";");
    out.println("order['deliveryLand'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_deliveryland")) + ";");
    out.println("order['deliveryEmail'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_deliveryemail")) + ";");
    out.println("order['deliveryDate'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_deliverydate")) + ";");
    out.println("order['deliveryType'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_deliverytype")) + ";");
    out.println("order['orderEmail'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_orderemail")) + ";");
  }
  
  /**
   * Overwrites the global orderLine with a new array holding one order line row. retrieve must
   * copy it into orderLines before it reads the next row.
   */
  private void printOrderline(PrintWriter out, Row r) {
    // Print a JS variable with the order line.
    out.println("orderLine = new Array();");
    out.println("orderLine['geraetnr'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_geraetnr")) + ";");
    out.println("orderLine['motornr'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_motornr")) + ";");
    out.println("orderLine['aggregatnr'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_aggregatnr")) + ";");
    out.println("orderLine['partno'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_partno")) + ";");
    out.println("orderLine['description'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_description")) + ";");
    out.println("orderLine['menge'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_menge")) + ";");
    out.println("orderLine['sme'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_sme")) + ";");
    out.println("orderLine['note'] = " + StringUtil.encodeForJSForASCIIOutput(r.getString("field_note")) + ";");
  }
  
  /**
   * Stores the customer whose addresses are shown as Responder.id_customer. Four queries then read
   * that responder variable, so it must be set first. Every JS array is declared before its loop,
   * so an empty result still leaves a defined, empty array in the page.
   */
  private void listAddresses(PrintWriter out, DatabaseManager database,
                             ParameterContainer container) throws ServletException {
    out.println("var address;");
      
    // Get the override account id.
    String queryT =
      "SELECT \n" +
      "    iparts_rights.id_customer AS id_customer \n" +
      "  FROM \n" +
      "    iparts_rights AS iparts_rights \n" +
      "  WHERE \n" +
      "    EXISTS \n" +
      "      (SELECT * FROM iparts_rights AS subquery_rights WHERE subquery_rights.id_object = UPPER({String: Request.override}) AND subquery_rights.id_customer = {String: Session.id_customer}) AND \n" +
      "    iparts_rights.id_object = UPPER({String: Request.override}) AND \n" +
      "    NOT EXISTS \n" +
      "      (SELECT * FROM iparts_rights AS subquery_rights WHERE subquery_rights.id_object = UPPER({String: Request.override}) AND iparts_rights.id_customer = subquery_rights.id_supplier) \n" +
      "  ORDER BY \n" +
      "    id_customer";
    
    // The query returns the customers that hold a right on UPPER(Request.override) and are not a
    // supplier of any right on that object, but only when the session customer also holds such a
    // right. For example, with rights (ABC, customer C1) and (ABC, customer C2, supplier C1) and
    // session customer C1, C1 is excluded as a supplier and C2 is returned. Ordering by
    // id_customer makes the first row the lowest id.
    Template template = new Template(queryT, container);
    RowContainer rows = new ResultSetRowContainer(database, template);
    // Only the first row is used. When no row comes back, because the session customer has no
    // right on the object, the session's own id_customer is used.
    if (rows.hasNext()) {
      Row r = rows.nextRow();
      container.setResponderVariable("id_customer", r.getString("id_customer"));
    } else {
      container.setResponderVariable("id_customer", container.getSessionVariable("id_customer"));
    }
    
    // Get the Orderer Addresses.

    queryT =
      "SELECT \n" +
      "    * \n" +
      "  FROM \n" +
      "    iparts_ordereraddresses AS iparts_ordereraddresses \n" +
      "  WHERE \n" +
      "    iparts_ordereraddresses.id_customer = {String: Responder.id_customer} \n" +
      "  ORDER BY \n" +
      "    id_ordereraddress";
    
    template = new Template(queryT, container);
    rows = new ResultSetRowContainer(database, template);
    out.println("var ordereraddresses = new Array(); var ordereraddressesrow = 0;");
    while (rows.hasNext()) {
      Row r = rows.nextRow();
      printAddress(out, r);
      // Copies the address just printed before the next printAddress call replaces it.
      out.println("ordereraddresses[ordereraddressesrow++] = address;");
    }
    
    // Get the Delivery Addresses.
    queryT =
      "SELECT \n" +
      "    * \n" +
      "  FROM \n" +
      "    iparts_deliveryaddresses AS iparts_deliveryaddresses \n" +
      "  WHERE \n" +
      "    iparts_deliveryaddresses.id_customer = {String: Responder.id_customer} \n" +
      "  ORDER BY \n" +
      "    id_deliveryaddress";
    
    template = new Template(queryT, container);
    rows = new ResultSetRowContainer(database, template);
    out.println("var deliveryaddresses = new Array(); var deliveryaddressesrow = 0;");
    while (rows.hasNext()) {
      Row r = rows.nextRow();
      printAddress(out, r);
      out.println("deliveryaddresses[deliveryaddressesrow++] = address;");
    }
    
    // Get the Customer Address.
    queryT =
      "SELECT \n" +
      "    * \n" +
      "  FROM \n" +
      "    iparts_customers AS iparts_customers \n" +
      "  WHERE \n" +
      "    iparts_customers.id_customer = {String: Responder.id_customer}";
    
    template = new Template(queryT, container);
    rows = new ResultSetRowContainer(database, template);
    // If the customer row is missing, customeraddress stays an empty array and address stays as
    // the last address printed.
    out.println("var customeraddress = new Array();");
    if (rows.hasNext()) {
      Row r = rows.nextRow();
      printAddress(out, r);
      out.println("customeraddress = address;");
    }
    
    // Get the Supplier Address.
    queryT =
      "SELECT \n" +
      "    * \n" +
      "  FROM \n" +
      "    iparts_customers AS iparts_customers \n" +
      "  WHERE \n" +
      "    iparts_customers.id_customer IN (SELECT MIN(id_supplier) FROM iparts_rights WHERE iparts_rights.id_customer = {String: Responder.id_customer})";
    
    // Looks up the customer row for the lowest id_supplier among the responder customer's rights.
    // For example, suppliers S3 and S1 give the row for S1.
    template = new Template(queryT, container);
    rows = new ResultSetRowContainer(database, template);
    out.println("var supplieraddress = new Array();");
    if (rows.hasNext()) {
      Row r = rows.nextRow();
      printAddress(out, r);
      out.println("supplieraddress = address;");
    }
  }
  
  /**
   * Lists only orders with status 'store'. It filters on the session id_customer directly, not on
   * the override customer that listAddresses resolves.
   */
  private void listOrders(PrintWriter out, DatabaseManager database,
                          ParameterContainer container) throws ServletException {
    String queryT =
      "SELECT \n" +
      "    * \n" +
      "  FROM \n" +
      "    iparts_orders AS iparts_orders \n" +
      "  WHERE \n" +
      "    iparts_orders.id_customer = {String: Session.id_customer} AND \n" +
      "    iparts_orders.type_status = 'store'";
    
    Template template = new Template(queryT, container);
    RowContainer rows = new ResultSetRowContainer(database, template);
    out.println("var orders = new Array(); var orderrow = 0; var order;");
    while (rows.hasNext()) {
      Row r = rows.nextRow();
      printOrder(out, r);
      out.println("orders[orderrow++] = order;");
    }
  }
  
  private void retrieve(PrintWriter out, DatabaseManager database,
                        ParameterContainer container) throws ServletException {
    // The two UNION halves have opposite tests on Request.id, so only one can match. A non-empty
    // id selects that order. An empty id selects the row whose id equals the highest id_order in
    // the whole table; the join ON 1=1 attaches that maximum to every row. Both halves also
    // require the session customer. For example, ids 7 and 9 with 9 owned by another customer and
    // an empty id give no row.
    String queryT =
      "SELECT \n" +
      "    * \n" +
      "  FROM \n" +
      "    iparts_orders AS iparts_orders \n" +
      "    FULL OUTER JOIN (SELECT MAX(id_order) AS maxid FROM iparts_orders AS iparts_orders) AS maxid ON 1=1 \n" +
      "  WHERE \n" +
      "    '' != {String: Request.id} AND \n" +
      "    iparts_orders.id_order = {String: Request.id} AND \n" +
      "    iparts_orders.id_customer = {String: Session.id_customer} \n" +
      "UNION \n" +
      "SELECT \n" +
      "    * \n" +
      "  FROM \n" +
      "    iparts_orders AS iparts_orders \n" +
      "    FULL OUTER JOIN (SELECT MAX(id_order) AS maxid FROM iparts_orders AS iparts_orders) AS maxid ON 1=1 \n" +
      "  WHERE \n" +
      "    '' = {String: Request.id} AND \n" +
      "    iparts_orders.id_order = maxid.maxid AND \n" +
      "    iparts_orders.id_customer = {String: Session.id_customer}";
    Template template = new Template(queryT, container);
    RowContainer rows = new ResultSetRowContainer(database, template);
    if (rows.hasNext()) {
      out.println("var order;");
      Row r = rows.nextRow();
      // Exposes the order row's columns as Responder variables. The order line query below reads
      // Responder.id_order, so this call must come before it.
      container.setResponderVariables(r);
      printOrder(out, r);
      // Retrieves the corresponding Orderlines.
      queryT =
        "SELECT \n" +
        "    * \n" +
        "  FROM \n" +
        "    iparts_orderlines AS iparts_orderlines \n" +
        "  WHERE \n" +
        "    iparts_orderlines.id_order = {String: Responder.id_order}" +
        "  ORDER BY \n" +
        "    iparts_orderlines.num_orderline";
      // Order lines are read in num_orderline order, which is the index i that store assigns.
      template = new Template(queryT, container);
      rows = new ResultSetRowContainer(database, template);
      out.println("var orderLines = new Array(); var orderLineIndex = 0;");
      while (rows.hasNext()) {
        r = rows.nextRow();
        printOrderline(out, r);
        out.println("orderLines[orderLineIndex++] = orderLine;");
      }
    } else {
      // In this case neither order nor orderLines is printed; only error is set.
      error(out, "Basket ID does not exist for that user.");
    }
  }
  
  /**
   * Inserts one order row, then Request.orderlinecount line rows. Each insert is an INSERT ...
   * SELECT over a one-row subquery that yields the current MAX(id_order).
   */
  private void store(PrintWriter out, DatabaseManager database,
                     ParameterContainer container) throws ServletException {
    // Insert the order.
    String queryT =
      "INSERT INTO \n" +
      "    iparts_orders \n" +
      "    ( \n" +
      "      id_order, id_customer, id_supplier, type_status, type_kind, field_name, field_note, \n" +
      "      field_deliverydate, field_deliverytype, \n" +
      "      field_ordererfirma, field_ordererstrasse, field_ordererplz, field_ordererort, field_orderertel, \n" +
      "      field_ordererfax, field_ordererkontakt, field_ordererland, field_ordereremail, \n" +
      "      field_deliveryfirma, field_deliverystrasse, field_deliveryplz, field_deliveryort, field_deliverytel, \n" +
      "      field_deliveryfax, field_deliverykontakt, field_deliveryland, field_deliveryemail, \n" +
      "      field_customerfirma, field_customerstrasse, field_customerplz, field_customerort, field_customertel, \n" +
      "      field_customerfax, field_customerkontakt, field_customerland, field_customeremail, \n" +
      "      field_supplierfirma, field_supplierstrasse, field_supplierplz, field_supplierort, field_suppliertel, \n" +
      "      field_supplierfax, field_supplierkontakt, field_supplierland, field_supplieremail \n" +
      "    ) \n" +
      "  SELECT \n" +
      "      COALESCE(NULLIF({Number: Request.id}, 0), maxid.maxid + 1, 1), \n" +
      "      {String: Session.id_customer}, \n" +
      "      {String: Session.id_supplier}, \n" +
      "      {String: Request.action}, \n" +
      "      {String: Request.kind}, \n" +
      "      {String: Request.name}, \n" +
      "      {String: Request.note}, \n" +
      "      {String: Request.deliverydate}, \n" +
      "      {String: Request.deliverytype}, \n" +
      "      {String: Request.ordererfirma}, \n" +
      "      {String: Request.ordererstrasse}, \n" +
      "      {String: Request.ordererplz}, \n" +
      "      {String: Request.ordererort}, \n" +
      "      {String: Request.orderertel}, \n" +
      "      {String: Request.ordererfax}, \n" +
      "      {String: Request.ordererkontakt}, \n" +
      "      {String: Request.ordererland}, \n" +
      "      {String: Request.ordereremail}, \n" +
      "      {String: Request.deliveryfirma}, \n" +
      "      {String: Request.deliverystrasse}, \n" +
      "      {String: Request.deliveryplz}, \n" +
      "      {String: Request.deliveryort}, \n" +
      "      {String: Request.deliverytel}, \n" +
      "      {String: Request.deliveryfax}, \n" +
      "      {String: Request.deliverykontakt}, \n" +
      "      {String: Request.deliveryland}, \n" +
      "      {String: Request.deliveryemail}, \n" +
      "      {String: Request.customerfirma}, \n" +
      "      {String: Request.customerstrasse}, \n" +
      "      {String: Request.customerplz}, \n" +
      "      {String: Request.customerort}, \n" +
      "      {String: Request.customertel}, \n" +
      "      {String: Request.customerfax}, \n" +
      "      {String: Request.customerkontakt}, \n" +
      "      {String: Request.customerland}, \n" +
      "      {String: Request.customeremail}, \n" +
      "      {String: Request.supplierfirma}, \n" +
      "      {String: Request.supplierstrasse}, \n" +
      "      {String: Request.supplierplz}, \n" +
      "      {String: Request.supplierort}, \n" +
      "      {String: Request.suppliertel}, \n" +
      "      {String: Request.supplierfax}, \n" +
      "      {String: Request.supplierkontakt}, \n" +
      "      {String: Request.supplierland}, \n" +
      "      {String: Request.supplieremail} \n" +
      "    FROM \n" +
      "      (SELECT MAX(id_order) AS maxid FROM iparts_orders AS iparts_orders) AS maxid";
    // The new id is COALESCE(NULLIF(id, 0), max + 1, 1). A non-zero Request.id is kept. Otherwise
    // the id is one above the table maximum, for example 41 becomes 42. On an empty table the
    // maximum is NULL, so the id is 1.
    Template template = new Template(queryT, container);
    // The row container is used here only to run the statement; nothing is read from it.
    new ResultSetRowContainer(database, template);
    // Insert the orderlines.
    int orderLineCount = Integer.parseInt(container.getParameter("Request.orderlinecount"));

    // The count is parsed only after the order row is inserted. A non-numeric value makes parseInt
    // throw NumberFormatException, which _jspService catches and prints as the error. A count of 0
    // inserts no lines.
    for (int i=0; i<orderLineCount; i++) {
      // Each line goes to Request.id, or to the current maximum id when no id is given. The WHERE
      // clause inserts the line only if that order belongs to the session customer and to no other
      // customer; otherwise nothing is inserted and no error is reported.
      queryT =
        "INSERT INTO \n" +
        "    iparts_orderlines \n" +
        "    ( \n" +
        "      id_order, num_orderline, \n" +
        "      field_geraetnr, field_motornr, field_aggregatnr, field_partno, field_description, field_menge, field_sme, field_note \n" +
        "    ) \n" +
        "  SELECT \n" +
        "      COALESCE(NULLIF({Number: Request.id}, ''), maxid), \n" +
        "      #orderline#, \n" +
        "      {String: Request.geraetnr#orderline#}, \n" +
        "      {String: Request.motornr#orderline#}, \n" +
        "      {String: Request.aggregatnr#orderline#}, \n" +
        "      {String: Request.partno#orderline#}, \n" +
        "      {String: Request.description#orderline#}, \n" +
        "      {String: Request.menge#orderline#}, \n" +
        "      {String: Request.sme#orderline#}, \n" +
        "      {String: Request.note#orderline#} \n" +
        "    FROM \n" +
        "      (SELECT MAX(id_order) AS maxid FROM iparts_orders AS iparts_orders) AS maxid \n" +
        "  WHERE \n" +
        "    EXISTS ( \n" +
        "      SELECT * FROM iparts_orders AS owned_orders WHERE \n" +
        "        owned_orders.id_order = COALESCE(NULLIF({Number: Request.id}, ''), maxid.maxid) AND \n" +
        "        owned_orders.id_customer = {String: Session.id_customer} \n" +
        "    ) AND \n" +
        "    NOT EXISTS ( \n" +
        "      SELECT * FROM iparts_orders AS other_orders WHERE \n" +
        "        other_orders.id_order = COALESCE(NULLIF({Number: Request.id}, ''), maxid.maxid) AND \n" +
        "        other_orders.id_customer != {String: Session.id_customer} \n" +
        "    )";
      // The index replaces #orderline# before the Template is built. For i = 2, the placeholders
      // read Request.geraetnr2 and so on, and num_orderline is 2.
      queryT = StringUtil.replaceAll(queryT, "#orderline#", Integer.toString(i));
      template = new Template(queryT, container);
      new ResultSetRowContainer(database, template);
    }
  }
  
  /**
   * Deletes a saved basket, but only one with status 'store' owned by the session customer. The
   * lines go first because their EXISTS test looks up the order row; deleting the order first
   * would make the line delete match nothing.
   */
  private void remove(PrintWriter out, DatabaseManager database,
                      ParameterContainer container) throws ServletException {
    // Delete the orderlines.
    String queryT =
      "DELETE FROM \n" +
      "    iparts_orderlines \n" +
      "  WHERE \n" +
      "    iparts_orderlines.id_order = {String: Request.id} AND \n" +
      "    EXISTS ( \n" +
      "      SELECT * FROM iparts_orders AS iparts_orders WHERE \n" +
      "        iparts_orders.id_order = {String: Request.id} AND \n" +
      "        iparts_orders.id_customer = {String: Session.id_customer} AND \n" +
      "        iparts_orders.type_status = 'store' \n" +
      "    )";
    Template template = new Template(queryT, container);
    new ResultSetRowContainer(database, template);
    queryT =
      "DELETE FROM \n" +
      "    iparts_orders \n" +
      "  WHERE \n" +
      "    iparts_orders.id_order = {String: Request.id} AND \n" +
      "    iparts_orders.id_customer = {String: Session.id_customer} AND \n" +
      "    iparts_orders.type_status = 'store'";
    template = new Template(queryT, container);
    new ResultSetRowContainer(database, template);
  }
  
  /**
   * Appends '-' and Request.status to the status, but only while the status is exactly 'order'.
   * For example, 'order' with status 'sent' becomes 'order-sent', and a second call then matches
   * no row.
   */
  private void change(PrintWriter out, DatabaseManager database,
                      ParameterContainer container) throws ServletException {
    // Append the requested status to the order's status.
    String queryT =
      "UPDATE \n" +
      "    iparts_orders \n" +
      "  SET \n" +
      "    iparts_orders.type_status = iparts_orders.type_status + '-' + {String: Request.status} \n" +
      "  WHERE \n" +
      "    iparts_orders.id_order = {String: Request.id} AND \n" +
      "    iparts_orders.id_customer = {String: Session.id_customer} AND \n" +
      "    iparts_orders.type_status = 'order'";
    Template template = new Template(queryT, container);
    new ResultSetRowContainer(database, template);
  }
  
  /**
   * Builds a reference string from the rights object id, the customer id, iparts_today.now and the
   * two-character pieces at positions 1, 4 and 7 of the current time text. Only the first rights
   * row is used. With no row, refId is not printed, yet the caller still sets actionFinished.
   */
  private void createId(PrintWriter out, DatabaseManager database,
                        ParameterContainer container) throws ServletException {
    String queryT =
      "SELECT \n" +
      "    iparts_rights.id_object || '-' || iparts_rights.id_customer || '-' || iparts_today.now || '-' \n" +
      "      || CHAR(SUBSTR(CHAR(CURRENT_TIME, 8), 1, 2) || SUBSTR(CHAR(CURRENT_TIME, 8), 4, 2) || SUBSTR(CHAR(CURRENT_TIME, 8), 7, 2), 8) AS id_order  \n" +
      "  FROM \n" +
      "    iparts_rights \n" +
      "    LEFT JOIN iparts_today ON (1 = 1) \n" +
      "  WHERE \n" +
      "    iparts_rights.id_customer = {String: Session.id_customer}";
    
    Template template = new Template(queryT, container);
    RowContainer rows = new ResultSetRowContainer(database, template);
    if (rows.hasNext()) {
      Row r = rows.nextRow();
      // Print a JS variable with the new id.
      out.println("var refId = " +
                  StringUtil.encodeForJSForASCIIOutput(r.getString("id_order")) +
                  ";");
    }
  }
  
  /**
   * Sets the page's error variable. The statement has no semicolon, so it relies on the line break
   * from println to end it.
   */
  private void error(PrintWriter out, String message) throws ServletException {
    out.println("error = " + StringUtil.encodeForJSForASCIIOutput(message));
  }
  
  /**
   * Writes the page head and script, then takes the first branch that matches. Because
   * "".equals(null) is false, a missing Request.id counts as non-empty. When Config.cd is "true",
   * no branch touches the database except createId and the order status no-op.
   */
  private synchronized void handle(PrintWriter out,
                                   DatabaseManager database,
                                   ParameterContainer container)
      throws ServletException {
    String action = container.getParameter("Request.action");
    String id = container.getParameter("Request.id");
    // Only the exact string "true" turns this mode on; any other value or absence leaves it off.
    boolean isCD =
      "true".equals(container.getParameter("Config.cd"));

    out.println("<html><head><script language=\"javascript\">");
    
    // Add action variable.
    out.println("var action = " + StringUtil.encodeForJSForASCIIOutput(action) + "; var actionFinished = false;");
    // error starts as null so the response handler can tell success from failure; actionFinished
    // is set to true only after a branch finishes.
    out.println("var error = null;");

    if ("listaddresses".equals(action)) {
      listAddresses(out, database, container);
      out.println("actionFinished = true;");
    } else if ("listorders".equals(action)) {
      if (!isCD) {
        listOrders(out, database, container);
        out.println("actionFinished = true;");
      } else {
        error(out, "Not available on CD");
      }
    } else if ("retrieve".equals(action) && !"".equals(id)) {
      if (!isCD) {
        retrieve(out, database, container);
        out.println("actionFinished = true;");
      } else {
        error(out, "Not available on CD");
      }
    } else if ("store".equals(action) && "".equals(id)) {
      // With no id, store gives the order the next id after the maximum, and retrieve with an
      // empty id reads the maximum id. So retrieve prints the order just stored, if it still
      // belongs to the session customer.
      if (!isCD) {
        store(out, database, container);
        retrieve(out, database, container);
        out.println("actionFinished = true;");
      } else {
        error(out, "Not available on CD");
      }
    } else if ("store".equals(action) && !"".equals(id)) {
      if (!isCD) {
        // Saving over an existing id deletes the old 'store' row and its lines, inserts the order
        // again under Request.id, then reads it back.
        remove(out, database, container);
        store(out, database, container);
        retrieve(out, database, container);
        out.println("actionFinished = true;");
      } else {
        error(out, "Not available on CD");
      }
    } else if ("order".equals(action) && "".equals(id)) {
      if (!isCD) {
        store(out, database, container);
        retrieve(out, database, container);
        // refId is read from the order variable that retrieve printed just before.
        out.println("var refId = order['idOrder'];");
        out.println("actionFinished = true;");
      } else {
        // Here the order is not saved; only a reference id is printed.
        createId(out, database, container);
        out.println("actionFinished = true;");
      }
    } else if ("order".equals(action) && !"".equals(id)) {
      if (!isCD) {
        remove(out, database, container);
        store(out, database, container);
        retrieve(out, database, container);
        out.println("var refId = order['idOrder'];");
        out.println("actionFinished = true;");
      } else {
        createId(out, database, container);
        out.println("actionFinished = true;");
      }
    } else if ("remove".equals(action) && !"".equals(id)) {
      if (!isCD) {
        remove(out, database, container);
        out.println("actionFinished = true;");
      } else {
        error(out, "Not available on CD");
      }
    } else if ("orderstatus".equals(action) && !"".equals(action)) {
      if (!isCD) {
        change(out, database, container);
        out.println("actionFinished = true;");
      } else {
        out.println("actionFinished = true;");
      }
    } else {
      // Also reached by retrieve or remove with an empty id, and by store or order when Request.id
      // is missing.
      error(out, "Not the right parameters given for basket.");
    }
    
    // Print out response handler.
    out.println("</script></head><body onload=\"setTimeout('parent.cartManagerMenu.responseHandler(self);',100);\"></body></html>");
  }

  /**
   * Part of JspSourceDependent: returns _jspx_dependants, which this class does not assign.
   */
  public List getDependants() {
    return _jspx_dependants;
  }

  /**
   * Standard page entry point. It obtains the page context and writer, runs the basket logic
   * inside its own try, and releases the page context in the outer finally.
   */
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
      // Asks for a session, an 8192-character buffer and automatic flushing.
      pageContext = _jspxFactory.getPageContext(this, request, response,
			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;
      
    // The helpers write through this PrintWriter, which passes text on to the page's JspWriter.
    PrintWriter writer = new PrintWriter(out);
    try {
      // Get InterpartsServlet handle.
      InterpartsServlet servlet =
        InterpartsServlet.getInstance("/deploy_xxxx/server", this, request, response);
      
      // Get configuration object.
      Configurator configurator = servlet.getConfigurator(request);
      
      // Initialise database manager.
      InterpartsServlet.initDatabaseManager("/deploy_xxxx/server", this, request, response);
      // The manager is fetched only after initDatabaseManager; the finally below calls
      // finishDatabaseManager whether handle returns or throws.
      DatabaseManager database = DatabaseManager.getDatabaseManager();
      
      ParameterContainer container =
        new ParameterContainer(request, configurator);

      // Call custom method to handle request.
      handle(writer, database, container);
    } catch (Exception e) {
      // After an exception, the error text and the closing tags are written so that the parent
      // frame's responseHandler is still called. writer.println() ends the error statement, which
      // has no semicolon.
      e.printStackTrace();
      error(writer, "Exception occured: " + e);
      writer.println();
      writer.println("</script></head><body onload=\"setTimeout('parent.cartManagerMenu.responseHandler(self);',100);\"></body></html>");
    } finally {
      InterpartsServlet.finishDatabaseManager("/deploy_xxxx/server", this, request, response);
    }

    } catch (Throwable t) {
      // SkipPageException is passed over. Any other Throwable clears the buffered output and goes
      // to handlePageException.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs whatever happened above, returning the page context to the factory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
