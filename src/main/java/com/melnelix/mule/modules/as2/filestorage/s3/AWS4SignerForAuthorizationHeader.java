/*
 * Produces the value of an Authorization header for a request. It fills in the date, host and
 * body-hash headers in the caller's map and builds the canonical request and the string to sign
 * with AWS4SignerBase. It then derives the signing key and formats the credential, scope, signed
 * headers and signature.
 */
package com.melnelix.mule.modules.as2.filestorage.s3;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.SimpleTimeZone;

/**
 * Signs a request for its Authorization header.
 */
public class AWS4SignerForAuthorizationHeader extends AWS4SignerBase {

	public AWS4SignerForAuthorizationHeader(URL endpointUrl, String httpMethod, String serviceName, String regionName) {
		super(endpointUrl, httpMethod, serviceName, regionName);
	}

	/**
	 * Returns the Authorization header value. The request time is the x-amz-date header when one is
	 * given, now otherwise; x-amz-date, Host and x-amz-content-sha256 are added to the headers where
	 * missing, and all of them are signed.
	 */
	public String computeSignature(Map<String, String> headers, Map<String, String> queryParameters, String bodyHash,
			String awsAccessKey, String awsSecretKey) {
		// The lookup uses the exact name x-amz-date. A supplied value must start with a yyyyMMdd
		// date, because its first eight characters become the scope date.
		String dateTimeStamp = headers.get("x-amz-date");
		if (dateTimeStamp == null) {
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
			dateTimeFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
			dateTimeStamp = dateTimeFormat.format(new Date());
			// The caller's map is changed, so the headers that are sent carry the same values that
			// were signed.
			headers.put("x-amz-date", dateTimeStamp);
		}
		if (!containsIgnoreCase(headers, "Host")) {
			int port = endpointUrl.getPort();
			// getPort() returns -1 when the URL names no port, and then Host holds the host name
			// alone.
			headers.put("Host", port > -1 ? endpointUrl.getHost() + ":" + port : endpointUrl.getHost());
		}
		if (!containsIgnoreCase(headers, "x-amz-content-sha256")) {
			headers.put("x-amz-content-sha256", bodyHash);
		}

		String canonicalizedHeaderNames = getCanonicalizedHeaderNames(headers);
		String canonicalRequest = getCanonicalRequest(endpointUrl, httpMethod,
				getCanonicalizedQueryString(queryParameters), canonicalizedHeaderNames,
				getCanonicalizedHeaderString(headers), bodyHash);

		String dateStamp = dateTimeStamp.substring(0, 8);
		String scope = dateStamp + "/" + regionName + "/" + serviceName + "/" + TERMINATOR;
		String stringToSign = getStringToSign(SCHEME, ALGORITHM, dateTimeStamp, scope, canonicalRequest);

		// The key is a chain of HMAC-SHA256 steps: "AWS4" plus the secret is the key for the date,
		// and each result is the key for the next of region, service and "aws4_request". The last
		// key signs the string to sign.
		byte[] signingKey = sign(dateStamp, (SCHEME + awsSecretKey).getBytes(StandardCharsets.UTF_8));
		signingKey = sign(regionName, signingKey);
		signingKey = sign(serviceName, signingKey);
		signingKey = sign(TERMINATOR, signingKey);
		String signature = toHex(sign(stringToSign, signingKey));

		return SCHEME + "-" + ALGORITHM + " Credential=" + awsAccessKey + "/" + scope
				+ ",SignedHeaders=" + canonicalizedHeaderNames + ",Signature=" + signature;
	}

	private static boolean containsIgnoreCase(Map<String, String> headers, String name) {
		for (String key : headers.keySet()) {
			if (key.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
}
