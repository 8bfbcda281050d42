package com.melnelix.openas2;

import com.melnelix.openas2.util.DispositionType;

/**
 * A processing failure together with the disposition and the text that its MDN reports.
 */
public class DispositionException extends OpenAS2Exception {

	private DispositionType disposition;
	private String text;

	public DispositionException(DispositionType disposition, String text, Throwable cause) {
		super(text);
		initCause(cause);
		this.disposition = disposition;
		this.text = text;
	}

	public DispositionType getDisposition() {
		return disposition;
	}

	public String getText() {
		return text;
	}
}
