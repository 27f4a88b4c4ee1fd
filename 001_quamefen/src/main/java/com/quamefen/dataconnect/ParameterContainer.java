package com.quamefen.dataconnect;

import com.quamefen.util.CharArray;
import com.quamefen.util.Configurator;
import com.quamefen.util.StringUtil;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * A class to unify access to parameters of almost all resources from within
 * InterPartsServer.
 * <P>
 * This class is closely integrated in the <code>Template</code> class.
 * <P>
 * This class realizes the different scopes with following prefixes:
 * 
 * <TABLE>
 * <TR>
 * <TD>Constant.</TD>
 * <TD align=middle>-</TD>
 * <TD>Constant</TD> 
 * </TR>
 * <TR><TD>Config.</TD>
 * <TD align=middle>-</TD>
 * <TD>Configuration parameters</TD></TR>
 * <TR><TD>Session.</TD>
 * <TD align=middle>-</TD>
 * <TD>Server side Session</TD></TR>
 * <TR><TD>ClientSession.</TD>
 * <TD align=middle>-</TD>
 * <TD>Client side Session</TD></TR>
 * <TR><TD>Request.</TD>
 * <TD align=middle>-</TD>
 * <TD>Request</TD></TR>
 * <TR><TD>Responder.</TD>
 * <TD align=middle>-</TD>
 * <TD>Responder</TD></TR>
 * <TR><TD>FixedResponder.</TD>
 * <TD align=middle>-</TD>
 * <TD>Responder that doesn't change from row to row, but from operation to operation.</TD></TR>
 * </TABLE>
 */
public class ParameterContainer {
  private HttpServletRequest m_httpServletRequest;

  private Configurator m_configurator;

  private boolean m_utf8Request;

  private static final char[][][] UNESCAPE = { { "^opencurl^".toCharArray(),
      "{".toCharArray() }, { "^closecurl^".toCharArray(), "}".toCharArray() },
      { "^opensqare^".toCharArray(), "[".toCharArray() },
      { "^closesqare^".toCharArray(), "]".toCharArray() },
      { "^openround^".toCharArray(), "(".toCharArray() },
      { "^closeround^".toCharArray(), ")".toCharArray() },
      { "^slash^".toCharArray(), "/".toCharArray() },
      { "^backslash^".toCharArray(), "\\".toCharArray() },
      { "^space^".toCharArray(), " ".toCharArray() },
      { "^dot^".toCharArray(), ".".toCharArray() },
      { "^comma^".toCharArray(), ",".toCharArray() },
      { "^colon^".toCharArray(), ":".toCharArray() },
      { "^semicolon^".toCharArray(), ";".toCharArray() },
      { "^apos^".toCharArray(), "'".toCharArray() },
      { "^quot^".toCharArray(), "\"".toCharArray() },
      { "^circumflex^".toCharArray(), "^".toCharArray() } };

  /**
   * Generates a ParameterContainer using the given servlet request. No
   * configurator is set and a request made in UTF-8 is assumed.
   * @param httpServletRequest The servlet request
   */
  public ParameterContainer(HttpServletRequest httpServletRequest) {
    this(httpServletRequest, null, true);
  }

  /**
   * Generates a ParameterContainer using the given servlet request and
   * configurator. UTF-8 decoding is controlled by the utf8request key.
   * @param httpServletRequest The servlet request to set for parameter extraction
   * during processing
   * @param configurator The configurator that controls behaviour of the
   *          ParameterContainer
   */
  public ParameterContainer(HttpServletRequest httpServletRequest,
      Configurator configurator) {
    this(httpServletRequest, configurator, configurator.getBoolean(
        "utf8request", "true"));
  }

  /**
   * Generates a ParameterContainer using the given servlet request, configurator
   * and information of UTF8 encoding
   * @param httpServletRequest The servlet request to set for parameter extraction
   * during processing
   * @param configurator The configurator that controls behaviour of the
   *          ParameterContainer
   * @param utf8Request Whether request parameters are decoded as UTF-8
   */
  public ParameterContainer(HttpServletRequest httpServletRequest,
      Configurator configurator, boolean utf8Request) {
    m_httpServletRequest = httpServletRequest;
    m_configurator = configurator;
    m_utf8Request = utf8Request;
  }

  /**
   * Sets the servlet request to use for parameter extraction
   * @param httpServletRequest The servlet request
   */
  public void setHttpServletRequest(HttpServletRequest httpServletRequest) {
    m_httpServletRequest = httpServletRequest;
  }

  /**
   * Sets the configurator to use to control behaviour of the ParameterContainer
   * @param configurator The configurator that controls behaviour of the
   *          ParameterContainer
   */
  public void setConfigurator(Configurator configurator) {
    m_configurator = configurator;
  }

  /**
   * Toggles the UTF 8 decoding of request parameters.
   * @param utf8Request Whether request parameters are decoded as UTF-8
   */
  public void setUTF8Request(boolean utf8Request) {
    m_utf8Request = utf8Request;
  }

  /**
   * Removes all responder variables from the request object.
   */
  public void clearResponderVariables() {
    ArrayList responderAttributeNames = new ArrayList();
    Enumeration attributeNamesEnumeration = m_httpServletRequest
        .getAttributeNames();
    while (attributeNamesEnumeration.hasMoreElements()) {
      String attributeName = (String) attributeNamesEnumeration.nextElement();
      if (attributeName.startsWith("interpartsserver.responder.")) {
        responderAttributeNames.add(attributeName);
      }
    }
    for (int responderAttributeNamesIndex = 0; responderAttributeNamesIndex < responderAttributeNames
        .size(); responderAttributeNamesIndex++) {
      String attributeName = (String) responderAttributeNames
          .get(responderAttributeNamesIndex);
      m_httpServletRequest.removeAttribute(attributeName);
    }
  }

  /**
   * Retrieves a configuration variable from the configurator of this
   * container. The value found is filled as a template using this container.
   * @param key The name of the configuration parameter retrieved. If a 
   * configuration parameter doesn't exist by the given name null is 
   * returned as a value.
   * @return The value of the parameters, null if none found.
   * @throws RuntimeException If no configurator is set.
   */
  public String getConfigVariable(String key) {
    if (m_configurator != null) {
      
      Object value = m_configurator.getObject(key);
      if (value != null) {
        String intermediateResult = value.toString();
        Template template = new Template(intermediateResult, this);
        return template.fill();
      } 
      return null;
    } 
    throw new RuntimeException(
        "Configurator not set. Wrong constructor called.");
    
  }

  /**
   * Gets the responder variable with the given key.
   * @param key The key of responder variable to retrieve
   * @return The value, null, if not found.
   */
  public String getResponderVariable(String key) {
    return (String) m_httpServletRequest
        .getAttribute(new StringBuffer().append("interpartsserver.responder.")
            .append(key).toString());
  }

  /**
   * Sets the responder variable with the given key to the given value. If
   * value is null, the key content is removed.
   * @param key The key of the variable to change/set
   * @param value The value to set.
   */
  public void setResponderVariable(String key, String value) {
    if (value != null) {
      m_httpServletRequest.setAttribute(new StringBuffer().append(
          "interpartsserver.responder.").append(key).toString(), value);
    } else {
      m_httpServletRequest.removeAttribute(new StringBuffer().append(
          "interpartsserver.responder.").append(key).toString());
    }
  }

  /**
   * Sets the responder variables from all values found in the
   * given row.
   * @param row The row whose columns are set as responder variables
   */
  public void setResponderVariables(Row row) {
    RowContainer rowContainer = row.getRowContainer();
    String[] columnNames = rowContainer.getColumnNames();
    for (int columnNamesIndex = 0; columnNamesIndex < columnNames.length; columnNamesIndex++) {
      String key = columnNames[columnNamesIndex];
      String value = row.getString(key);
      setResponderVariable(key, value);
    }
  }

  /**
   * Gets the fixed responder variable with the given key.
   * @param key The key of fixed responder variable to retrieve
   * @return The value, null, if not found.
   */
  public String getFixedResponderVariable(String key) {
    return (String) m_httpServletRequest
        .getAttribute(new StringBuffer().append("interpartsserver.fixedresponder.")
            .append(key).toString());
  }

  /**
   * Sets the fixed responder variable with the given key to the given value. If
   * value is null, the key content is removed.
   * @param key The key of the variable to change/set
   * @param value The value to set.
   */
  public void setFixedResponderVariable(String key, String value) {
    if (value != null) {
      m_httpServletRequest.setAttribute(new StringBuffer().append(
          "interpartsserver.fixedresponder.").append(key).toString(), value);
    } else {
      m_httpServletRequest.removeAttribute(new StringBuffer().append(
          "interpartsserver.fixedresponder.").append(key).toString());
    }
  }

  /**
   * Sets the fixed responder variables from all values found in the
   * given row.
   * @param row The row whose columns are set as fixed responder variables
   */
  public void setFixedResponderVariables(Row row) {
    RowContainer rowContainer = row.getRowContainer();
    String[] columnNames = rowContainer.getColumnNames();
    for (int columnNamesIndex = 0; columnNamesIndex < columnNames.length; columnNamesIndex++) {
      String key = columnNames[columnNamesIndex];
      String value = row.getString(key);
      setFixedResponderVariable(key, value);
    }
  }  
  
  /**
   * Sets a request variable. If value is null, the key content is removed.
   * @param key The id of the variable
   * @param value The value to set for the key.
   */
  public void setRequestVariable(String key, String value) {
    if (value != null) {
      m_httpServletRequest.setAttribute(new StringBuffer().append(
          "interpartsserver.request.").append(key).toString(), value);
    } else {
      m_httpServletRequest.removeAttribute(new StringBuffer().append(
          "interpartsserver.request.").append(key).toString());
    }
  }

  /**
   * Retrieves a request variable. Request parameters take precedence over
   * request variables set via setRequestVariable.
   * @param key The id of the variable to retrieve
   * @return The value of the variable
   */
  public String getRequestVariable(String key) {
    String value = m_httpServletRequest.getParameter(key);
    if (value != null) {
      logger.info(new StringBuffer().append("Request Variable ").append(key)
          .append(": ").append(StringUtil.asHex(value)).toString());
      // only request parameters are decoded, set request variables are used as they are
      if (m_utf8Request) {
        value = StringUtil.decodeUTF8(value);
      }
    } else {
      value = (String) m_httpServletRequest
          .getAttribute(new StringBuffer().append("interpartsserver.request.")
              .append(key).toString());
    }
    return value;
  }

  /**
   * Sets a session variable. If value is null, the key content is removed.
   * @param key The id of the variable
   * @param value The value to set for the key.
   */
  public void setSessionVariable(String key, String value) {
    if (value != null) {
      m_httpServletRequest.getSession().setAttribute(
          new StringBuffer().append("interpartsserver.").append(key).toString(),
          value);
    } else {
      m_httpServletRequest.getSession().removeAttribute(
          new StringBuffer().append("interpartsserver.").append(key).toString());
    }
  }

  /**
   * Retrieves a session variable.
   * @param key The id of the variable to retrieve
   * @return The value of the variable
   */
  public String getSessionVariable(String key) {
    return (String) m_httpServletRequest.getSession()
        .getAttribute(
            new StringBuffer().append("interpartsserver.").append(key)
                .toString());
  }

  /**
   * Retrieves a client session variable
   * @param key The id of the variable to retrieve
   * @return The value of the variable
   */
  public String getClientSessionVariable(String key) {
    return (String) m_httpServletRequest.getSession().getAttribute(
        new StringBuffer().append("ip_").append(key).toString());
  }

  /**
   * Sets a client side session variable. If value is null, the key content is
   * removed.
   * @param key The id of the variable
   * @param value The value to set for the key.
   */
  public void setClientSessionVariable(String key, String value) {
    if (value != null) {
      m_httpServletRequest.getSession().setAttribute(
          new StringBuffer().append("ip_").append(key).toString(), value);
    } else {
      m_httpServletRequest.getSession().removeAttribute(
          new StringBuffer().append("ip_").append(key).toString());
    }
  }

  /**
   * Gets a parameter by a given overall specification
   * @param parameter The parameter in the form scope.name
   * @return The value of the parameter in its scope
   * @throws RuntimeException If the parameter has no valid scope
   */
  public String getParameter(String parameter) {
    String[] splittedParameter = StringUtil.splitInTwo(parameter, ".");
    String scope = splittedParameter[0];
    String variable = splittedParameter[1];
    if (scope != null && variable != null) {
      if ("Constant".equals(scope)) {
        return unescape(variable);
      } else if ("Config".equals(scope)) {
        return getConfigVariable(variable);
      } else if ("Session".equals(scope)) {
        return getSessionVariable(variable);
      } else if ("ClientSession".equals(scope)) {
        return getClientSessionVariable(variable);
      } else if ("Request".equals(scope)) {
        return getRequestVariable(variable);
      } else if ("Responder".equals(scope)) {
        return getResponderVariable(variable);
      } else if ("FixedResponder".equals(scope)) {
        return getFixedResponderVariable(variable);
      } else {
        throw new RuntimeException(new StringBuffer()
            .append("Invalid parameter: ").append(parameter).toString());
      }
    } else {
      throw new RuntimeException(new StringBuffer().append(
          "Invalid parameter: ").append(parameter).toString());
    }
  }

  private String unescape(String variable) {
    return new String(CharArray.replaceAll(variable.toCharArray(), UNESCAPE));
  }

  private static final Logger logger = Logger.getLogger(ParameterContainer.class);

}
