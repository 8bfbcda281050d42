/*
 * Contract for turning headers and data into a Message and for the receipt side: an MDN is parsed
 * from request headers and bytes or created in reply to a Message, then rendered as a MIME body
 * part.
 */
package com.melnelix.common.message;

import com.melnelix.common.exception.AS2ServiceException;
import com.melnelix.openas2.util.DispositionType;

import java.io.Serializable;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

public interface AS2MessageFactory {
	Message create(Map<String,Serializable> headers, Object msgData, boolean isPayload)
			throws AS2ServiceException;
	MessageMDN toMessageMDN(Map<String, Serializable> request,
			byte[] data) throws Exception;
	MessageMDN createMDN(Message message, DispositionType disposition,
			String text, String mdnMIC)  throws AS2ServiceException;
	MimeBodyPart createMDNPayload(MessageMDN mdn) throws MessagingException;
}
