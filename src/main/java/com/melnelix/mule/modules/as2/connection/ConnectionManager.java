/*
 * Generic connection lifecycle keyed by K: callers acquire a connection by key and later release
 * or destroy it under the same key. The key can be the default one or evaluated from a Mule event,
 * and a retry policy template is exposed.
 */
package com.melnelix.mule.modules.as2.connection;

import org.mule.api.MuleEvent;
import org.mule.api.retry.RetryPolicyTemplate;

public interface ConnectionManager<K, C extends Connection> {
	C acquireConnection(K connectionKey) throws Exception;
	void releaseConnection(K connectionKey, C connection) throws Exception;
	void destroyConnection(K connectionKey, C connection) throws Exception;
	K getDefaultConnectionKey();
	K getEvaluatedConnectionKey(MuleEvent muleEvent) throws Exception;	
	RetryPolicyTemplate getRetryPolicyTemplate();
}
