/*
 * Stores a byte array either asynchronously through a callback or synchronously, returning a
 * location string.
 */
package com.melnelix.mule.modules.as2.filestorage;

public interface FileStorageService {
	void store(byte[] bytesToStore, OnUploadCompleteCallback onUploadCompleteCallback) throws Exception;
	String store(byte[] bytesToStore) throws Exception;
}
