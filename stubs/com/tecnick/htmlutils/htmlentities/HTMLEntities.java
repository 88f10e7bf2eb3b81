package com.tecnick.htmlutils.htmlentities;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Stand-in for the HTML entities library, which no registry serves: the two calls the tracking
 * providers make, handed on to commons-text.
 */
public class HTMLEntities {

	/**
	 * Turns named and numeric HTML entities into the characters they stand for.
	 */
	public static String unhtmlentities(String str) {
		return StringEscapeUtils.unescapeHtml4(str);
	}

	/**
	 * Turns the escaped quotes (&amp;quot; and \") into plain double quotes.
	 */
	public static String unhtmlQuotes(String str) {
		return str == null ? null : str.replace("&quot;", "\"").replace("\\\"", "\"");
	}
}
