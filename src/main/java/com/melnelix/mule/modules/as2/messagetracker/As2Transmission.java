/*
 * Holds one AS2 transmission record as a serializable bean, which the message trackers store and
 * look up by its AS2 Message-ID. Every field uses a reference type, so null marks a value that was
 * never set. MemoryMessageTracker.update relies on that to copy only the non-null fields onto a
 * stored record. The only setter that changes its input is setAs2MessageId: it drops one enclosing
 * pair of angle brackets, so the id always has the form used as a store key and in tracker URLs.
 */
package com.melnelix.mule.modules.as2.messagetracker;

import java.io.Serializable;

/**
 * Serializable so instances can be kept in a Mule object store; a non-null mdnContent must itself
 * be serializable for that to succeed.
 */
public class As2Transmission implements Serializable {

	private String id;
	private String contentType;
	private String as2From;
	private String as2To;
	private String as2MessageId;
	private String filename;
	private String messageDateTime;
	private String receivedDateTime;
	/**
	 * Boxed so null can mean "not set"; this class gives the numeric codes no meaning.
	 */
	private Integer transmissionStatus;
	private String homePartyRole;
	/**
	 * The flags are boxed for the same reason: a null flag in an update request leaves the stored
	 * flag as it was.
	 */
	private Boolean isMessageEncrypted;
    private Boolean isMessageSigned;
    private Boolean isMDNExpected;
	private Boolean isMDNSigned;
	private Boolean isMDNAsync;
	private Integer mdnStatus;
	private String messageMicValue;
	private String transmissionError;
    private String agreementId;
	private String fileUrl;
	private MdnContent mdnContent;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getAs2From() {
		return as2From;
	}
	public void setAs2From(String as2From) {
		this.as2From = as2From;
	}
	public String getAs2To() {
		return as2To;
	}
	public void setAs2To(String as2To) {
		this.as2To = as2To;
	}
	public String getAs2MessageId() {
		return as2MessageId;
	}
	public void setAs2MessageId(String as2MessageId) {
		// Normalised on every set, so the value read back never carries brackets, even when the
		// caller passed the header form; for example "<42@host>" is stored as "42@host".
		this.as2MessageId = stripAngleBrackets(as2MessageId);
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getMessageDateTime() {
		return messageDateTime;
	}
	public void setMessageDateTime(String messageDateTime) {
		this.messageDateTime = messageDateTime;
	}
	public String getReceivedDateTime() {
		return receivedDateTime;
	}
	public void setReceivedDateTime(String receivedDateTime) {
		this.receivedDateTime = receivedDateTime;
	}
	public Integer getTransmissionStatus() {
		return transmissionStatus;
	}
	public void setTransmissionStatus(Integer transmissionStatus) {
		this.transmissionStatus = transmissionStatus;
	}
	public String getHomePartyRole() {
		return homePartyRole;
	}
	public void setHomePartyRole(String homePartyRole) {
		this.homePartyRole = homePartyRole;
	}
	public Boolean getIsMessageEncrypted() {
		return isMessageEncrypted;
	}
	public void setIsMessageEncrypted(Boolean isMessageEncrypted) {
		this.isMessageEncrypted = isMessageEncrypted;
	}
    public Boolean getIsMessageSigned() {
		return isMessageSigned;
	}
	public void setIsMessageSigned(Boolean isMessageSigned) {
		this.isMessageSigned = isMessageSigned;
	}
	public Boolean getIsMDNSigned() {
		return isMDNSigned;
	}
	public void setIsMDNSigned(Boolean isMdnSigned) {
		isMDNSigned = isMdnSigned;
	}
	public Boolean getIsMDNAsync() {
		return isMDNAsync;
	}
	public void setIsMDNAsync(Boolean isMDNAsync) {
		this.isMDNAsync = isMDNAsync;
	}
	public Integer getMdnStatus() {
		return mdnStatus;
	}
	public void setMdnStatus(Integer mdnStatus) {
		this.mdnStatus = mdnStatus;
	}
	public String getMessageMicValue() {
		return messageMicValue;
	}
	public void setMessageMicValue(String messageMicValue) {
		this.messageMicValue = messageMicValue;
	}
	public String getTransmissionError() {
		return transmissionError;
	}
	public void setTransmissionError(String transmissionError) {
		this.transmissionError = transmissionError;
	}
	public MdnContent getMdnContent() {
		return mdnContent;
	}
	public void setMdnContent(MdnContent mdnContent) {
		this.mdnContent = mdnContent;
	}
	
    public Boolean getIsMDNExpected() {
        return isMDNExpected;
    }
    
    public void setIsMDNExpected(Boolean isMDNExpected) {
        this.isMDNExpected = isMDNExpected;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getAgreementId() {
        return agreementId;
    }

    public void setAgreementId(String agreementId) {
        this.agreementId = agreementId;
    }
    
    /**
     * Strips the brackets only when both are present. "<a>" gives "a", while "<a", "a>" and null
     * are returned unchanged, and "<>" becomes the empty string.
     */
    private String stripAngleBrackets(String messageId) {
    	if(messageId != null && messageId.startsWith("<") && messageId.endsWith(">")) {
    		return messageId.substring(1, messageId.length() - 1);
    	} else {
    		return messageId;
    	}    	
    }
	public String getFileUrl() {
		return fileUrl;
	}
	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}	
}
