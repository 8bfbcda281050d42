/*
 * Signing-service exception subtype that only wraps a cause and is told apart by type.
 */
package com.melnelix.common.exception;

public class AS2CertNotFoundSigningServiceException extends
		AS2SigningServiceException {

	public AS2CertNotFoundSigningServiceException(final Throwable cause) {
		super(cause);
	}
}
