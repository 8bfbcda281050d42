/*
 * Eager singleton that checks URL text: java.net.URL must parse it, its protocol must be http or
 * https, and the host must be non-empty; a parse failure gives false instead of an exception.
 */
package com.melnelix.openas2.lib.helper;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlHelper {

	private static final UrlHelper INSTANCE = new UrlHelper();

	private UrlHelper() {
	}

	public static UrlHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * True for a well-formed http or https URL with a host.
	 */
	public boolean isValid(String url) {
		try {
			URL parsed = new URL(url);
			return (parsed.getProtocol().equals("http") || parsed.getProtocol().equals("https"))
					&& !parsed.getHost().isEmpty();
		} catch (MalformedURLException e) {
			return false;
		}
	}
}
