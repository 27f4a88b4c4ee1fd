package com.quamefen.dataconnect;

import com.quamefen.util.StringUtil;

import java.math.BigDecimal;

/**
 * Class DerbyFunctions<br><br>
 * derby functions.
 */
public class DerbyFunctions {

	/**
	 * Method replace<br>
	 * replaces substring.
	 *
	 * @return String
	 */
	public static String replace(String workinput, String replace, String replacewith) {
		// Null handling is decided before any replacing: both null gives replacewith, a null input
		// gives null, and a null search text returns the input unchanged.
		if (workinput == null && replace == null) {
			return replacewith;
		} else if (workinput == null && replace != null) {
			return null;
		} else if (workinput != null && replace == null) {
			return workinput;
		} else {
			// workinput != null && replace != null
			if (replacewith == null) {
				if (workinput.indexOf(replace) == -1) {
					return workinput;
				} else {
					// A null replacement makes the result null only if the search text occurs.
					// Otherwise the input comes back unchanged.
					return null;
				}
			} else {
				if (workinput.indexOf(replace) == -1) {
					return workinput;
				} else {
					return StringUtil.replaceAll(workinput, replace, replacewith);
				}
			}
		}
	}

	/**
	 * Method decimalPoint<br>
	 * Cuts the trailing 0 after the decimalpoint
	 * and changes the decimalpoint.
	 *
	 * @return String
	 */
	public static String decimalPoint(BigDecimal workinput, String replace, String replacewith) {
		if (workinput == null) {
			return null;
		} else {
			/* BigDecimal workinput has always standard format with . as decimal point. */
			String result = workinput.toPlainString();
			// Zeros are stripped only after a decimal point, so 100 stays 100. Example: 12.500
			// becomes 12.5, and 3.000 becomes 3. and then 3.
			if (result.indexOf('.') != -1) {
				/* Cut off all trailing 0. */
				while (result.endsWith("0")) {
					result = result.substring(0, result.length() - 1);
				}
			}
			/* Cut off last . if necessary. */
			if (result.endsWith(".")) {
				result = result.substring(0, result.length() - 1);
			}
			return replace(result, replace, replacewith);
		}
	}

}
