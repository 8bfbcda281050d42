/*
 * Keeps AS2 transmission records on a separate tracker service over HTTP, sending each
 * As2Transmission as JSON built by the shared ObjectMapper. Records are created with POST to
 * /as2Transmissions and updated with PUT to a path that ends in the URL-encoded Message-ID. They
 * are read with GET, using a JSON criteria query on as2MessageId. The callback forms use the
 * shared asynchronous client and report through Callback once a response arrives; the blocking
 * forms use the shared synchronous client. Any 2xx status counts as success, and each response
 * handler closes the reply's content stream in a finally block.
 */
package com.melnelix.mule.modules.as2.messagetracker;

import com.melnelix.mule.modules.as2.GlobalContext;
import com.melnelix.mule.modules.as2.common.AS2ConnectorException;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.mule.config.i18n.MessageFactory;
import org.mule.util.IOUtils;

public class RemoteMessageTracker implements MessageTracker {

	private CloseableHttpAsyncClient httpAsyncClient;
	private CloseableHttpClient httpClient;
	private String messageTrackerAddress;
	private ObjectMapper objectMapper;
	
	private static final Logger logger = Logger.getLogger(RemoteMessageTracker.class);
	
	/**
	 * The mapper and both HTTP clients come from GlobalContext, so every tracker shares them;
	 * messageTrackerAddress is used as a plain prefix, and each request path begins with "/".
	 */
	public RemoteMessageTracker(String messageTrackerAddress) {
		this.messageTrackerAddress = messageTrackerAddress;
		objectMapper = GlobalContext.getInstance().getObjectMapper();
		httpAsyncClient = GlobalContext.getInstance().getHttpAsyncClient();
		httpClient = GlobalContext.getInstance().getHttpClient();
	}
		
	@Override
	public void create(final As2Transmission as2Transmission, final Callback<As2Transmission> callback) throws Exception {
		HttpPost createHttpPost = null;
		
		try {
			createHttpPost = buildCreateRequest(as2Transmission);			
		} catch(Exception e) {
			logger.error("Failed to record AS2 transmission " + as2Transmission.getAs2MessageId(), e);
		}
				
		httpAsyncClient.execute(createHttpPost, new FutureCallback<HttpResponse>() {
	        public void completed(HttpResponse httpResponse) {
	        	try {
	        		// A non-2xx reply is logged with its body and reported as a failure whose
	        		// Exception carries no message.
	        		if(isSuccessful(httpResponse)) {
	        			logger.debug("AS2 transmission recorded for " + as2Transmission.getAs2MessageId());									
						callback.completed();
	        		} else {
	        			logRecordError(httpResponse);
						callback.failed(new Exception());
	        		}
	        	} finally {
	        		// Runs after logRecordError may have read the body, and releases the stream
	        		// whichever branch was taken.
	        		closeHttpStream(httpResponse);
	        	}	        	
	        }

	        public void failed(final Exception e) {
	        	callback.failed(e);
	        }

	        // Cancellation is reported as a failure, so the caller's callback sees only completed
	        // or failed.
	        public void cancelled() {
	        	logger.error("AS2 transmission save operation cancelled");
	        	callback.failed(new Exception("AS2 transmission save operation cancelled"));
	        }
	    });
	}
	
	@Override
	public void create(final As2Transmission as2Transmission) throws Exception {
		CloseableHttpResponse httpResponse = httpClient.execute(buildCreateRequest(as2Transmission));
		
		try {
			if(isSuccessful(httpResponse)) {
    			logger.debug("AS2 transmission recorded for " + as2Transmission.getAs2MessageId());									
			} else {
				logRecordError(httpResponse);
				// Thrown inside the try block, so the finally block still closes the reply stream.
				throw new AS2ConnectorException(MessageFactory.createStaticMessage("Failed to record AS2 transmission"));
    		}			
		} finally {
			closeHttpStream(httpResponse);
		}				
	}
	
	@Override
	public void update(final As2Transmission as2Transmission, final Callback<As2Transmission> callback) throws Exception {				
		// The record is addressed by Message-ID in the path, matching the bracket-free form
		// As2Transmission stores, URL-encoded as UTF-8.
		HttpPut httpPut = new HttpPut(messageTrackerAddress + "/as2Transmissions/as2Transmission/" + URLEncoder.encode(as2Transmission.getAs2MessageId(), "UTF-8"));
    	httpPut.setHeader("Content-Type", "application/json");
    	httpPut.setEntity(new StringEntity(objectMapper.writeValueAsString(as2Transmission)));
    	    
    	logger.debug("Writing updated AS2 transmission " + as2Transmission.getAs2MessageId() + " to " + httpPut.getURI());
    	
		httpAsyncClient.execute(httpPut, new FutureCallback<HttpResponse>() {
		    public void completed(HttpResponse httpResponse) {
		    	try {
		    		if(isSuccessful(httpResponse)) {
			    		logger.debug("AS2 transmission " + as2Transmission.getAs2MessageId() + " updated");
			    		callback.completed();
			    	} else {
			    		// Reading the body for the log can itself fail; the fallback message still
			    		// records the status code.
			    		try {
							logger.error("Failed to update AS2 transmission. "
									+ "The HTTP status code is: " + httpResponse.getStatusLine().getStatusCode() + ". "
									+ "The reply's content is: \n\n" + 
			    					IOUtils.toString(httpResponse.getEntity().getContent()));
			    		} catch (IOException e) {
						    logger.error("Failed to update AS2 transmission. "
						    		+ "The HTTP status code is: " + httpResponse.getStatusLine().getStatusCode() + ". "
						    		+ "Could not log the reply's content due to " + e, e);
			    		}
			    		callback.failed(new Exception("Failed to update AS2 transmission"));
			    	}	
		    	} finally {
		    		closeHttpStream(httpResponse);
		    	}
		    }
	
		    public void failed(Exception e) {
		    	logger.error("An error occurred while updating AS2 transmission" + e);
		    	callback.failed(e);
		    }
	
		    public void cancelled() {
		    	logger.error("AS2 transmission save operation cancelled");
		    	callback.failed(new Exception("AS2 transmission save operation cancelled"));
		    }			
			});
	}
    
	@Override
	public void get(As2Transmission as2Transmission, Callback<As2Transmission> callback) throws Exception {
	}
    
    @Override
    public As2Transmission get(As2Transmission as2Transmission)	throws Exception {
    	// Finds the record by search rather than by path: the criteria is a JSON object that
    	// matches as2MessageId EQUALS the given id, URL-encoded as a whole. For id a@b it is
    	// {"field":"as2MessageId","value":"a@b","operator":"EQUALS"} before encoding.
    	String criteria = URLEncoder.encode("{\"field\":\"as2MessageId\",\"value\":\"" + as2Transmission.getAs2MessageId() + "\",\"operator\":\"EQUALS\"}", "UTF-8");    	
    	// The paging values ask for a single entry, and the code reads only the first entry of the
    	// reply.
    	HttpGet httpGet = new HttpGet(messageTrackerAddress + "/as2Transmissions?count=1&page=1&offset=0&criteria=" + criteria);    	
    	httpGet.addHeader("Content-Type", "application/json");
    	
    	HttpResponse httpResponse = httpClient.execute(httpGet);
    	logger.debug("Retrieving AS2 transmission " + as2Transmission.getAs2MessageId() + " from " + httpGet.getURI());
    	
    	try {	    	    	    	
    		if(isSuccessful(httpResponse)) {
		    	// The reply is read as an As2Transmissions page; a null or zero count means no
		    	// match and yields null rather than an exception.
		    	As2Transmissions as2Transmissions = objectMapper.readValue(httpResponse.getEntity().getContent(), As2Transmissions.class);
	    		if(as2Transmissions.getCount() != null && as2Transmissions.getCount() > 0) {
	    			logger.debug("AS2 transmission " + as2Transmission.getAs2MessageId() + " retrieved");
	    			return as2Transmissions.getAs2Transmissions().get(0);
	    		} else {
	    			logger.warn("AS2 transmission " + as2Transmission.getAs2MessageId() + " was not retrieved");
	    			return null;
	    		}    	
	    	} else {
	    		try {
					logger.error("Failed to retrieve AS2 transmission. "
							+ "The HTTP status code is: " + httpResponse.getStatusLine().getStatusCode() + ". "
							+ "The reply's content is: \n\n" + 
	    					IOUtils.toString(httpResponse.getEntity().getContent()));
	    		} catch (IOException e) {
				    logger.error("Failed to retrieve AS2 transmission. "
				    		+ "The HTTP status code is: " + httpResponse.getStatusLine().getStatusCode() + ". "
				    		+ "Could not log the reply's content due to " + e, e);
	    		}
	    		// A non-2xx status also yields null, so the return value alone does not tell a
	    		// missing record from a service error.
	    		return null;
	    	}
    	} finally {
    		// The finally block runs after the return value is chosen, so the stream is closed on
    		// every early return.
    		closeHttpStream(httpResponse);
    	}    	
    } 
    
	/**
	 * Shared by both create forms: a POST to the collection path, with the transmission serialized
	 * to JSON; serialization errors propagate to the caller.
	 */
	private HttpPost buildCreateRequest(As2Transmission as2Transmission) throws Exception {
		HttpPost httpPost = new HttpPost(messageTrackerAddress + "/as2Transmissions");
		
		httpPost.setHeader("Content-Type", "application/json");
		httpPost.setEntity(new StringEntity(objectMapper.writeValueAsString(as2Transmission)));
	    
		logger.debug("Writing AS2 transmission " + as2Transmission.getAs2MessageId() + " to " + httpPost.getURI());
		
		return httpPost;
	}
	
	/**
	 * Accepts exactly 200 through 299; for example 201 and 204 succeed, while 302 and 404 fail.
	 */
	private boolean isSuccessful(HttpResponse httpResponse) {
		return httpResponse.getStatusLine().getStatusCode() >= 200 && httpResponse.getStatusLine().getStatusCode() < 300;
	}
	
	/**
	 * Reads the whole reply body into the log; the caller closes the stream afterwards.
	 */
	private void logRecordError(HttpResponse httpResponse) {
		try {
			logger.error("Failed to record AS2 transmission. "
					+ "The HTTP status code is: " + httpResponse.getStatusLine().getStatusCode() + ". "
					+ "The reply's content is: \n\n" + 
					IOUtils.toString(httpResponse.getEntity().getContent()));
		} catch (IOException e) {
		    logger.error("Failed to record AS2 transmission. "
		    		+ "The HTTP status code is: " + httpResponse.getStatusLine().getStatusCode() + ". "
		    		+ "Could not log the reply's content due", e);
		}
	}
	
	/**
	 * An IOException on close is logged and not rethrown, so it cannot replace the outcome the
	 * caller has already decided or reported.
	 */
	private void closeHttpStream(HttpResponse httpResponse) { 
		try {
			httpResponse.getEntity().getContent().close();
		} catch(IOException e) {
			logger.error("An error occurred while closing HTTP stream", e);
		}	
	}	
			
}
