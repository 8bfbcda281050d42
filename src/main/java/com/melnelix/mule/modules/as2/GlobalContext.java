/*
 * Lazily builds one process-wide set of HTTP clients and a JSON mapper on the first getInstance
 * call, and closes both clients through close. The constructor logs a startup banner and makes the
 * mapper skip null fields and ignore unknown properties. It also starts the async client so that
 * client can execute requests at once. Both clients share one request config.
 */
package com.melnelix.mule.modules.as2;

import java.io.Closeable;
import java.io.IOException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.mule.module.launcher.MuleContainer;

public class GlobalContext implements Closeable
{

  /**
   * Milliseconds, used for the connect timeout, the wait for a pooled connection and the socket
   * read timeout.
   */
  private static final int DEFAULT_TIMEOUT = 5000;
  private static GlobalContext globalContext = null;
  /**
   * Uses MuleContainer's category, so the banner is logged under that name rather than this class.
   */
  private static final Logger logger = Logger.getLogger(MuleContainer.class);
  private CloseableHttpAsyncClient httpAsyncClient;
  private CloseableHttpClient httpClient;
  private ObjectMapper objectMapper;

  /**
   * Synchronized so concurrent first calls build a single instance. close leaves this reference
   * set, so later calls return the closed instance.
   */
  public static synchronized GlobalContext getInstance()
  {
    if (globalContext == null)
    {
      globalContext = new GlobalContext();
    }
    return globalContext;
  }

  private GlobalContext()
  {
    final String splashScreen = new StringBuilder()
        .append("\n**********************************************************************\n").append("* AS2 Connector                                                      *\n").append("* Version: 1.0.0                                                     *\n")
        .append("* Powered by Acme Labs                                               *\n").append("**********************************************************************").toString();
    logger.info(splashScreen);
    objectMapper = new ObjectMapper();
    objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    final RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(DEFAULT_TIMEOUT).setConnectionRequestTimeout(DEFAULT_TIMEOUT).setSocketTimeout(DEFAULT_TIMEOUT).build();
    httpAsyncClient = HttpAsyncClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
    // An Apache async client must be started before it can execute requests; the blocking client
    // needs no start.
    httpAsyncClient.start();
    httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
  }

  public CloseableHttpAsyncClient getHttpAsyncClient()
  {
    return httpAsyncClient;
  }

  public CloseableHttpClient getHttpClient()
  {
    return httpClient;
  }

  public ObjectMapper getObjectMapper()
  {
    return objectMapper;
  }
  
  @Override
  public void close() throws IOException
  {
    // If closing the async client throws, the blocking client is not closed.
    httpAsyncClient.close();
    httpClient.close();
  }

}
