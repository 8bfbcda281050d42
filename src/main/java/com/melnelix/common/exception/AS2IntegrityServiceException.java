/*
 * AS2ServiceException subtype built either with no cause and no message, or wrapping an Exception.
 */
package com.melnelix.common.exception;

@SuppressWarnings("serial")
public class AS2IntegrityServiceException extends AS2ServiceException {

	public AS2IntegrityServiceException() {

	}

	public AS2IntegrityServiceException(final Exception e) {
		super(e);
	}
}
