/*
 * Receives and prepares AS2 messages, applying and undoing S/MIME compression, signing and
 * encryption and producing MDN receipts. On receipt, process builds a Message, checks it against
 * an optional Agreement, then decrypts, verifies and decompresses in an order that depends on
 * whether the signature sits outside or inside the compression layer, computes a MIC and answers
 * with a success or failure MDN. On send, prepare compresses, signs and encrypts in that order and
 * records the MIC of the pre-sign data as the original MIC. The public verify checks a returned
 * MDN's signature and compares its MIC hash with the one kept at send time. All crypto work goes
 * through one lazily cached ICryptoHelper, and the internal custom-* headers are stripped only
 * after the steps that read them have run.
 */
package com.melnelix.service;

import com.melnelix.common.exception.AS2AgreementIncompatibilityException;
import com.melnelix.common.exception.AS2CertNotFoundSigningServiceException;
import com.melnelix.common.exception.AS2CompressionServiceException;
import com.melnelix.common.exception.AS2DecryptionServiceException;
import com.melnelix.common.exception.AS2IntegrityServiceException;
import com.melnelix.common.exception.AS2ServiceException;
import com.melnelix.common.exception.AS2SignatureFailedSigningServiceException;
import com.melnelix.common.exception.AS2SigningServiceException;
import com.melnelix.common.message.AS2MessageFactory;
import com.melnelix.common.message.Message;
import com.melnelix.common.message.MessageMDN;
import com.melnelix.common.service.AS2Service;
import com.melnelix.common.service.agreement.Agreement;
import com.melnelix.common.service.agreement.SecurityInfo;
import com.melnelix.common.service.result.AS2Result;
import com.melnelix.common.service.util.AS2ServiceUtil;
import com.melnelix.openas2.DispositionException;
import com.melnelix.openas2.lib.helper.ICryptoHelper;
import com.melnelix.openas2.message.DataHistoryItem;
import com.melnelix.openas2.util.AS2ReceiverModule;
import com.melnelix.openas2.util.AS2UtilOld;
import com.melnelix.openas2.util.DispositionType;
import com.melnelix.service.message.AS2MessageFactoryImpl;

import java.io.InputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;
import org.bouncycastle.mail.smime.SMIMECompressed;
import org.bouncycastle.mail.smime.SMIMECompressedGenerator;
import org.bouncycastle.mail.smime.SMIMEUtil;

public class AS2ServiceImpl implements AS2Service {

	private static final Log logger = LogFactory.getLog(AS2ServiceImpl.class);

    /**
     * Filled on first use by loadCryptoHelper and reused for every later crypto call on this
     * instance.
     */
    private ICryptoHelper cryptoHelper;

    /* (non-Javadoc)
     * @see com.melnelix.common.service.AS2Service#process(java.util.Map, java.lang.Object, com.melnelix.common.service.agreement.SecurityInfo, com.melnelix.common.service.agreement.Agreement)
     */
    @Override
	public AS2Result process(Map<String, Serializable> headers, Object payload, SecurityInfo info, Agreement agreement) throws AS2ServiceException {

        // The factory call builds the inbound Message; the result starts as a success carrying a
        // bare MDN for that message, which is what is returned when no MDN is requested.
        Message msg = getMessageFactory().create(headers, payload, true);
        MessageMDN mdn = new MessageMDN(msg);

        AS2Result result = AS2Result.success(mdn);
        String mdnMIC = null;

        logger.info("Processing " + msg.getLoggingText());

        // mdnMIC stays null when no SecurityInfo is given, because all security processing is then
        // skipped.
        try {

        	// Sender, receiver and async MDN URL are checked before any crypto work, so a mismatch
        	// yields a failure MDN without touching the keystores.
        	validateAgreementRequiredValues(agreement, msg);

            if (info != null) {

            	// The encryption check must run before decrypt, since afterwards the data is no
            	// longer encrypted and the check would always see plain content.
            	validateAgreementEncryption(agreement, msg);
                decrypt(msg, info);

                // Signed outside the compression layer: the signature is verified and the MIC
                // computed on the verified content before decompressing.
                if (isSigned(msg)) {
                	validateAgreementSignature(agreement, msg);
                    verify(msg, info);
                    mdnMIC = calculateMIC(msg);
                    validateAgreementCompression(agreement, msg);
                    decompress(msg);
                } else {
                	// Not signed at the outer layer: decompress first, then look again, because
                	// the signature may sit inside the compressed data.
                	validateAgreementCompression(agreement, msg);
                    decompress(msg);
                    validateAgreementSignature(agreement, msg);
                    if (isSigned(msg)) {
                        verify(msg, info);
                        mdnMIC = calculateMIC(msg);
                    } else {
                        mdnMIC = calculateMIC(msg);
                    }
                }
            }

            // Only a requested MDN gets a signed or unsigned disposition payload; otherwise the
            // bare MDN built at the start stays in the result.
            if (msg.isRequestingMDN()) {
                result = AS2Result.success(notifySuccess(msg, info, mdnMIC));
            }
        }catch(AS2AgreementIncompatibilityException e) {
            DispositionException de = new DispositionException(
                    new DispositionType("automatic-action",
                            "MDN-sent-automatically", "processed", "Error",
                            "unexpected-processing-error"),e.getMessage(), e);
            result = AS2Result.error(notifyFailure(msg, de, info), e);
        } catch (AS2SigningServiceException e) {
            // The signing, decryption and decompression paths in this class always wrap a
            // DispositionException as the cause, which is what these casts rely on.
            result = AS2Result.error(notifyFailure(msg, (DispositionException)e.getCause(), info), e);
        } catch (AS2DecryptionServiceException e) {
            result = AS2Result.error(notifyFailure(msg, (DispositionException)e.getCause(), info), e);
        } catch (AS2CompressionServiceException e) {
            result = AS2Result.error(notifyFailure(msg, (DispositionException)e.getCause(), info), e);
        } catch (Exception e) {
            DispositionException de = new DispositionException(
                    new DispositionType("automatic-action",
                            "MDN-sent-automatically", "processed", "Error",
                            "unexpected-processing-error"),
                    AS2ReceiverModule.DISP_PARSING_MIME_FAILED, e);
            result = AS2Result.error(notifyFailure(msg, de, info), new AS2ServiceException(e));
        }

        // Runs after every MIC calculation and MDN creation, because those read
        // custom-mic-algorithm from the message.
        cleanUpHeaders(msg);

        return result;
    }

	/**
	 * Skipped when there is no agreement or the agreement leaves encryption unset (null);
	 * otherwise the data's encrypted state must match the agreement's flag exactly.
	 */
	private void validateAgreementEncryption(Agreement agreement, Message msg)
			throws AS2AgreementIncompatibilityException, AS2ServiceException, Exception {
		if(agreement != null) {
		    boolean isMsgEncrypted = loadCryptoHelper().isEncrypted(msg.getData());
		    if(agreement.isEncrypted() != null && agreement.isEncrypted().booleanValue() != isMsgEncrypted) {
		    	throw new AS2AgreementIncompatibilityException(new AS2ServiceException(AS2ReceiverModule.DISP_AGREEMENT_ENCRYPTION_INCOMPATIBILITY));
		    }
		}
	}

	/**
	 * Compression is detected from the Content-Type header containing smime-type=compressed-data,
	 * so it must be checked before decompress rewrites that header.
	 */
	private void validateAgreementCompression(Agreement agreement, Message msg)
			throws AS2AgreementIncompatibilityException, AS2ServiceException {
		if(agreement != null) {
		    boolean isMsgCompressed = false;
		    if(msg.getHeader("Content-Type") != null && msg.getHeader("Content-Type").contains("smime-type=compressed-data")) {
		    	isMsgCompressed = true;
		    }
		    if(agreement.isCompressed() != null && agreement.isCompressed().booleanValue() != isMsgCompressed) {
		    	throw new AS2AgreementIncompatibilityException(new AS2ServiceException(AS2ReceiverModule.DISP_AGREEMENT_COMPRESSION_INCOMPATIBILITY));
		    }
		}
	}

	/**
	 * Uses the current data layer, so the result depends on where process calls it: before verify
	 * in the outer-signature path, after decompress in the other.
	 */
	private void validateAgreementSignature(Agreement agreement, Message msg)
			throws AS2AgreementIncompatibilityException, AS2ServiceException, Exception {
		if(agreement != null && agreement.isSigned() != null && agreement.isSigned().booleanValue() != isSigned(msg)) {
			throw new AS2AgreementIncompatibilityException(new AS2ServiceException(AS2ReceiverModule.DISP_AGREEMENT_SIGNATURE_INCOMPATIBILITY));
		}
	}

	/**
	 * Comparisons ignore case; a null agreement field means no constraint, but a missing message
	 * header fails the check, since equalsIgnoreCase(null) returns false.
	 */
	private void validateAgreementRequiredValues(Agreement agreement, Message msg) throws AS2AgreementIncompatibilityException {
		if(agreement != null) {
		    if(agreement.getSenderID() != null && !agreement.getSenderID().equalsIgnoreCase(msg.getHeader("AS2-From"))) {
		    	throw new AS2AgreementIncompatibilityException(new AS2ServiceException(AS2ReceiverModule.DISP_AGREEMENT_FROM_INCOMPATIBILITY));
		    }

		    if(agreement.getReceiverID() != null && !agreement.getReceiverID().equalsIgnoreCase(msg.getHeader("AS2-To"))) {
		    	throw new AS2AgreementIncompatibilityException(new AS2ServiceException(AS2ReceiverModule.DISP_AGREEMENT_TO_INCOMPATIBILITY));
		    }

		    if(agreement.getAsyncMDNToUrl() != null && !agreement.getAsyncMDNToUrl().equalsIgnoreCase(msg.getAsyncMDNurl())) {
		    	throw new AS2AgreementIncompatibilityException(new AS2ServiceException(AS2ReceiverModule.DISP_AGREEMENT_ASYNC_MDN_URL_INCOMPATIBILITY));
		    }
		}
	}

    /**
     * Builds an outbound message; steps run compress, sign, encrypt, and the clone below decides
     * which data the original MIC covers.
     */
    Message prepare(Map<String, Serializable> headers, InputStream payload, SecurityInfo info, boolean compress,
            boolean sign, boolean encrypt) throws AS2ServiceException {

        Message msg = getMessageFactory().create(headers, payload, false);

        // When signing, compression happens before the clone, so the original MIC covers the
        // compressed data that is actually signed.
        if (compress && sign) {
            compress(msg);
        }

        Message raw = msg.clone();

        // Without signing, the clone keeps the uncompressed data, so the MIC covers the payload
        // before compression.
        if (compress && !sign) {
            compress(msg);
        }

        if (sign) {
            sign(msg, info);
        }

        if (encrypt) {
            encrypt(msg, info);
        }

        // The MIC is taken on the clone, not on msg, so neither the signature nor the encryption
        // layer affects it; a MIC failure is only logged.
        setOriginalMIC(msg, raw);
        cleanUpHeaders(msg);

        return msg;
    }

    /* (non-Javadoc)
     * @see com.melnelix.common.service.AS2Service#prepare(com.melnelix.common.service.agreement.Agreement, java.io.InputStream, com.melnelix.common.service.agreement.SecurityInfo, boolean, java.lang.Boolean, java.lang.Boolean)
     */
    @Override
	public Message prepare(Agreement agreement, InputStream payload, SecurityInfo info, boolean compress,
            Boolean sign, Boolean encrypt) throws AS2ServiceException {

        // Headers come from the agreement; sign and encrypt are unboxed here, so both must be
        // non-null.
        Message msg = prepare(AS2ServiceUtil.buildHeadersFromAgreement(agreement),
                payload, info, compress, sign.booleanValue(), encrypt.booleanValue());

        checkOrSetDefaultContentDispositionFilename(msg);

        // MDN options are added after the inner prepare, and the headers are cleaned again so
        // nothing added by the agreement leaks custom-* headers.
        agreement.makeMDNOptions(msg);

        cleanUpHeaders(msg);

        return msg;
    }

    /**
     * Replaces a placeholder filename with one built from the message ID without its first and
     * last characters, e.g. ID "<12345>" gives filename "12345.dat".
     */
    private void checkOrSetDefaultContentDispositionFilename(Message msg) {
        String contentDisp = msg.getHeader("Content-Disposition");
        String filenameEmpty = "Attachment; filename=\"null\""; //default.
        // The test asks whether the header text occurs inside the default string, so the exact
        // default and any substring of it both trigger replacement.
        if (filenameEmpty.contains(contentDisp)) {
            //set to messageid.dat;
            contentDisp = "Attachment; filename=\"" + msg.getMessageID().substring(1, msg.getMessageID().length() - 1) + ".dat\"";
            msg.setContentDisposition(contentDisp);
        }
    }

    /* (non-Javadoc)
     * @see com.melnelix.common.service.AS2Service#verify(java.lang.String, java.util.Map, byte[], com.melnelix.common.service.agreement.SecurityInfo)
     */
    @Override
	public void verify(String original, Map<String, Serializable> mdnHeaders, byte[] mdnPayload,
            SecurityInfo info) throws AS2ServiceException {

        MessageMDN notification = null;

        // A parse failure of the returned MDN is wrapped so callers see only AS2ServiceException.
        try {
            notification = getMessageFactory().toMessageMDN(mdnHeaders, mdnPayload);
        } catch (Exception e) {
            throw new AS2ServiceException(e);
        }

        // Signature verification replaces the MDN data with the verified content, and the MIC
        // comparison runs only afterwards.
        verifySignature(notification, info);
        verifyMIC(original, notification);
    }

    /* (non-Javadoc)
     * @see com.melnelix.common.service.AS2Service#createMDN(java.util.Map, byte[])
     */
    @Override
	public MessageMDN createMDN(Map<String, Serializable> headers, byte[] payload) throws AS2ServiceException {

        // Parses headers and payload into an MDN without checking its signature or MIC.
        try {
            return getMessageFactory().toMessageMDN(headers, payload);
        } catch (Exception e) {
            throw new AS2ServiceException(e);
        }
    }

    /**
     * The certificate is found under the AS2-From value as alias, its alias is looked up again,
     * and the key under that alias is read with the keystore password.
     */
    private void sign(Message msg, SecurityInfo info) throws AS2ServiceException {
        logger.info("Signing: " + msg.getLoggingText());

        try {
            KeyStore ks = loadCryptoHelper().loadKeyStore(info.getSenderKeyStorePath(), info.getSenderKeyStorePassword());
            X509Certificate senderCert = loadCertificate(msg, ks, "AS2-From");
            String alias = ks.getCertificateAlias(senderCert);
            PrivateKey senderKey = (PrivateKey) ks.getKey(alias, info.getSenderKeyStorePassword().toCharArray());

            // Falls back to sha1 when the header is absent or empty; calculateMIC and
            // setupMDNPayload fall back only when it is absent.
            String micHashAlgorithmHeader = msg.getHeader("custom-mic-algorithm");
            String digest = StringUtils.isNotEmpty(micHashAlgorithmHeader) ?
                            micHashAlgorithmHeader : "sha1";

            msg.setData(loadCryptoHelper().sign(msg.getData(), senderCert, senderKey, digest ));
            // Each signing and encryption step adds a history item; calculateMIC later uses the
            // number of items.
            DataHistoryItem historyItem = new DataHistoryItem(msg.getData().getContentType());
            msg.getHistory().getItems().add(historyItem);

            logger.info("Signed: " + msg.getLoggingText());
        } catch (Exception e) {
            throw new AS2ServiceException(e);
        }
    }

    /**
     * Compresses with zlib and binary transfer encoding, then sets the message Content-Type to the
     * new smime-type so decompress and the compression check can recognise it; no history item is
     * added here.
     */
    private void compress(Message msg) throws AS2ServiceException {
        try {
            logger.info("Compressing: " + msg.getLoggingText());

            logger.debug("Decompressed payload size in bytes: " + msg.getData().getSize());

            SMIMECompressedGenerator compressor = new SMIMECompressedGenerator();
            compressor.setContentTransferEncoding("binary");
            msg.setData(compressor.generate(msg.getData(), new ZlibCompressor()));
            msg.setContentType(msg.getData().getContentType());

            logger.debug("Compressed payload size in bytes: " + msg.getData().getSize());
        } catch (Exception e) {
            throw new AS2CompressionServiceException(e);
        }
    }



    /**
     * Leaves the data as is unless Content-Type marks compressed data; any failure becomes a
     * decompression-failed disposition for the MDN.
     */
    private void decompress(Message msg) throws AS2CompressionServiceException {
        try {
            String msgContentType = msg.getHeader("Content-Type");
            if (msgContentType.contains("smime-type=compressed-data")) {
                logger.info("Decompressing " + msg.getLoggingText());

                logger.debug("Compressed payload size in bytes: " + msg.getData().getSize());

                SMIMECompressed compressed = new SMIMECompressed(msg.getData());
                // The expanded content is turned back into a MIME body part, and the Content-Type
                // header is refreshed so later signature and agreement checks see the inner type.
                msg.setData(SMIMEUtil.toMimeBodyPart(compressed.getContent(new ZlibExpanderProvider())));
                msg.setContentType(msg.getData().getContentType());

                logger.debug("Decompressed payload size in bytes: " + msg.getData().getSize());
            }
        } catch (Exception ex) {
			logger.error("exception" + ex.getMessage());
            DispositionException e = new DispositionException(
                    new DispositionType("automatic-action",
                            "MDN-sent-automatically", "processed", "Error",
                            "decompression-failed"),
                    AS2ReceiverModule.DISP_DECOMPRESSION_ERROR, ex);
            throw new AS2CompressionServiceException(e);
        }
    }

    /**
     * The receiver keystore is loaded even for unencrypted data, so a bad keystore path or
     * password fails here with a decryption-failed disposition.
     */
    private boolean decrypt(Message msg, SecurityInfo info) throws AS2DecryptionServiceException {
        boolean isDecrypted = false;
        try {
            ICryptoHelper ch = loadCryptoHelper();
            KeyStore receiverKs = loadCryptoHelper().loadKeyStore(info.getReceiverKeyStorePath(), info.getReceiverKeyStorePassword());
            if (ch.isEncrypted(msg.getData())) {
                logger.info("Decrypting:" + msg.getLoggingText());
                // Both the certificate and the private key are found under the AS2-To header value
                // as alias, with the keystore password used for the key.
                X509Certificate receiverCert = loadCertificate(msg, receiverKs, "AS2-To");
                PrivateKey receiverKey = loadPrivateKey(msg, receiverKs, "AS2-To", info.getReceiverKeyStorePassword());
                // Returns true only when the data was encrypted and has been replaced by its
                // decrypted content.
                msg.setData(loadCryptoHelper().decrypt(msg.getData(), receiverCert, receiverKey));
                isDecrypted = true;
            } else {
                isDecrypted = false;
            }
        } catch (Exception e) {
            logger.error("AS2Service ERROR. See below:", e);
            DispositionException dispositionException = new DispositionException(
                    new DispositionType("automatic-action",
                            "MDN-sent-automatically", "processed", "Error",
                            "decryption-failed"),
                    AS2ReceiverModule.DISP_DECRYPTION_ERROR, e);
            throw new AS2DecryptionServiceException(dispositionException);
        }
        logger.debug("Decrypted: " + isDecrypted);
        return isDecrypted;

    }

    /**
     * Checks the sender's signature against the certificate stored in the receiver's keystore
     * under the AS2-From value, then keeps the signed content as the message data.
     */
    private void verify(Message msg, SecurityInfo info) throws AS2SigningServiceException {
        try {
            ICryptoHelper ch = loadCryptoHelper();
            KeyStore receiverKs = ch.loadKeyStore(info.getReceiverKeyStorePath(), info.getReceiverKeyStorePassword());
            logger.info("Verifying signature.");
            X509Certificate senderCert = loadCertificate(msg, receiverKs, "AS2-From");
            msg.setData(loadCryptoHelper().verify(msg.getData(), senderCert));
            logger.info("Verifying signature: Done");
        } catch (Exception e) {
            logger.error("Verification failed. ", e);
            // Any failure, including a missing certificate, is reported as integrity-check-failed.
            DispositionException dispositionException = new DispositionException(
                    new DispositionType("automatic-action",
                            "MDN-sent-automatically", "processed", "Error",
                            "integrity-check-failed"),
                    AS2ReceiverModule.DISP_VERIFY_SIGNATURE_FAILED, e);
            throw new AS2SigningServiceException(dispositionException);
        }
    }

    private boolean isSigned(Message msg) throws Exception {
        return loadCryptoHelper().isSigned(msg.getData());
    }

    /**
     * Only a multipart/signed MDN is checked; for any other content type the method returns
     * without comparing anything.
     */
    private void verifyMIC(String original, MessageMDN mdn) throws AS2IntegrityServiceException {
        ContentType mdnContentType;
        try {
            mdnContentType = new ContentType(mdn.getHeader("Content-Type"));
            logger.info("Verifying MIC for content type:" + mdnContentType);
        } catch (ParseException e) {
            throw new AS2IntegrityServiceException(e);
        }

        if (mdnContentType.getBaseType().equals("multipart/signed")) {
            //MIC is in MDN
            String returnedMIC = mdn.getHeader("Received-Content-MIC");
            String returnedHash = "";
            String returnedAlgorithm = "";
            // The MIC is split at its last comma, e.g. "abc123, sha1" gives hash "abc123" and
            // algorithm "sha1"; without a comma the returned hash stays empty.
            if (returnedMIC != null && returnedMIC.lastIndexOf(",") != -1) {
                returnedHash = returnedMIC.substring(0, returnedMIC.lastIndexOf(","));
                returnedAlgorithm = returnedMIC.substring(returnedMIC.lastIndexOf(",")
                        + 1, returnedMIC.length()).trim();
            }
            // The stored original MIC must contain a comma, or substring throws
            // StringIndexOutOfBoundsException.
            String originalHash = original.substring(0, original.lastIndexOf(","));
            String originalAlgorithm = original.substring(original.lastIndexOf(",")
                    + 1, original.length()).trim();
            logger.debug("Comparing original MIC:" + original);
            // Only the hash parts are compared; the algorithm names are parsed but play no part in
            // the decision.
            if (!originalHash.equals(returnedHash)) {
                logger.error("MIC mismatch {original = " + original + ", MDNs = " + returnedMIC + "}");
                throw new AS2IntegrityServiceException();
            }
        }

    }

    /**
     * Uses the sender's own keystore, because the MDN is signed by the trading partner whose
     * certificate the sender holds; an unsigned MDN passes unchecked.
     */
    private void verifySignature(MessageMDN mdn, SecurityInfo info) throws AS2SigningServiceException {

        try {
            ICryptoHelper ch = loadCryptoHelper();
            KeyStore senderKS = loadCryptoHelper().loadKeyStore(info.getSenderKeyStorePath(), info.getSenderKeyStorePassword());
            if (ch.isSigned(mdn.getData())) {
                String optionalVerificationAlias = info.getOptionalVerificationAlias();
                String as2IdAlias = mdn.getHeader("AS2-From");
                // A configured verification alias takes precedence over the MDN's AS2-From header.
                String alias = (StringUtils.isNotEmpty(optionalVerificationAlias)) ? optionalVerificationAlias : as2IdAlias;
                logger.debug("Verifying signature for" + mdn.getMessageID() + " using alias " + alias);
                X509Certificate senderCert = loadCertificate(mdn, senderKS, alias);
                mdn.setData(loadCryptoHelper().verify(mdn.getData(), senderCert));
            }
        }  catch(SignatureException e) {
            DispositionException dispositionException = new DispositionException(
                    new DispositionType("automatic-action",
                            "MDN-sent-automatically", "processed", "Error",
                            "authentication-failed"),
                    AS2ReceiverModule.DISP_VERIFY_SIGNATURE_FAILED, e);
            throw new AS2SignatureFailedSigningServiceException(dispositionException);
        }  catch(GeneralSecurityException e) {
            DispositionException dispositionException = new DispositionException(
                    new DispositionType("automatic-action",
                            "MDN-sent-automatically", "processed", "Error",
                            "authentication-failed"),
                    AS2ReceiverModule.DISP_VERIFY_SIGNATURE_FAILED, e);
            throw new AS2CertNotFoundSigningServiceException(dispositionException);
        }

        catch (Exception e) {
            DispositionException dispositionException = new DispositionException(
                    new DispositionType("automatic-action",
                            "MDN-sent-automatically", "processed", "Error",
                            "authentication-failed"),
                    AS2ReceiverModule.DISP_VERIFY_SIGNATURE_FAILED, e);
            throw new AS2SigningServiceException(dispositionException);

        }

    }

    /**
     * The header value for the given role is used directly as the key alias, and the keystore
     * password doubles as the key password.
     */
    private PrivateKey loadPrivateKey(Message msg, KeyStore ks, String role, String password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        PrivateKey receiverKey = (PrivateKey) ks.getKey(msg.getHeader(role), password.toCharArray());
        logger.info("Found Private Key for " + msg.getHeader(role));
        return receiverKey;
    }

    /**
     * Uses the value of the named header as the keystore alias.
     */
    private X509Certificate loadCertificate(Message msg, KeyStore ks, String role) throws KeyStoreException {
        return (X509Certificate) ks.getCertificate(msg.getHeader(role));
    }

    /**
     * Takes the alias as given; the MDN argument is not read.
     */
    private X509Certificate loadCertificate(MessageMDN msg, KeyStore ks, String alias) throws KeyStoreException {
        return (X509Certificate) ks.getCertificate(alias);
    }

    /**
     * A failed lookup leaves the field null, so the next call tries again.
     */
    private ICryptoHelper loadCryptoHelper() throws AS2ServiceException {
        if (cryptoHelper == null) {
            try {
                cryptoHelper = AS2UtilOld.getCryptoHelper();
            } catch (Exception e) {
                throw new AS2ServiceException(e);
            }
        }
        return cryptoHelper;
    }


    /**
     * The receiver's certificate is read from the sender's keystore under the AS2-To value, and
     * the algorithm comes from SecurityInfo.
     */
    private void encrypt(Message msg, SecurityInfo info) throws AS2ServiceException {
        logger.info("Encrypting: " + msg.getLoggingText());

        try {
            KeyStore ks = loadCryptoHelper().loadKeyStore(info.getSenderKeyStorePath(), info.getSenderKeyStorePassword());
            X509Certificate receiverCert = loadCertificate(msg, ks, "AS2-To");
            msg.setData(loadCryptoHelper().encrypt(msg.getData(), receiverCert,info.getEncryptionAlgorithm()));
            DataHistoryItem historyItem = new DataHistoryItem(msg.getData().getContentType());
            msg.getHistory().getItems().add(historyItem);

            logger.info("Encrypted: " + msg.getLoggingText());
        } catch (Exception e) {
            throw new AS2ServiceException(e);
        }
    }

    /**
     * Builds the MDN, sets its payload, copies the payload's Content-Type into the headers, and
     * attaches the MDN to the original message.
     */
    private MessageMDN createMDN(Message msg, DispositionType disposition, String text, SecurityInfo info, String mdnMIC) throws AS2ServiceException {
        MessageMDN mdn = null;
        try {
            mdn = getMessageFactory().createMDN(msg, disposition, text, mdnMIC);
            setupMDNPayload(mdn, info);

            // MimeUtility.unfold removes header line folding, so the Content-Type is stored on a
            // single line.
            mdn.setHeader("Content-Type", MimeUtility.unfold(mdn.getData().getContentType()));
        } catch (Exception e) {
            logger.error("Error creating MDN. ", e);
            throw new AS2ServiceException(e);
        }

        msg.setMDN(mdn);
        return mdn;
    }

    /**
     * A throwaway Agreement only parses the Disposition-Notification-Options header; the receipt
     * is signed unless an unsigned one was requested.
     */
    private void setupMDNPayload(MessageMDN mdn, SecurityInfo info) throws Exception {

        Agreement agreement = (new Agreement()).setMDNOptions(mdn.getMessage().getHeader("Disposition-Notification-Options"));
        String micHashAlgorithmHeader = mdn.getMessage().getHeader("custom-mic-algorithm");
        /** Chooses SHA1 algorithm when mic hash algorithm header is not present */
        String micAlg =  (micHashAlgorithmHeader != null ) ? micHashAlgorithmHeader  : "sha1";

        if (!agreement.isRequestUnsignedReceipt()) {
            signMDNPayload(mdn, micAlg, info);
        }
        else {
            mdn.setData(getMessageFactory().createMDNPayload(mdn));
        }
    }

    /**
     * The receiver signs with the certificate found under the original message's AS2-To value and
     * the key under that certificate's alias, using the receiver keystore password.
     */
    private void signMDNPayload(MessageMDN mdn, String micAlg, SecurityInfo info) throws AS2ServiceException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, Exception, MessagingException {
        KeyStore receiverKs = loadCryptoHelper().loadKeyStore(info.getReceiverKeyStorePath(), info.getReceiverKeyStorePassword());
        X509Certificate senderCert = loadCertificate(mdn.getMessage(), receiverKs, "AS2-To");
        String alias = receiverKs.getCertificateAlias(senderCert);
        PrivateKey senderKey = (PrivateKey) receiverKs.getKey(alias, info.getReceiverKeyStorePassword().toCharArray());
        mdn.setData(loadCryptoHelper().sign(getMessageFactory().createMDNPayload(mdn), senderCert, senderKey, micAlg));
    }

    /**
     * The flag passed to the helper is true only when more than two history items exist, e.g.
     * after both signing and encryption added items on top of the first one.
     */
    private String calculateMIC(Message msg) throws AS2IntegrityServiceException {
        String micHashAlgorithmHeader = msg.getHeader("custom-mic-algorithm");
        String digest = (micHashAlgorithmHeader!=null ) ? micHashAlgorithmHeader : "sha1";

        try {
            int historySize = msg.getHistory().getItems().size();
            // Crypto helper failures are wrapped as an integrity exception, which process handles
            // in its generic catch.
            return loadCryptoHelper().calculateMIC(msg.getData(), digest, historySize > 2);
        } catch (Exception e) {
            throw new AS2IntegrityServiceException(e);
        }
    }

    private AS2MessageFactory getMessageFactory() {
        return AS2MessageFactoryImpl.getInstance();
    }

    /**
     * A failure MDN never carries a MIC; its disposition and text come from the
     * DispositionException.
     */
    private MessageMDN notifyFailure(Message msg, DispositionException e,
            SecurityInfo info) throws AS2ServiceException {
        return createMDN(msg, e.getDisposition(), e.getText(), info, null);
    }

    /**
     * The success MDN uses the plain "processed" disposition and carries the MIC computed during
     * processing, which may be null when no SecurityInfo was given.
     */
    private MessageMDN notifySuccess(Message msg, SecurityInfo info, String mdnMIC) throws Exception {
        DispositionType processed = new DispositionType("automatic-action",
                "MDN-sent-automatically", "processed");

        return createMDN(msg, processed, AS2ReceiverModule.DISP_SUCCESS, info, mdnMIC);
    }

    /**
     * Errors are logged and swallowed, leaving the original MIC unset, so prepare still returns
     * the message.
     */
    private void setOriginalMIC(Message msg, Message copy) {
        try {
            msg.setOriginalMIC(calculateMIC(copy));
        } catch (AS2IntegrityServiceException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * The same internal headers are removed from the message header set and from the MIME body
     * part, since both can carry them.
     */
    private void cleanUpHeaders(Message msg) {
        msg.getHeaders().removeHeader("disposition-notification-subject");
        msg.getHeaders().removeHeader("custom-payload-filename");
        msg.getHeaders().removeHeader("custom-content-type");
        msg.getHeaders().removeHeader("custom-content-transfer-encoding");
        msg.getHeaders().removeHeader("custom-mic-algorithm");
        msg.getHeaders().removeHeader("custom-mic-fallback-algorithm");

        // A MessagingException is only logged, so the headers already removed from the header set
        // stay removed.
        try {
            msg.getData().removeHeader("disposition-notification-subject");
            msg.getData().removeHeader("custom-payload-filename");
            msg.getData().removeHeader("custom-content-type");
            msg.getData().removeHeader("custom-content-transfer-encoding");
            msg.getData().removeHeader("custom-mic-algorithm");
            msg.getData().removeHeader("custom-mic-fallback-algorithm");
        } catch (MessagingException e) {
            logger.error("Error occurred cleaning up headers", e);
        }
    }
}
