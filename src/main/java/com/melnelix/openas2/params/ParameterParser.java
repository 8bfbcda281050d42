/*
 * Abstract base for named parameter storage, with two helpers on top of it. setParameters feeds
 * comma-separated name=value pairs to setParameter. parse expands $name$ placeholders in a
 * template through getParameter, and $$ yields a literal dollar sign.
 */
package com.melnelix.openas2.params;

import java.util.StringTokenizer;

public abstract class ParameterParser {
	public abstract void setParameter(String name, String value) throws InvalidParameterException;
	public abstract String getParameter(String name) throws InvalidParameterException;
	
	/**
	 * Both '=' and ',' are delimiters, so tokens simply alternate key, value. For example
	 * "a=1,b=2" sets a to "1" and b to "2", while "a=1,b" throws for key b. Keys are trimmed but
	 * values are not.
	 */
	public void setParameters(String encodedParams) throws InvalidParameterException {
		StringTokenizer params = new StringTokenizer(encodedParams, "=,", false);
		while (params.hasMoreTokens()) {
			final String key = params.nextToken().trim();
			if (params.hasMoreTokens()) {
				final String value = params.nextToken();
				setParameter(key, value);
			} else {
				throw new InvalidParameterException("Invalid value", this, key, null);
			}
		}
	}

	public static String parse(String format, ParameterParser parser) throws InvalidParameterException {
		return parser.format(format);
	}
	
	/**
	 * Example: "x$id$y" appends "x", finds the closing $ at index 4, appends getParameter("id"),
	 * then appends "y".
	 */
	private String format(String format) throws InvalidParameterException {
		StringBuilder result = new StringBuilder();
		int prev = 0;
		int next = 0;
		while (next < format.length()) {
			next = format.indexOf('$', prev);
			if (next == -1) {
				result.append(format.substring(prev, format.length()));
				break;
			}
			
			if (next > prev)
				result.append(format.substring(prev, next));
			
			prev = next + 1;
			
			next = format.indexOf('$', prev);
			if (next == -1) {
				throw new InvalidParameterException("Invalid key (missing closing $)");
			}
			
			// "$$" is an escaped dollar sign
			if (next == prev) {
				result.append("$");				
			} else {
				result.append(getParameter(format.substring(prev, next)));
			}
			prev = next + 1;
		}
		return result.toString();
	}
}
