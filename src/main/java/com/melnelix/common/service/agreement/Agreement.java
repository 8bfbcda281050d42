/*
 * Holds one sender-receiver agreement: identities, certificate names and passwords, whether to
 * sign, encrypt or compress, and what receipt (MDN) to ask for. Many setters return this, so
 * settings chain. Receipt state is coupled: setMDNToUrl decides requestReceipt, and setMDNOptions
 * parses an options string and turns off the unsigned receipt. makeMDNOptions later writes the
 * options header onto a Message, using either that raw string or parts built from the separate
 * setters. The MIME version, AS2 version, encryption algorithm and signing algorithm are fixed
 * constants, not settings.
 */
package com.melnelix.common.service.agreement;

import com.melnelix.common.message.AS2Headers;
import com.melnelix.common.message.Message;
import com.melnelix.common.service.SupportedAlgorithm;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class Agreement implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String MIME_VERSION = "1.0";
	private static final String AS2_VERSION = "1.1";
	/**
	 * Stored by the Required/Optional setters; the trailing '; ' separates it from the micalg part
	 * that makeMDNOptions appends right after.
	 */
	private static final String SIGNED_RECEIPT_PROTOCOL_REQUIRED = "required, pkcs7-signature; ";
	private static final String SIGNED_RECEIPT_PROTOCOL_OPTIONAL = "optional, pkcs7-signature; ";
	private static final String MIC_ALGORITHM_IMPORTANCE_REQUIRED = "required";
	private static final String MIC_ALGORITHM_IMPORTANCE_OPTIONAL = "optional";
	
	private String receiverID;
	private String senderID;
	private String senderCertificate;
	private String receiverCertificate;
	
	/**
	 * Tri-state: null leaves the choice open, and true/false come from signed()/notSigned() and
	 * their pairs. The is* getters return the Boolean as is, so callers must handle null.
	 */
	private Boolean signed = null;
	private Boolean encrypted = null;
	private Boolean compressed = null;
	private String senderPassword;
	private String receiverPassword;
	private String micAlgorithm;
	private String fallbackMicAlgorithm;
	private String micAlgorithmImportance;
	private String mdnToUrl;
	private String mdnOptions;
	private String mdnSubject;
	/**
	 * Recomputed by every setMDNToUrl call, so call setRequestReceipt after it if the value must
	 * differ.
	 */
	private boolean requestReceipt = false;
	/**
	 * Starts true; any non-empty setMDNOptions turns it off, and makeMDNOptions builds options
	 * only when it is false.
	 */
	private boolean requestUnsignedReceipt = true;
	private String signedReceiptProtocol;
	private String asyncMdnToUrl;
	private String subject;
	private String filename;
	private String contentType;
	private String contentTransferEncoding;
	
	public Agreement() {}
	
	public Agreement from(String from) {
		setSenderID(from);
		return this;
	}
	
	public Agreement to(String to) {
		setReceiverID(to);
		return this;
	}
	
	public Agreement subject(String subject) {
		setSubject(subject);
		return this;
	}
	

	public String toString() {
		return ToStringBuilder.reflectionToString(this,
				ToStringStyle.MULTI_LINE_STYLE);
	}

	/**
	 * A non-empty string is parsed and switches to a signed receipt; null or empty skips both
	 * steps. Either way the string is stored, and makeMDNOptions writes an empty one as is because
	 * it only tests for null.
	 */
	public Agreement setMDNOptions(String aOpt) {

		final boolean emptyOpts = StringUtils.isEmpty(aOpt);

		if (!emptyOpts) {
			setRequestUnsignedReceipt(false);
			parseMDNOptions(aOpt);
		}

		mdnOptions = aOpt;
		return this;
	}

	public String getMDNOptions() {
		return mdnOptions;
	}

	public Agreement encrypted() {
		encrypted = true;
		return this;
	}
	
	public Agreement notEncrypted() {
		encrypted = false;
		return this;
	}
	
	public Agreement signed() {
		signed = true;
		return this;
	}
	
	public Agreement notSigned() {
		signed = false;
		return this;
	}
	
	public Agreement compressed() {
		compressed = true;
		return this;
	}
	
	public Agreement notCompressed() {
		compressed = false;
		return this;
	}

	public Agreement setSignedMicAlgorithmOptional() {
		setMicAlgorithmImportance(MIC_ALGORITHM_IMPORTANCE_OPTIONAL);
		return this;
	}

	@SuppressWarnings("unused")
	private void setMicAlgorithmImportance(String micAlgorithmImportance) {
		this.micAlgorithmImportance = micAlgorithmImportance;
	}

	public String getMicAlgorithm() {
		return micAlgorithm;
	}

	public Agreement setMicAlgorithm(String micAlgorithm) {
		this.micAlgorithm = micAlgorithm;
		return this;
	}

	public String getFallbackMicAlgorithm() {
		return fallbackMicAlgorithm;
	}

	public Agreement setFallbackMicAlgorithm(String fallbackMicAlgorithm) {
		this.fallbackMicAlgorithm = fallbackMicAlgorithm;
		return this;
	}

	public String getMDNToUrl() {
		return mdnToUrl;
	}
	
	/**
	 * Overwrites requestReceipt on each call, so a null or empty URL turns off an earlier receipt
	 * request.
	 */
	public Agreement setMDNToUrl(final String mdnToUrl) {

		// a receipt is requested only when there is a URL to send it to
		final boolean isToUrlPresent = !StringUtils.isEmpty(mdnToUrl);
		setRequestReceipt(isToUrlPresent);

		this.mdnToUrl = mdnToUrl;
		
		return this;
	}

	public String getMimeVersion() {
		return MIME_VERSION;
	}

	public String getAS2Version() {
		return AS2_VERSION;
	}

	/**
	 * Always 3DES whatever the agreement holds; SecurityInfo carries its own settable value.
	 */
	public String getEncryptionAlgorithm() {
		return SupportedAlgorithm._3DES;
	}

	public String getSigningAlgorithm() {
		return SupportedAlgorithm._SHA1;
	}

	/**
	 * Needs at least two ';' parts, each containing '=', and at least two comma values after the
	 * second '='; fewer throw ArrayIndexOutOfBoundsException. Example:
	 * 'signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha1,
	 * md5' stores protocol 'optional, pkcs7-signature', importance 'optional', MIC 'sha1' and
	 * fallback 'md5'.
	 */
	private void parseMDNOptions(String aOpt) {

		// tokens: 0 = Signed-Receipt-Protocol
		// 1 = Signed-Receipt-Micalg
		String options[] = StringUtils.split(aOpt, ";");
		// StringUtils.split drops empty tokens, so repeated separators don't shift the indexes.
		String protocol[] = StringUtils.split(options[0], "=");
		setSignedReceiptProtocol(protocol[1]);

		String micalg[] = StringUtils.split(options[1], "=");
		String micalgValues[] = StringUtils.split(micalg[1], ",");

		// Only the algorithm values are trimmed; the importance is stored exactly as it appears
		// after '='.
		setMicAlgorithmImportance(micalgValues[0]);
		setMicAlgorithm(StringUtils.trimToEmpty(micalgValues[1]));
		
		// the second MIC algorithm (fallback) is optional
		if (micalgValues.length > 2) {
			setFallbackMicAlgorithm(StringUtils.trimToEmpty(micalgValues[2]));
		}
	}

	public boolean isRequestReceipt() {
		return requestReceipt;
	}

	public Agreement setRequestReceipt(boolean requestReceipt) {
		this.requestReceipt = requestReceipt;
		return this;
	}

	public boolean isRequestUnsignedReceipt() {
		return requestUnsignedReceipt;
	}

	public Agreement setRequestUnsignedReceipt(boolean requestUnsignedReceipt) {
		this.requestUnsignedReceipt = requestUnsignedReceipt;
		return this;
	}

	private String getMicAlgorithmImportance() {
		return micAlgorithmImportance;
	}

	public Agreement setSignedMicAlgorithmRequired() {
		setMicAlgorithmImportance(MIC_ALGORITHM_IMPORTANCE_REQUIRED);
		return this;
	}

	public String getSenderCertificate() {
		return senderCertificate;
	}

	public Agreement usingSenderCertificate(String senderCertificate) {
		this.senderCertificate = senderCertificate;
		return this;
	}

	public String getReceiverCertificate() {
		return receiverCertificate;
	}

	public Agreement usingReceiverCertificate(String receiverCertificate) {
		this.receiverCertificate = receiverCertificate;
		return this;
	}
	
	public String getSenderPassword() {
		return senderPassword;
	}
	
	public Agreement setSenderPassword(String senderPassword) {
		this.senderPassword = senderPassword;
		return this;
	}

	public String getReceiverPassword() {
		return receiverPassword;
	}

	public Agreement setReceiverPassword(String receiverPassword) {
		this.receiverPassword = receiverPassword;
		return this;
	}
	
	public String getMDNSubject() {
		return mdnSubject;
	}
	
	public Agreement setMDNSubject(String mdnSubject) {
		this.mdnSubject = mdnSubject;
		return this;
	}

	/**
	 * A stored options string wins and is copied verbatim. Otherwise a header is built only when a
	 * receipt is requested and it must be signed, and no header is added in any other case.
	 * Example: protocol from setSignedReceiptProtocolRequired, importance required, MIC sha1 and
	 * no fallback give 'signed-receipt-protocol=required, pkcs7-signature;
	 * signed-receipt-micalg=required,sha1'.
	 */
	public void makeMDNOptions(final Message msg) {

		if (getMDNOptions() != null) {
			msg.addHeader(AS2Headers.MDN_OPTIONS, getMDNOptions());
		} else if (isRequestReceipt() && !isRequestUnsignedReceipt()) {
			String sOpt = "signed-receipt-protocol=";
			sOpt += getSignedReceiptProtocol();

			sOpt += "signed-receipt-micalg=" + getMicAlgorithmImportance();

			sOpt += "," + getMicAlgorithm();

			if (getFallbackMicAlgorithm() != null) {
				sOpt += "," + getFallbackMicAlgorithm();
			}
			
			msg.addHeader(AS2Headers.MDN_OPTIONS, sOpt);
		}

	}

	public void setSignedReceiptProtocolRequired() {
		setSignedReceiptProtocol(SIGNED_RECEIPT_PROTOCOL_REQUIRED);
	}

	public void setSignedReceiptProtocolOptional() {
		setSignedReceiptProtocol(SIGNED_RECEIPT_PROTOCOL_OPTIONAL);
	}

	public String getSignedReceiptProtocol() {
		return signedReceiptProtocol;
	}

	/**
	 * Private, so callers choose between the two constant forms; parseMDNOptions is the only other
	 * writer.
	 */
	private void setSignedReceiptProtocol(final String protocol) {
		this.signedReceiptProtocol = protocol;
	}

	/**
	 * Just an alias for 'signed', but here for semantics
	 * */
	public Boolean isSigned() {
		return signed;
	}
	
	public Boolean isEncrypted() {
		return encrypted;
	}
	
	public Boolean isCompressed() {
		return compressed;
	}

	public String getAsyncMDNToUrl() {
		return asyncMdnToUrl;
	}
	
	/**
	 * Stored on its own: unlike setMDNToUrl, it does not touch requestReceipt.
	 */
	public Agreement setAsyncMDNToUrl(String asyncMDNToUrl) {
		this.asyncMdnToUrl = asyncMDNToUrl;
		return this;
	}
	
	public String getSenderID() {
		return senderID;
	}

	/**
	 * Void setter, so it can't be chained; from/to/subject wrap these three for chaining.
	 */
	public void setSenderID(String senderID) {
		this.senderID = senderID;
	}

	public String getReceiverID() {
		return receiverID;
	}

	public void setReceiverID(String receiverID) {
		this.receiverID = receiverID;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	public String getContentTransferEncoding() {
		return contentTransferEncoding;
	}
	
	public void setContentTransferEncoding(String contentTransferEncoding) {
		this.contentTransferEncoding = contentTransferEncoding;
	}

	public String getFilename() {
		return filename;
	}
	
	public String getContentType() {
		return this.contentType;
	}
}
