/*
 * Loads a properties set, merges in files and classpath resources named by its include key, then
 * lets system properties with a given prefix override the result. Typed getters read a value with
 * a string default, parse it, and record it under the current scope chosen by setScope; only the
 * first read of a name is kept. Those records make up the listing from toString, grouped by scope,
 * with registered password names masked. getObject reads without a scope of its own, and the
 * static parse and join helpers need no instance.
 */
package com.quamefen.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Simple configuration class using java.util.Properties to read a cfg file. It
 * also keeps track of the used values, so the current configuration can be
 * listed (used values only).
 */

public class Configurator {

  private static final Logger logger = Logger.getLogger(Configurator.class);

  /**
   * Used by toString to double each backslash, since the properties format treats a backslash as
   * an escape.
   */
  private static final char[] BACKSLASH                 = "\\".toCharArray();
  private static final char[] DOUBLE_BACKSLASH          = "\\\\".toCharArray();

  /**
   * Suffixes for parseModifiedInteger, paired by index with the factors below; the first suffix
   * the value ends with wins, so 200ms matches ms before s and gives 200, while 5min gives 5 *
   * 60000 = 300000.
   */
  public static final String[] TIME_MODIFIER            = new String[] { "ms", "s", "min", "h" };
  public static final int[] TIME_MULTIPLIER           = new int[] { 1, 1000, 60000, 3600000 };

  /**
   * Tested case-sensitively in this order; 64MB gives 64 * 1048576 = 67108864 and 8k gives 8192.
   */
  public static final String[] MEM_MODIFIER             = new String[] { "kb", "k", "MB", "M" };
  public static final int[] MEM_MULTIPLIER            = new int[] { 1024, 1024, 1048576, 1048576 };

  private Properties    m_properties;
  private HashSet       m_passwordNames     = new HashSet();
  private String        m_currentScopeName  = "";
  /**
   * Scope names in the order each was first used by addToScope.
   */
  private ArrayList     m_scopes            = new ArrayList();
  /**
   * Maps a scope name to its list of {name, value} pairs.
   */
  private HashMap       m_scopeListMap      = new HashMap();
  /**
   * Names recorded in any scope; a name is listed only under the first scope that read it.
   */
  private HashSet       m_nameSet           = new HashSet();
  /**
   * First value recorded per name, which getObject returns before consulting the properties.
   */
  private HashMap       m_configMap         = new HashMap();
  /**
   * Left null by the two-argument constructor, in which case java.io.File resolves include names
   * against the working directory.
   */
  private File          m_includeDir;

  private static final String INCLUDE_IDENTIFIER  = "include";
  private static final String RESOURCE_PREFIX     = "resource:";

  /**
   * To read out the properties itself, also override all properties where
   * the system properties have a same key, but starting with overridePrefix.
   */
  public Configurator(Properties properties, String overridePrefix) {
    // Includes are merged before the override step, so prefixed system properties win over
    // included values too.
    includeProperties(properties, new HashSet(), new HashSet());
    override(properties, overridePrefix);
  }

  /**
   * Resolves included files relative to the given includeDir.
   */
  public Configurator(Properties properties, String overridePrefix, File includeDir) throws IOException {
    m_includeDir = includeDir;
    includeProperties(properties, new HashSet(), new HashSet());
    override(properties, overridePrefix);
  }

  /**
   * Example: prefix app becomes app., and system property app.db.url replaces db.url. m_properties
   * is assigned only here, after includes and overrides are applied.
   */
  private void override(Properties properties, String overridePrefix) {
    if (overridePrefix != null) {
      if (!overridePrefix.endsWith(".")) {
        overridePrefix += ".";
      }
      logger.info("Adding system properties with prefix \"" + overridePrefix + "\"");
      Properties systemProperties = System.getProperties();
      addProperties(properties, systemProperties, overridePrefix, true);
    }
    m_properties = properties;
  }

  /**
   * Copies each source key starting with prefix, minus the prefix, into existingProperties;
   * without override a key already present is kept, and an empty prefix copies all keys.
   */
  private void addProperties(Properties existingProperties, final Properties sourceProperties, String prefix, boolean override) {
    Iterator iterator = sourceProperties.keySet().iterator();
    while (iterator.hasNext()) {
      String name = (String)iterator.next();
      if (name.startsWith(prefix)) {
        String shortenedName = name.substring(prefix.length());
        if ((override ||  !existingProperties.containsKey(shortenedName))) {
          String value = sourceProperties.getProperty(name);
          existingProperties.setProperty(shortenedName, value);
          if (override) {
            logger.info("Overriding " + shortenedName + "=" + value);
          }
        }
      }
    }
  }

  /**
   * Each included set resolves its own includes first, then its keys are added without override,
   * so the including set wins and, for include=a,b, keys from a win over those from b. The two
   * sets hold names already read, so each file or resource loads once and include cycles end.
   */
  private void includeProperties(Properties properties, HashSet includedFiles, HashSet includedResources) {
    String include = properties.getProperty(INCLUDE_IDENTIFIER);
    if (include != null) {
      String[] includes = StringUtil.split(include, ",", true);
      for (int includesIndex = 0; includesIndex < includes.length; includesIndex++) {
        String includeNamePart = includes[includesIndex];
        if (includeNamePart.startsWith(RESOURCE_PREFIX)) {
          String resourceName = includeNamePart.substring(RESOURCE_PREFIX.length());
          if (!includedResources.contains(resourceName)) {
            try {
              logger.info("Including resource " + resourceName);
              // Recorded before loading, so a resource that fails is not retried by a later
              // include.
              includedResources.add(resourceName);
              Properties includedProperties = new Properties();
              // A missing resource makes getResource return null; the resulting exception is
              // caught below and only logged.
              InputStream inputStream = this.getClass().getClassLoader().getResource(resourceName).openConnection().getInputStream();
              try {
                includedProperties.load(inputStream);
              } finally {
                inputStream.close();
              }
              includeProperties(includedProperties, includedFiles, includedResources);
              addProperties(properties, includedProperties, "", false);
            } catch (Exception exception) {
              logger.error("Including resource " + resourceName + " failed.");
            }
          }
        } else {
          // Keyed by absolute path string, so the same name in several include lists is read once.
          String includeFileName = new File(m_includeDir, includeNamePart).getAbsoluteFile().toString();
          if (!includedFiles.contains(includeFileName)) {
            try {
              logger.info("Including file " + includeFileName);
              includedFiles.add(includeFileName);
              Properties includedProperties = new Properties();
              InputStream inputStream = new FileInputStream(includeFileName);
              try {
                includedProperties.load(inputStream);
              } finally {
                inputStream.close();
              }
              includeProperties(includedProperties, includedFiles, includedResources);
              addProperties(properties, includedProperties, "", false);
            } catch (Exception exception) {
              logger.error("Including file " + includeFileName + " failed.");
            }
          }
        }
      }
    }
  }

  /**
   * Creates the scope's list on first use, which registers the scope even when the name is already
   * known elsewhere, so a scope can list zero entries. The name is interned, so equal names share
   * one String.
   */
  private void addToScope(String name, Object value) {
    name = name.intern();
    ArrayList scopeList = (ArrayList)m_scopeListMap.get(m_currentScopeName);
    if (scopeList == null) {
      m_scopes.add(m_currentScopeName);
      scopeList = new ArrayList();
      m_scopeListMap.put(m_currentScopeName, scopeList);
    }

    // only the first value recorded for a name is kept
    if (! m_nameSet.contains(name)) {
      m_nameSet.add(name);
      scopeList.add(new Object[] { name, value });
    }
    if (! m_configMap.containsKey(name)) {
      m_configMap.put(name, value);
    }
  }

  public int getScopeCount() {
    return m_scopes.size();
  }

  public String getScopeName(int scopeIndex) {
    return (String)m_scopes.get(scopeIndex);
  }

  public int getEntryCount(String scopeName) {
    ArrayList scopeList = (ArrayList)m_scopeListMap.get(scopeName);
    return scopeList.size();
  }

  public String getEntryName(String scopeName, int entryIndex) {
    ArrayList scopeList = (ArrayList)m_scopeListMap.get(scopeName);
    Object[] nameValuePair = (Object[])scopeList.get(entryIndex);
    if (nameValuePair == null) return null;
    return (String)nameValuePair[0];
  }

  /**
   * Password names are masked with ********; the stored pair keeps its value.
   */
  public Object getEntryValue(String scopeName, int entryIndex) {
    ArrayList scopeList       = (ArrayList)m_scopeListMap.get(scopeName);
    Object[] nameValuePair = (Object[])scopeList.get(entryIndex);
    if(m_passwordNames.contains(nameValuePair[0])) return "********";

    if (nameValuePair == null) return null;
    return nameValuePair[1];
  }

  /**
   * Changes only the value shown in the listing for one scope; m_configMap and the properties are
   * untouched, and an unknown name does nothing.
   */
  public void setEntryValue(String scopeName, String name, Object value) {
    ArrayList scopeList       = (ArrayList)m_scopeListMap.get(scopeName);
    for (int scopeListIndex = 0; scopeListIndex < scopeList.size(); scopeListIndex++) {
      Object[] nameValuePair = (Object[])scopeList.get(scopeListIndex);
      if (nameValuePair[0].equals(name)) {
        nameValuePair[1] = value;
        return;
      }
    }
  }

  /**
   * Writes a # scopeName header per scope, then name=value lines; a null value becomes a commented
   * #name= line.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    for (int scopeIndex = 0; scopeIndex < getScopeCount(); scopeIndex++) {
      String scopeName = getScopeName(scopeIndex);
      int entryCount = getEntryCount(scopeName);
      result.append("# ").append(scopeName).append("\n");
      for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
        String entryName = getEntryName(scopeName, entryIndex);
        Object entryValue = getEntryValue(scopeName, entryIndex);
        if (entryValue != null) {
          result.append(entryName).append("=");
          if (m_passwordNames.contains(entryName)) {
            result.append("********");
          } else {
            char[] entryChars = entryValue.toString().toCharArray();
            entryChars = CharArray.replaceAll(entryChars, BACKSLASH, DOUBLE_BACKSLASH);
            result.append(entryChars);
          }
        } else {
          result.append("#").append(entryName).append("=");
        }
        result.append("\n");
      }
    }
    return result.toString();
  }

  /**
   * Register a field which should be treated as password. It will be
   * printed as <code>********</code>, not as its value.
   * @param passwordName
   */
  public void addPasswordName(String passwordName) {
    m_passwordNames.add(passwordName);
  }

  public void setScope(String scopeName) {
    m_currentScopeName = scopeName;
  }

  /**
   * The default applies only when the key is absent; a present empty value is returned as the
   * empty string.
   */
  private String get(String name, String defaultString) {
    String returnString = m_properties.getProperty(name);
    if (returnString == null) {
      returnString = defaultString;
    }
    return returnString;
  }

  public String getString(String name, String defaultString) {
    String returnString = get(name, defaultString);
    addToScope(name, returnString);
    return returnString;
  }

  public boolean getBoolean(String name, String defaultString) {
    // Only true or false, in any case, are taken from the value; anything else falls back to
    // defaultString, so yes with default false gives false.
    boolean result = parseBoolean(get(name, defaultString), defaultString);
    addToScope(name, new Boolean(result));
    return result;
  }

  public int getInteger(String name, String defaultString) {
    // An unparsable value falls back to the default, and an unparsable default gives
    // Integer.MIN_VALUE, which is what gets recorded; abc with default 10 gives 10.
    int result = parseInteger(get(name, defaultString), defaultString);
    addToScope(name, new Integer(result));
    return result;
  }

  public float getFloat(String name, String defaultString) {
    // Same fallback as getInteger, ending in Float.NaN.
    float result = parseFloat(get(name, defaultString), defaultString);
    addToScope(name, new Float(result));
    return result;
  }

  /**
   * Reads name.0, name.1 and onward up to the first missing index, so with hosts.0, hosts.1 and
   * hosts.3 set only two values come back; an empty result records nothing.
   */
  public String[] getArray(String name) {
    Vector stringvector = new Vector();
    int count = 0;

    while (true) {
      String tag = name + "." + count;
      String value = m_properties.getProperty(tag);

      if (value == null) break;
      count++;

      stringvector.add(value);
    }

    String[] resultstrings = new String[stringvector.size()];
    stringvector.copyInto(resultstrings);

    for (int i = 0; i < count; i++) {
      addToScope(name + "." + i, resultstrings[i]);
    }

    return resultstrings;
  }

  /**
   * Read the value 'not in scope'. Values not read before are recorded
   * under the scope "Not Specified".
   */
  public synchronized Object getObject(String name) {
    // Values recorded earlier, possibly as Boolean, Integer or Float by the typed getters, come
    // from m_configMap; otherwise the raw property string is read.
    Object result = m_configMap.get(name);
    if (result == null) {
      String scope = m_currentScopeName;
      // The scope is swapped only while recording and then restored, so later getters keep their
      // scope.
      m_currentScopeName = "Not Specified";
      result = m_properties.getProperty(name);
      if (result != null) {
        addToScope(name, result);
      }
      m_currentScopeName = scope;
    }
    return result;
  }

  public int getModifiedInteger(String name, String defaultString, int[] multipliers, String[] modifiers) {
    String value = get(name, defaultString);
    int result = parseModifiedInteger(value, defaultString, multipliers, modifiers);
    addToScope(name, new Integer(result));
    return result;
  }

  /**
   * Strips the first matching suffix and multiplies, e.g. 30s gives 30000; no suffix means factor
   * 1. On a parse failure it retries with defaultString and a null default, and a null value
   * returns Integer.MIN_VALUE.
   */
  public static int parseModifiedInteger(String value, String defaultString, int[] multipliers, String[] modifiers) {
    if (multipliers.length != modifiers.length) {
      throw new IllegalArgumentException("multiplier and modifier need be same length");
    }
    if (value == null) return Integer.MIN_VALUE;
    int multiplier = 1;
    for (int index = 0; index < modifiers.length; index++) {
      if (value.endsWith(modifiers[index])) {
        multiplier = multipliers[index];
        value = value.substring(0, value.length() - modifiers[index].length());
        break;
      }
    }
    try {
      return Integer.parseInt(value) * multiplier;
    } catch (NumberFormatException nfe) {
      return parseModifiedInteger(defaultString, null, multipliers, modifiers);
    }
  }

  public static float parseFloat(String value, String defaultString) {
    try {
      return Float.parseFloat(value);
    } catch (NumberFormatException nfe1) {
      try {
        return Float.parseFloat(defaultString);
      } catch (NumberFormatException nfe2) {}
    }
    return Float.NaN;
  }

  public static int parseInteger(String value, String defaultString) {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException nfe1) {
      try {
        return Integer.parseInt(defaultString);
      } catch (NumberFormatException nfe2) {}
    }
    return Integer.MIN_VALUE;
  }

  public static boolean parseBoolean(String returnstring, String defaultString) {
    boolean isValid = false;
    isValid |= returnstring.equalsIgnoreCase("true");
    isValid |= returnstring.equalsIgnoreCase("false");
    if (!isValid)
      returnstring = defaultString;

    return returnstring.equalsIgnoreCase("true");
  }

  /**
   *
   * reads out properties starting with a String and a Dot (.).
   * Removes the intial prefix and returns the new Properties
   * Object.
   * Since it is a clone of the original object and not a live
   * copy, changes to it will <b>not</b> affect the original.
   * @param prefix
   * @return
   */
  public Properties filterProperties(String prefix) {
    // Example: prefix db copies db.url into the result as url and records it under db.url in the
    // current scope.
    Properties filteredProperties = new Properties();
    Enumeration propertyNames = m_properties.propertyNames();
    while (propertyNames.hasMoreElements()) {
      String propertyName = (String) propertyNames.nextElement();
      if (propertyName.startsWith(prefix + ".")) {
        String newPropertyName = propertyName.substring((prefix + ".").length());
        filteredProperties.setProperty(newPropertyName, m_properties.getProperty(propertyName));
        addToScope(propertyName, m_properties.getProperty(propertyName));
      }
    }
    return filteredProperties;
  }

  /**
   * Joins two properties together.
   * The highpropeties override the lowproperties.
   *
   */
  public static Properties joinProperties(Properties highPriorityProperties, Properties lowPriorityPropeties) {
    // The low-priority set becomes the defaults of the new object, so getProperty and
    // propertyNames see both sets, while get and keySet see only the high-priority entries.
    Properties joinedProperties = new Properties(lowPriorityPropeties);
    joinedProperties.putAll(highPriorityProperties);
    return joinedProperties;
  }

}
