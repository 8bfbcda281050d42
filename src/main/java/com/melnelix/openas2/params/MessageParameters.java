/*
 * Maps parameter names onto headers of one Message. Setting and getting both go through toHeader,
 * so a given name always reads and writes the same header, and an unknown name throws before the
 * message is touched.
 */
package com.melnelix.openas2.params;

import com.melnelix.common.message.AS2Headers;
import com.melnelix.common.message.Message;

/**
 * Parameters of a message: sender.as2_id (AS2-From), receiver.as2_id (AS2-To) and
 * headers.NAME (that header).
 */
public class MessageParameters extends ParameterParser {

	private static final String HEADERS = "headers.";
	private Message target;

	public MessageParameters(Message target) {
		this.target = target;
	}

	@Override
	public void setParameter(String name, String value) throws InvalidParameterException {
		target.setHeader(toHeader(name, value), value);
	}

	@Override
	public String getParameter(String name) throws InvalidParameterException {
		// The value passed is null, so a rejected name on a read is reported as "= null".
		return target.getHeader(toHeader(name, null));
	}

	private String toHeader(String name, String value) throws InvalidParameterException {
		if (name.equals("sender.as2_id")) {
			return AS2Headers.AS2_FROM;
		} else if (name.equals("receiver.as2_id")) {
			return AS2Headers.AS2_TO;
		} else if (name.startsWith(HEADERS) && name.length() > HEADERS.length()) {
			return name.substring(HEADERS.length());
		}
		throw new InvalidParameterException("Invalid key", this, name, value);
	}
}
