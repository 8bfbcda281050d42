package com.melnelix.mule.modules.as2.filestorage.s3;

import static com.melnelix.mule.modules.as2.MuleApps.receipt;
import static com.melnelix.mule.modules.as2.MuleApps.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnelix.mule.modules.as2.MuleApps;
import com.melnelix.mule.modules.as2.messagetracker.As2Transmission;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import standins.S3Server;

/**
 * Runs in a JVM of its own (see pom.xml), whose hosts file and trust store send
 * https://s3.amazonaws.com to the stand-in S3 on this machine.
 */
public class S3FileStorageTest {

    private static final byte[] PAYLOAD = "UNB+UNOA:1+PARTNERA+PARTNERB+200101:1200+1'".getBytes(StandardCharsets.UTF_8);
    private static S3Server s3;
    private static MuleContext receiver;

    @BeforeClass
    public static void start() throws Exception {
        s3 = new S3Server(443, "AKIDSTANDIN", "s3-standin.jks", "password");
        System.setProperty("as2.port", String.valueOf(MuleApps.freePort()));
        System.setProperty("aws.secretKey", "standin-secret");
        System.setProperty("aws.s3.bucketName", "as2-bucket");
        receiver = MuleApps.start("as2-receiver.xml");
    }

    @AfterClass
    public static void stop() {
        receiver.dispose();
        s3.stop();
    }

    private static MuleContext sender(String accessKey) throws Exception {
        System.setProperty("aws.accessKeyId", accessKey);
        return MuleApps.start("as2-s3-sender.xml");
    }

    @Test
    public void sentPayloadIsStoredInS3() throws Exception {
        MuleContext sender = sender("AKIDSTANDIN");
        try {
            MuleEvent receiptEvent = run(sender, "sendStored", PAYLOAD, Collections.<String, Object>emptyMap());

            As2Transmission query = new As2Transmission();
            query.setAs2MessageId(receipt(receiptEvent).getHeader("Original-Message-ID"));
            String fileUrl = MuleApps.connector(sender, "s3Sender").getConnectorContext().getMessageTracker().get(query).getFileUrl();
            assertTrue(fileUrl.startsWith("https://s3.amazonaws.com/as2-bucket/"));
            assertArrayEquals(PAYLOAD, s3.get(new URL(fileUrl).getPath()));
        } finally {
            sender.dispose();
        }
    }

    @Test
    public void unknownAccessKeyFailsTheSend() throws Exception {
        MuleContext sender = sender("AKIDUNKNOWN");
        try {
            run(sender, "sendStored", PAYLOAD, Collections.<String, Object>emptyMap());
            fail("sent without storing the payload");
        } catch (Exception e) {
            assertTrue(ExceptionUtils.getFullStackTrace(e).contains("AS2ConnectorException: Failed to record file"));
        } finally {
            sender.dispose();
        }
    }
}
