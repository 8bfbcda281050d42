/*
 * Writes debug-level dumps of AS2 HTTP traffic, taking either Mule messages or Apache HttpClient
 * request and response objects. Each of the four direction-specific methods returns at once unless
 * debug logging is enabled. Otherwise it gathers header names and values into a map and reads the
 * body as bytes, then passes both to logMessage. logMessage decodes the bytes as UTF-8, and log
 * formats a bannered block with one "name -> value" line per header followed by the body.
 */
package com.melnelix.mule.modules.as2.common;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.log4j.Logger;
import org.mule.api.MuleMessage;
import org.mule.util.IOUtils;

public final class MessageLogger {

	private MessageLogger() {
	}

	private static void log(String label, Logger logger, Map<String, Object> httpHeaders, String httpBody) {
		StringBuilder log = new StringBuilder();
		log.append("\n\n############## ").append(label).append(" ##############\n\n");
		for (Map.Entry<String,Object> httpHeader : httpHeaders.entrySet()) {
			log.append(httpHeader.getKey()).append(" -> ").append(httpHeader.getValue()).append("\n");
		}
		log.append("\n").append(httpBody).append("\n############################################\n\n");
		// Logger.debug filters by level again, so direct calls to logMessage without a debug check
		// still log nothing, but they still pay the formatting cost.
		logger.debug(log);
	}

	public static void logOutgoingMessage(MuleMessage requestMuleMessage, String headerText, Logger logger) throws Exception {
		if (logger.isDebugEnabled()) {
            Map<String, Object> logHttpHeaders = new HashMap<>();
			Set<String> httpHeaderNames = requestMuleMessage.getOutboundPropertyNames();
			for (String httpHeaderName : httpHeaderNames) {
				// Outbound property values are stored as their toString form, so the dump shows
				// text rather than objects.
				logHttpHeaders.put(httpHeaderName, requestMuleMessage.getOutboundProperty(httpHeaderName).toString());
			}
			logMessage(logHttpHeaders, headerText, requestMuleMessage.getPayloadAsBytes(), logger);
		}
	}

	public static void logIncomingMessage(MuleMessage replyMuleMessage, String headerText, Logger logger) throws Exception {
		if (logger.isDebugEnabled()) {
			// Incoming Mule headers are read from the "http.headers" inbound property, with an
			// empty map used when it is absent.
			logMessage(replyMuleMessage.getInboundProperty("http.headers", new HashMap<String, Object>()), headerText, replyMuleMessage.getPayloadAsBytes(), logger);
		}
	}

	public static void logOutgoingMessage(HttpPost httpPost, String headerText, Logger logger) throws Exception {
		if (logger.isDebugEnabled()) {
            Map<String, Object> logHttpHeaders = new HashMap<>();
			Header[] httpHeaders = httpPost.getAllHeaders();
			for (Header httpHeader : httpHeaders) {
				logHttpHeaders.put(httpHeader.getName(), httpHeader.getValue());
			}
			byte[] content;
			if (httpPost.getEntity() != null) {
				// The whole request entity stream is read into memory; a request without an entity
				// is logged with an empty body.
				content = IOUtils.toByteArray(httpPost.getEntity().getContent());
			} else {
				content = new byte[0];
			}
			logMessage(logHttpHeaders, headerText, content, logger);
		}
	}

	public static void logMessage(Map<String, Object> httpHeaders, String headerText, byte[] httpBody, Logger logger) throws Exception {
		// The body is always decoded as UTF-8 whatever charset the headers declare, and byte
		// sequences that are not valid UTF-8 appear as replacement characters.
		log(headerText, logger, httpHeaders, new String(httpBody, StandardCharsets.UTF_8));
	}

	public static void logIncomingMessage(HttpResponse httpResponse, String headerText, Logger logger) throws Exception {
		if (logger.isDebugEnabled()) {
            Map<String, Object> logHttpHeaders = new HashMap<>();
			Header[] httpHeaders = httpResponse.getAllHeaders();
			for (Header httpHeader : httpHeaders) {
				logHttpHeaders.put(httpHeader.getName(), httpHeader.getValue());
			}
			byte[] content;
			if (httpResponse.getEntity() != null) {
				// Buffered first, so that a streamed entity can still be read after it is logged.
				httpResponse.setEntity(new BufferedHttpEntity(httpResponse.getEntity()));
				content = IOUtils.toByteArray(httpResponse.getEntity().getContent());
			} else {
				content = new byte[0];
			}
			logMessage(logHttpHeaders, headerText, content, logger);
		}
	}

}
