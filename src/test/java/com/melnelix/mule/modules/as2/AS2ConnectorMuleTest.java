package com.melnelix.mule.modules.as2;

import static com.melnelix.mule.modules.as2.MuleApps.connector;
import static com.melnelix.mule.modules.as2.MuleApps.receipt;
import static com.melnelix.mule.modules.as2.MuleApps.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnelix.common.message.MessageMDN;
import com.melnelix.mule.modules.as2.adapters.AS2ConnectorLicenseChecker;
import com.melnelix.mule.modules.as2.common.AS2ConnectorException;
import com.melnelix.mule.modules.as2.messagetracker.As2Transmission;
import com.melnelix.mule.modules.as2.messagetracker.Callback;
import com.melnelix.mule.modules.as2.messagetracker.MessageTracker;
import com.melnelix.mule.modules.as2.messagetracker.RemoteMessageTracker;
import com.melnelix.mule.modules.as2.server.ServerFacade;
import com.melnelix.mule.modules.as2.tpm.As2Spec;
import com.melnelix.mule.modules.as2.tpm.TpmService;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.construct.Flow;
import org.mule.context.notification.MuleContextNotification;
import standins.TrackerTpmServer;

/**
 * Two Mule applications on localhost, a receiving and a sending party, each with connector
 * objects behind the licence check.
 */
public class AS2ConnectorMuleTest {

    private static final byte[] PAYLOAD = "UNB+UNOA:1+PARTNERA+PARTNERB+200101:1200+1'".getBytes(StandardCharsets.UTF_8);
    private static MuleContext receiver;
    private static MuleContext sender;
    private static TrackerTpmServer services;
    private static String servicesAddress;

    @BeforeClass
    public static void startApps() throws Exception {
        // The ports must be in system properties before any application starts, since the
        // configurations read them then.
        System.setProperty("as2.port", String.valueOf(MuleApps.freePort()));
        System.setProperty("as2.receiptPort", String.valueOf(MuleApps.freePort()));
        System.setProperty("as2.httpsReceiptPort", String.valueOf(MuleApps.freePort()));
        int servicesPort = MuleApps.freePort();
        System.setProperty("as2.servicesPort", String.valueOf(servicesPort));
        servicesAddress = "http://localhost:" + servicesPort;
        services = new TrackerTpmServer(servicesPort, "{\"orders\":{\"id\":\"orders\",\"as2From\":\"partnera\",\"as2To\":\"partnerb\","
                + "\"subject\":\"Orders\",\"messageSigned\":\"true\",\"micAlgorithm\":\"md5\",\"mdnAsyncUrl\":\"http://localhost/receipts\"}}");
        receiver = MuleApps.start("as2-receiver.xml");
        sender = MuleApps.start("as2-sender.xml");
    }

    @AfterClass
    public static void stopApps() {
        sender.dispose();
        receiver.dispose();
        services.stop();
    }

    @Before
    public void clearReceived() {
        // Tests take messages from a shared queue, so clearing it keeps a message left over from
        // an earlier test from being taken as this one's.
        ReceivedMessages.clear();
    }

    @Test
    public void configFailsWithoutMuleEnterpriseLicense() throws Exception {
        try {
            MuleApps.start("as2-licensed.xml");
            fail("started without a licence");
        } catch (Exception e) {
            // The whole cause chain is searched because the licence message may be wrapped in
            // other exceptions raised by the startup.
            assertTrue(ExceptionUtils.getFullStackTrace(e).contains(AS2ConnectorLicenseChecker.LICENSE_MESSAGE));
        }
    }

    @Test
    public void signedEncryptedCompressedMessageReachesReceiverAndReceiptVerifies() throws Exception {
        // The filename property is expected to reach the receiver inside its Content-Disposition
        // header.
        MuleEvent receiptEvent = run(sender, "sendSigned", PAYLOAD, Collections.<String, Object>singletonMap("filename", "orders.edi"));

        MuleMessage received = ReceivedMessages.next(5);
        assertArrayEquals(PAYLOAD, received.getPayloadAsBytes());
        assertTrue(((String) received.getInboundProperty("Content-Disposition")).contains("filename=\"orders.edi\""));
        MessageMDN mdn = receipt(receiptEvent);
        assertEquals("Receipt for Orders", mdn.getHeader("Subject"));
        assertEquals("automatic-action/MDN-sent-automatically; processed", mdn.getHeader("Disposition"));

        // Both sides' records are found by the Message-ID the receiver saw, and both must show MDN
        // status 1 after a processed receipt.
        assertEquals(Integer.valueOf(1), transmission(sender, "sender", received).getMdnStatus());
        assertEquals(Integer.valueOf(1), transmission(receiver, "strictReceiver", received).getMdnStatus());
    }

    @Test
    public void unsignedMessageIsRefusedWithErrorReceipt() throws Exception {
        MuleEvent receiptEvent = run(sender, "sendUnsigned", PAYLOAD, Collections.<String, Object>emptyMap());

        // The receiver refuses unsigned content: the receipt ends in the error-modifier form, and
        // no message reaches the receiving flow within the wait given to next.
        assertTrue(receipt(receiptEvent).getHeader("Disposition").endsWith("processed/Error: unexpected-processing-error"));
        assertNull(ReceivedMessages.next(1));
    }

    @Test
    public void asynchronousReceiptIsDeliveredAndVerified() throws Exception {
        assertAsynchronousReceiptDeliveredAndVerified("sendAsync");
    }

    @Test
    public void asynchronousReceiptOverHttpsIsDeliveredAndVerified() throws Exception {
        assertAsynchronousReceiptDeliveredAndVerified("sendAsyncHttps");
    }

    private static void assertAsynchronousReceiptDeliveredAndVerified(String flowName) throws Exception {
        MuleEvent receiptEvent = run(sender, flowName, PAYLOAD, Collections.<String, Object>emptyMap());

        MuleMessage received = ReceivedMessages.next(10);
        assertArrayEquals(PAYLOAD, received.getPayloadAsBytes());
        assertEquals("automatic-action/MDN-sent-automatically; processed", receipt(receiptEvent).getHeader("Disposition"));
        As2Transmission transmission = transmission(sender, "sender", received);
        assertEquals(Integer.valueOf(1), transmission.getMdnStatus());
        // The raw receipt returned by the flow must equal the MDN content the sender's tracker
        // stored.
        assertArrayEquals(receiptEvent.getMessage().getPayloadAsBytes(), transmission.getMdnContent().getContent());
    }

    @Test
    public void unansweredAsynchronousReceiptTimesOut() throws Exception {
        try {
            run(sender, "sendAsyncUnanswered", PAYLOAD, Collections.<String, Object>emptyMap());
            fail("a receipt arrived");
        } catch (Exception e) {
            // No receipt arrives, so the run throws with the timeout message; the message itself
            // still reached the receiver, and its Message-ID then finds the sender's record,
            // expected at transmission status 2.
            assertTrue(ExceptionUtils.getFullStackTrace(e).contains("Timed out waiting for async receipt"));
        }
        assertEquals(Integer.valueOf(2), transmission(sender, "silentSender", ReceivedMessages.next(1)).getTransmissionStatus());
    }

    /**
     * Looks the transmission up in the named connector's tracker with a query that sets only the
     * Message-ID.
     */
    private static As2Transmission transmission(MuleContext context, String connectorName, MuleMessage received) throws Exception {
        As2Transmission query = new As2Transmission();
        query.setAs2MessageId((String) received.getInboundProperty("Message-ID"));
        return connector(context, connectorName).getConnectorContext().getMessageTracker().get(query);
    }

    @Test
    public void remoteTrackerRecordsTheTransmissionAndItsReceipt() throws Exception {
        MuleEvent receiptEvent = run(sender, "sendRemote", PAYLOAD, Collections.<String, Object>emptyMap());

        As2Transmission query = new As2Transmission();
        query.setAs2MessageId(receipt(receiptEvent).getHeader("Original-Message-ID"));
        RemoteMessageTracker tracker = new RemoteMessageTracker(servicesAddress);
        As2Transmission transmission = tracker.get(query);
        // The remote record may not show the receipt yet when run returns, so the test polls up to
        // 50 times at 100 ms, about 5 s, until MDN status is 1.
        for (int tries = 0; transmission.getMdnStatus() != 1 && tries < 50; tries++) {
            Thread.sleep(100);
            transmission = tracker.get(query);
        }
        assertEquals(Integer.valueOf(1), transmission.getMdnStatus());
        assertEquals(1, services.getTransmissions().size());
        assertEquals(receiptEvent.getMessage().getInboundProperty("Content-Type"), transmission.getMdnContent().getContentType());
        // The stored content type and bytes must both equal those of the receipt the flow
        // returned.
        assertArrayEquals(receiptEvent.getMessage().getPayloadAsBytes(), transmission.getMdnContent().getContent());
    }

    /**
     * A second receiving application, told that it is disposing: disposing it for real would also
     * shut down the HTTP client connections of the other applications in this JVM (Mule's HTTP
     * connector does so on dispose).
     */
    @Test
    public void disposingAReceiverReleasesItsHttpsReceiptClient() throws Exception {
        String port = System.getProperty("as2.port");
        // The second copy of the receiver configuration gets its own port so it does not bind the
        // one the shared receiver holds; the old value is restored right after startup so later
        // tests keep using it.
        System.setProperty("as2.port", String.valueOf(MuleApps.freePort()));
        MuleContext disposing = MuleApps.start("as2-receiver.xml");
        System.setProperty("as2.port", port);
        Object server = null;
        // The as2Server field stays null until the connector sets it, so the test polls up to 50
        // times at 100 ms.
        for (int tries = 0; server == null && tries < 50; tries++) {
            Thread.sleep(100);
            server = field(connector(disposing, "md5Receiver"), AS2Connector.class, "as2Server");
        }
        // Started as the first receipt over HTTPS starts it
        CloseableHttpAsyncClient client = (CloseableHttpAsyncClient) field(server, ServerFacade.class, "httpsAsyncClient");
        client.start();

        // Only the disposing notification is fired, so the client must stop in reaction to it
        // alone; the loop then waits up to about 5 s.
        disposing.fireNotification(new MuleContextNotification(disposing, MuleContextNotification.CONTEXT_DISPOSING));
        for (int tries = 0; client.isRunning() && tries < 50; tries++) {
            Thread.sleep(100);
        }
        assertFalse(client.isRunning());
    }

    private static Object field(Object object, Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on exactly that class, which is why the
        // declaring type is passed rather than taken from the object.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void trackerUpdatesReportTheirOutcomeToTheCallback() throws Exception {
        As2Transmission record = new As2Transmission();
        record.setAs2MessageId("<update-test@as2>");
        MessageTracker memoryTracker = connector(sender, "sender").getConnectorContext().getMessageTracker();
        // The record exists only in the sender's in-memory tracker; updating it there must report
        // completed, while the same update sent to the remote tracker must report failed.
        memoryTracker.create(record);
        record.setMdnStatus(1);
        Outcome outcome = new Outcome();
        memoryTracker.update(record, outcome);
        assertEquals("completed", outcome.next());

        new RemoteMessageTracker(servicesAddress).update(record, outcome);
        assertEquals("failed", outcome.next());
    }

    /**
     * The outcomes that a tracker reports, in order.
     */
    private static final class Outcome implements Callback<As2Transmission> {
        /**
         * A blocking queue lets the test wait for callbacks made on another thread; both completed
         * overloads record the same word, so the test does not tell them apart.
         */
        private final BlockingQueue<String> outcomes = new LinkedBlockingQueue<String>();

        @Override
        public void completed(As2Transmission as2Transmission) {
            outcomes.add("completed");
        }

        @Override
        public void completed() {
            outcomes.add("completed");
        }

        @Override
        public void failed(Exception ex) {
            outcomes.add("failed");
        }

        String next() throws InterruptedException {
            // Returns null when nothing arrives within 5 s, which then fails the caller's
            // assertEquals.
            return outcomes.poll(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void tpmServiceReadsTheSpecAndRefusesAnUnknownOne() throws Exception {
        TpmService tpmService = connector(sender, "remoteSender").getConnectorContext().getTpmService();

        As2Spec spec = tpmService.getAs2Spec("orders");
        assertEquals("orders", spec.getId());
        assertEquals("partnera", spec.getAs2From());
        assertEquals("partnerb", spec.getAs2To());
        assertEquals("Orders", spec.getSubject());
        assertEquals("true", spec.getMessageSigned());
        assertEquals("md5", spec.getMicAlgorithm());
        assertEquals("http://localhost/receipts", spec.getMdnAsyncUrl());
        try {
            tpmService.getAs2Spec("unknown");
            fail("an unknown spec was returned");
        } catch (AS2ConnectorException e) {
            // expected
        }
    }

    @Test
    public void md5ReceiptVerifies() throws Exception {
        MuleEvent receiptEvent = run(sender, "sendMd5", PAYLOAD, Collections.<String, Object>emptyMap());

        // The MIC line has the "base64 digest, digest name" form, so an MD5 receipt ends in ",
        // md5".
        assertTrue(receipt(receiptEvent).getHeader("Received-Content-MIC").endsWith(", md5"));
        assertArrayEquals(PAYLOAD, ReceivedMessages.next(5).getPayloadAsBytes());
    }

    @Test
    public void receivingResumesWhenTheFlowIsStartedAgain() throws Exception {
        Flow flow = (Flow) receiver.getRegistry().lookupFlowConstruct("md5");
        // Stops and restarts the receiving flow "md5"; a message sent afterwards must still be
        // delivered.
        flow.stop();
        flow.start();

        run(sender, "sendMd5", PAYLOAD, Collections.<String, Object>emptyMap());
        assertArrayEquals(PAYLOAD, ReceivedMessages.next(5).getPayloadAsBytes());
    }
}
