package com.quamefen.dataconnect;

import com.quamefen.util.CharArray;
import com.quamefen.util.Configurator;
import com.quamefen.util.StringUtil;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Resolves scoped parameters (constants, system properties, configuration,
 * session, request and responder variables) for templates.
 */
public class ParameterContainer
{
    static Class parameterContainerClass;
    private static final Logger logger = Logger.getLogger( parameterContainerClass == null ? ( parameterContainerClass = loadClass( "com.quamefen.dataconnect.ParameterContainer" ) ) : parameterContainerClass );
    private static final char[][][] UNESCAPE = new char[][][] {
		{ "^opencurl^".toCharArray(), "{".toCharArray() }, 
		{ "^closecurl^".toCharArray(), "}".toCharArray() }, 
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
		{ "^circumflex^".toCharArray(), "^".toCharArray() }
    };
    
	private HttpServletRequest m_httpServletRequest;
	private Configurator m_configurator;
	private boolean m_utf8Request;
	
	public ParameterContainer()
	{
		this( null, null, true );
	}
	
	public ParameterContainer( final Configurator configurator )
	{
		this( null, configurator, configurator.getBoolean( "utf8request", "true" ) );
	}
	
	public ParameterContainer( final HttpServletRequest httpServletRequest )
	{
		this( httpServletRequest, null, true );
	}
	
	public ParameterContainer( final HttpServletRequest httpServletRequest, final Configurator configurator )
	{
		this( httpServletRequest, configurator, configurator.getBoolean( "utf8request", "true" ) );
	}
	
	public ParameterContainer( final HttpServletRequest httpServletRequest, final Configurator configurator, final boolean utf8Request )
	{
		m_httpServletRequest = httpServletRequest;
		m_configurator = configurator;
		m_utf8Request = utf8Request;
	}
	
	/**
	 * Set the httpServletRequest. This can be used to reuse this instance for
	 * another request.
	 */
	public void setHttpServletRequest( final HttpServletRequest httpServletRequest )
	{
		m_httpServletRequest = httpServletRequest;
	}
	
	/**
	 * Set the configurator. This can be used to reuse this instance for another
	 * configuration.
	 */
	public void setConfigurator( final Configurator configurator )
	{
		m_configurator = configurator;
	}

	/**
	 * Set the utf8Request parameter. This parameter is true by default and allows
	 * responders to read utf8 values from the httpServletRequest. 
	 */
	public void setUTF8Request( final boolean utf8Request )
	{
		m_utf8Request = utf8Request;
	}
	
	/**
	 * Clears all variables with the name starting with "interpartsserver.responder.".
	 */
	public void clearResponderVariables()
	{
		// Collect the names first, then remove them, so the enumeration is
		// not modified while iterating.
		ArrayList responderAttributeNames = new ArrayList();
		Enumeration attributeNamesEnumeration = m_httpServletRequest.getAttributeNames();
		while ( attributeNamesEnumeration.hasMoreElements() )
		{
			String attributeName = ( String )attributeNamesEnumeration.nextElement();
			if ( attributeName.startsWith( "interpartsserver.responder." ) )
			{
				responderAttributeNames.add( attributeName );
			}
		}
		for ( int responderAttributeNamesIndex = 0; responderAttributeNamesIndex < responderAttributeNames.size(); responderAttributeNamesIndex++ )
		{
			String attributeName = ( String )responderAttributeNames.get( responderAttributeNamesIndex );
			m_httpServletRequest.removeAttribute( attributeName );
		}
	}
	
	/**
	 * Get a variable from the system properties (System.getProperty( .. )),
	 * filled in as a template.
	 */
	public String getSystemVariable( final String key )
	{
		String value = System.getProperty( key );
		if ( value != null )
		{
			String intermediateResult = value.toString();
			Template template = new Template( intermediateResult, this );
			return template.fill();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Get a variable from the the application configuration.
	 */
	public String getConfigVariable( final String key )
	{
		if ( m_configurator != null )
		{
			Object value = m_configurator.getObject( key );
			if ( value != null )
			{
				String intermediateResult = value.toString();
				Template template = new Template( intermediateResult, this );
				return template.fill();
			}
			else
			{
				return null;
			}
		}
		else
		{
			throw new RuntimeException( "Configurator not set. Wrong constructor called." );
		}
	}
	
	/**
	 * Get a variable from the responder (i.e. a value of a field which was specified by a value parameter).
	 */
	public String getResponderVariable( final String key )
	{
		return ( String )m_httpServletRequest.getAttribute( "interpartsserver.responder." + key );
	}
	
	/**
	 * Set a variable of type "responder" to a value.
	 */
	public void setResponderVariable( final String key, final String value )
	{
		if ( value != null )
		{
			m_httpServletRequest.setAttribute( "interpartsserver.responder." + key, value );
		}
		else
		{
			m_httpServletRequest.removeAttribute( "interpartsserver.responder." + key );
		}
	}
	
	/**
	 * Set the variables in a row as responder variables in the HttpServletRequest.
	 */
	public void setResponderVariables( final Row row )
	{
		RowContainer rowContainer = row.getRowContainer();
		String[] columnNames = rowContainer.getColumnNames();
		for ( int columnNamesIndex = 0; columnNamesIndex < columnNames.length; columnNamesIndex++ )
		{
			String key = columnNames[ columnNamesIndex ];
			String value = row.getString( key );
			setResponderVariable( key, value );
		}
	}
	
	/**
	 * Get a variable of type "fixed responder" from the HttpServletRequest.
	 */
	public String getFixedResponderVariable( final String key )
	{
		return ( String )m_httpServletRequest.getAttribute( "interpartsserver.fixedresponder." + key );
	}
	
	/**
	 * Set a variable of type "fixed responder" to a value.
	 */
	public void setFixedResponderVariable( final String key, final String value )
	{
		if ( value != null )
		{
			m_httpServletRequest.setAttribute( "interpartsserver.fixedresponder." + key, value );
		}
		else
		{
			m_httpServletRequest.removeAttribute( "interpartsserver.fixedresponder." + key );
		}
	}
	
	/**
	 * Set the variables of a fixed type in a row to the HttpServletRequest.
	 */
	public void setFixedResponderVariables( final Row row )
	{
		RowContainer rowContainer = row.getRowContainer();
		String[] columnNames = rowContainer.getColumnNames();
		for ( int columnNamesIndex = 0; columnNamesIndex < columnNames.length; columnNamesIndex++ )
		{
			String key = columnNames[ columnNamesIndex ];
			String value = row.getString( key );
			setFixedResponderVariable( key, value );
		}
	}

	/**
	 * Set an internal request variable in the case it was not received from outside.
	 */
	public void setRequestVariable( final String key, final String value )
	{
		if ( value != null )
		{
			m_httpServletRequest.setAttribute( "interpartsserver.request." + key, value );
		}
		else
		{
			m_httpServletRequest.removeAttribute( "interpartsserver.request." + key );
		}
	}

	/**
	 * Get a variable which was received from outside (i.e. the url parameters concerning fields).
	 */
	public String getRequestVariable( final String key )
	{
		String value = m_httpServletRequest.getParameter( key );
		if ( value != null )
		{
			if ( m_utf8Request )
			{
				value = StringUtil.decodeUTF8( value );
			}
		}
		else
		{
			value = ( String )m_httpServletRequest.getAttribute( "interpartsserver.request." + key );
		}
		return value;
	}

	/**
	 * Set a variable which is only used by the server.
	 */
	public void setSessionVariable( final String key, final String value )
	{
		if ( value != null )
		{
			m_httpServletRequest.getSession().setAttribute( "interpartsserver." + key, value );
		}
		else
		{
			m_httpServletRequest.getSession().removeAttribute( "interpartsserver." + key );
		}
	}
	
	/**
	 * Get a variable which is only used by the server.
	 */
	public String getSessionVariable( final String key )
	{
		return ( String )m_httpServletRequest.getSession().getAttribute( "interpartsserver." + key );
	}
	
	private void showSessionVariables( final String getOrSet, final String key, final String value )
	{
		HttpSession session = m_httpServletRequest.getSession();
		System.err.println( "============ " + getOrSet + " " + key + "=" + session.getAttribute( key ) );
		Enumeration attributeNames = session.getAttributeNames();
		while ( attributeNames.hasMoreElements() )
		{
			String attributeName = ( String )attributeNames.nextElement();
			Object attributeValue = session.getAttribute( attributeName );
			System.err.println( attributeName + "=" + attributeValue );
		}
		System.err.println( "====Cookies===" );
		Cookie[] cookies = m_httpServletRequest.getCookies();
		for ( int cookieIndex = 0; cookieIndex < cookies.length; cookieIndex++ )
		{
			System.err.println( cookies[ cookieIndex ] );
		}
		System.err.println( "============ " + session.getCreationTime() );
	}
	
	/**
	 * Get a variable which is only used by the client (though shared with the same server).
	 */
	public String getClientSessionVariable( final String key )
	{
		return ( String )m_httpServletRequest.getSession().getAttribute( "ip_" + key );
	}
	
	/**
	 * Set a variable which is only used by the client (though shared with the same server).
	 */
	public void setClientSessionVariable( final String key, final String value )
	{
		if ( value != null )
		{
			m_httpServletRequest.getSession().setAttribute( "ip_" + key, value );
		}
		else
		{
			m_httpServletRequest.getSession().removeAttribute( "ip_" + key );
		}
	}
	
	/**
	 * Get the value of a parameter. The parameter is prefixed by a scope,
	 * separated by a dot (e.g. Config.name):
	 *
	 * <p><table border="1">
	 * <tr><td><b>Scope</b></td><td><b>Explanation</b></td></tr>
	 * <tr><td>Constant</td><td>Value can be used as is (after unescaping).</td></tr>
	 * <tr><td>System</td><td>Can be one of the properties supported by System.getProperty</td></tr>
	 * <tr><td>Config</td><td>Can be one of the properties specified in the app-configuration file.</td></tr>
	 * <tr><td>Session</td><td>Variable which can be set by responders.</td></tr>
	 * <tr><td>ClientSession</td><td>Session variable which is used by the client.</td></tr>
	 * <tr><td>Request</td><td>Request parameter or request variable.</td></tr>
	 * <tr><td>Responder</td><td>Value of the field (the last used).</td></tr>
	 * <tr><td>FixedResponder</td><td>Value of the field which was set when the responder was initialized. This can be useful in an iteration.</td></tr>
	 * </table></p>
	 */
	public String getParameter( final String parameter )
	{
		String[] splittedParameter = StringUtil.splitInTwo( parameter, "." );
		String scope = splittedParameter[ 0 ];
		String variable = splittedParameter[ 1 ];
		if ( scope != null && variable != null )
		{
			if ( "Constant".equals( scope ) )
			{
				return unescape( variable );
			}
			else
			if ( "System".equals( scope ) )
			{
				return getSystemVariable( variable );
			}
			else
			if ( "Config".equals( scope ) )
			{
				return getConfigVariable( variable );
			}
			else
			if ( "Session".equals( scope ) )
			{
				return getSessionVariable( variable );
			}
			else
			if ( "ClientSession".equals( scope ) )
			{
				return getClientSessionVariable( variable );
			}
			else
			if ( "Request".equals( scope ) )
			{
				return getRequestVariable( variable );
			}
			else
			if ( "Responder".equals( scope ) )
			{
				return getResponderVariable( variable );
			}
			else
			if ( "FixedResponder".equals( scope ) )
			{
				return getFixedResponderVariable( variable );
			}
			else
			{
				throw new RuntimeException( "Invalid parameter: " + parameter );
			}
		}
		else
		{
			throw new RuntimeException( "Invalid parameter: " + parameter );
		}
	}
	
	private String unescape( final String variable )
	{
		return new String( CharArray.replaceAll( variable.toCharArray(), UNESCAPE ) );
	}

	static Class loadClass( String className )
	{
		try
		{
			return Class.forName( className );
		}
		catch ( java.lang.ClassNotFoundException classNotFoundException )
		{
			throw ( NoClassDefFoundError )new NoClassDefFoundError().initCause( classNotFoundException );
		}
	}

}
