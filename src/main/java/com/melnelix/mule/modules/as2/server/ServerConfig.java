/*
 * Holds the receiver-side AS2 settings that ServerFacade reads once, when its Listener builds the
 * trading agreement at start. The key store, AS2-From, AS2-To and HTTP endpoint reference come
 * from AbstractConfig.
 */
package com.melnelix.mule.modules.as2.server;

import com.melnelix.mule.modules.as2.common.AbstractConfig;
import com.melnelix.mule.modules.as2.common.MicAlgorithmOptionEnum;
import com.melnelix.mule.modules.as2.common.RequestReceipt;

public class ServerConfig extends AbstractConfig {

    /**
     * When non-empty, the Listener looks up an As2Spec by this id. That spec's MIC algorithm,
     * AS2-From, AS2-To and subject then override the values set here.
     */
    private String specId;

    private String requireMimeType;
    /**
     * Must be non-null when the Listener is built, because it is tested there as a plain boolean.
     */
    private Boolean requireSenderEncrypts;
    private Boolean requireSenderSigns;
    /**
     * Defaults to false, so compression is only required when it is set explicitly.
     */
    private Boolean requireSenderCompress = false;
    private RequestReceipt requireSenderRequestReceipt;
    /**
     * sha1 makes sha1 the primary MIC algorithm with md5 as fallback, and md5 gives the reverse.
     */
    private MicAlgorithmOptionEnum preferredMicAlgorithm;
    /**
     * Becomes the MDN subject unless a spec id supplies its own subject.
     */
    private String receiptSubject;

    public String getRequireMimeType() {
        return requireMimeType;
    }

    public void setRequireMimeType(String requireMimeType) {
        this.requireMimeType = requireMimeType;
    }

    public Boolean getRequireSenderEncrypts() {
        return requireSenderEncrypts;
    }

    public void setRequireSenderEncrypts(Boolean requireSenderEncrypts) {
        this.requireSenderEncrypts = requireSenderEncrypts;
    }

    public Boolean getRequireSenderSigns() {
        return requireSenderSigns;
    }

    public void setRequireSenderSigns(Boolean requireSenderSigns) {
        this.requireSenderSigns = requireSenderSigns;
    }

    public Boolean getRequireSenderCompress() {
        return requireSenderCompress;
    }

    public void setRequireSenderCompress(Boolean requireSenderCompress) {
        this.requireSenderCompress = requireSenderCompress;
    }

    public RequestReceipt getRequireSenderRequestReceipt() {
        return requireSenderRequestReceipt;
    }

    public void setRequireSenderRequestReceipt(RequestReceipt requireSenderRequestReceipt) {
        this.requireSenderRequestReceipt = requireSenderRequestReceipt;
    }

    public MicAlgorithmOptionEnum getPreferredMicAlgorithm() {
        return preferredMicAlgorithm;
    }

    public void setPreferredMicAlgorithm(MicAlgorithmOptionEnum preferredMicAlgorithm) {
        this.preferredMicAlgorithm = preferredMicAlgorithm;
    }

    public String getReceiptSubject() {
        return receiptSubject;
    }

    public void setReceiptSubject(String receiptSubject) {
        this.receiptSubject = receiptSubject;
    }

    public String getSpecId() {
        return specId;
    }

    public void setSpecId(String specId) {
        this.specId = specId;
    }
}
