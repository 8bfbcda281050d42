/*
 * Root checked exception of the AS2 component, built from a cause, a message or neither. The other
 * exceptions here extend it directly or through AS2SigningServiceException, so one catch covers
 * them.
 */
package com.melnelix.common.exception;

/**
 * Base exception for the AS2 component.
 * 
 */
public class AS2ServiceException extends Exception {

	private static final long serialVersionUID = 4791841252561142885L;

	public AS2ServiceException(final Throwable cause) {
		super(cause);
	}

	public AS2ServiceException(final String message) {
		super(message);
	}

	public AS2ServiceException() {
		super();
	}
}
