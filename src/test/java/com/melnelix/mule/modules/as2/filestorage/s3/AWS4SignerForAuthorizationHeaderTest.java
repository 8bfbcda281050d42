package com.melnelix.mule.modules.as2.filestorage.s3;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AWS4SignerForAuthorizationHeaderTest {

    /**
     * The GET example of AWS's Signature Version 4 documentation for S3.
     */
    @Test
    public void signatureMatchesAwsKnownAnswer() throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Host", "examplebucket.s3.amazonaws.com");
        headers.put("Range", "bytes=0-9");
        headers.put("x-amz-content-sha256", "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855");
        headers.put("x-amz-date", "20130524T000000Z");

        String authorization = new AWS4SignerForAuthorizationHeader(new URL("https://examplebucket.s3.amazonaws.com/test.txt"), "GET", "s3", "us-east-1")
                .computeSignature(headers, null, AWS4SignerBase.toHex(AWS4SignerBase.hash(new byte[0])),
                        "AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY");

        assertEquals("AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request,"
                + "SignedHeaders=host;range;x-amz-content-sha256;x-amz-date,"
                + "Signature=f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41", authorization);
    }
}
