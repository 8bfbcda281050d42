package com.melnelix.openas2.lib.helper;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.mail.internet.MimeBodyPart;

/**
 * S/MIME operations on AS2 payloads. Digests are named "sha1" or "md5"; encryption algorithms as
 * in SupportedAlgorithm.
 */
public interface ICryptoHelper {

	KeyStore loadKeyStore(String path, String password) throws Exception;

	boolean isEncrypted(MimeBodyPart part) throws Exception;

	boolean isSigned(MimeBodyPart part) throws Exception;

	MimeBodyPart sign(MimeBodyPart part, X509Certificate cert, PrivateKey key, String digest) throws Exception;

	/**
	 * Returns the signed content; a signature that does not match throws SignatureException.
	 */
	MimeBodyPart verify(MimeBodyPart part, X509Certificate cert) throws Exception;

	MimeBodyPart encrypt(MimeBodyPart part, X509Certificate cert, String algorithm) throws Exception;

	MimeBodyPart decrypt(MimeBodyPart part, X509Certificate cert, PrivateKey key) throws Exception;

	/**
	 * Returns "base64 digest, digest name".
	 */
	String calculateMIC(MimeBodyPart part, String digest, boolean includeHeaders) throws Exception;
}
