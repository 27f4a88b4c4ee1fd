/*
 * Keeps short-lived snapshots of an HTTP request's parameters and its session's String attributes,
 * each under a random hex id, so a later request can look one up and replay it. putCall snapshots
 * a request and adds it to one static list, and getCall finds a snapshot by id; both first purge
 * expired entries through cleanCalls. Every access to that list is synchronized on the list
 * itself. A retrieved call can be edited with setAttribute, rendered as JavaScript assignments, or
 * copied back into a request and its session under name prefixes.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.util.StringUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class StoredCall
{
	/**
	 * Shared by every thread; guarded by synchronizing on the list itself.
	 */
	protected static ArrayList s_storedCalls = new ArrayList();
	protected static Random s_random = new SecureRandom();
	/**
	 * Lifetime in milliseconds (60000 = 60 seconds); read only when a call is constructed, so
	 * changing it does not affect calls already stored.
	 */
	public static long s_timeToLive = 60000;
	protected long m_deathTime; //Time when this should be cleaned up.
	protected String m_id;
	protected HashMap m_requestParameterMap = new HashMap();
	protected HashMap m_sessionAttributeMap = new HashMap();

	/**
	 * Create a stored call with the request parameters and the string session attributes
	 * of the given call.
	 */
	protected StoredCall(HttpServletRequest httpServletRequest)
	{
		m_deathTime = System.currentTimeMillis()+s_timeToLive;
		// Long.toHexString treats the value as unsigned and drops leading zeros, so ids are 1 to
		// 16 lowercase hex digits; for example -1 gives ffffffffffffffff.
		m_id = Long.toHexString(s_random.nextLong());
		storeRequestParameters(httpServletRequest);
		storeSessionAttributes(httpServletRequest);
	}
	
	private void storeRequestParameters(HttpServletRequest httpServletRequest)
	{
		Enumeration requestParameterNamesEnumeration = httpServletRequest.getParameterNames();
		while(requestParameterNamesEnumeration.hasMoreElements())
		{
			String parameterName = (String)requestParameterNamesEnumeration.nextElement();
			// Keeps only the first value of a multi-valued parameter, since getParameter returns a
			// single value.
			String parameterValue = httpServletRequest.getParameter(parameterName);
			m_requestParameterMap.put(parameterName, parameterValue);
		}
	}
	
	private void storeSessionAttributes(HttpServletRequest httpServletRequest)
	{
		// getSession() creates a session when the request has none, so taking a snapshot always
		// leaves the client with a session.
		HttpSession httpSession = httpServletRequest.getSession();
		Enumeration sessionAttributeNamesEnumeration = httpSession.getAttributeNames();
		while(sessionAttributeNamesEnumeration.hasMoreElements())
		{
			String attributeName = (String)sessionAttributeNamesEnumeration.nextElement();
			Object attributeValue = httpSession.getAttribute(attributeName);
			// Non-String attributes are skipped, so restoring later brings back only string
			// values.
			if(attributeValue instanceof String)
			{
				m_sessionAttributeMap.put(attributeName, (String)attributeValue);
			}
		}
	}

	public String getId()
	{
		return m_id;
	}

	public long getDeathTime()
	{
		return m_deathTime;
	}

	public void setAttribute(String key, String value)
	{
		// Writes into the parameter map, so the value is seen by getAttribute, writeRequestAsJS
		// and restoreRequestAttributes like any captured parameter.
		m_requestParameterMap.remove(key);
		m_requestParameterMap.put(key, value);
	}

	public String getAttribute(String key)
	{
		return (String)m_requestParameterMap.get(key);
	}

	/**
	 * Write the request attributes as Javascript so they can be used by a page.
	 * The named variable should refer to a Javascript associative array.
	 */
	public String writeRequestAsJS(String variable)
	{
		// Builds one "variable[key]=value; " statement per parameter, with key and value passed
		// through StringUtil.encodeForJS; order follows HashMap iteration and is unspecified, and
		// no parameters yields an empty string.
		String result = "";
		Set requestParameterMapEntrySet = m_requestParameterMap.entrySet();
		Iterator entrySetIterator = requestParameterMapEntrySet.iterator();
		while(entrySetIterator.hasNext())
		{
			Map.Entry mapEntry = (Map.Entry)entrySetIterator.next();
			String key = (String)mapEntry.getKey();
			String value = (String)mapEntry.getValue();
			result += variable+"["+StringUtil.encodeForJS(key)+"]="+StringUtil.encodeForJS(value)+"; ";
		}
		return result;
	}

	/**
	 * Put the saved request parameters and session attributes into the given
	 * request and its session.
	 * The two prefixes are put in front of the request and session attribute names.
	 */
	public void restoreAsRequestAttributesAndSession(HttpServletRequest httpServletRequest, String requestPrefix, String sessionPrefix)
	{
		restoreRequestAttributes(httpServletRequest, requestPrefix);
		restoreSessionAttributes(httpServletRequest, sessionPrefix);
	}

	private void restoreRequestAttributes(HttpServletRequest httpServletRequest, String prefix)
	{
		Set requestParameterMapEntrySet = m_requestParameterMap.entrySet();
		Iterator entrySetIterator = requestParameterMapEntrySet.iterator();
		while(entrySetIterator.hasNext())
		{
			Map.Entry mapEntry = (Map.Entry)entrySetIterator.next();
			String key = (String)mapEntry.getKey();
			String value = (String)mapEntry.getValue();
			// With prefix "req." a captured parameter id becomes request attribute req.id; a null
			// prefix would be concatenated as the text null.
			httpServletRequest.setAttribute(prefix+key, value);
		}
	}

	private void restoreSessionAttributes(HttpServletRequest httpServletRequest, String prefix)
	{
		HttpSession httpSession = httpServletRequest.getSession();
		Set sessionAttributeMapEntrySet = m_sessionAttributeMap.entrySet();
		Iterator entrySetIterator = sessionAttributeMapEntrySet.iterator();
		while(entrySetIterator.hasNext())
		{
			Map.Entry mapEntry = (Map.Entry)entrySetIterator.next();
			String key = (String)mapEntry.getKey();
			String value = (String)mapEntry.getValue();
			httpSession.setAttribute(prefix+key, value);
		}
	}

	/**
	 * Clean up the calls that are getting old.
	 */
	public static void cleanCalls()
	{
		long currenTimeMillis = System.currentTimeMillis();
		synchronized(s_storedCalls)
		{
			Iterator storedCallsIterator = s_storedCalls.iterator();
			while(storedCallsIterator.hasNext())
			{
				StoredCall storedCall = (StoredCall)storedCallsIterator.next();
				// The comparison is strict, so a call whose death time equals the current
				// millisecond survives this pass.
				if(storedCall.getDeathTime() < currenTimeMillis)
				{
					storedCallsIterator.remove();
				}
			}
		}
	}

	/**
	 * Store the given call and return it.
	 */
	public static StoredCall putCall(HttpServletRequest httpServletRequest)
	{
		synchronized(s_storedCalls)
		{
			// The lock on the same list is reentrant, so cleanCalls can take it again from inside
			// this block.
			cleanCalls();
			StoredCall storedCall = new StoredCall(httpServletRequest);
			s_storedCalls.add(storedCall);
			return storedCall;
		}
	}

	/**
	 * Return a call or null if it could not be retrieved.
	 */
	public static StoredCall getCall(String id)
	{
		synchronized(s_storedCalls)
		{
			cleanCalls();
			// Checked after the purge, so even a null or empty id still clears expired calls.
			if(id==null || "".equals(id))
			{
				return null;
			}
			// Linear scan; an expired call has just been removed, so it is reported as null like
			// an unknown id.
			for(int storedCallsIndex=0; storedCallsIndex<s_storedCalls.size(); storedCallsIndex++)
			{
				StoredCall storedCall = (StoredCall)s_storedCalls.get(storedCallsIndex);
				if(storedCall.getId().equals(id))
				{
					return storedCall;
				}
			}
			return null;
		}
	}

}
