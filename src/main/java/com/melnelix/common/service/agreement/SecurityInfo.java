/*
 * Carries key store paths and passwords for sender and receiver, plus an optional verification
 * alias and cipher choice, as a mutable holder passed to the AS2 service. Both constructors set
 * the four key store values, and the encryption algorithm falls back to 3DES when unset.
 */
package com.melnelix.common.service.agreement;

import com.melnelix.common.service.SupportedAlgorithm;

public class SecurityInfo {

	private String senderKeyStorePath;
	private String senderKeyStorePassword;

	private String receiverKeyStorePath;
	private String receiverKeyStorePassword;
	
	/**
	 * Null unless given by the five-argument constructor or the setter.
	 */
	private String optionalVerificationAlias;
	/**
	 * Null means unset; the getter substitutes 3DES, so it never returns null.
	 */
	private String encryptionAlgorithm;

	public SecurityInfo(String senderKeyStorePath,
			String senderKeyStorePassword, String receiverKeyStorePath,
			String receiverKeyStorePassword) {
		super();
		this.senderKeyStorePath = senderKeyStorePath;
		this.senderKeyStorePassword = senderKeyStorePassword;
		this.receiverKeyStorePath = receiverKeyStorePath;
		this.receiverKeyStorePassword = receiverKeyStorePassword;
	}

	public SecurityInfo(String senderKeyStorePath,
			String senderKeyStorePassword, String receiverKeyStorePath,
			String receiverKeyStorePassword, String optionalVerificationAlias) {
		// Delegates so the four key store fields are set in one place.
		this(senderKeyStorePath, senderKeyStorePassword, receiverKeyStorePath,
				receiverKeyStorePassword);
		this.optionalVerificationAlias = optionalVerificationAlias;
	}

	public String getSenderKeyStorePath() {
		return senderKeyStorePath;
	}

	public void setSenderKeyStorePath(String senderKeyStorePath) {
		this.senderKeyStorePath = senderKeyStorePath;
	}

	public String getSenderKeyStorePassword() {
		return senderKeyStorePassword;
	}

	public void setSenderKeyStorePassword(String senderKeyStorePassword) {
		this.senderKeyStorePassword = senderKeyStorePassword;
	}

	public String getReceiverKeyStorePath() {
		return receiverKeyStorePath;
	}

	public void setReceiverKeyStorePath(String receiverKeyStorePath) {
		this.receiverKeyStorePath = receiverKeyStorePath;
	}

	public String getReceiverKeyStorePassword() {
		return receiverKeyStorePassword;
	}

	public void setReceiverKeyStorePassword(String receiverKeyStorePassword) {
		this.receiverKeyStorePassword = receiverKeyStorePassword;
	}

	public String getOptionalVerificationAlias() {
		return optionalVerificationAlias;
	}

	public void setOptionalVerificationAlias(String optionalVerificationAlias) {
		this.optionalVerificationAlias = optionalVerificationAlias;
	}
	
	/**
	 * Example: after setEncryptionAlgorithm(null) this returns '3des'; after
	 * setEncryptionAlgorithm("rc2_128") it returns 'rc2_128' unchanged.
	 */
	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm != null ? 
				encryptionAlgorithm : SupportedAlgorithm._3DES;
	}

	public void setEncryptionAlgorithm(String encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}
}
