/*
 * Fetches AS2 partner specs from a remote trading-partner service over HTTP GET and turns the JSON
 * reply into As2Spec objects. The HTTP client and JSON mapper come from the shared GlobalContext
 * singleton, so each instance adds only its own base address.
 */
package com.melnelix.mule.modules.as2.tpm;

import com.melnelix.mule.modules.as2.GlobalContext;
import com.melnelix.mule.modules.as2.common.AS2ConnectorException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class TpmService {
	
	private CloseableHttpClient httpClient;
	private ObjectMapper objectMapper;
	private String tpmServiceAddress;
	
	private static final Logger logger = Logger.getLogger(TpmService.class);

	public TpmService(String tpmServiceAddress) {
		this.tpmServiceAddress = tpmServiceAddress;
		this.objectMapper = GlobalContext.getInstance().getObjectMapper();
		this.httpClient = GlobalContext.getInstance().getHttpClient();
	}
	
	public As2Spec getAs2Spec(String as2SpecId) throws AS2ConnectorException {
		As2Spec as2Spec;
		HttpResponse httpResponse = null;
		try {
			// The id is appended as is, so base B and id 7 give B/as2Specs/7; spaces or slashes in
			// the id are not encoded.
			HttpGet httpGet = new HttpGet(tpmServiceAddress + "/as2Specs/" + as2SpecId);
			httpGet.addHeader("Content-Type", "application/json");
			httpResponse = httpClient.execute(httpGet);
			// Codehaus Jackson parse errors extend IOException, so malformed JSON is also wrapped
			// in AS2ConnectorException.
			as2Spec = objectMapper.readValue(httpResponse.getEntity().getContent(), As2Spec.class);
		} catch (IOException e) {
			throw new AS2ConnectorException(e);
		} finally {
			// A close failure is only logged, so it cannot replace the result or the exception
			// already thrown.
			try {
				if (httpResponse != null) {
					httpResponse.getEntity().getContent().close();
				}
			} catch (IOException e) {
				logger.error("An error occurred while closing HTTP stream", e);
			}
		}
		return as2Spec;
	}

}
