/*
 * Lets asynchronous tracker calls report a result, plain completion or failure.
 */
package com.melnelix.mule.modules.as2.messagetracker;

public interface Callback<T> {

	public void completed(T as2Transmission);
	public void completed();
	public void failed(Exception ex);
}
