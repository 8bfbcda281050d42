/*
 * Second signing-service subtype; it only wraps a cause and is told apart by type.
 */
package com.melnelix.common.exception;

public class AS2SignatureFailedSigningServiceException extends
		AS2SigningServiceException {

	public AS2SignatureFailedSigningServiceException(final Throwable cause) {
		super(cause);
	}

}
