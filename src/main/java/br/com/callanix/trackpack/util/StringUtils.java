/*
 * Holds static string checks; the private constructor keeps the class from being instantiated.
 */
package br.com.callanix.trackpack.util;

/**
 * String utilities.
 *
 */
public class StringUtils {

	private StringUtils() { }

	/**
	 * @return <code>true</code> for null or a string of no characters.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
