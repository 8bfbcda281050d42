/*
 * Wraps an Exception as cause, so this AS2ServiceException case can be caught on its own.
 */
package com.melnelix.common.exception;

public class AS2AgreementIncompatibilityException extends AS2ServiceException {

	private static final long serialVersionUID = 557404281803631217L;

	public AS2AgreementIncompatibilityException(final Exception e) {
		super(e);
	}
}
