/*
 * Checked exception that wraps the cause of a failed connection release.
 */
package com.melnelix.mule.modules.as2.connection;

public class UnableToReleaseConnectionException extends Exception {
	public UnableToReleaseConnectionException(Throwable throwable) {
		super(throwable);
	}
}
