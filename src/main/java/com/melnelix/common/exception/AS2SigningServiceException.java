/*
 * Middle layer for signing failures: both signing subtypes extend it, so catching it covers both.
 */
package com.melnelix.common.exception;

public class AS2SigningServiceException extends AS2ServiceException {

	public AS2SigningServiceException(final Throwable cause) {
		super(cause);
	}

}
