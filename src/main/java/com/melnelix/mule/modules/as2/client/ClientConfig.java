package com.melnelix.mule.modules.as2.client;

import com.melnelix.mule.modules.as2.common.AbstractConfig;
import com.melnelix.mule.modules.as2.common.ContentTransferEncodingEnum;
import com.melnelix.mule.modules.as2.common.MicAlgorithmEnum;
import com.melnelix.mule.modules.as2.common.MicAlgorithmOptionEnum;
import com.melnelix.mule.modules.as2.common.RequestReceipt;

/**
 * Client-side send options. Flags and the timeout are wrapper types, so null means not set, and
 * getters hand that null back unchanged except for subject and receiptTimeout.
 */
public class ClientConfig extends AbstractConfig {

	/**
	 * The default time (milliseconds) to wait for an asynchronous MDN response before timing out.
	 */
	private static final int DEFAULT_RECEIPT_TIMEOUT_MILLISECONDS = 300000;

	/**
	 * Content-Type of the payload.
	 */
	private String contentType;
	
	/**
	 * Encrypt the payload before sending.
	 */
	private Boolean encrypt;
	
	/**
	 * Sign the payload before sending.
	 */
	private Boolean sign;
	
	/**
	 * MDN Request Receipt option.
	 */
	private RequestReceipt requestReceipt;
	
	/**
	 * Require a signed MDN receipt.
	 */
	private Boolean requireSignedReceipt;

	/**
	 * Require the request's MIC algorithm to match the response's MIC algorithm.
	 */
	private Boolean requireSignedReceiptMicAlg;
	
	/**
	 * MDN Message Integrity Check (MIC) algorithm.
	 */
	private MicAlgorithmEnum micAlgorithm;
	
	/**
	 * The fallback Message Integrity Check (MIC) algorithm.
	 */
	private MicAlgorithmOptionEnum fallbackMicAlgorithm;
	
	/**
	 * The default message subject.
	 */
	private String subject;
	
	/**
	 * The payload filename.
	 */
	private String filename;
	
	/**
	 * The MDN delivery option: 
	 * 		NULL- synchronous receipt
	 * 		"" - asynchronous receipt
	 * 		<url> - asynchronous receipt callback url.
	 */
	private String receiptDeliveryOption;
	
	/**
	 * The duration (milliseconds) to wait for an asynchronous receipt.
	 */
	private Integer receiptTimeout;
	
	
	/**
	 * The Content-Transfer-Encoding.
	 */
	private ContentTransferEncodingEnum contentTransferEncoding;
	
	/**
	 * The key-store entry alias of the TLS host certificate to validate against when receiving an asynchronous MDN.
	 */
	private String asyncReceiptTlsCertificateKeyStoreEntryAlias;
	
	/**
	 * The key-store entry alias of the certificate to use when verify the MDN signature.
	 */
	private String receiptVerificationCertificateKeyStoreEntryAlias;
	
	/**
	 * Compress the payload.
	 */
	private Boolean compress;

	/**
	 * The custom headers specification id
	 */
	private String specId;
	
	
	/**
	 * DEFAULT CONSTRUCTOR
	 */
	public ClientConfig() {}
	
	public String getContentType() {
		return this.contentType;
	}
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	public Boolean getEncrypt() {
		return this.encrypt;
	}
	
	public void setEncrypt(Boolean encrypt) {
		this.encrypt = encrypt;
	}
	
	public Boolean getSign() {
		return this.sign;
	}
	
	public void setSign (Boolean sign) {
		this.sign = sign;
	}
	
	public Boolean getRequireSignedReceipt() {
		return this.requireSignedReceipt;
	}
	
	public void setRequireSignedReceipt(Boolean requireSignedReceipt) {
		this.requireSignedReceipt = requireSignedReceipt;
	}

	public Boolean getRequireSignedReceiptMicAlg() {
		return requireSignedReceiptMicAlg;
	}

	public void setRequireSignedReceiptMicAlg(Boolean requireSignedReceiptMicAlg) {
		this.requireSignedReceiptMicAlg = requireSignedReceiptMicAlg;
	}

	public MicAlgorithmEnum getMicAlgorithm() {
		return this.micAlgorithm;
	}
	
	public void setMicAlgorithm(MicAlgorithmEnum micAlgorithm) {
		this.micAlgorithm = micAlgorithm;
	}
	
	public MicAlgorithmOptionEnum getFallbackMicAlgorithm() {
		return this.fallbackMicAlgorithm;
	}
	
	public void setFallbackMicAlgorithm(MicAlgorithmOptionEnum fallbackMicAlgorithm) {
		this.fallbackMicAlgorithm = fallbackMicAlgorithm;
	}
	
	public String getSubject() {
		// Never returns null. An unset subject comes back as an empty string, so callers cannot
		// tell unset from deliberately empty.
		if (this.subject != null) {
			return this.subject;
		}
		else {
			return "";
		}
	}
	
	/**
	 * Null is accepted here, and getSubject turns it into an empty string.
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public RequestReceipt getRequestReceipt() {
		return this.requestReceipt;
	}
	
	public void setRequestReceipt(RequestReceipt requestReceipt) {
		this.requestReceipt = requestReceipt;
	}
	
	public String getFilename() {
		return this.filename;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public String getReceiptDeliveryOption() {
		return this.receiptDeliveryOption;
	}
	
	/**
	 * This also decides whether getReceiptTimeout supplies a default. Setting it back to null
	 * removes the default timeout.
	 */
	public void setReceiptDeliveryOption(String receiptDeliveryOption) {
		this.receiptDeliveryOption = receiptDeliveryOption;
	}
	
	public Integer getReceiptTimeout() {
		// The default applies to any non-null delivery option, including an empty string, not just
		// a URL. With a null option and no timeout set, this returns null.
		if (this.receiptDeliveryOption != null && this.receiptTimeout == null) {
			// 300000 ms, which is five minutes. Example: option "" with no timeout gives 300000.
			return ClientConfig.DEFAULT_RECEIPT_TIMEOUT_MILLISECONDS;
		}
		else {
			// An explicitly set value, even zero or negative, is returned unchanged and overrides
			// the default.
			return this.receiptTimeout;
		}
	}
	
	public void setReceiptTimeout(Integer receiptTimeout) {
		this.receiptTimeout = receiptTimeout;
	}
	
	public ContentTransferEncodingEnum getContentTransferEncoding() {
		return this.contentTransferEncoding;
	}
	
	public void setContentTransferEncoding(ContentTransferEncodingEnum contentTransferEncoding) {
		this.contentTransferEncoding = contentTransferEncoding;
	}
	
	public String getAsyncReceiptTlsCertificateKeyStoreEntryAlias() {
		return this.asyncReceiptTlsCertificateKeyStoreEntryAlias;
	}
	
	public void setAsyncReceiptTlsCertificateKeyStoreEntryAlias(String asyncReceiptTlsCertificateKeyStoreEntryAlias) {
		this.asyncReceiptTlsCertificateKeyStoreEntryAlias = asyncReceiptTlsCertificateKeyStoreEntryAlias;
	}
	
	public String getReceiptVerificationCertificateKeyStoreEntryAlias() {
		return this.receiptVerificationCertificateKeyStoreEntryAlias;
	}
	
	public void setReceiptVerificationCertificateKeyStoreEntryAlias(String receiptVerificationCertificateKeyStoreEntryAlias) {
		this.receiptVerificationCertificateKeyStoreEntryAlias = receiptVerificationCertificateKeyStoreEntryAlias;
	}
	
	public Boolean getCompress() {
		return this.compress;
	}
	
	public void setCompress(Boolean compress) {
		this.compress = compress;
	}

	/**
	 * Returns the custom headers specification id
	 */
	public String getSpecId() {
		return specId;
	}

	/**
	 * Sets the custom headers specification id
	 */
	public void setSpecId(String specId) {
		this.specId = specId;
	}
}
