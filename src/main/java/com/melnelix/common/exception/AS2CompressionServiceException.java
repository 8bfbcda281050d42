/*
 * AS2ServiceException subtype that wraps a cause, so it can be caught by type.
 */
package com.melnelix.common.exception;

@SuppressWarnings("serial")
public class AS2CompressionServiceException extends AS2ServiceException {

	public AS2CompressionServiceException(final Exception e) {
		super(e);
	}
}
