/*
 * Error for a rejected parameter; the four-argument form appends the parser's class, key and
 * value, e.g. " (MessageParameters: foo = bar)".
 */
package com.melnelix.openas2.params;

import com.melnelix.openas2.OpenAS2Exception;

public class InvalidParameterException extends OpenAS2Exception {

	public InvalidParameterException(String msg) {
		super(msg);
	}

	public InvalidParameterException(String msg, ParameterParser target, String key, String value) {
		super(msg + " (" + target.getClass().getSimpleName() + ": " + key + " = " + value + ")");
	}
}
