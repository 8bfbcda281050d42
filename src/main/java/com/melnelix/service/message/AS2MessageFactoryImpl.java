/*
 * Builds AS2 messages and receipts (MDNs) as JavaMail MIME parts. create copies caller headers
 * onto a new Message, fills in a Message-ID, drops an invalid Receipt-Delivery-Option URL, and
 * then encodes the byte[] or InputStream payload into a body part. That part takes its
 * Content-Type and Content-Disposition from custom-* headers or defaults, and it is optionally
 * rewrapped. createMDN derives receipt headers and expanded text from a received message,
 * createMDNPayload renders a receipt as a multipart/report, and toMessageMDN parses raw receipt
 * headers and bytes back into a MessageMDN.
 */
package com.melnelix.service.message;

import com.melnelix.common.exception.AS2ServiceException;
import com.melnelix.common.message.AS2MessageFactory;
import com.melnelix.common.message.Message;
import com.melnelix.common.message.MessageMDN;
import com.melnelix.openas2.OpenAS2Exception;
import com.melnelix.openas2.lib.helper.UrlHelper;
import com.melnelix.openas2.params.InvalidParameterException;
import com.melnelix.openas2.params.MessageParameters;
import com.melnelix.openas2.params.ParameterParser;
import com.melnelix.openas2.util.ByteArrayDataSource;
import com.melnelix.openas2.util.DateUtil;
import com.melnelix.openas2.util.DispositionType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AS2MessageFactoryImpl implements AS2MessageFactory {

	private static final String DEFAULT_SUBJECT = "Message Disposition Notification";
	private static final String EDIFACT = "application/EDIFACT";
	private static final Log logger = LogFactory.getLog(AS2MessageFactoryImpl.class);
	
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static AS2MessageFactoryImpl instance;
	
	protected AS2MessageFactoryImpl(){
	}
	
	public static AS2MessageFactory getInstance(){
		if(null == instance){
			instance = new AS2MessageFactoryImpl();
		}
		return instance;
	}
	
	/**
	 * Only byte[] or InputStream payloads are accepted, and a stream is read fully into memory.
	 * OpenAS2, Messaging and IO failures are logged and not rethrown, so the message keeps
	 * whatever data was set so far. Only a wrong payload type reaches the caller, as
	 * AS2ServiceException.
	 */
	private void setData(Message msg, Object payload, boolean wrapPayload) 
			throws AS2ServiceException{
		try {
			if(payload instanceof byte[]){
				// Arguments evaluate left to right, so getDataHeaders may write
				// Content-Disposition onto msg before encode runs.
				msg.setData(new MimeBodyPart(getDataHeaders(msg), encode(msg, (byte[])payload)));
			} else if(payload instanceof InputStream){
				msg.setData(new MimeBodyPart(getDataHeaders(msg), encode(msg, IOUtils.toByteArray((InputStream)payload))));
			} else{
				throw new AS2ServiceException("Payload must be of type byte[] or java.io.InputStream.");
			}
			
			// These custom-* values are read from the message's own headers, which addHeaders
			// copied from the caller's map.
			String clientSetContentType = msg.getHeader("custom-content-type");
			String clientSetContentTransferEncoding = msg.getHeader("custom-content-transfer-encoding");
			
			//set the content type to MimeType set by client or to edifact
			msg.getData().setHeader("Content-Type", (null != clientSetContentType ? clientSetContentType : EDIFACT));
			if(clientSetContentTransferEncoding != null){
				//in case the client explicitly sets the Content-Transfer-Encoding header use the value they set
				msg.getData().setHeader("Content-Transfer-Encoding", clientSetContentTransferEncoding);
			}
			
			// When wrapping, wrapPayload rebuilds the data part. Otherwise the message content
			// type mirrors the data part, for example application/EDIFACT when no custom type was
			// given.
			if(wrapPayload){
				wrapPayload(msg);
			} else {
				msg.setContentType(msg.getData().getContentType());
			}
		} catch (OpenAS2Exception e) {
			logger.error("Object creation  error", e);
		} catch (MessagingException e){
			logger.error("Object creation Messaging error", e);
		} catch (IOException e){
			logger.error("Object creation IO error", e);
		}
	}
	
	/**
	 * A part built from headers and content takes the content as already encoded, so the payload is
	 * encoded first with the Content-Transfer-Encoding that the client set.
	 */
	private byte[] encode(Message msg, byte[] payload) throws MessagingException, IOException {
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		// The encoding is null when the custom header is absent. MimeUtility.encode then returns
		// the stream as is, so the bytes pass through unencoded.
		OutputStream encoder = MimeUtility.encode(encoded, msg.getHeader("custom-content-transfer-encoding"));
		encoder.write(payload);
		// Closing flushes encoders such as base64 that hold back a trailing partial group; reading
		// the buffer before close would lose those bytes.
		encoder.close();
		return encoded.toByteArray();
	}

	private void wrapPayload(Message msg) throws IOException, MessagingException, OpenAS2Exception{
		// if there is no payload then there is nothing to wrap up
		if(msg.getData() != null){
			// getInputStream yields the decoded content, so the new part holds raw bytes rather
			// than the transfer-encoded form. Its type comes from the message-level Content-Type
			// header, not from the type set on the data part.
			byte[] data = IOUtils.toByteArray(msg.getData().getInputStream());

			//Content type needs to be read, from the original headers.
			ContentType receivedContentType = new ContentType(msg.getHeader("Content-Type"));
			
			//Create message to apply the dataSource.
			MimeBodyPart receivedPart = new MimeBodyPart();
					
			//Wrap up the original payload with the correct content-type
			DataHandler dataHandler = new DataHandler(new ByteArrayDataSource(data, receivedContentType.toString(), null));
			
			receivedPart.setDataHandler(dataHandler);
			
			//The original content-type has the original boundary markers in place, whereas this new
			//mimeBodyPart has generated new ones, so these need to be re-inserted into the new mimeBodyPart.
			receivedPart.setHeader("Content-Type", receivedContentType.toString());

			// getDataHeaders wrote this header onto the message when the caller supplied none, so
			// the rewrapped part keeps the same attachment filename.
			receivedPart.setHeader("Content-Disposition",  msg.getContentDisposition());
			msg.setData(receivedPart);
		}
	}

	
	@Override
	public Message create(
			Map<String,Serializable> headers, 
			Object payload, 
			boolean wrapPayload) 
					throws AS2ServiceException{
    	// Headers must be in place before setData, because getDataHeaders reads the Message-ID and
    	// the custom-* headers.
    	Message msg = new Message();
    	addHeaders(msg, headers);
    	setData(msg, payload, wrapPayload);
        return msg;
    }
	
	private void addHeaders(Message msg, Map<String,Serializable> headers){
    	for(String key : headers.keySet()){
   			Serializable serializable = headers.get(key);
    		// A null map value becomes a null header value instead of the string "null".
    		String value = serializable != null ? serializable.toString() : null;
   			msg.addHeader(key, value);
    	}
    	// A caller-given Message-ID is kept; one is generated only when it is missing or empty.
    	headerSetOrDefault(msg, "Message-ID", msg.generateMessageID());
    	validateOrRemoveAsyncMDNHeader(msg);
    }
    
    private void validateOrRemoveAsyncMDNHeader(Message msg){
    	String asyncURL = msg.getHeader("Receipt-Delivery-Option");
    	// An absent or empty option is left alone. Only a non-empty value that fails URL
    	// validation is removed, after a warning.
    	if(StringUtils.isNotEmpty(asyncURL) && 
    			!UrlHelper.getInstance().isValid(asyncURL)){
    		logger.warn("Invalid address in Receipt-Delivery-Option. "
    				+ "The async receipt will NOT be delivered to " + asyncURL);
    		msg.getHeaders().removeHeader("Receipt-Delivery-Option");
    	}
    }
    
    // use this method to add the header if not set by the caller
    private void headerSetOrDefault(Message msg, String headerKey, String defaultValue){
    	// find the current msg header value
    	String original = msg.getHeader(headerKey);
    	// no value so use the passed in default value
    	String headerValue = StringUtils.isEmpty(original) ? defaultValue : original;
    	// set the value
    	msg.setHeader(headerKey, headerValue);
    }
    
    private InternetHeaders getDataHeaders(Message msg) {
    	InternetHeaders internetHeaders = new InternetHeaders();
    	// transform the content-type to the client customized type
    	String customContentType = msg.getHeader("custom-content-type");
    	String contentType = customContentType != null ? customContentType : msg.getContentType();
    	internetHeaders.addHeader("Content-Type", contentType);
    	String originalContentDisposition = msg.getHeader("Content-Disposition");
    	// attach a file attachment content-disposition header to this message.
    	if (StringUtils.isNotEmpty(originalContentDisposition)){
    		internetHeaders.setHeader("Content-Disposition", originalContentDisposition);
    	}else {
    		String customFileName = msg.getHeader("custom-payload-filename");
    		String defaultFileName = msg.getMessageID().substring(1, msg.getMessageID().length() - 1) + ".dat";
    		String filename = StringUtils.isNotEmpty(customFileName) ? customFileName : defaultFileName;
    		internetHeaders.setHeader("Content-Disposition", "Attachment; filename=\"" + filename + "\"");
    		// The value is also written back onto the message so that wrapPayload copies the same
    		// disposition onto the rewrapped part.
    		msg.setHeader("Content-Disposition", "Attachment; filename=\"" + filename + "\"");
    	}

		// The header dump is built only when debug logging is on, which avoids the string work
		// otherwise.
		if (logger.isDebugEnabled()) {
			StringBuilder buf = new StringBuilder();
			buf.append("Data Headers:{");
			Enumeration headerEn = internetHeaders.getAllHeaders();
			while (headerEn.hasMoreElements()) {
				buf.append("\n\t");
				Header header = (Header) headerEn.nextElement();
				buf.append(header.getName()).append("=").append(header.getValue());
				if (headerEn.hasMoreElements()) {
					buf.append(", ");
				}
			}
			buf.append("} \n");
			logger.debug(buf.toString());
		}
    	
        return internetHeaders;
    }
    
	@Override
	public MessageMDN toMessageMDN(
			Map<String, Serializable> headers, byte[] payload) 
					throws Exception{
		
    	// The raw headers become both the MDN's headers and the headers of its body part. Their
    	// Content-Type, including the boundary, therefore decides how the payload bytes are split
    	// into parts.
    	MessageMDN mdn = new MessageMDN();
    	for(Map.Entry<String,Serializable> header : headers.entrySet()){
   			Serializable serializable = header.getValue();
    		String value = serializable != null ? serializable.toString() : null;
   			mdn.addHeader(header.getKey(), value);
    	}
    	mdn.setData(new MimeBodyPart(mdn.getHeaders(), payload));
    	
    	MimeMultipart reportParts = new MimeMultipart( // may throw Exception
				mdn.getData().getDataHandler().getDataSource());

		if (reportParts != null) {
			// Only the first body part is examined. When its base type is multipart/report, its
			// inner parts supply the text and the disposition fields.
			ContentType reportType = new ContentType(reportParts.getBodyPart(0).getContentType());
			MimeMultipart report = new MimeMultipart(
					reportParts.getBodyPart(0).getDataHandler()
							.getDataSource());

			if (reportType.getBaseType().equalsIgnoreCase("multipart/report")) {
				// Grab the separate body parts
				int reportCount = report.getCount();
				// A text/plain part becomes the MDN text. Each disposition field is lifted into an
				// MDN header, with repeated occurrences joined by ", ".
				for (int j = 0; j < reportCount; j++) {
					MimeBodyPart reportPart = (MimeBodyPart) report
							.getBodyPart(j);
					if (reportPart.isMimeType("text/plain")) {
						mdn.setText((reportPart.getContent()).toString());
					} else if (reportPart
							.isMimeType("message/disposition-notification")) {
						InternetHeaders disposition = new InternetHeaders(
								reportPart.getInputStream());
						mdn.setHeader("Reporting-UA",
								disposition.getHeader("Reporting-UA", ", "));
						mdn.setHeader(
								"Original-Recipient",
								disposition.getHeader("Original-Recipient",
										", "));
						mdn.setHeader("Final-Recipient",
								disposition.getHeader("Final-Recipient", ", "));
						mdn.setHeader("Original-Message-ID",
								disposition.getHeader("Original-Message-ID", ", "));
						mdn.setHeader("Disposition",
								disposition.getHeader("Disposition", ", "));
						mdn.setHeader(
								"Received-Content-MIC",
								disposition.getHeader("Received-Content-MIC",
										", "));
					}
				}
			}
		}
    	
    	return mdn;
	}

	@Override
	public MessageMDN createMDN(
			Message msg, 
			DispositionType disposition,
			String text,
			String mdnMIC) 
					throws AS2ServiceException{
		try {
			// AS2-From and AS2-To below are swapped from the received message, so the receipt is
			// addressed back to its sender.
			MessageMDN mdn = new MessageMDN(msg);
			mdn.setHeader("AS2-Version", "1.1");
			mdn.setHeader("Date", DateUtil.formatDate("EEE, dd MMM yyyy HH:mm:ss 'GMT'"));
			mdn.setHeader("Mime-Version", "1.0");
			mdn.setHeader("AS2-To", msg.getHeader("AS2-From"));
			mdn.setHeader("AS2-From", msg.getHeader("AS2-To"));
			headerSetIfNotNull(mdn, "From", msg.getHeader("custom-from-address"));
			// Placeholders in the text, such as those in the DISP_ constants, are expanded against
			// the received message. An unknown or unterminated placeholder surfaces as
			// AS2ServiceException.
			mdn.setText(
					ParameterParser.parse(text, new MessageParameters(msg)));
			mdn.setHeader("Original-Recipient",
					"rfc822; " + msg.getHeader("AS2-To"));
			mdn.setHeader("Final-Recipient",
					"rfc822; " + msg.getHeader("AS2-To"));
			mdn.setHeader("Original-Message-ID", msg.getHeader("Message-ID"));
			mdn.setHeader("Disposition", disposition.toString());
			// As with From above, Received-Content-MIC is written only when it has a non-empty
			// value.
			headerSetIfNotNull(mdn, "Received-Content-MIC", mdnMIC);
			setupMDNSubject(msg, mdn);
			mdn.updateMessageID();
			return mdn;
		} catch (InvalidParameterException e) {
			throw new AS2ServiceException(e);
		}
	}
	
	/**
	 * Empty strings are skipped as well as null, because StringUtils.isNotEmpty rejects both.
	 */
	private void headerSetIfNotNull(MessageMDN mdn, String header, String value) {
		if (StringUtils.isNotEmpty(value)) {
			mdn.setHeader(header, value);
		}
	}
	
	private void setupMDNSubject(Message msg, MessageMDN mdn)
			throws InvalidParameterException {
		// this is set by the caller to override the default MDN subject header
		String mdnSubjectSet = msg.getHeader("disposition-notification-subject");
		MessageParameters msgParams = new MessageParameters(msg);
		// A caller-set subject may contain placeholders, for example "Re: $headers.subject$",
		// which are expanded here. When the header is absent, the fixed default subject is used.
		String subject = mdnSubjectSet != null ? ParameterParser.parse(
				mdnSubjectSet, msgParams) : DEFAULT_SUBJECT;
		mdn.setHeader("Subject", subject);
	}
	
	@Override
	public MimeBodyPart createMDNPayload(MessageMDN mdn) throws MessagingException {
		// Builds the two-part report that toMessageMDN reads back: a text/plain human-readable
		// part followed by a message/disposition-notification part made of header lines.
		MimeMultipart reportParts = new MimeMultipart();
		MimeBodyPart textPart = new MimeBodyPart();
		String text = mdn.getText() + "\r\n";
		textPart.setContent(text, "text/plain");
		textPart.setHeader("Content-Type", "text/plain");
		reportParts.addBodyPart(textPart);

		MimeBodyPart reportPart = new MimeBodyPart();
		InternetHeaders reportValues = new InternetHeaders();

		reportValues.setHeader("Original-Recipient",
				mdn.getHeader("Original-Recipient"));
		reportValues.setHeader("Final-Recipient",
				mdn.getHeader("Final-Recipient"));
		reportValues.setHeader("Original-Message-ID",
				mdn.getHeader("Original-Message-ID"));
		reportValues.setHeader("Disposition",
				mdn.getHeader("Disposition"));

		reportValues.setHeader("Received-Content-MIC",
				mdn.getHeader("Received-Content-MIC"));

		// Each header becomes one CRLF-terminated line, and the extra CRLF appended after the loop
		// ends the field block with a blank line.
		Enumeration reportEn = reportValues.getAllHeaderLines();
		StringBuilder reportData = new StringBuilder();
		while (reportEn.hasMoreElements()) {
			reportData.append((String) reportEn.nextElement()).append("\r\n");
		}
		reportData.append("\r\n");
		String reportText = reportData.toString();

		reportPart.setContent(reportText, "message/disposition-notification");
		reportPart.setHeader("Content-Type", "message/disposition-notification");
		reportParts.addBodyPart(reportPart);

		MimeBodyPart report = new MimeBodyPart();
		// The subtype gives the multipart a Content-Type of multipart/report with the
		// disposition-notification report-type parameter, plus its boundary.
		reportParts.setSubType("report; report-type=disposition-notification");
		report.setContent(reportParts);

		// unfold joins any folded continuation lines of the multipart's Content-Type into one line
		// before it becomes the outer part's header.
		report.setHeader("Content-Type",
				MimeUtility.unfold(reportParts.getContentType()));
		return report;
	}
}
