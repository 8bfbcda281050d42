package com.melnelix.common.message;

import javax.mail.internet.MimeBodyPart;

/**
 * A receipt (MDN): headers and payload as in a Message, the text of its report, and the message it
 * answers.
 */
public class MessageMDN extends Message {

	private Message message;
	private String text;

	public MessageMDN() {
	}

	public MessageMDN(Message message) {
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Unlike a message's, a receipt's Content-Type stays the one it was received or built with:
	 * its MIC is checked only when that type is multipart/signed, after the signature is removed.
	 */
	@Override
	public void setData(MimeBodyPart data) {
		this.data = data;
	}

	public void updateMessageID() {
		setHeader(AS2Headers.MESSAGE_ID, generateMessageID());
	}

	@Override
	public String getLoggingText() {
		return "MDN " + getMessageID() + " (" + getHeader(AS2Headers.MDNH_DISPOSITION) + ") for "
				+ getHeader(AS2Headers.MDNH_ORIGINAL_MESSAGE_ID);
	}
}
