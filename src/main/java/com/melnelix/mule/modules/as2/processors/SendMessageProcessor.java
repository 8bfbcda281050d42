package com.melnelix.mule.modules.as2.processors;

import com.melnelix.mule.modules.as2.AS2Connector;
import com.melnelix.mule.modules.as2.adapters.AS2ConnectorLicenseChecker;
import com.melnelix.mule.modules.as2.common.ContentTransferEncodingEnum;
import com.melnelix.mule.modules.as2.common.MicAlgorithmEnum;
import com.melnelix.mule.modules.as2.common.MicAlgorithmOptionEnum;
import com.melnelix.mule.modules.as2.common.RequestReceipt;

import java.util.List;

import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.config.i18n.CoreMessages;
import org.mule.devkit.processor.DevkitBasedMessageProcessor;
import org.mule.security.oauth.callback.ProcessCallback;

/**
 * Message processor of the send operation. Each setting is evaluated against the event, so
 * expressions work, and converted to the type of its underscore field before AS2Connector.send
 * runs; the receipt event it returns is this processor's result.
 */
public class SendMessageProcessor extends DevkitBasedMessageProcessor implements MessageProcessor
{
    	/**
     		* Subject of the message
     		*/
    	protected Object subject;
    	protected String _subjectType;
    	/**
     		* Content-Type of the payload
     		*/
    	protected Object contentType;
    	protected String _contentTypeType;
    	/**
     		* Content-Transfer-Encoding of the payload
     		*/
    	protected Object contentTransferEncoding;
    	protected ContentTransferEncodingEnum _contentTransferEncodingType;
    	/**
     		* Filename of the payload
     		*/
    	protected Object filename;
    	protected String _filenameType;
    	/**
     		* Milliseconds to wait for the receipt
     		*/
    	protected Object receiptTimeout;
    	protected Integer _receiptTimeoutType;
    	/**
     		* Controls if the payload is compressed
     		*/
    	protected Object compress;
    	protected Boolean _compressType;
    	/**
     		* AS2-From header value
     		*/
    	protected Object as2From;
    	protected String _as2FromType;
    	/**
     		* AS2-To header value
     		*/
    	protected Object as2To;
    	protected String _as2ToType;
    	/**
     		* Resource path to a KeyStore
     		*/
    	protected Object keyStorePath;
    	protected String _keyStorePathType;
    	/**
     		* Password used to access the KeyStore
     		*/
    	protected Object keyStorePassword;
    	protected String _keyStorePasswordType;
    	/**
     		* Key store alias of the certificate that verifies the receipt
     		*/
    	protected Object receiptVerificationCertificateKeyStoreEntryAlias;
    	protected String _receiptVerificationCertificateKeyStoreEntryAliasType;
    	/**
     		* Key store alias of the TLS certificate for asynchronous receipts
     		*/
    	protected Object asyncReceiptTlsCertificateKeyStoreEntryAlias;
    	protected String _asyncReceiptTlsCertificateKeyStoreEntryAliasType;
    	/**
     		* Receipt requested from the receiver
     		*/
    	protected Object requestReceipt;
    	protected RequestReceipt _requestReceiptType;
    	/**
     		* Controls if the payload is signed
     		*/
    	protected Object sign;
    	protected Boolean _signType;
    	/**
     		* Controls if the payload is encrypted
     		*/
    	protected Object encrypt;
    	protected Boolean _encryptType;
    	/**
     		* Controls if a signed receipt is required
     		*/
    	protected Object requireSignedReceipt;
    	protected Boolean _requireSignedReceiptType;
    	/**
     		* Controls if the receipt must use the MIC algorithm
     		*/
    	protected Object requireMicAlgorithm;
    	protected Boolean _requireMicAlgorithmType;
    	/**
     		* MIC algorithm
     		*/
    	protected Object micAlgorithm;
    	protected MicAlgorithmEnum _micAlgorithmType;
    	/**
     		* Fallback MIC algorithm
     		*/
    	protected Object fallbackMicAlgorithm;
    	protected MicAlgorithmOptionEnum _fallbackMicAlgorithmType;
    	/**
     		* URL the asynchronous receipt is delivered to
     		*/
    	protected Object receiptDeliveryOption;
    	protected String _receiptDeliveryOptionType;

    	public SendMessageProcessor(String operationName) {
        		super(operationName);
    	}

    	/**
     		* Set Subject of the message
     		* 
     		* @param value Subject of the message
     		*/
    	public void setSubject(Object value) {
        		this.subject = value;
    	}

    	/**
     		* Set Content-Type of the payload
     		* 
     		* @param value Content-Type of the payload
     		*/
    	public void setContentType(Object value) {
        		this.contentType = value;
    	}

    	/**
     		* Set Content-Transfer-Encoding of the payload
     		* 
     		* @param value Content-Transfer-Encoding of the payload
     		*/
    	public void setContentTransferEncoding(Object value) {
        		this.contentTransferEncoding = value;
    	}

    	/**
     		* Set Filename of the payload
     		* 
     		* @param value Filename of the payload
     		*/
    	public void setFilename(Object value) {
        		this.filename = value;
    	}

    	/**
     		* Set Milliseconds to wait for the receipt
     		* 
     		* @param value Milliseconds to wait for the receipt
     		*/
    	public void setReceiptTimeout(Object value) {
        		this.receiptTimeout = value;
    	}

    	/**
     		* Set Controls if the payload is compressed
     		* 
     		* @param value Controls if the payload is compressed
     		*/
    	public void setCompress(Object value) {
        		this.compress = value;
    	}

    	/**
     		* Set AS2-From header value
     		* 
     		* @param value AS2-From header value
     		*/
    	public void setAs2From(Object value) {
        		this.as2From = value;
    	}

    	/**
     		* Set AS2-To header value
     		* 
     		* @param value AS2-To header value
     		*/
    	public void setAs2To(Object value) {
        		this.as2To = value;
    	}

    	/**
     		* Set Resource path to a KeyStore
     		* 
     		* @param value Resource path to a KeyStore
     		*/
    	public void setKeyStorePath(Object value) {
        		this.keyStorePath = value;
    	}

    	/**
     		* Set Password used to access the KeyStore
     		* 
     		* @param value Password used to access the KeyStore
     		*/
    	public void setKeyStorePassword(Object value) {
        		this.keyStorePassword = value;
    	}

    	/**
     		* Set Key store alias of the certificate that verifies the receipt
     		* 
     		* @param value Key store alias of the certificate that verifies the receipt
     		*/
    	public void setReceiptVerificationCertificateKeyStoreEntryAlias(Object value) {
        		this.receiptVerificationCertificateKeyStoreEntryAlias = value;
    	}

    	/**
     		* Set Key store alias of the TLS certificate for asynchronous receipts
     		* 
     		* @param value Key store alias of the TLS certificate for asynchronous receipts
     		*/
    	public void setAsyncReceiptTlsCertificateKeyStoreEntryAlias(Object value) {
        		this.asyncReceiptTlsCertificateKeyStoreEntryAlias = value;
    	}

    	/**
     		* Set Receipt requested from the receiver
     		* 
     		* @param value Receipt requested from the receiver
     		*/
    	public void setRequestReceipt(Object value) {
        		this.requestReceipt = value;
    	}

    	/**
     		* Set Controls if the payload is signed
     		* 
     		* @param value Controls if the payload is signed
     		*/
    	public void setSign(Object value) {
        		this.sign = value;
    	}

    	/**
     		* Set Controls if the payload is encrypted
     		* 
     		* @param value Controls if the payload is encrypted
     		*/
    	public void setEncrypt(Object value) {
        		this.encrypt = value;
    	}

    	/**
     		* Set Controls if a signed receipt is required
     		* 
     		* @param value Controls if a signed receipt is required
     		*/
    	public void setRequireSignedReceipt(Object value) {
        		this.requireSignedReceipt = value;
    	}

    	/**
     		* Set Controls if the receipt must use the MIC algorithm
     		* 
     		* @param value Controls if the receipt must use the MIC algorithm
     		*/
    	public void setRequireMicAlgorithm(Object value) {
        		this.requireMicAlgorithm = value;
    	}

    	/**
     		* Set MIC algorithm
     		* 
     		* @param value MIC algorithm
     		*/
    	public void setMicAlgorithm(Object value) {
        		this.micAlgorithm = value;
    	}

    	/**
     		* Set Fallback MIC algorithm
     		* 
     		* @param value Fallback MIC algorithm
     		*/
    	public void setFallbackMicAlgorithm(Object value) {
        		this.fallbackMicAlgorithm = value;
    	}

    	/**
     		* Set URL the asynchronous receipt is delivered to
     		* 
     		* @param value URL the asynchronous receipt is delivered to
     		*/
    	public void setReceiptDeliveryOption(Object value) {
        		this.receiptDeliveryOption = value;
    	}

    	@Override
    	protected MuleEvent doProcess(final MuleEvent event) throws Exception {
	        Object moduleObject = null;
	        try {
	            moduleObject = findOrCreate(AS2ConnectorLicenseChecker.class, false, event);
            final String transformedSubject = (String) evaluateAndTransform(getMuleContext(), event, SendMessageProcessor.class.getDeclaredField("_subjectType").getGenericType(), null, subject);
            final String transformedContentType = (String) evaluateAndTransform(getMuleContext(), event, SendMessageProcessor.class.getDeclaredField("_contentTypeType").getGenericType(), null, contentType);
            final ContentTransferEncodingEnum transformedContentTransferEncoding = (ContentTransferEncodingEnum) evaluateAndTransform(getMuleContext(), event, SendMessageProcessor.class.getDeclaredField("_contentTransferEncodingType").getGenericType(), null, contentTransferEncoding);
            final String transformedFilename = (String) evaluateAndTransform(getMuleContext(), event, SendMessageProcessor.class.getDeclaredField("_filenameType").getGenericType(), null, filename);
            final Integer transformedReceiptTimeout = (Integer) evaluateAndTransform(getMuleContext(), event, SendMessageProcessor.class.getDeclaredField("_receiptTimeoutType").getGenericType(), null, receiptTimeout);
            final Boolean transformedCompress = (Boolean) evaluateAndTransform(getMuleContext(), event, SendMessageProcessor.class.getDeclaredField("_compressType").getGenericType(), null, compress);
            final String transformedAs2From = (String) evaluateAndTransform(getMuleContext(), event, SendMessageProcessor.class.getDeclaredField("_as2FromType").getGenericType(), null, as2From);
            final String transformedAs2To = (String) evaluateAndTransform(getMuleContext(), event, SendMessageProcessor.class.getDeclaredField("_as2ToType").getGenericType(), null, as2To);
            final String transformedKeyStorePath = (String) evaluateAndTransform(getMuleContext(), event, SendMessageProcessor.class.getDeclaredField("_keyStorePathType").getGenericType(), null, keyStorePath);
            final String transformedKeyStorePassword = (String) evaluateAndTransform(getMuleContext(), event, SendMessageProcessor.class.getDeclaredField("_keyStorePasswordType").getGenericType(), null, keyStorePassword);
            final String transformedReceiptVerificationCertificateKeyStoreEntryAlias = (String) evaluateAndTransform(getMuleContext(), event, SendMessageProcessor.class.getDeclaredField("_receiptVerificationCertificateKeyStoreEntryAliasType").getGenericType(), null, receiptVerificationCertificateKeyStoreEntryAlias);
            final String transformedAsyncReceiptTlsCertificateKeyStoreEntryAlias = (String) evaluateAndTransform(getMuleContext(), event, SendMessageProcessor.class.getDeclaredField("_asyncReceiptTlsCertificateKeyStoreEntryAliasType").getGenericType(), null, asyncReceiptTlsCertificateKeyStoreEntryAlias);
            final RequestReceipt transformedRequestReceipt = (RequestReceipt) evaluateAndTransform(getMuleContext(), event, SendMessageProcessor.class.getDeclaredField("_requestReceiptType").getGenericType(), null, requestReceipt);
            final Boolean transformedSign = (Boolean) evaluateAndTransform(getMuleContext(), event, SendMessageProcessor.class.getDeclaredField("_signType").getGenericType(), null, sign);
            final Boolean transformedEncrypt = (Boolean) evaluateAndTransform(getMuleContext(), event, SendMessageProcessor.class.getDeclaredField("_encryptType").getGenericType(), null, encrypt);
            final Boolean transformedRequireSignedReceipt = (Boolean) evaluateAndTransform(getMuleContext(), event, SendMessageProcessor.class.getDeclaredField("_requireSignedReceiptType").getGenericType(), null, requireSignedReceipt);
            final Boolean transformedRequireMicAlgorithm = (Boolean) evaluateAndTransform(getMuleContext(), event, SendMessageProcessor.class.getDeclaredField("_requireMicAlgorithmType").getGenericType(), null, requireMicAlgorithm);
            final MicAlgorithmEnum transformedMicAlgorithm = (MicAlgorithmEnum) evaluateAndTransform(getMuleContext(), event, SendMessageProcessor.class.getDeclaredField("_micAlgorithmType").getGenericType(), null, micAlgorithm);
            final MicAlgorithmOptionEnum transformedFallbackMicAlgorithm = (MicAlgorithmOptionEnum) evaluateAndTransform(getMuleContext(), event, SendMessageProcessor.class.getDeclaredField("_fallbackMicAlgorithmType").getGenericType(), null, fallbackMicAlgorithm);
            final String transformedReceiptDeliveryOption = (String) evaluateAndTransform(getMuleContext(), event, SendMessageProcessor.class.getDeclaredField("_receiptDeliveryOptionType").getGenericType(), null, receiptDeliveryOption);
	            final ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter<Object>) moduleObject).getProcessTemplate();
	            return (MuleEvent) processTemplate.execute(new ProcessCallback<Object, Object>() {
	                @Override
	                public List<Class<? extends Exception>> getManagedExceptions() { return null; }

	                @Override
	                public boolean isProtected() {
	                    return false;
	                }

	                @Override
	                public Object process(Object object) throws Exception {
	                		return ((AS2Connector)object).send(transformedSubject
							, transformedContentType
							, transformedContentTransferEncoding
							, transformedFilename
							, transformedReceiptTimeout
							, transformedCompress
							, transformedAs2From
							, transformedAs2To
							, transformedKeyStorePath
							, transformedKeyStorePassword
							, transformedReceiptVerificationCertificateKeyStoreEntryAlias
							, transformedAsyncReceiptTlsCertificateKeyStoreEntryAlias
							, transformedRequestReceipt
							, transformedSign
							, transformedEncrypt
							, transformedRequireSignedReceipt
							, transformedRequireMicAlgorithm
							, transformedMicAlgorithm
							, transformedFallbackMicAlgorithm
							, transformedReceiptDeliveryOption
							, event);
	                }
	            }, this, event);
	        } catch (MessagingException e) {
	            throw e;
	        } catch (Exception e) {
	            throw new MessagingException(CoreMessages.failedToInvoke("send"), event, e);
	        }
    	}

}
