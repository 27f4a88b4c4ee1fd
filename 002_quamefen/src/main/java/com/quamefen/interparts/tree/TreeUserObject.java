/*
 * Holds four LanguageData values for a tree item: URL, target, target parameters and data type.
 * The String getters resolve a field for a language and country through getUserObject, while the
 * LanguageData getters and setters hand over or replace the holders themselves.
 */
package com.quamefen.interparts.tree;

import com.quamefen.util.LanguageData;

public class TreeUserObject
{
	/**
	 * Any of these fields may be null, from the constructor or a setter, and the matching String
	 * getter then returns null.
	 */
	protected LanguageData uRL = null;
	protected LanguageData target = null;
	protected LanguageData targetParameters = null;
	protected LanguageData dataType = null;
	
	public TreeUserObject(LanguageData u, LanguageData t, LanguageData p, LanguageData d)
	{
		uRL = u;
		target = t;
		targetParameters = p;
		dataType = d;
	}
	
	public String getTarget(String lang, String country)
	{
		// The cast throws ClassCastException if the entry for this language and country is not a
		// String.
		return target == null ? null : (String) target.getUserObject(lang, country);
	}
	
	public String getTargetParameters(String lang, String country)
	{
		return targetParameters == null ? null : (String) targetParameters.getUserObject(lang, country);
	}
	
	public String getURL(String lang, String country)
	{
		return uRL == null ? null : (String) uRL.getUserObject(lang, country);
	}
	
	public String getDataType(String lang, String country)
	{
		return dataType == null ? null : (String) dataType.getUserObject(lang, country);
	}
	
	public LanguageData getTarget()
	{
		return target;
	}
	
	public LanguageData getTargetParameters()
	{
		return targetParameters;
	}
	
	public LanguageData getURL()
	{
		return uRL;
	}
	
	public LanguageData getDataType()
	{
		return dataType;
	}
	
	public void setTarget(LanguageData t)
	{
		target = t;
	}
	
	public void setTargetParameters(LanguageData p)
	{
		targetParameters = p;
	}
	
	public void setURL(LanguageData u)
	{
		uRL = u;
	}
	
	public void setDataType(LanguageData d)
	{
		dataType = d;
	}
} // end TreeUserObject
