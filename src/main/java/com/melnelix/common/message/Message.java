package com.melnelix.common.message;

import com.melnelix.openas2.message.DataHistory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.UUID;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

/**
 * An AS2 message: its transport headers, its payload as a MIME part, and the history of what was
 * done to the payload.
 */
public class Message {

	private InternetHeaders headers = new InternetHeaders();
	protected MimeBodyPart data;
	private DataHistory history = new DataHistory();
	private String originalMIC;
	private MessageMDN mdn;

	public InternetHeaders getHeaders() {
		return headers;
	}

	/**
	 * Repeated headers are joined with ", "; an absent header gives null.
	 */
	public String getHeader(String name) {
		return headers.getHeader(name, ", ");
	}

	public void setHeader(String name, String value) {
		headers.setHeader(name, value);
	}

	public void addHeader(String name, String value) {
		headers.addHeader(name, value);
	}

	public MimeBodyPart getData() {
		return data;
	}

	/**
	 * The message's Content-Type follows the payload, so the transport header names what is sent,
	 * and so does its Content-Disposition where the payload has one: unwrapping a received message
	 * brings back the filename that the sender gave its payload.
	 */
	public void setData(MimeBodyPart data) {
		this.data = data;
		try {
			setContentType(data.getContentType());
			if (data.getHeader(AS2Headers.CONTENT_DISPOSITION, null) != null) {
				setContentDisposition(data.getHeader(AS2Headers.CONTENT_DISPOSITION, null));
			}
		} catch (MessagingException e) {
			setContentType(null);
		}
	}

	public DataHistory getHistory() {
		return history;
	}

	public String getMessageID() {
		return getHeader(AS2Headers.MESSAGE_ID);
	}

	public String generateMessageID() {
		return "<" + UUID.randomUUID() + "@as2>";
	}

	public String getContentType() {
		return getHeader(AS2Headers.CONTENT_TYPE);
	}

	public void setContentType(String contentType) {
		setHeader(AS2Headers.CONTENT_TYPE, contentType);
	}

	public String getContentDisposition() {
		return getHeader(AS2Headers.CONTENT_DISPOSITION);
	}

	public void setContentDisposition(String contentDisposition) {
		setHeader(AS2Headers.CONTENT_DISPOSITION, contentDisposition);
	}

	public boolean isRequestingMDN() {
		return getHeader(AS2Headers.MDN_NOTIFICATION_TO) != null;
	}

	public boolean isRequestingAsynchMDN() {
		return getAsyncMDNurl() != null;
	}

	public String getAsyncMDNurl() {
		return getHeader(AS2Headers.RECEIPT_DELIVERY_OPTION);
	}

	public String getOriginalMIC() {
		return originalMIC;
	}

	public void setOriginalMIC(String originalMIC) {
		this.originalMIC = originalMIC;
	}

	public void setMDN(MessageMDN mdn) {
		this.mdn = mdn;
	}

	public String getLoggingText() {
		return "message " + getMessageID() + " from " + getHeader(AS2Headers.AS2_FROM) + " to " + getHeader(AS2Headers.AS2_TO);
	}

	/**
	 * Headers, payload and history are copied, so later changes to either message leave the other
	 * alone.
	 */
	@Override
	public Message clone() {
		Message copy = new Message();
		Enumeration<?> lines = headers.getAllHeaderLines();
		while (lines.hasMoreElements()) {
			copy.headers.addHeaderLine((String) lines.nextElement());
		}
		copy.history.getItems().addAll(history.getItems());
		copy.originalMIC = originalMIC;
		copy.mdn = mdn;
		if (data != null) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				data.writeTo(out);
				copy.data = new MimeBodyPart(new ByteArrayInputStream(out.toByteArray()));
			} catch (Exception e) {
				throw new IllegalStateException("Cannot copy the message data", e);
			}
		}
		return copy;
	}

	@Override
	public String toString() {
		return getLoggingText();
	}
}
