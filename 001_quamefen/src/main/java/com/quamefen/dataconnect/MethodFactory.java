/*
 * Expands named placeholder methods into SQL fragments, either by writing the value straight into
 * the statement text or by emitting a ? whose value is bound later on a PreparedStatement. The
 * constructor registers one instance of each Method implementation under its identifier, and
 * create looks that instance up by name. Each implementation checks its argument count, then
 * quotes, escapes, splits, cuts, masks or picks the value through the static helpers at the end of
 * the class. With prepared statements, callers must call preparePreparedStatement while building
 * the SQL text and applyPreparedStatement in the same order, passing each returned index to the
 * next call so every ? gets its value.
 */
package com.quamefen.dataconnect;

import com.quamefen.util.CharArray;
import com.quamefen.util.StringUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;

public class MethodFactory {
  /**
   * Search and replacement pairs for turning a user pattern into a LIKE literal. The rows are
   * ordered so that the backslash is doubled before any escaping backslash is added, and literal _
   * and % are escaped before ? and * become the SQL wildcards _ and %.
   */
  private static final char[][][] ESCAPE_LIKE =
    new char[][][] {
      {"\\".toCharArray(), "\\\\".toCharArray()},
      {"_".toCharArray(), "\\_".toCharArray()},
      {"%".toCharArray(), "\\%".toCharArray()},
      {"?".toCharArray(), "_".toCharArray()},
      {"*".toCharArray(), "%".toCharArray()},
      {"'".toCharArray(), "''".toCharArray()},
    };
  // A bound parameter keeps its apostrophes: all but the last replacement above.
  private static final char[][][] ESCAPE_LIKE_PARAMETER = Arrays.copyOf(ESCAPE_LIKE, ESCAPE_LIKE.length - 1);
  /**
   * Pairs that replace a backslash-escaped * or ? with a plain X. They are used only for the
   * wildcard test in IsLikeOrEqualMethod, so a\* is read as aX and compared with = rather than
   * LIKE.
   */
  private static final char[][][] TEST_LIKE =
    new char[][][] {
      {"\\*".toCharArray(), "X".toCharArray()},
      {"\\?".toCharArray(), "X".toCharArray()},
    };
  /**
   * Only read by the constructor, which registers each entry under its identifier(); the comments
   * give the placeholder syntax and the fragment it produces.
   */
  private Method[] m_methods = new Method[] {
    //                                                                input[0]:   "Literal:{parameter?}"
    //                                                                output:     literal replaced value
      new LiteralMethod()
    //                                                                input[0]:   "String:{parameter?}"
    //                                                                output:       'value'
    , new StringMethod()
    //                                                                input[0]:   "MaskString:{parameter?},{mask1},{mask2}{,mask3}*"
    //                                                                output:     only matching entries
    , new MaskStringMethod()
    //                                                                input[0]:   "Like:{parameter?}"
    //                                                                output:       'value_escaped_like'
    , new LikeMethod()
    //                                                                input[0]:   "Number:{parameter?}"
    //                                                                output:     value
    , new NumberMethod()
    //                                                                input[0]:   "Choice:{parameter},{choice1}{,choice2}*"
    //                                                                output:     {choiceN}
    , new ChoiceMethod()
    //                                                                input[0]:   "DelimeteredString:{parameter?},{delimeter},{leadin},{connector},{leadout}"
    //                                                                output:     {leadin}'{splitvalue1}'{connector}'{splitvalue2}'{leadout}
    , new DelimeteredStringMethod()
    //                                                                input[0]:   "DelimeteredLike:{parameter?},{delimeter},{leadin},{connector},{leadout}"
    //                                                                output:     {leadin}'{splitvalue1}'{connector}'{splitvalue2}'{leadout}
    , new DelimeteredLikeMethod()
    //                                                                input[0]:   "DelimeteredNumber:{parameter?},{delimeter},{leadin},{connector},{leadout}"
    //                                                                output:     {leadin}{splitvalue1}{connector}{splitvalue2}{leadout}
    , new DelimeteredNumberMethod()
    //                                                                input[0]:   "SplitString:{parameter?},{delimeter},{index}"
    //                                                                output:     '{indexedvalue}'
    , new SplitStringMethod()
    //                                                                input[0]:   "SplitNumber:{parameter?},{delimeter},{index}"
    //                                                                output:     {indexedvalue}
    , new SplitNumberMethod()
    //                                                                input[0]:   "SplitChoice:{parameter?},{delimeter},{index},{choice1}{,choice2}*"
    //                                                                output:     {choiceN}
    , new SplitChoiceMethod()
    //                                                                input[0]:   "SubString:{parameter?},{startindex}{,endindex}"
    //                                                                output:     '{subvalue}'
    , new SubStringMethod()
    //                                                                input[0]:   "SubChoice:{parameter?},{startindex},{endindex},{choice1}{,choice2}*"
    //                                                                output:     {choiceN}
    , new SubChoiceMethod()
    //                                                                input[0]:   "IsLikeOrEqual:{parameter?}{,prefix{,postfix}}"
    //                                                                output:     ={prefix}'value'{postfix} or  LIKE {prefix}'value_escaped_like'{postfix} ESCAPE '\'
    , new IsLikeOrEqualMethod()
    //                                                                input[0]:   "Xml:{parameter?}"
    //                                                                output:     parameter encoded to "xml"
    , new XmlMethod()
  };
  
  /**
   * Maps identifier strings to the Method instances. Keys are case sensitive, so Like and like are
   * different names, and create casts the raw value on the way out.
   */
  private HashMap m_methodMap = new HashMap();
  
  public MethodFactory () {
    for (int methodsIndex = 0; methodsIndex < m_methods.length; methodsIndex++) {
      Method method = m_methods[methodsIndex];
      m_methodMap.put(method.identifier(), method);
    }
  }
  
  /**
   * Returns the registered instance for the name; the input argument is not read here, and
   * argument checks run only when a method of the returned Method is called. The same instance is
   * returned for every call, which works because none of the implementations has fields. An
   * unknown or null name leads to IllegalArgumentException.
   */
  public Method create (String methodIdentifier, Object[] input) {
    Method method = (Method)m_methodMap.get(methodIdentifier);
    if (method != null) {
      return method;
    }
    else {
      throw new IllegalArgumentException("Unknown Method: "+ methodIdentifier);
    }
  }
  
  /**
   * identifier is the lookup key, applyDirectly returns the value written into the SQL text,
   * preparePreparedStatement returns the text to put in a prepared statement, and
   * applyPreparedStatement binds whatever that text left open.
   */
  public interface Method {
    String identifier();
    String applyDirectly (Object[] input);
    String preparePreparedStatement (Object[] input);
    /**
     * Returns parameterIndex plus the number of values bound; implementations that inline their
     * value return parameterIndex unchanged, so a caller passing the index along a list of methods
     * stays aligned with the ? marks.
     */
    int applyPreparedStatement (PreparedStatement preparedStatement, int parameterIndex, Object[] input) throws SQLException;
  }
  
  /**
   * Copies the value into the SQL as given, with no quotes and no escaping, in both direct and
   * prepared use; a null value becomes the empty string.
   */
  class LiteralMethod implements Method {
    public String identifier() { return "Literal"; }
    private void test (Object[] input) throws IllegalArgumentException { 
      if (input.length != 1) throw new IllegalArgumentException("Requires exactly one parameter: {Literal:parameter} - given "+ input.length);
    }
    public String applyDirectly (Object[] input) {
      test(input);
      return getString(input[0]);
    }
    public String preparePreparedStatement (Object[] input) {
      return applyDirectly(input);
    }
    /**
     * Nothing is bound, because preparePreparedStatement has already written the value into the
     * text.
     */
    public int applyPreparedStatement (PreparedStatement preparedStatement, int parameterIndex, Object[] input) {
        test(input);
        return parameterIndex;
    }
  }
  
  /**
   * Produces a quoted string literal with apostrophes doubled, or a single ? bound through
   * setString.
   */
  class StringMethod implements Method {
    public String identifier() { return "String"; }
    private void test (Object[] input) throws IllegalArgumentException { 
      if (input.length != 1) throw new IllegalArgumentException("Requires exactly one parameter: {String:parameter} - given "+ input.length);
    }
    public String applyDirectly (Object[] input) {
      test(input);
      return convertString(input[0]);
    }
    public String preparePreparedStatement (Object[] input) {
        test(input);
        return "?";
    }
    public int applyPreparedStatement (PreparedStatement preparedStatement, int parameterIndex, Object[] input) throws SQLException {
        test(input);
        // The bound value is neither quoted nor escaped; a null parameter is bound as an empty
        // string, not as SQL NULL.
        preparedStatement.setString(parameterIndex, getString(input[0]));
        return parameterIndex + 1;
    }
  }
  
  /**
   * Keeps only the parts of the value that match one of the listed masks, then quotes the result
   * or binds it as a string.
   */
  class MaskStringMethod implements Method {
    public String identifier() { return "MaskString"; }
    private void test (Object[] input) throws IllegalArgumentException { 
      if (input.length < 2) throw new IllegalArgumentException("Requires two or more parameters: {MaskString:parameter,mask1,mask2,mask3...} - given "+ input.length);
    }
    public String applyDirectly (Object[] input) {
      test(input);
      String maskedValue = mask(input);
      return convertString(maskedValue);
    }
    public String preparePreparedStatement (Object[] input) {
        test(input);
        return "?";
    }
    public int applyPreparedStatement (PreparedStatement preparedStatement, int parameterIndex, Object[] input) throws SQLException {
        test(input);
        String maskedValue = mask(input);
        preparedStatement.setString(parameterIndex, maskedValue);
        return parameterIndex + 1;
    }
    /**
     * Walks the value from left to right and, at each position, tries the masks in order; the
     * first mask that matches is appended and its length is skipped, and characters no mask covers
     * are dropped. With value a1b22 and masks 1 and 22: a is dropped, 1 is kept, b is dropped, 22
     * is kept, giving 122.
     */
    private String mask (Object[] input) {
        // A null value gives an empty result, which applyDirectly turns into ''.
        if (input[0] == null) return "";
        String value = getString(input[0]);
        String maskedValue = "";
        for (int valueIndex = 0; valueIndex < value.length(); valueIndex++) {
          // The first matching mask wins. With masks 1 and 12, the value 12 keeps 1 at position 0;
          // the 2 that follows is then dropped because 12 no longer fits in the one remaining
          // character.
          for (int inputIndex = 1; inputIndex < input.length; inputIndex++) {
            String test = getString(input[inputIndex]);
            // Empty masks are skipped: one would match with zero length, the index step would be
            // -1, and the outer loop would repeat the same position forever. The length check
            // keeps substring inside the value near its end.
            if (!"".equals(test) && valueIndex + test.length() <= value.length()) {
              String valueSubstring = value.substring(valueIndex, valueIndex + test.length());
              if (valueSubstring.equals(test)) {
                maskedValue = maskedValue + valueSubstring;
                valueIndex += valueSubstring.length() - 1;//the inc later will give the last increase
                break;
              }
            }
          }
        }
        return maskedValue;
    }
  }
  
  /**
   * Turns a user pattern with * and ? wildcards into a quoted LIKE literal, or binds the
   * translated pattern to a ?.
   */
  class LikeMethod implements Method {
    public String identifier() { return "Like"; }
    private void test (Object[] input) { 
      if (input.length != 1) throw new IllegalArgumentException("Requires exactly one parameter: {Like:parameter} - given "+ input.length);
    }
    public String applyDirectly (Object[] input) {
      test(input);
      return convertLike(input[0]);
    }
    public String preparePreparedStatement (Object[] input) {
        test(input);
        return "?";
    }
    public int applyPreparedStatement (PreparedStatement preparedStatement, int parameterIndex, Object[] input) throws SQLException {
        test(input);
        // The bound value gets the same wildcard translation but no surrounding quotes; a null
        // parameter is bound as an empty pattern.
        preparedStatement.setString(parameterIndex, new String(CharArray.replaceAll(getString(input[0]).toCharArray(), ESCAPE_LIKE_PARAMETER)));
        return parameterIndex + 1;
    }
  }
  
  /**
   * Writes the value as a plain number literal, or binds it as a BigDecimal.
   */
  class NumberMethod implements Method {
    public String identifier() { return "Number"; }
    private void test (Object[] input) {
      if (input.length != 1) throw new IllegalArgumentException("Requires exactly one parameter: {Number:parameter} - given "+ input.length);
    }
    public String applyDirectly (Object[] input) {
      test(input);
      return convertNumber(input[0]);
    }
    public String preparePreparedStatement (Object[] input) {
        test(input);
        return "?";
    }
    public int applyPreparedStatement (PreparedStatement preparedStatement, int parameterIndex, Object[] input) throws SQLException {
        test(input);
        // The value is normalised through convertNumber before parsing, so blank input binds 0 and
        // a decimal comma as in 2,5 binds 2.5; text that is not a number throws
        // NumberFormatException before anything is bound.
        preparedStatement.setBigDecimal(parameterIndex, new BigDecimal(convertNumber(input[0])));
        return parameterIndex + 1;
    }
  }

  /**
   * Passes the value through only when it equals one of the listed choices, and returns it
   * unquoted.
   */
  class ChoiceMethod implements Method {
    public String identifier() { return "Choice"; }
    private void test (Object[] input) {
      if (input.length <= 1) throw new IllegalArgumentException("Requires at least two parameters: {Choice:paramter,choice1,choice2,choice3...} - given "+ input.length);
    }
    /**
     * Does not call test itself, so with only the parameter the loop is empty and the call ends in
     * the Not in choice exception. The match is exact and case sensitive: for choices ASC and
     * DESC, DESC is returned and desc throws. A null parameter becomes the empty string and
     * matches only an empty choice.
     */
    public String applyDirectly (Object[] input) {
      String request = getString(input[0]);
      for (int inputIndex = 1; inputIndex < input.length; inputIndex++) {
        String choice = getString(input[inputIndex]);
        if (choice.equals(request)) return choice;
      }
      throw new IllegalArgumentException("Not in choice: \"" + request + "\"");
    }
    public String preparePreparedStatement (Object[] input) { 
        test(input);
        return applyDirectly(input);
    }
    /**
     * Nothing is bound, because the chosen text is already in the statement.
     */
    public int applyPreparedStatement (PreparedStatement preparedStatement, int parameterIndex, Object[] input) {
        test(input);
        return parameterIndex;
    }
  }  
  
  /**
   * Splits the value on a delimiter and writes each piece as a quoted string, joined by the
   * connector and wrapped in leadin and leadout, for example pieces a and b with leadin (,
   * connector , and leadout ) give ('a','b').
   */
  class DelimeteredStringMethod implements Method {
    public String identifier() { return "DelimeteredString"; }
    private void test (Object[] input) {
      if (input.length != 5) throw new IllegalArgumentException("Requires exactly five parameters: {DelimeteredString:paramter,delimeter,leadin,connector,leadout} - given "+ input.length);
    }
    public String applyDirectly (Object[] input) {
      test(input);
      String parameter = getString(input[0]);
      String delimeter = getString(input[1]);
      String leadin = getString(input[2]);
      String connector = getString(input[3]);
      String leadout = getString(input[4]);
      // How empty pieces or a missing delimiter are handled depends on StringUtil.split; zero
      // pieces give just leadin followed by leadout.
      String[] splittedParameters = StringUtil.split(parameter, delimeter);
      String result = leadin;
      for (int splittedParametersIndex = 0; splittedParametersIndex < splittedParameters.length; splittedParametersIndex++) {
        // The connector goes only between pieces, never before the first or after the last.
        if (splittedParametersIndex > 0) result = result + connector;
        String splittedParameter = splittedParameters[splittedParametersIndex];
        result = result + convertString(splittedParameter);
      }
      result = result + leadout;
      return result;
    }
    /**
     * Always inlined, even for prepared statements, because the number of pieces, and so the
     * number of values, is known only from the value itself.
     */
    public String preparePreparedStatement (Object[] input) {
        return applyDirectly(input);
    }
    /**
     * No ? was emitted, so the index is returned unchanged; this path performs no argument count
     * check.
     */
    public int applyPreparedStatement (PreparedStatement preparedStatement, int parameterIndex, Object[] input) {
        return parameterIndex;
    }
  }
  
  /**
   * Same assembly as DelimeteredStringMethod, but each piece goes through convertLike, so * and ?
   * in a piece become % and _ and literal % and _ are escaped.
   */
  class DelimeteredLikeMethod implements Method {
    public String identifier() { return "DelimeteredLike"; }
    private void test (Object[] input) {
      if (input.length != 5) throw new IllegalArgumentException("Requires exactly five parameters: {DelimeteredLike:paramter,delimeter,leadin,connector,leadout} - given "+ input.length);
    }
    public String applyDirectly (Object[] input) {
      test(input);
      String parameter = getString(input[0]);
      String delimeter = getString(input[1]);
      String leadin = getString(input[2]);
      String connector = getString(input[3]);
      String leadout = getString(input[4]);
      String[] splittedParameters = StringUtil.split(parameter, delimeter);
      String result = leadin;
      for (int splittedParametersIndex = 0; splittedParametersIndex < splittedParameters.length; splittedParametersIndex++) {
        if (splittedParametersIndex > 0) result = result + connector;
        String splittedParameter = splittedParameters[splittedParametersIndex];
        result = result + convertLike(splittedParameter);
      }
      result = result + leadout;
      return result;
    }
    public String preparePreparedStatement (Object[] input) {
        return applyDirectly(input);
    }
    public int applyPreparedStatement (PreparedStatement preparedStatement, int parameterIndex, Object[] input) {
        return parameterIndex;
    }
  }
  
  /**
   * Same assembly as DelimeteredStringMethod, but each piece goes through convertNumber and is not
   * quoted: pieces 1 and 2,5 with leadin (, connector , and leadout ) give (1,2.5). A blank piece
   * becomes 0, and a non-numeric piece throws NumberFormatException.
   */
  class DelimeteredNumberMethod implements Method {
    public String identifier() { return "DelimeteredNumber"; }
    private void test (Object[] input) {
      if (input.length != 5) throw new IllegalArgumentException("Requires exactly five parameters: {DelimeteredNumber:paramter,delimeter,leadin,connector,leadout} - given "+ input.length);
    }
    public String applyDirectly (Object[] input) {
      test(input);
      String parameter = getString(input[0]);
      String delimeter = getString(input[1]);
      String leadin = getString(input[2]);
      String connector = getString(input[3]);
      String leadout = getString(input[4]);
      String[] splittedParameters = StringUtil.split(parameter, delimeter);
      String result = leadin;
      for (int splittedParametersIndex = 0; splittedParametersIndex < splittedParameters.length; splittedParametersIndex++) {
        if (splittedParametersIndex > 0) result = result + connector;
        String splittedParameter = splittedParameters[splittedParametersIndex];
        result = result + convertNumber(splittedParameter);
      }
      result = result + leadout;
      return result;
    }
    public String preparePreparedStatement (Object[] input) {
        return applyDirectly(input);
    }
    public int applyPreparedStatement (PreparedStatement preparedStatement, int parameterIndex, Object[] input) {
        return parameterIndex;
    }
  }

  /**
   * Picks one piece of the split value by position and writes it as a quoted string.
   */
  class SplitStringMethod implements Method {
    public String identifier() { return "SplitString"; }
    private void test (Object[] input) {
      if (input.length != 3) throw new IllegalArgumentException("Requires exactly three parameters: {SplitString:paramter,delimeter,index} - given "+ input.length);
    }
    public String applyDirectly (Object[] input) {
      test(input);
      String parameter = getString(input[0]);
      String delimeter = getString(input[1]);
      String index = getString(input[2]);
      // An index that is not an integer counts as 0, and one outside the pieces gives the empty
      // string, so index 5 on pieces x and y yields ''.
      String request = getStringAtIndex(parameter, delimeter, index);
      return convertString(request);
    }
    public String preparePreparedStatement (Object[] input) {
        return applyDirectly(input);
    }
    public int applyPreparedStatement (PreparedStatement preparedStatement, int parameterIndex, Object[] input) {
        return parameterIndex;
    }
  }
  
  /**
   * Like SplitStringMethod, but the picked piece is written as a number; a missing piece becomes
   * the empty string and so 0.
   */
  class SplitNumberMethod implements Method {
    public String identifier() { return "SplitNumber"; }
    private void test (Object[] input) {
      if (input.length != 3) throw new IllegalArgumentException("Requires exactly three parameters: {SplitNumber:paramter,delimeter,index} - given "+ input.length);
    }
    public String applyDirectly (Object[] input) {
      test(input);
      String parameter = getString(input[0]);
      String delimeter = getString(input[1]);
      String index = getString(input[2]);
      String request = getStringAtIndex(parameter, delimeter, index);
      return convertNumber(request);
    }
    public String preparePreparedStatement (Object[] input) {
        return applyDirectly(input);
    }
    public int applyPreparedStatement (PreparedStatement preparedStatement, int parameterIndex, Object[] input) {
        return parameterIndex;
    }
  }
  
  /**
   * Picks one piece of the split value by position and returns it only if it equals one of the
   * choices from input[3] onward.
   */
  class SplitChoiceMethod implements Method {
    public String identifier() { return "SplitChoice"; }
    private void test (Object[] input) { 
      if (input.length <= 3) throw new IllegalArgumentException("Requires four or more parameters: {SplitChoice:paramter,delimeter,index,choice1,choice2,choice3...} - given "+ input.length);
    }
    public String applyDirectly (Object[] input) {
      test(input);
      String parameter = getString(input[0]);
      String delimeter = getString(input[1]);
      String index = getString(input[2]);
      // An out-of-range index gives the empty string, which passes only when one of the choices is
      // empty.
      String request = getStringAtIndex(parameter, delimeter, index);
      for (int inputIndex = 3; inputIndex < input.length; inputIndex++) {
        String choice = getString(input[inputIndex]);
        if (choice.equals(request)) return choice;
      }
      throw new IllegalArgumentException("Not in choice: \"" + request + "\"");
    }
    public String preparePreparedStatement (Object[] input) {
        return applyDirectly(input);
    }
    public int applyPreparedStatement (PreparedStatement preparedStatement, int parameterIndex, Object[] input) {
        return parameterIndex;
    }
  }

  /**
   * Cuts the value between a start and an optional end index and writes the cut part as a quoted
   * string.
   */
  class SubStringMethod implements Method {
    public String identifier() { return "SubString"; }
    private void test (Object[] input) {
      if (input.length != 2 && input.length != 3) throw new IllegalArgumentException("Requires two or three parameters: {SubString:paramter,startindex[,endindex]} - given " + input.length);
    }
    public String applyDirectly (Object[] input) {
      /*
       From JavaDoc:
       * Returns a new string that is a substring of this string. The 
       * substring begins at the specified <code>beginIndex</code> and 
       * extends to the character at index <code>endIndex - 1</code>. 
       * Thus the length of the substring is <code>endIndex-beginIndex</code>.
       */
      test(input);
      String request;
      String parameter = getString(input[0]);
      String startindex = getString(input[1]);
      if (input.length == 2) {
        // The start is parsed with default 0 and clamped to the value length, so on abcdef the
        // start -3 gives abcdef and 10 gives an empty string.
        request = parameter.substring(bound(getInteger(startindex, 0), 0, parameter.length()));
      }
      else {
        String endindex = getString(input[2]);
        // The end defaults to the length when unparseable and is clamped too: abcdef with 2 and 10
        // gives cdef. If the clamped start lies after the clamped end, as with 4 and 2, substring
        // throws StringIndexOutOfBoundsException.
        request = parameter.substring(bound(getInteger(startindex, 0), 0, parameter.length()), bound(getInteger(endindex, parameter.length()), 0, parameter.length()));
      }
      return convertString(request);
    }
    public String preparePreparedStatement (Object[] input) {
        return applyDirectly(input);
    }
    public int applyPreparedStatement (PreparedStatement preparedStatement, int parameterIndex, Object[] input) {
        return parameterIndex;
    }
  }  
  
  /**
   * Cuts the value as SubStringMethod does and returns the cut part unquoted only when it equals
   * one of the choices from input[3] onward.
   */
  class SubChoiceMethod implements Method {
    public String identifier() { return "SubChoice"; }
    private void test (Object[] input) { 
      if (input.length <= 3) throw new IllegalArgumentException("Requires four or more parameters: {SubChoice:paramter,startindex,endindex,choice1,choice2,choice3...} - given "+ input.length);
    }
    public String applyDirectly (Object[] input) {
      /*
       From JavaDoc:
       * Returns a new string that is a substring of this string. The 
       * substring begins at the specified <code>beginIndex</code> and 
       * extends to the character at index <code>endIndex - 1</code>. 
       * Thus the length of the substring is <code>endIndex-beginIndex</code>.
      */
      test(input);
      String parameter = getString(input[0]);
      String startindex = getString(input[1]);
      String endindex = getString(input[2]);
      int start = getInteger(startindex, 0);
      start = bound(start, 0, parameter.length());
      // The end must be passed here, but text that is not an integer, such as an empty entry,
      // falls back to the full length.
      int end = getInteger(endindex, parameter.length());
      end = bound(end, 0, parameter.length());
      // Throws StringIndexOutOfBoundsException when the clamped start exceeds the clamped end.
      String request = parameter.substring(start, end);
      for (int inputIndex = 3; inputIndex < input.length; inputIndex++) {
        String choice = getString(input[inputIndex]);
        if (choice.equals(request)) return choice;
      }
      throw new IllegalArgumentException("Not in choice: \"" + request + "\"");
    }
    public String preparePreparedStatement (Object[] input) {
        return applyDirectly(input);
    }
    public int applyPreparedStatement (PreparedStatement preparedStatement, int parameterIndex, Object[] input) {
        return parameterIndex;
    }
  }  
  
  /**
   * Chooses between an equality and a LIKE comparison, including the operator, depending on
   * whether the value holds an unescaped wildcard.
   */
  class IsLikeOrEqualMethod implements Method {
    public String identifier() { return "IsLikeOrEqual"; }
    private void test (Object[] input) { 
      if (input.length < 1 || input.length > 3) throw new IllegalArgumentException("Requires one to three parameters: {IsLikeOrEqual:parameter[,prefix[,postfix]]} - given "+ input.length);
    }
    public String applyDirectly (Object[] input) {
      test(input);
      String parameter = getString(input[0]);
      String prefix = "";
      String postfix = "";
      // Prefix and postfix are cast to String, so any other type throws ClassCastException; they
      // are inserted without quoting or escaping.
      if (input.length >= 2) prefix = (String)input[1];
      if (input.length == 3) postfix = (String)input[2];
      // escaped wildcards are masked out, so only unescaped ? or * lead to LIKE
      String test = new String(CharArray.replaceAll(parameter.toCharArray(), TEST_LIKE));
      // ab* gives LIKE 'ab%' ESCAPE '\' with a space on each side, while ab gives ='ab'; with
      // prefix UPPER( and postfix ) the second becomes =UPPER('ab').
      if (test.indexOf('?') != -1 || test.indexOf('*')  != -1)
        return new StringBuilder().append(" LIKE ").append(prefix).append(convertLike(parameter)).append(postfix).append(" ESCAPE '\\' ").toString();
      else
        return new StringBuilder().append("=").append(prefix).append(convertString(parameter)).append(postfix).toString();
    }
    public String preparePreparedStatement (Object[] input) {
        return applyDirectly(input);
    }
    public int applyPreparedStatement (PreparedStatement preparedStatement, int parameterIndex, Object[] input) {
        return parameterIndex;
    }
  }
  
  /**
   * Writes the value encoded by StringUtil.encodeForSGML, with no quotes.
   */
  class XmlMethod implements Method {
    public String identifier() { return "Xml"; }
    private void test (Object[] input) { 
      if (input.length != 1) throw new IllegalArgumentException("Requires exactly one parameter: {Xml:parameter} - given "+ input.length);
    }
    public String applyDirectly (Object[] input) {
      test(input);
      if (input != null) {
        // A null element becomes the empty string before encoding.
        return StringUtil.encodeForSGML(getString(input[0]));
      }
      else {
        return "";
      }
    }
    public String preparePreparedStatement (Object[] input) {
        return applyDirectly(input);
    }
    public int applyPreparedStatement (PreparedStatement preparedStatement, int parameterIndex, Object[] input) {
        return parameterIndex;
    }
  }

  /**
   * Splits the parameter and returns the piece at the parsed index; a non-numeric index counts as
   * 0, and a negative or too large one gives the empty string.
   */
  static String getStringAtIndex (String parameter, String delimeter, String index) {
    String request = "";
    String[] delimeteredRequest = StringUtil.split(parameter, delimeter);
    int indexInt = getInteger(index, 0);
    if (indexInt >= 0 && indexInt < delimeteredRequest.length) {
      request = delimeteredRequest[indexInt];
    }
    return request;
  }
  
  /**
   * Null maps to the empty string, so every method treats a missing value like an empty one.
   */
  static String getString (Object input) {
    if (input != null) return input.toString(); else return "";
  }

  /**
   * Returns the default for null or text Integer.parseInt rejects, including blanks, surrounding
   * spaces and values beyond the int range.
   */
  static int getInteger (String input, int defaultInteger) {
    if (input != null) {
      try {
        return Integer.parseInt(input);
      }
      catch (NumberFormatException numberFormatException) {
        return defaultInteger;
      }
    }
    else {
      return defaultInteger;
    }
  }
  
  /**
   * Clamps value into min..max: bound(-3, 0, 6) is 0 and bound(10, 0, 6) is 6. If min exceeds max,
   * the result is max.
   */
  static int bound (int value, int min, int max) {
   value = Math.max(value, min);
   value = Math.min(value, max);
   return value;
  }

  /**
   * Doubles each apostrophe and wraps the result in apostrophes, so O'Brien becomes 'O''Brien' and
   * null becomes ''.
   */
  static String convertString (Object input) {
    return "'" + StringUtil.replaceAll(getString(input), "'", "''") + "'";
  }
  
  /**
   * Applies the full ESCAPE_LIKE table, including apostrophe doubling, and wraps the result in
   * apostrophes, so a_b* becomes 'a\_b%'.
   */
  static String convertLike (Object input) {
    return "'" + new String(CharArray.replaceAll(getString(input).toCharArray(), ESCAPE_LIKE)) + "'";
  }
  
  /**
   * Returns 0 for null or blank input; otherwise the trimmed text with commas turned into dots is
   * parsed as a BigDecimal and printed back, so " 3,50 " becomes 3.50.
   */
  static String convertNumber (Object input) {
    if (!"".equals(getString(input).trim())) {
      // Text BigDecimal cannot parse, including a value with both thousands and decimal separators
      // such as 1,234.5, throws NumberFormatException.
      BigDecimal bigDecimal = new BigDecimal(getString(input).trim().replace(',','.'));
      return bigDecimal.toString();
    }
    else {
      return "0";
    }
  }
}
