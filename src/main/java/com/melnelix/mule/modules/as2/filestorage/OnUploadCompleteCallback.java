/*
 * Receives the outcome of an asynchronous store: the stored file's URI on success, or the
 * exception on failure.
 */
package com.melnelix.mule.modules.as2.filestorage;

public interface OnUploadCompleteCallback {
	void completed(String uri);
	void failed(Exception ex);
}
