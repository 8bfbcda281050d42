/*
 * Builds AS2 client facades from two layers of settings. The constructor looks up a registered
 * HTTP endpoint builder by name and turns it into one outbound endpoint, and it converts the
 * optional trading-partner spec into a partial ClientConfig. Each createClient call merges that
 * spec config with a per-call local config, with spec values winning whenever they are set, and
 * checks that AS2-From and AS2-To are present. Every facade it returns shares the same outbound
 * endpoint, Mule context and receipt-listener map.
 */
package com.melnelix.mule.modules.as2.client;

import com.melnelix.mule.modules.as2.ConnectorContext;
import com.melnelix.mule.modules.as2.common.AS2ConnectorException;
import com.melnelix.mule.modules.as2.common.MicAlgorithmEnum;
import com.melnelix.mule.modules.as2.common.MicAlgorithmOptionEnum;
import com.melnelix.mule.modules.as2.common.RequestReceipt;
import com.melnelix.mule.modules.as2.tpm.As2Spec;

import java.util.HashMap;
import java.util.Map;

import org.mule.api.MuleContext;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.config.i18n.MessageFactory;
import org.mule.endpoint.EndpointURIEndpointBuilder;
import org.mule.util.StringUtils;

public class ClientFacadeFactory {

    private OutboundEndpoint outboundEndpoint;
    private MuleContext muleContext;
    /**
     * The same map instance is handed to every ClientFacade this factory creates, so receipt
     * listeners stored in it are shared across clients.
     */
    private Map<String, InboundEndpoint> receiptListenerCache = new HashMap<String, InboundEndpoint>();
    /**
     * Built once in the constructor; when no spec id is configured it is an empty ClientConfig, so
     * every merged value then comes from the local config.
     */
    private ClientConfig as2SpecClientConfig;

    public ClientFacadeFactory(ClientConfig clientConfig, String httpEndpointRef, MuleContext muleContext,
            ConnectorContext connectorContext) throws AS2ConnectorException {

        // Must be assigned before buildOutboundEndpoint runs, because that method reads the
        // registry through this field and would fail on a null context.
        this.muleContext = muleContext;
        this.outboundEndpoint = buildOutboundEndpoint(clientConfig, httpEndpointRef);
        this.as2SpecClientConfig = buildAs2SpecClientConfig(clientConfig, connectorContext);
    }

    /**
     * Produces a fresh merged config on every call, so one local config per message can vary
     * settings the spec leaves unset.
     */
    public ClientFacade createClient(ClientConfig localClientConfig, ConnectorContext connectorContext)
            throws AS2ConnectorException {

        // Apply To and from: First as2Spec, then from localClientConfig

        ClientConfig clientConfig = buildConfigFromAs2SpecAndLocalClientConfig(this.as2SpecClientConfig, localClientConfig);

        // Checked after merging, so each header may come from either source; for example, a spec
        // with AS2-From "A" plus a local config with AS2-To "B" passes, while neither source
        // giving AS2-To throws.
        if (StringUtils.isEmpty(clientConfig.getAs2From())
                || StringUtils.isEmpty(clientConfig.getAs2To())) {
            throw new AS2ConnectorException(
                    MessageFactory.createStaticMessage("AS2-From and AS2-To HTTP headers must be set"));
        }

        return new ClientFacade(outboundEndpoint, this.muleContext, clientConfig, connectorContext,
                this.receiptListenerCache);
    }

    /**
     * Resolves the named global HTTP endpoint builder from the Mule registry and builds the
     * anonymous outbound endpoint the facades send through.
     */
    private OutboundEndpoint buildOutboundEndpoint(ClientConfig clientConfig, String httpEndpointRef)
            throws AS2ConnectorException {

        // Given an AS2 (http) endpoint, build an anonymous outbound endpoint to
        // attach to the AS2 client

        EndpointURIEndpointBuilder endpointBuilder = muleContext.getRegistry()
                .lookupObject(httpEndpointRef);

        // The registry gives null when nothing is registered under the given name.
        if (endpointBuilder == null) {
            throw new AS2ConnectorException(
                    MessageFactory.createStaticMessage("Invalid global HTTP/s endpoint reference: " + httpEndpointRef
                            + ". Make sure the connector config is pointing to the correct global HTTP/s endpoint"));
        }

        try {
            // Only the constructor's config is tested here, not the spec-derived one, so a spec
            // async URL does not stop the timeout from being set.
            if (clientConfig.getReceiptTimeout() != null &&
                    clientConfig.getReceiptDeliveryOption()==null) {
                // Only sets the timeout for synchronous receipt delivery
                endpointBuilder.setResponseTimeout(clientConfig.getReceiptTimeout());
            }
            return endpointBuilder.buildOutboundEndpoint();
        } catch (Exception e) {
            // Any failure while building the endpoint surfaces as the connector's own checked
            // exception, with the original as its cause.
            throw new AS2ConnectorException(e);
        }

    }

    /**
     * Returns an empty config when no spec id is given; otherwise it copies the TPM spec's values
     * into config form.
     */
    private ClientConfig buildAs2SpecClientConfig(ClientConfig clientConfig,
            ConnectorContext connectorContext) throws AS2ConnectorException {

        ClientConfig as2SpecClientConfig = new ClientConfig();

        if (StringUtils.isNotEmpty(clientConfig.getSpecId())) {

            As2Spec as2Spec = connectorContext.getTpmService().getAs2Spec(clientConfig.getSpecId());

            as2SpecClientConfig.setAs2From(as2Spec.getAs2From());
            as2SpecClientConfig.setAs2To(as2Spec.getAs2To());
            as2SpecClientConfig.setReceiptDeliveryOption(as2Spec.getMdnAsyncUrl());
            // Boolean.parseBoolean gives false for null or anything other than "true" in any case,
            // so encrypt, sign and requireSignedReceipt are never null here and always override
            // the local values during the merge.
            as2SpecClientConfig.setEncrypt(Boolean.parseBoolean(as2Spec.getMessageEncrypted()));
            as2SpecClientConfig.setSign(Boolean.parseBoolean(as2Spec.getMessageSigned()));
            as2SpecClientConfig.setContentType(as2Spec.getMimeType());
            as2SpecClientConfig.setSubject(as2Spec.getSubject());
            as2SpecClientConfig.setRequireSignedReceipt(Boolean.parseBoolean(as2Spec.getMdnSigned()));
            as2SpecClientConfig.setFilename(as2Spec.getFilename());

            // Only "true" or "false" in any case sets a value; anything else leaves it null, so
            // the local request-receipt setting is used.
            if (StringUtils.equalsIgnoreCase(as2Spec.getMdnRequired(), "true")) {
                as2SpecClientConfig.setRequestReceipt(RequestReceipt.signed);
            } else if (StringUtils.equalsIgnoreCase(as2Spec.getMdnRequired(), "false")) {
                as2SpecClientConfig.setRequestReceipt(RequestReceipt.unsigned);
            }

            // An unrecognised or missing algorithm stays null, so the merge falls back to the
            // local MIC algorithm.
            if (StringUtils.equalsIgnoreCase(as2Spec.getMicAlgorithm(), "sha1")) {
                as2SpecClientConfig.setMicAlgorithm(MicAlgorithmEnum.sha1);
            } else if (StringUtils.equalsIgnoreCase(as2Spec.getMicAlgorithm(), "md5")) {
                as2SpecClientConfig.setMicAlgorithm(MicAlgorithmEnum.md5);
            }

            if (StringUtils.equalsIgnoreCase(as2Spec.getFallbackMicAlgorithm(), "sha1")) {
                as2SpecClientConfig.setFallbackMicAlgorithm(MicAlgorithmOptionEnum.sha1);
            } else if (StringUtils.equalsIgnoreCase(as2Spec.getFallbackMicAlgorithm(), "md5")) {
                as2SpecClientConfig.setFallbackMicAlgorithm(MicAlgorithmOptionEnum.md5);
            } else {
                // Unlike the primary algorithm, the fallback always gets a value, so when a spec
                // is present the local fallback setting is never used.
                as2SpecClientConfig.setFallbackMicAlgorithm(MicAlgorithmOptionEnum.none);
            }

        }

        return as2SpecClientConfig;
    }

    /**
     * Field-by-field merge: a spec string wins unless it is null or empty, and a spec object wins
     * unless it is null. For example, a spec subject of "" with a local subject of "Invoice"
     * yields "Invoice".
     */
    private ClientConfig buildConfigFromAs2SpecAndLocalClientConfig(ClientConfig as2SpecClientConfig,
            ClientConfig localClientConfig) {

        ClientConfig clientConfig = new ClientConfig();

        clientConfig.setAs2From(
                StringUtils.isEmpty(as2SpecClientConfig.getAs2From()) ? localClientConfig.getAs2From()
                        : as2SpecClientConfig.getAs2From());
        clientConfig
                .setAs2To(StringUtils.isEmpty(as2SpecClientConfig.getAs2To()) ? localClientConfig.getAs2To()
                        : as2SpecClientConfig.getAs2To());
        clientConfig.setReceiptDeliveryOption(
                StringUtils.isEmpty(as2SpecClientConfig.getReceiptDeliveryOption())
                        ? localClientConfig.getReceiptDeliveryOption() : as2SpecClientConfig.getReceiptDeliveryOption());
        clientConfig.setEncrypt(
                as2SpecClientConfig.getEncrypt() == null ? localClientConfig.getEncrypt() : as2SpecClientConfig.getEncrypt());
        clientConfig
                .setSign(as2SpecClientConfig.getSign() == null ? localClientConfig.getSign() : as2SpecClientConfig.getSign());
        clientConfig.setContentType(
                StringUtils.isEmpty(as2SpecClientConfig.getContentType())
                        ? localClientConfig.getContentType() : as2SpecClientConfig.getContentType());
        clientConfig.setSubject(
                StringUtils.isEmpty(as2SpecClientConfig.getSubject()) 
                        ? localClientConfig.getSubject() : as2SpecClientConfig.getSubject());
        clientConfig.setMicAlgorithm(
                as2SpecClientConfig.getMicAlgorithm() == null
                        ? localClientConfig.getMicAlgorithm() : as2SpecClientConfig.getMicAlgorithm());
        clientConfig.setFallbackMicAlgorithm(
                as2SpecClientConfig.getFallbackMicAlgorithm() == null
                        ? localClientConfig.getFallbackMicAlgorithm()
                        : as2SpecClientConfig.getFallbackMicAlgorithm());
        clientConfig.setFilename(
                StringUtils.isEmpty(as2SpecClientConfig.getFilename())
                        ? localClientConfig.getFilename() : as2SpecClientConfig.getFilename());
        clientConfig.setRequestReceipt(
                as2SpecClientConfig.getRequestReceipt() == null
                        ? localClientConfig.getRequestReceipt() : as2SpecClientConfig.getRequestReceipt());
        clientConfig.setRequireSignedReceipt(
                as2SpecClientConfig.getRequireSignedReceipt() == null
                        ? localClientConfig.getRequireSignedReceipt()
                        : as2SpecClientConfig.getRequireSignedReceipt());

        // Other defaults
        clientConfig.setAsyncReceiptTlsCertificateKeyStoreEntryAlias(
                localClientConfig.getAsyncReceiptTlsCertificateKeyStoreEntryAlias());
        // These fields have no spec counterpart and are taken only from the local config.
        clientConfig.setCompress(localClientConfig.getCompress());
        clientConfig.setContentTransferEncoding(localClientConfig.getContentTransferEncoding());
        clientConfig.setReceiptTimeout(localClientConfig.getReceiptTimeout());
        clientConfig.setReceiptVerificationCertificateKeyStoreEntryAlias(
                localClientConfig.getReceiptVerificationCertificateKeyStoreEntryAlias());
        clientConfig.setRequireSignedReceiptMicAlg(localClientConfig.getRequireSignedReceiptMicAlg());

        // Always from configuration, just copy here
        clientConfig.setHttpEndpointRef(localClientConfig.getHttpEndpointRef());
        clientConfig.setKeyStorePassword(localClientConfig.getKeyStorePassword());
        clientConfig.setKeyStorePath(localClientConfig.getKeyStorePath());

        return clientConfig;
    }

}
