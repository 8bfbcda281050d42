/*
 * Maps an agreement onto AS2 message headers, using standard header names plus custom-prefixed
 * keys that carry payload and MIC settings in the same map.
 */
package com.melnelix.common.service.util;

import com.melnelix.common.service.agreement.Agreement;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AS2ServiceUtil
{

  private AS2ServiceUtil()
  {
  }

  public static Map<String, Serializable> buildHeadersFromAgreement(final Agreement agreement)
  {
    // A new HashMap is built on each call, and HashMap accepts null values, so any agreement
    // getter returning null becomes a null-valued entry rather than an error.
    final Map<String, Serializable> headers = new HashMap<>();
    headers.put("AS2-Version", agreement.getAS2Version());
    headers.put("AS2-From", agreement.getSenderID());
    headers.put("AS2-To", agreement.getReceiverID());
    headers.put("Subject", agreement.getSubject());
    headers.put("Disposition-Notification-To", agreement.getMDNToUrl());
    headers.put("Disposition-Notification-Options", agreement.getMDNOptions());
    // For a filename of order.edi the value becomes Attachment; filename="order.edi", and a null
    // filename yields filename="null".
    headers.put("Content-Disposition", "Attachment; filename=\"" + agreement.getFilename() + "\"");
    headers.put("Receipt-Delivery-Option", agreement.getAsyncMDNToUrl());
    
    headers.put("custom-payload-filename", agreement.getFilename());
    headers.put("custom-content-type", agreement.getContentType());
    headers.put("custom-content-transfer-encoding", agreement.getContentTransferEncoding());
    headers.put("custom-mic-algorithm", agreement.getMicAlgorithm());
    headers.put("custom-mic-fallback-algorithm", agreement.getFallbackMicAlgorithm());
    
    return headers;
  }

}
