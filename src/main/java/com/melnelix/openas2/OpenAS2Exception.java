/*
 * Checked exception carrying an optional message but no cause.
 */
package com.melnelix.openas2;

public class OpenAS2Exception extends Exception {
	public OpenAS2Exception() {

	}

	public OpenAS2Exception(String msg) {
		super(msg);
	}
}
