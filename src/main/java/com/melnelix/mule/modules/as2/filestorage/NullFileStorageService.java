/*
 * Storage that writes nothing: the asynchronous store reports completion at once with an empty
 * string, and the synchronous store returns an empty string.
 */
package com.melnelix.mule.modules.as2.filestorage;

public class NullFileStorageService implements FileStorageService {

	@Override
	public void store(byte[] bytesToStore, 
			OnUploadCompleteCallback onUploadCompleteCallback) 
					throws Exception {
		onUploadCompleteCallback.completed("");
	}

	@Override
	public String store(byte[] bytesToStore) throws Exception {
		return "";
	}
	
}
