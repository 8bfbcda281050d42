/*
 * Uploads byte arrays as new objects to an Amazon S3 bucket over HTTPS, signing each PUT with the
 * AWS4 signer classes. Both store methods share buildPutRequest, which picks a new object key and
 * computes the content hash and authorization header. The asynchronous variant reports through the
 * caller's callback, while the synchronous one returns the object URL or throws. Both HTTP clients
 * come from the GlobalContext singleton, so they are shared rather than created here.
 */
package com.melnelix.mule.modules.as2.filestorage.s3;

import com.melnelix.mule.modules.as2.GlobalContext;
import com.melnelix.mule.modules.as2.common.AS2ConnectorException;
import com.melnelix.mule.modules.as2.filestorage.FileStorageService;
import com.melnelix.mule.modules.as2.filestorage.OnUploadCompleteCallback;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.log4j.Logger;
import org.mule.config.i18n.MessageFactory;
import org.mule.util.IOUtils;
import org.mule.util.UUID;

public class S3FileStorageService implements FileStorageService {
	private String awsAccessKey;
	private String awsSecretKey;
	private CloseableHttpAsyncClient httpAsyncClient;
	private CloseableHttpClient httpClient;
	private String bucketName;
	private final static Logger logger = Logger.getLogger(S3FileStorageService.class);
	
	public S3FileStorageService(String awsAccessKey, 
			String awsSecretKey, 
			String bucketName) {
		this.awsAccessKey = awsAccessKey;
		this.awsSecretKey = awsSecretKey;
		this.httpAsyncClient = GlobalContext.getInstance().getHttpAsyncClient();
		this.httpClient = GlobalContext.getInstance().getHttpClient();
		this.bucketName = bucketName;
	}
	
	@Override
	public void store(byte[] bytesToWrite, 
			final OnUploadCompleteCallback onUploadCompleteCallback) {
		final HttpPut httpPut = buildPutRequest(bytesToWrite);
		
		httpAsyncClient.execute(httpPut, new FutureCallback<HttpResponse>() {
			@Override
			public void completed(HttpResponse httpResponse) {
				try {
					// Any 2xx status counts as success, for example 200 or 204. The URL reported
					// is the request URI, because the object key was chosen before sending.
					if (httpResponse.getStatusLine().getStatusCode() >= 200 && 
							httpResponse.getStatusLine().getStatusCode() < 300) {
						onUploadCompleteCallback.completed(httpPut.getURI().toString());
					} else {
						logUploadError(httpResponse);
						onUploadCompleteCallback.failed(new Exception());
					}
				} finally {
					// Runs whether a callback completes or throws, so the response content stream
					// is closed in both cases.
					closeHttpStream(httpResponse);
				}
			}

			@Override
			public void failed(Exception ex) {
			    onUploadCompleteCallback.failed(ex);
			}

			@Override
			public void cancelled() {
			    // Cancellation is passed on as a failure, so callers only ever see completed or
			    // failed.
			    logger.error("File record operation cancelled");
			    onUploadCompleteCallback.failed(new Exception("File record operation cancelled"));
			}
		});
	}
	
	@Override
	public String store(byte[] bytesToStore) throws Exception {
		final HttpPut httpPut = buildPutRequest(bytesToStore);
		// Blocks until the response arrives; a transport error is thrown from execute before the
		// try, so no response stream needs closing then.
		HttpResponse httpResponse = httpClient.execute(httpPut);
		try {
			if (httpResponse.getStatusLine().getStatusCode() >= 200 && 
					httpResponse.getStatusLine().getStatusCode() < 300) {
				return httpPut.getURI().toString();
			} else {
				logUploadError(httpResponse);
				throw new AS2ConnectorException(MessageFactory.createStaticMessage("Failed to record file"));
			}
		} finally {
			closeHttpStream(httpResponse);
		}
	}
	
	
	private HttpPut buildPutRequest(byte[] bytesToWrite) {
		String serviceEndpoint = "https://s3.amazonaws.com/" + bucketName + "/" + UUID.getUUID() + ".dat";
		
		URL endpointUrl;
		try {
			endpointUrl = new URL(serviceEndpoint);
		} catch (MalformedURLException e) {
			// Only a bucket name that breaks URL syntax can reach this line; the error is rethrown
			// unchecked.
			throw new RuntimeException("Unable to parse service endpoint: " + e.getMessage());
		}
			
		// The same hex digest is passed to the signer and sent as x-amz-content-sha256, so both
		// describe exactly the bytes placed in the entity.
		byte[] contentHash = AWS4SignerBase.hash(bytesToWrite);
		String contentHashString = AWS4SignerBase.toHex(contentHash);

		Map<String, String> headers = new HashMap<String, String>();
	
		// The region and host are fixed, so every upload goes to the global endpoint signed for
		// us-east-1.
		AWS4SignerForAuthorizationHeader signer = new AWS4SignerForAuthorizationHeader(
				endpointUrl, "PUT", "s3", "us-east-1");

		// The headers map starts empty and is passed to the signer; x-amz-date is read back from
		// it further down, so the signing must happen before the request headers are set.
		String authorizationHeader = 
	    		signer.computeSignature(headers, null, contentHashString, 
	    				awsAccessKey, awsSecretKey);
	    
	    HttpPut httpPut = new HttpPut(serviceEndpoint);
	    httpPut.setEntity(new ByteArrayEntity(bytesToWrite));
	    httpPut.setHeader("Authorization", authorizationHeader);
	    httpPut.setHeader("x-amz-content-sha256", contentHashString);
	    httpPut.setHeader("x-amz-date", headers.get("x-amz-date"));
	    
	    return httpPut;
	}
	
	private void logUploadError(HttpResponse httpResponse) {
		try {
			// Reads the whole error body into the log. If reading it fails, the fallback still
			// logs the status code together with the IOException.
			logger.error("Failed to record file. The HTTP status code is: " + httpResponse.getStatusLine().getStatusCode()
					+ ". " + "The reply's content is: \n\n" + IOUtils.toString(httpResponse.getEntity().getContent()));
		} catch (IOException e) {
			logger.error("Failed to record file. The HTTP status code is: " + httpResponse.getStatusLine().getStatusCode()
					+ ". " + "Could not log the reply's content due", e);
		}
	}
	
	private void closeHttpStream(HttpResponse httpResponse) {
		try {
			// Closing the content stream ends this response's use of the shared client's
			// connection; an IOException here is only logged.
			httpResponse.getEntity().getContent().close();
		} catch (IOException e) {
			logger.error("An error occurred while closing HTTP stream", e);
		}
	}
}
