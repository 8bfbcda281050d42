package com.melnelix.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnelix.common.exception.AS2IntegrityServiceException;
import com.melnelix.common.exception.AS2ServiceException;
import com.melnelix.common.exception.AS2SignatureFailedSigningServiceException;
import com.melnelix.common.message.Message;
import com.melnelix.common.message.MessageMDN;
import com.melnelix.common.service.agreement.Agreement;
import com.melnelix.common.service.agreement.SecurityInfo;
import com.melnelix.common.service.result.AS2Result;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Header;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * The AS2 library as the connector drives it: the sending side prepares, the receiving side
 * processes and answers with an MDN, the sending side verifies the MDN.
 */
public class AS2ServiceImplTest {

	private static final byte[] PAYLOAD = "UNB+UNOA:1+SENDER+RECEIVER+200101:1200+1'\r\nFTX+AAI+++A=B'\r\nUNZ+1+1'\r\n".getBytes(StandardCharsets.UTF_8);
	private final SecurityInfo info = new SecurityInfo("as2-test.jks", "password", "as2-test.jks", "password");
	private final AS2ServiceImpl service = new AS2ServiceImpl();

	private Agreement sendingAgreement() {
		Agreement agreement = new Agreement().from("partnera").to("partnerb").subject("Orders");
		agreement.setMDNToUrl("http://localhost/as2");
		agreement.setRequestUnsignedReceipt(false);
		agreement.setSignedReceiptProtocolRequired();
		agreement.setSignedMicAlgorithmRequired();
		agreement.setMicAlgorithm("sha1");
		agreement.setContentTransferEncoding("binary");
		return agreement;
	}

	private static Map<String, Serializable> headersOf(Message message) {
		Map<String, Serializable> headers = new HashMap<String, Serializable>();
		Enumeration<?> all = message.getHeaders().getAllHeaders();
		while (all.hasMoreElements()) {
			Header header = (Header) all.nextElement();
			headers.put(header.getName(), header.getValue());
		}
		return headers;
	}

	private static byte[] dataOf(Message message) throws Exception {
		return IOUtils.toByteArray(message.getData().getInputStream());
	}

	private AS2Result receive(Message sent, Agreement agreement) throws Exception {
		return service.process(headersOf(sent), dataOf(sent), info, agreement);
	}

	@Test
	public void signedEncryptedCompressedMessageRoundTripsWithVerifiedReceipt() throws Exception {
		Message sent = service.prepare(sendingAgreement().encrypted().signed(), new ByteArrayInputStream(PAYLOAD), info, true, true, true);

		AS2Result result = receive(sent, new Agreement().from("partnera").to("partnerb").encrypted().signed().compressed());

		assertTrue(result.isSuccess());
		assertArrayEquals(PAYLOAD, dataOf(result.getMDN().getMessage()));
		MessageMDN mdn = result.getMDN();
		assertEquals("automatic-action/MDN-sent-automatically; processed", mdn.getHeader("Disposition"));
		assertTrue(mdn.getText().startsWith("The message sent to Recipient partnerb on "));
		assertTrue(mdn.getHeader("Content-Type").startsWith("multipart/signed"));
		service.verify(sent.getOriginalMIC(), headersOf(mdn), dataOf(mdn), info);
	}

	@Test
	public void base64MessageIsProcessedBackToTheOriginalBytes() throws Exception {
		Agreement agreement = sendingAgreement().encrypted().signed();
		agreement.setContentTransferEncoding("base64");
		Message sent = service.prepare(agreement, new ByteArrayInputStream(PAYLOAD), info, false, true, true);

		AS2Result result = receive(sent, null);

		assertTrue(result.isSuccess());
		assertArrayEquals(PAYLOAD, dataOf(result.getMDN().getMessage()));
		service.verify(sent.getOriginalMIC(), headersOf(result.getMDN()), dataOf(result.getMDN()), info);
	}

	@Test
	public void plainMessageCarriesItsPayloadsContentType() throws Exception {
		assertEquals("application/EDIFACT", service.prepare(sendingAgreement(), new ByteArrayInputStream(PAYLOAD), info, false, false, false).getContentType());
	}

	@Test
	public void unsignedMessageAgainstSigningAgreementGivesErrorReceipt() throws Exception {
		Message sent = service.prepare(sendingAgreement(), new ByteArrayInputStream(PAYLOAD), info, false, false, false);

		AS2Result result = receive(sent, new Agreement().from("partnera").to("partnerb").signed());

		assertTrue(result.isError());
		assertEquals("automatic-action/MDN-sent-automatically; processed/Error: unexpected-processing-error",
				result.getMDN().getHeader("Disposition"));
	}

	@Test
	public void tamperedOrUndecryptableMessagesGiveErrorReceipts() throws Exception {
		Message signed = service.prepare(sendingAgreement().signed(), new ByteArrayInputStream(PAYLOAD), info, false, true, false);
		Map<String, Serializable> headers = headersOf(signed);
		byte[] tampered = new String(dataOf(signed), StandardCharsets.ISO_8859_1).replace("UNZ+1+1", "UNZ+2+1").getBytes(StandardCharsets.ISO_8859_1);
		assertEquals("automatic-action/MDN-sent-automatically; processed/Error: integrity-check-failed",
				service.process(headers, tampered, info, null).getMDN().getHeader("Disposition"));

		headers.put("Content-Type", "application/pkcs7-mime; smime-type=enveloped-data");
		assertEquals("automatic-action/MDN-sent-automatically; processed/Error: decryption-failed",
				service.process(headers, "not enveloped data".getBytes(StandardCharsets.UTF_8), info, null).getMDN().getHeader("Disposition"));

		headers.put("Content-Type", "application/pkcs7-mime; smime-type=compressed-data");
		assertEquals("automatic-action/MDN-sent-automatically; processed/Error: decompression-failed",
				service.process(headers, "not compressed data".getBytes(StandardCharsets.UTF_8), info, null).getMDN().getHeader("Disposition"));
	}

	@Test(expected = AS2ServiceException.class)
	public void receiptThatCannotBeSignedFailsTheProcessing() throws Exception {
		Message sent = service.prepare(sendingAgreement().to("partnerc"), new ByteArrayInputStream(PAYLOAD), info, false, false, false);

		receive(sent, null);
	}

	@Test(expected = AS2SignatureFailedSigningServiceException.class)
	public void receiptCheckedAgainstAnotherPartysCertificateFailsVerification() throws Exception {
		Message sent = service.prepare(sendingAgreement().signed(), new ByteArrayInputStream(PAYLOAD), info, false, true, false);
		MessageMDN mdn = receive(sent, null).getMDN();

		service.verify(sent.getOriginalMIC(), headersOf(mdn), dataOf(mdn), new SecurityInfo("as2-test.jks", "password", "as2-test.jks", "password", "partnera"));
	}

	@Test
	public void onlyAWellFormedReceiptUrlAsksForAnAsynchronousReceipt() throws Exception {
		assertTrue(service.prepare(sendingAgreement().setAsyncMDNToUrl("http://localhost/receipts"), new ByteArrayInputStream(PAYLOAD), info, false, false, false).isRequestingAsynchMDN());
		assertFalse(service.prepare(sendingAgreement().setAsyncMDNToUrl("localhost/receipts"), new ByteArrayInputStream(PAYLOAD), info, false, false, false).isRequestingAsynchMDN());
	}

	@Test(expected = AS2IntegrityServiceException.class)
	public void receiptWithAnotherMicFailsVerification() throws Exception {
		Message sent = service.prepare(sendingAgreement().signed(), new ByteArrayInputStream(PAYLOAD), info, false, true, false);
		MessageMDN mdn = receive(sent, null).getMDN();

		Message other = service.prepare(sendingAgreement().signed(), new ByteArrayInputStream("other".getBytes(StandardCharsets.UTF_8)), info, false, true, false);
		service.verify(other.getOriginalMIC(), headersOf(mdn), dataOf(mdn), info);
	}
}
