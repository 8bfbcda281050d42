/*
 * Builds the parts of an AWS Signature Version 4 signature that subclasses put together. The
 * canonical header names and lines, the query string and the resource path go into the canonical
 * request. The SHA-256 of that request goes into the string to sign, and sign() supplies the
 * HMAC-SHA256 used both to derive the key and to make the final signature. All helpers are static
 * and keep no state; the fields only hold the endpoint, method, service and region for subclasses.
 */
package com.melnelix.mule.modules.as2.filestorage.s3;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The parts of AWS Signature Version 4 that do not depend on where the signature is carried: the
 * canonical request, the string to sign and the signing key.
 */
public abstract class AWS4SignerBase {

	public static final String SCHEME = "AWS4";
	public static final String ALGORITHM = "HMAC-SHA256";
	public static final String TERMINATOR = "aws4_request";

	protected URL endpointUrl;
	protected String httpMethod;
	protected String serviceName;
	protected String regionName;

	public AWS4SignerBase(URL endpointUrl, String httpMethod, String serviceName, String regionName) {
		this.endpointUrl = endpointUrl;
		this.httpMethod = httpMethod;
		this.serviceName = serviceName;
		this.regionName = regionName;
	}

	/**
	 * Header names, lower-cased and sorted, joined with ';'.
	 */
	protected static String getCanonicalizedHeaderNames(Map<String, String> headers) {
		StringBuilder names = new StringBuilder();
		for (String name : sortedHeaders(headers).keySet()) {
			// A ';' goes before every name except the first, so {Host, X-Amz-Date} gives
			// "host;x-amz-date".
			names.append(names.length() > 0 ? ";" : "").append(name);
		}
		return names.toString();
	}

	/**
	 * One "name:value" line for each header, lower-cased and sorted, values trimmed.
	 */
	protected static String getCanonicalizedHeaderString(Map<String, String> headers) {
		StringBuilder lines = new StringBuilder();
		for (Map.Entry<String, String> header : sortedHeaders(headers).entrySet()) {
			// Each line ends with "\n", and getCanonicalRequest adds another, so an empty line
			// follows the headers.
			lines.append(header.getKey()).append(":").append(header.getValue()).append("\n");
		}
		return lines.toString();
	}

	private static Map<String, String> sortedHeaders(Map<String, String> headers) {
		Map<String, String> sorted = new TreeMap<String, String>();
		for (Map.Entry<String, String> header : headers.entrySet()) {
			// Keys are lower-cased before sorting, so names that differ only in case collapse into
			// one entry, and the later one in the map's iteration order wins. Values are trimmed
			// and runs of inner whitespace become one space, so "  a   b " gives "a b".
			sorted.put(header.getKey().toLowerCase(), header.getValue().trim().replaceAll("\\s+", " "));
		}
		return sorted;
	}

	protected static String getCanonicalRequest(URL endpoint, String httpMethod, String queryParameters,
			String canonicalizedHeaderNames, String canonicalizedHeaders, String bodyHash) {
		return httpMethod + "\n" + getCanonicalizedResourcePath(endpoint) + "\n" + queryParameters + "\n"
				+ canonicalizedHeaders + "\n" + canonicalizedHeaderNames + "\n" + bodyHash;
	}

	protected static String getCanonicalizedResourcePath(URL endpoint) {
		String path = endpoint.getPath();
		// A URL with no path, such as one with only a host, signs as "/"; otherwise slashes are
		// kept and other characters are encoded.
		return path.isEmpty() ? "/" : urlEncode(path, true);
	}

	/**
	 * Parameters sorted by name, names and values URL-encoded; null or none gives "".
	 */
	protected static String getCanonicalizedQueryString(Map<String, String> parameters) {
		if (parameters == null || parameters.isEmpty()) {
			return "";
		}
		Map<String, String> sorted = new TreeMap<String, String>();
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			// Sorting is done on the encoded names, so the order matches the strings that are
			// actually sent.
			sorted.put(urlEncode(parameter.getKey(), false), urlEncode(parameter.getValue(), false));
		}
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> parameter : sorted.entrySet()) {
			query.append(query.length() > 0 ? "&" : "").append(parameter.getKey()).append("=").append(parameter.getValue());
		}
		return query.toString();
	}

	protected static String getStringToSign(String scheme, String algorithm, String dateTime, String scope,
			String canonicalRequest) {
		// The canonical request is hashed as UTF-8 and hex-encoded, so the last line is 64
		// lower-case hex characters.
		return scheme + "-" + algorithm + "\n" + dateTime + "\n" + scope + "\n"
				+ toHex(hash(canonicalRequest.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * SHA-256 of the given bytes.
	 */
	public static byte[] hash(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception e) {
			throw new RuntimeException("Unable to compute hash: " + e.getMessage(), e);
		}
	}

	/**
	 * Lower-case hexadecimal.
	 */
	public static String toHex(byte[] data) {
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// Masking with 0xff turns a negative byte into 0-255, so -1 becomes "ff" and not a
			// sign-extended value.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	protected static byte[] sign(String stringData, byte[] key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(stringData.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new RuntimeException("Unable to calculate a request signature: " + e.getMessage(), e);
		}
	}

	protected static String urlEncode(String url, boolean keepPathSlash) {
		try {
			// URLEncoder uses form encoding, so three changes follow: a space (encoded as '+')
			// becomes %20, '*' (left alone by URLEncoder) becomes %2A, and '~' is restored from
			// %7E. A literal '+' has already become %2B and is not touched.
			String encoded = URLEncoder.encode(url, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
			return keepPathSlash ? encoded.replace("%2F", "/") : encoded;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 encoding is not supported.", e);
		}
	}
}
