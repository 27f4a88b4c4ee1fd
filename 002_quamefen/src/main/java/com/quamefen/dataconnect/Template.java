/*
 * Expands a template string by replacing each {name:arg,arg} section with text from a
 * MethodFactory method. The method's arguments are resolved through
 * ParameterContainer.getParameter, and text outside braces is copied unchanged. fill() writes the
 * method results directly into the text. fill(Connection, boolean) instead records each method
 * with its argument array, in order, while building the statement text. It then prepares that text
 * and lets each recorded method bind its values.
 */
package com.quamefen.dataconnect;

import com.quamefen.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A template is an object where preparedStatement methods can be added to the SQL query template.
 */
public class Template
{
	
	/**
	 * One factory is shared by every template.
	 */
	private static MethodFactory s_methodFactory = new MethodFactory();
	private String m_templateString;
	private ParameterContainer m_parameterContainer;
	/**
	 * Filled only by the prepared-statement fill; m_methods and m_parameterArrays are parallel
	 * lists where one index is one brace section.
	 */
	private ArrayList m_methods;
	private ArrayList m_parameterArrays;
	
	/**
	 * Constructor which takes a templateString and a parameterContainer. 
	 */
	public Template( final String templateString, final ParameterContainer parameterContainer )
	{
		if ( templateString == null )
		{
			throw new IllegalArgumentException( "Query template not found (is null)!" );
		}
		else
		{
			m_templateString = templateString;
			m_parameterContainer = parameterContainer;
		}
	}
	
	public String getTemplateString()
	{
		return m_templateString;
	}
	
	public ParameterContainer getParameterContainer()
	{
		return m_parameterContainer;
	}

	/**
	 * Fill in a method by getting the data from one or more parameters.
	 */
	private String useMethod( final String methodParameter, final boolean usePreparedStatement )
	{
		// The name ends at the first colon and the rest is split on commas. For example,
		// "m:Request.id, Config.limit" gives the name "m" and the two trimmed parameters
		// "Request.id" and "Config.limit".
		int colonPosition = methodParameter.indexOf( ':' );
		if ( colonPosition >= 0 )
		{
			String methodName = methodParameter.substring( 0, colonPosition );
			String parametersString = methodParameter.substring( colonPosition + 1 );
			String[] parameters = StringUtil.split( parametersString, "," );
			Object[] resultVariables = new Object[ parameters.length ];
			for ( int parametersIndex = 0; parametersIndex < parameters.length; parametersIndex++ )
			{
				String parameter = parameters[ parametersIndex ];
				// Each argument must be Scope.name; getParameter throws on an unknown scope or on
				// a parameter without a dot.
				resultVariables[ parametersIndex] = m_parameterContainer.getParameter( parameter.trim() );
			}
			
			MethodFactory.Method method = s_methodFactory.create( methodName, resultVariables );
			if ( usePreparedStatement )
			{
				// The method and its arguments are recorded so that binding later runs in the same
				// order as the placeholder text returned here.
				m_methods.add( method );
				m_parameterArrays.add( resultVariables );
				return method.preparePreparedStatement( resultVariables );
			}
			else
			{
				return method.applyDirectly( resultVariables );
			}
		}
		else
		{
			throw new RuntimeException( "Invalid parameter: " + methodParameter );
		}
	}
	
	/**
	 * Fill the template. Without a PreparedStatement, filling in the methods will generate normal parameters.
	 */
	private String applyTemplate( final boolean usePreparedStatement )
	{
		// With no '{' there is nothing to expand, so the string is returned as is.
		if ( m_templateString.indexOf( "{" ) == -1 )
		{
			return m_templateString;
		}
		else
		{
			StringBuffer filledTemplate = new StringBuffer();
			StringBuffer dynamicPart = new StringBuffer();
			int templateStringIndex = 0;
			boolean dynamicMode = false;
			while ( templateStringIndex < m_templateString.length() )
			{
				char ch = m_templateString.charAt( templateStringIndex );
				if ( !dynamicMode )
				{
					if ( ch == '{' )
					{
						dynamicPart = new StringBuffer();
						dynamicMode = true;
					}
					else
					{
						filledTemplate.append( ch );
					}
				}
				else
				{
					if ( ch == '}' )
					{
						// For "id = {m:Request.id}", "id = " is copied and "m:Request.id" goes to
						// useMethod; the braces themselves are never copied.
						filledTemplate.append( useMethod( dynamicPart.toString(), usePreparedStatement ) );
						dynamicMode = false;
					}
					else
					{
						dynamicPart.append( ch );
					}
				}
				templateStringIndex++;
			}
			return filledTemplate.toString();
		}
	}
	
	/**
	 * Apply the template, filling in the method values directly.
	 */
	public String fill()
	{
		return applyTemplate( false );
	}
	
	/**
	 * Prepare the prepared statement with the values from the methods.
	 */
	public PreparedStatement fill( final Connection connection, final boolean scrollInsensitive )
		throws SQLException
	{
		// Fresh lists on each call, so filling the same template again does not bind values twice.
		m_methods = new ArrayList();
		m_parameterArrays = new ArrayList();
		String filledTemplate = applyTemplate( true );
		
		int resultSetType = scrollInsensitive ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY;
		PreparedStatement preparedStatement = connection.prepareStatement( filledTemplate, resultSetType, ResultSet.CONCUR_READ_ONLY );
		// JDBC parameters are numbered from 1; each method returns the next free index, so a
		// method binding several values moves it past all of them.
		int parameterIndex = 1;
		try
		{
			for ( int methodsIndex = 0; methodsIndex < m_methods.size(); methodsIndex++ )
			{
				Object[] resultVariables = ( Object[] )m_parameterArrays.get( methodsIndex );
				MethodFactory.Method method = ( MethodFactory.Method )m_methods.get( methodsIndex );
				parameterIndex = method.applyPreparedStatement( preparedStatement, parameterIndex, resultVariables );
			}
		}
		catch ( SQLException e )
		{
			try
			{
				// The statement is closed if binding fails, and any error from that close is
				// ignored so the original SQLException is the one rethrown.
				preparedStatement.close();
			}
			catch ( SQLException closeException )
			{
			}
			throw e;
		}
		return preparedStatement;
	}
	
}
