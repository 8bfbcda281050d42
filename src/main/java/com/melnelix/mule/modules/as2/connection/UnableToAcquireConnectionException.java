/*
 * Checked exception signalling that a connection could not be obtained; it can carry no detail, a
 * message or a wrapped cause.
 */
package com.melnelix.mule.modules.as2.connection;

public class UnableToAcquireConnectionException extends Exception {
	public UnableToAcquireConnectionException() {
		super();
	}
	public UnableToAcquireConnectionException(String message) {
		super(message);
	}
	public UnableToAcquireConnectionException(Throwable throwable) {
		super(throwable);
	}
}
