/*
 * Carries out S/MIME signing, verifying, encrypting and decrypting and MIC digests on
 * BouncyCastle, plus key store loading and content-type checks. The constructor registers the
 * BouncyCastle provider JVM-wide when none of that name is present, and each builder then selects
 * that provider by name, so an instance must be constructed before its methods run. Signed and
 * encrypted results pass through reparse, so callers get a part parsed back from its own
 * serialized bytes.
 */
package com.melnelix.openas2.lib.helper;

import com.melnelix.common.service.SupportedAlgorithm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.bouncycastle.util.encoders.Base64;

/**
 * ICryptoHelper on BouncyCastle's S/MIME and CMS classes.
 */
public class BCCryptoHelper implements ICryptoHelper {

	public BCCryptoHelper() {
		// The provider list is shared by the whole JVM, so the check lets many instances rely on a
		// single registration.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * The path names a file or, failing that, a class-path resource.
	 */
	@Override
	public KeyStore loadKeyStore(String path, String password) throws Exception {
		// A regular file at the path wins; otherwise the class loader looks the path up as a
		// resource and yields null when nothing is found, which the next check turns into
		// FileNotFoundException.
		InputStream in = new File(path).isFile() ? new FileInputStream(path)
				: BCCryptoHelper.class.getClassLoader().getResourceAsStream(path);
		if (in == null) {
			throw new FileNotFoundException("Key store not found: " + path);
		}
		try {
			// The store must be in the JVM's default key store type, since no other type is tried.
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(in, password.toCharArray());
			return keyStore;
		} finally {
			// The stream is closed whether loading succeeds or throws.
			in.close();
		}
	}

	@Override
	public boolean isEncrypted(MimeBodyPart part) throws Exception {
		ContentType contentType = new ContentType(part.getContentType());
		// Both tests are needed because application/pkcs7-mime can also carry other smime-types; a
		// missing smime-type parameter is null, which equalsIgnoreCase treats as no match.
		return contentType.getBaseType().equalsIgnoreCase("application/pkcs7-mime")
				&& "enveloped-data".equalsIgnoreCase(contentType.getParameter("smime-type"));
	}

	@Override
	public boolean isSigned(MimeBodyPart part) throws Exception {
		return new ContentType(part.getContentType()).getBaseType().equalsIgnoreCase("multipart/signed");
	}

	@Override
	public MimeBodyPart sign(MimeBodyPart part, X509Certificate cert, PrivateKey key, String digest) throws Exception {
		SMIMESignedGenerator generator = new SMIMESignedGenerator();
		// The signature algorithm is built from the digest name, e.g. "sha1" becomes
		// "SHA1withRSA", so the key must be an RSA key.
		generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
				.setProvider(BouncyCastleProvider.PROVIDER_NAME)
				.build(digest.toUpperCase() + "withRSA", key, cert));
		// The signer's own certificate is embedded so the receiver can find it in the signature.
		generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		MimeMultipart signed = generator.generate(part);
		MimeBodyPart signedPart = new MimeBodyPart();
		signedPart.setContent(signed);
		// The header is set from the multipart's type, which carries its boundary, so the part
		// written out in reparse can be parsed back.
		signedPart.setHeader("Content-Type", signed.getContentType());
		return reparse(signedPart);
	}

	@Override
	public MimeBodyPart verify(MimeBodyPart part, X509Certificate cert) throws Exception {
		if (cert == null) {
			throw new CertificateException("No certificate to verify the signature with");
		}
		// The part's data source is parsed as a multipart, so the part must be multipart/signed,
		// as isSigned checks.
		SMIMESigned signed = new SMIMESigned(new MimeMultipart(part.getDataHandler().getDataSource()));
		try {
			// Every signer must verify against the one given certificate; the first failure
			// throws, and a CMSException raised in the loop is rethrown as SignatureException, so
			// callers catch a single type for a bad signature.
			for (Object signer : signed.getSignerInfos().getSigners()) {
				if (!((SignerInformation) signer).verify(new JcaSimpleSignerInfoVerifierBuilder()
						.setProvider(BouncyCastleProvider.PROVIDER_NAME).build(cert))) {
					throw new SignatureException("Signature verification failed");
				}
			}
		} catch (CMSException e) {
			throw new SignatureException("Signature verification failed", e);
		}
		// Returns the inner content part, not the signed wrapper.
		return signed.getContent();
	}

	@Override
	public MimeBodyPart encrypt(MimeBodyPart part, X509Certificate cert, String algorithm) throws Exception {
		SMIMEEnvelopedGenerator generator = new SMIMEEnvelopedGenerator();
		generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert)
				.setProvider(BouncyCastleProvider.PROVIDER_NAME));
		JceCMSContentEncryptorBuilder encryptor;
		// The name is compared exactly with the SupportedAlgorithm constants; RC2 gets its key
		// size in bits, 3DES its fixed size, and any other name is rejected before anything is
		// encrypted.
		if (algorithm.equals(SupportedAlgorithm.RC2_40)) {
			encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.RC2_CBC, 40);
		} else if (algorithm.equals(SupportedAlgorithm.RC2_64)) {
			encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.RC2_CBC, 64);
		} else if (algorithm.equals(SupportedAlgorithm.RC2_128)) {
			encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.RC2_CBC, 128);
		} else if (algorithm.equals(SupportedAlgorithm._3DES)) {
			encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC);
		} else {
			throw new IllegalArgumentException("Unsupported encryption algorithm: " + algorithm);
		}
		return reparse(generator.generate(part,
				encryptor.setProvider(BouncyCastleProvider.PROVIDER_NAME).build()));
	}

	@Override
	public MimeBodyPart decrypt(MimeBodyPart part, X509Certificate cert, PrivateKey key) throws Exception {
		// The recipient is looked up by an id built from the certificate; get yields null when the
		// part holds no recipient entry for it.
		RecipientInformation recipient = new SMIMEEnveloped(part).getRecipientInfos()
				.get(new JceKeyTransRecipientId(cert));
		return SMIMEUtil.toMimeBodyPart(recipient.getContent(
				new JceKeyTransEnvelopedRecipient(key).setProvider(BouncyCastleProvider.PROVIDER_NAME)));
	}

	/**
	 * The digest covers the whole part, headers included, or its decoded content alone.
	 */
	@Override
	public String calculateMIC(MimeBodyPart part, String digest, boolean includeHeaders) throws Exception {
		// The digest name goes straight to the JCA lookup, so an unknown name throws
		// NoSuchAlgorithmException before anything is read.
		MessageDigest messageDigest = MessageDigest.getInstance(digest);
		if (includeHeaders) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// writeTo emits the headers and the transfer-encoded body, so both count toward the
			// digest.
			part.writeTo(out);
			messageDigest.update(out.toByteArray());
		} else {
			// getInputStream yields the content with its transfer encoding removed, so e.g. a
			// base64 body is digested as its decoded bytes.
			messageDigest.update(IOUtils.toByteArray(part.getInputStream()));
		}
		// A 16-byte MD5 digest becomes 24 base64 characters, followed by ", md5".
		return Base64.toBase64String(messageDigest.digest()) + ", " + digest;
	}

	/**
	 * Writes a generated part out and reads it back, so its bytes are fixed from here on.
	 */
	private MimeBodyPart reparse(MimeBodyPart part) throws Exception {
		// The whole part, headers included, is serialized and then parsed by the
		// MimeBodyPart(InputStream) constructor, which reads the headers and then the body from
		// the stream.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		part.writeTo(out);
		return new MimeBodyPart(new ByteArrayInputStream(out.toByteArray()));
	}
}
