/*
 * Holds one AS2 partner specification as plain string properties, filled in by TpmService when
 * Jackson maps the JSON body of a lookup onto its setters. It does no checking or conversion: each
 * getter returns exactly what was set, and any property missing from the JSON stays null.
 */
package com.melnelix.mule.modules.as2.tpm;

public class As2Spec {

	private String as2From;
	private String as2To;
	private String id;
	private String as2Url;
	private String subject;
	private String mimeType;
	/**
	 * The encryption, signing and MDN flags are kept as text rather than booleans, so callers must
	 * interpret values such as "true" themselves.
	 */
	private String messageEncrypted;
	private String encryptionAlgorithm;
	private String messageSigned;
	private String mdnRequired;
	private String mdnSigned;
	/**
	 * Both MIC algorithm names are free text and are not checked against the connector's
	 * MicAlgorithmOptionEnum.
	 */
	private String micAlgorithm;
	private String fallbackMicAlgorithm;
	private String mdnAsyncUrl;
	/**
	 * The sender certificate is identified by name and by thumbprint as two independent strings,
	 * and nothing here keeps them consistent.
	 */
	private String senderCertificateName;
	private String senderCertificateThumbprint;
	private String filename;
	
	/**
	 * Jackson binds JSON properties through these accessor names, so renaming a getter or setter
	 * changes the property it reads; for example, setAs2Url binds "as2Url".
	 */
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getAs2Url() {
		return as2Url;
	}
	public void setAs2Url(String as2Url) {
		this.as2Url = as2Url;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getMimeType() {
		return mimeType;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public String getMessageEncrypted() {
		return messageEncrypted;
	}
	public void setMessageEncrypted(String messageEncrypted) {
		this.messageEncrypted = messageEncrypted;
	}
	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}
	public void setEncryptionAlgorithm(String encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}
	public String getMessageSigned() {
		return messageSigned;
	}
	public void setMessageSigned(String messageSigned) {
		this.messageSigned = messageSigned;
	}
	public String getMdnRequired() {
		return mdnRequired;
	}
	public void setMdnRequired(String mdnRequired) {
		this.mdnRequired = mdnRequired;
	}
	public String getMdnSigned() {
		return mdnSigned;
	}
	public void setMdnSigned(String mdnSigned) {
		this.mdnSigned = mdnSigned;
	}
	public String getMicAlgorithm() {
		return micAlgorithm;
	}
	public void setMicAlgorithm(String micAlgorithm) {
		this.micAlgorithm = micAlgorithm;
	}
	public String getFallbackMicAlgorithm() {
		return fallbackMicAlgorithm;
	}
	public void setFallbackMicAlgorithm(String fallbackMicAlgorithm) {
		this.fallbackMicAlgorithm = fallbackMicAlgorithm;
	}
	public String getMdnAsyncUrl() {
		return mdnAsyncUrl;
	}
	public void setMdnAsyncUrl(String mdnAsyncUrl) {
		this.mdnAsyncUrl = mdnAsyncUrl;
	}
	public String getSenderCertificateName() {
		return senderCertificateName;
	}
	public void setSenderCertificateName(String senderCertificateName) {
		this.senderCertificateName = senderCertificateName;
	}
	public String getSenderCertificateThumbprint() {
		return senderCertificateThumbprint;
	}
	public void setSenderCertificateThumbprint(String senderCertificateThumbprint) {
		this.senderCertificateThumbprint = senderCertificateThumbprint;
	}
	public String getAs2From() {
		return as2From;
	}
	public void setAs2From(String as2From) {
		this.as2From = as2From;
	}
	public String getAs2To() {
		return as2To;
	}
	public void setAs2To(String as2To) {
		this.as2To = as2To;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
}
