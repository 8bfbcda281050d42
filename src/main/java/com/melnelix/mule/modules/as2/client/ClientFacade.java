/*
 * Sends a Mule event's payload to a trading partner as an AS2 message and returns the partner's
 * receipt as a Mule event. send builds an Agreement and SecurityInfo from ClientConfig, has
 * AS2Service prepare the message, stores the raw payload, creates a message-tracker record, and
 * then posts over the outbound endpoint. When a receipt delivery option is set, the receipt
 * arrives later at an inbound HTTP(S) endpoint. That endpoint is built once per listening URI and
 * kept in a shared cache, and its listener marks the tracker record complete while the sending
 * thread polls the tracker until that happens or the timeout runs out. Otherwise the HTTP reply
 * itself is the receipt, and whenever a receipt was requested AS2Service verifies it against the
 * original MIC.
 */
package com.melnelix.mule.modules.as2.client;

import com.melnelix.common.message.Message;
import com.melnelix.common.message.MessageMDN;
import com.melnelix.common.service.AS2Service;
import com.melnelix.common.service.agreement.Agreement;
import com.melnelix.common.service.agreement.SecurityInfo;
import com.melnelix.mule.modules.as2.ConnectorContext;
import com.melnelix.mule.modules.as2.common.AS2ConnectorException;
import com.melnelix.mule.modules.as2.common.ContentTransferEncodingEnum;
import com.melnelix.mule.modules.as2.common.MessageLogger;
import com.melnelix.mule.modules.as2.common.MicAlgorithmEnum;
import com.melnelix.mule.modules.as2.common.MicAlgorithmOptionEnum;
import com.melnelix.mule.modules.as2.common.RequestReceipt;
import com.melnelix.mule.modules.as2.messagetracker.As2Transmission;
import com.melnelix.mule.modules.as2.messagetracker.Callback;
import com.melnelix.mule.modules.as2.messagetracker.MdnContent;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Header;

import org.apache.log4j.Logger;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.notification.MuleContextNotificationListener;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.endpoint.EndpointBuilder;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.security.tls.TlsConfiguration;
import org.mule.api.transport.Connector;
import org.mule.api.transport.PropertyScope;
import org.mule.config.i18n.MessageFactory;
import org.mule.context.notification.MuleContextNotification;
import org.mule.endpoint.MuleEndpointURI;
import org.mule.transport.http.HttpsConnector;
import org.mule.transport.service.TransportFactory;
import org.mule.util.IOUtils;
import org.mule.util.ObjectNameHelper;
import org.mule.util.StringUtils;

public class ClientFacade {
    /**
     * Sleep between tracker queries in pollTransmissionForReceipt. Elapsed time there grows in
     * steps of this size, so waiting is counted in whole seconds rather than measured.
     */
    private static final int MESSAGE_TRACKER_POLL_INTERVAL_MILLISECONDS = 1000;
    private static final Logger logger = Logger.getLogger(ClientFacade.class);

    private OutboundEndpoint outboundEndpoint;
    private ClientConfig clientConfig;
    private AS2Service as2Service;
    private MuleContext muleContext;
    /**
     * Maps a listening URI from buildEndpointUri to its inbound endpoint. The map comes from the
     * caller and is locked in createReceiptListener, so facades sharing it reuse one listener per
     * URI.
     */
    private Map<String, InboundEndpoint> receiptListenerCache;
    private ConnectorContext connectorContext;

    public ClientFacade(OutboundEndpoint outboundEndpoint, MuleContext muleContext, ClientConfig clientConfig, ConnectorContext connectorContext, Map<String, InboundEndpoint> receiptListenerCache) {
        this.clientConfig = clientConfig;

        this.outboundEndpoint = outboundEndpoint;
        this.as2Service = connectorContext.getAs2Service();

        this.muleContext = muleContext;

        this.receiptListenerCache = receiptListenerCache;

        this.connectorContext = connectorContext;
    }

    /**
     * Loops, querying the message tracker for the transmission of the given message.
     * Returns when an mdn for the message is found; once clientConfig.receiptTimeout
     * milliseconds have elapsed, marks the transmission as failed and throws.
     */
    private As2Transmission pollTransmissionForReceipt(Message as2Message, MuleEvent requestMuleEvent) throws Exception {
        // Only sleep time is added to this counter, so time spent inside the tracker query does
        // not count toward the timeout.
        int elapsedTimeMilliseconds = 0;

        // The query object carries only the message id, which is the same id the async listener
        // writes when it marks the record complete.
        As2Transmission queryAs2Transmission = new As2Transmission();
        queryAs2Transmission.setAs2MessageId(as2Message.getMessageID());

        do {
            As2Transmission resultAs2Transmission = connectorContext.getMessageTracker().get(queryAs2Transmission);
            // Status 1 is the value updateAs2TransmissionToComplete writes, so a record still at
            // the 0 set by as2MessageToAs2Transmission keeps the loop going.
            if (resultAs2Transmission != null && resultAs2Transmission.getMdnStatus() != null && resultAs2Transmission.getMdnStatus() == 1) {
                return resultAs2Transmission;
            }
            // pause the thread, then retry
            Thread.sleep(MESSAGE_TRACKER_POLL_INTERVAL_MILLISECONDS);

            // The loop condition is tested after each sleep. With a 3000 ms timeout, queries run
            // at elapsed 0, 1000, 2000 and 3000, the fourth sleep brings elapsed to 4000, and the
            // loop exits. A timeout of 0 or less still gets one query and one sleep.
            elapsedTimeMilliseconds += MESSAGE_TRACKER_POLL_INTERVAL_MILLISECONDS;
        }
        while (elapsedTimeMilliseconds <= clientConfig.getReceiptTimeout());

        // On timeout the record gets transmission status 2 and no MDN expected before the
        // exception is raised.
        updateAs2TransmissionToFailed(as2Message.getMessageID(), new Callback<As2Transmission>() {
            @Override
            public void completed(As2Transmission result) {
                // Do nothing
            }

            @Override
            public void completed() {
                // Do nothing
            }

            @Override
            public void failed(Exception e) {
                // Do nothing
            }
        });
        // Thrown as a checked exception from this method, it reaches send's catch block and is
        // wrapped in AS2ConnectorException.
        throw new MessagingException(MessageFactory.createStaticMessage("Timed out waiting for async receipt"), requestMuleEvent);
    }

    /**
     * Any failure inside the try, including a receipt timeout or a failed verification, is
     * rethrown as AS2ConnectorException. Address resolution happens before the try, so its errors
     * are not wrapped.
     */
    public MuleEvent send(MuleEvent requestMuleEvent) throws AS2ConnectorException {
        String address = getDestinationAddress(muleContext, requestMuleEvent, this.outboundEndpoint);

        try {
            // Create an agreement to govern the interaction between these two
            // servers
            Agreement agreement = createAgreement(clientConfig, address);

            // Security info is an object that contains the certificates and
            // private keys required for the encryption and
            // signing process
            SecurityInfo securityInfo = new SecurityInfo(clientConfig.getKeyStorePath(),
                    clientConfig.getKeyStorePassword(), clientConfig.getKeyStorePath(),
                    clientConfig.getKeyStorePassword(), clientConfig.getReceiptVerificationCertificateKeyStoreEntryAlias());

            // Instruct the AS2Service to construct the AS2 message
            Message as2Request = as2Service.prepare(agreement,
                    new ByteArrayInputStream(requestMuleEvent.getMessage().getPayloadAsBytes()),
                    securityInfo,
                    clientConfig.getCompress(),
                    clientConfig.getSign(),
                    clientConfig.getEncrypt());

            // The tracker record must exist before sending, because the async listener updates it
            // by message id and pollTransmissionForReceipt reads it. The stored payload is the
            // original request bytes, not the prepared AS2 body.
            recordAs2Transmission(as2Request, requestMuleEvent.getMessage().getPayloadAsBytes());

            MuleEvent receiptMuleEvent;

            // The new event keeps the request event's context but carries the prepared AS2 body,
            // with its headers as outbound properties.
            MuleEvent outboundRequestMuleEvent = new DefaultMuleEvent(as2MessageToMuleMessage(as2Request), requestMuleEvent);
            // This is the same non-blank test createAgreement uses to set the async MDN URL, so
            // the agreement and the receive path always match.
            if (isAsyncReceiptRequest(clientConfig)) {
                receiptMuleEvent = sendAndReceiveAsyncReceipt(address, as2Request, outboundRequestMuleEvent);
            } else {
                receiptMuleEvent = sendAndReceiveReceipt(address, as2Request, outboundRequestMuleEvent);
            }

            // With RequestReceipt.none nothing is verified and the plain HTTP reply is returned.
            // For async receipts the headers come from the map built in
            // sendAndReceiveAsyncReceipt.
            if (!clientConfig.getRequestReceipt().equals(RequestReceipt.none)) {
                Map<String, Serializable> receiptHttpHeaders = receiptMuleEvent.getMessage().getInboundProperty("http.headers", new HashMap<String, Serializable>());
                as2Service.verify(as2Request.getOriginalMIC(),
                        receiptHttpHeaders,
                        receiptMuleEvent.getMessage().getPayloadAsBytes(),
                        securityInfo);
            }

            return receiptMuleEvent;
        } catch (Exception e) {
            throw new AS2ConnectorException(e);
        }
    }

    private boolean isAsyncReceiptRequest(ClientConfig clientConfig) {
        // A blank or null delivery option means the receipt comes back on the same HTTP exchange.
        return StringUtils.isNotBlank(clientConfig.getReceiptDeliveryOption());
    }

    private MuleMessage as2MessageToMuleMessage(Message as2Message) throws Exception {
        // Reads the whole prepared MIME body into memory so that its exact length can be sent.
        byte[] data = IOUtils.toByteArray(as2Message.getData().getInputStream());

        // Create a mule message from the original payload
        MuleMessage muleMessage = new DefaultMuleMessage(data, muleContext);

        // Each MIME header of the prepared message becomes an outbound property, so it goes out
        // with the request.
        Enumeration headers = as2Message.getHeaders().getAllHeaders();
        while (headers.hasMoreElements()) {
            Header header = (Header) headers.nextElement();
            muleMessage.setOutboundProperty(header.getName(), header.getValue());
        }
        // This is set after the header loop, so it overrides any Content-Length copied above. For
        // example, a 2048-byte body gives "2048".
        muleMessage.setOutboundProperty("Content-Length", Integer.toString(data.length));
        return muleMessage;
    }

    private void recordAs2Transmission(Message as2Message, byte[] payload) throws Exception {
        // The URL returned by storage is kept on the tracker record alongside the message
        // metadata.
        String fileUrl = connectorContext.getFileStorageService().store(payload);
        As2Transmission as2Transmission = as2MessageToAs2Transmission(as2Message);
        as2Transmission.setFileUrl(fileUrl);
        connectorContext.getMessageTracker().create(as2Transmission);
    }

    private As2Transmission as2MessageToAs2Transmission(Message as2Message) throws Exception {
        As2Transmission as2Transmission = new As2Transmission();
        as2Transmission.setIsMessageEncrypted(clientConfig.getEncrypt());
        as2Transmission.setIsMessageSigned(clientConfig.getSign());
        // The record starts with MDN status 0 and transmission status 0. Later updates set both to
        // 1 on completion, or set transmission status 2 on failure.
        as2Transmission.setMdnStatus(0);
        as2Transmission.setContentType(as2Message.getHeader("Content-Type"));
        as2Transmission.setAs2From(as2Message.getHeader("AS2-From"));
        as2Transmission.setAs2To(as2Message.getHeader("AS2-To"));
        as2Transmission.setFilename(clientConfig.getFilename());
        // This is set to true for every outgoing message, even when RequestReceipt is none.
        as2Transmission.setIsMDNExpected(true);
        as2Transmission.setMessageMicValue(as2Message.getOriginalMIC());
        as2Transmission.setTransmissionStatus(0);
        // This flag is only ever set to true here; otherwise it keeps the As2Transmission default.
        if (as2Message.isRequestingAsynchMDN()) {
            as2Transmission.setIsMDNAsync(true);
        }
        as2Transmission.setMessageDateTime(new Date().toString());
        as2Transmission.setAs2MessageId(as2Message.getMessageID());
        return as2Transmission;
    }

    /**
     * Builds a fresh record holding only the message id and the completion fields, and hands it to
     * the tracker's update. Both the synchronous path and the async listener use it.
     */
    private void updateAs2TransmissionToComplete(String id, MuleEvent muleEvent, Callback<As2Transmission> callback) throws Exception {
        As2Transmission as2Transmission = new As2Transmission();

        MdnContent mdnContent = new MdnContent();

        // Content-Type on the receipt is optional; without it, the MDN content is stored with no
        // content type.
        if(muleEvent.getMessage().getInboundProperty("Content-Type") != null){
            mdnContent.setContentType(muleEvent.getMessage().getInboundProperty("Content-Type").toString());
        }
        mdnContent.setContent(muleEvent.getMessage().getPayloadAsBytes());

        as2Transmission.setMdnContent(mdnContent);
        // MDN status 1 is the value pollTransmissionForReceipt waits for.
        as2Transmission.setMdnStatus(1);
        as2Transmission.setAs2MessageId(id);
        as2Transmission.setTransmissionStatus(1);
        as2Transmission.setReceivedDateTime(new Date().toString());
        as2Transmission.setIsMDNExpected(false);
        connectorContext.getMessageTracker().update(as2Transmission, callback);
    }

    /**
     * Sets transmission status 2 and no MDN expected; MDN status is left unset on this record.
     */
    private void updateAs2TransmissionToFailed(String id, Callback<As2Transmission> callback) throws Exception {
        As2Transmission as2Transmission = new As2Transmission();
        as2Transmission.setAs2MessageId(id);
        as2Transmission.setTransmissionStatus(2);
        as2Transmission.setIsMDNExpected(false);
        connectorContext.getMessageTracker().update(as2Transmission, callback);
    }

    public AS2Service getAs2Service() {
        return as2Service;
    }

    public void setAs2Service(AS2Service as2Service) {
        this.as2Service = as2Service;
    }

    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    public void setClientConfig(ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
    }

    /**
     * Makes sure an inbound endpoint exists for the listening URI before the request goes out.
     * Checking and filling the cache under one lock keeps two concurrent sends from building two
     * listeners on the same port.
     */
    private void createReceiptListener(FlowConstruct flowConstruct, MuleContext muleContext) throws Exception {

        String endpointUri = buildEndpointUri(clientConfig.getReceiptDeliveryOption());
        InboundEndpoint inboundEndpoint;
        synchronized (receiptListenerCache) {
            if (receiptListenerCache.get(endpointUri) == null) {
                // An endpoint already registered under the same derived name is reused instead of
                // being built again.
                String name = ObjectNameHelper.getEndpointNameFor(new MuleEndpointURI(endpointUri, muleContext));
                inboundEndpoint = muleContext.getRegistry().lookupObject(name);
                if (inboundEndpoint == null) {
                    inboundEndpoint = buildInboundEndpoint(endpointUri, flowConstruct);
                }
                // The cache is filled whether the endpoint was found or newly built, so the
                // registry lookup happens at most once per URI for this map.
                receiptListenerCache.put(endpointUri, inboundEndpoint);
            }
        }
    }

    private MuleEvent doSend(MuleEvent requestMuleEvent, OutboundEndpoint outboundEndpoint, String address) throws Exception {
        MessageLogger.logOutgoingMessage(requestMuleEvent.getMessage(), "Sending AS2 request to "+address, logger);
        // In the async path this reply is only logged, because the receipt arrives through the
        // listener.
        MuleEvent replyMuleEvent = outboundEndpoint.process(requestMuleEvent);
        MessageLogger.logIncomingMessage(replyMuleEvent.getMessage(), "Received reply", logger);
        return replyMuleEvent;
    }

    private Agreement createAgreement(ClientConfig clientConfig, String toUrl) {
        // Every receipt mode gets AS2-From, AS2-To and subject. The branches below add receipt,
        // security and encoding details.
        Agreement agreement = new Agreement().from(clientConfig.getAs2From()).to(clientConfig.getAs2To()).subject(clientConfig.getSubject());
        if (clientConfig.getRequestReceipt().equals(RequestReceipt.signed)) {
            // The MDN return address is the same resolved destination address that the message is
            // sent to.
            agreement.setMDNToUrl(toUrl);
            agreement.setRequestReceipt(true);
            agreement.setRequestUnsignedReceipt(false);
            if(clientConfig.getRequireSignedReceipt()) {
                agreement.setSignedReceiptProtocolRequired();
            } else {
                agreement.setSignedReceiptProtocolOptional();
            }
            if(clientConfig.getRequireSignedReceiptMicAlg()) {
                agreement.setSignedMicAlgorithmRequired();
            } else {
                agreement.setSignedMicAlgorithmOptional();
            }
            // Any MIC algorithm other than sha1 becomes md5.
            if(clientConfig.getMicAlgorithm().equals(MicAlgorithmEnum.sha1)) {
                agreement.setMicAlgorithm("sha1");
            } else {
                agreement.setMicAlgorithm("md5");
            }
            // A fallback is set only for the sha1 or md5 options; any other option leaves the
            // agreement without one.
            if(clientConfig.getFallbackMicAlgorithm().equals(MicAlgorithmOptionEnum.sha1)) {
                agreement.setFallbackMicAlgorithm("sha1");
            } else if(clientConfig.getFallbackMicAlgorithm().equals(MicAlgorithmOptionEnum.md5)) {
                agreement.setFallbackMicAlgorithm("md5");
            }
        } else if (clientConfig.getRequestReceipt().equals(RequestReceipt.unsigned)) {
            agreement.setMDNToUrl(toUrl);
            agreement.setRequestReceipt(true);
            agreement.setRequestUnsignedReceipt(true);
        } else {
            // With RequestReceipt.none, no receipt is requested and no MDN URL is set.
            agreement.setRequestReceipt(false);
        }
        if (clientConfig.getEncrypt()) {
            agreement.encrypted();
        }
        if (clientConfig.getSign()) {
            agreement.signed();
        }
        // This is the same non-blank check as isAsyncReceiptRequest. The value tells the partner
        // where to post the receipt, while buildEndpointUri derives the local listening URI from
        // it.
        if (StringUtils.isNotBlank(clientConfig.getReceiptDeliveryOption())) {
            agreement.setAsyncMDNToUrl(clientConfig.getReceiptDeliveryOption());
        }
        if(StringUtils.isNotEmpty(clientConfig.getFilename())) {
            agreement.setFilename(clientConfig.getFilename());
        }

        if(StringUtils.isNotEmpty(clientConfig.getContentType())) {
            agreement.setContentType(clientConfig.getContentType());
        }

        // Enum constants map to MIME transfer-encoding names; a value matching none of them leaves
        // the agreement's own setting.
        if(clientConfig.getContentTransferEncoding().equals(ContentTransferEncodingEnum._7bit)) {
            agreement.setContentTransferEncoding("7bit");
        } else if(clientConfig.getContentTransferEncoding().equals(ContentTransferEncodingEnum._8bit)) {
            agreement.setContentTransferEncoding("8bit");
        } else if(clientConfig.getContentTransferEncoding().equals(ContentTransferEncodingEnum.base64)) {
            agreement.setContentTransferEncoding("base64");
        } else if(clientConfig.getContentTransferEncoding().equals(ContentTransferEncodingEnum.binary)) {
            agreement.setContentTransferEncoding("binary");
        } else if(clientConfig.getContentTransferEncoding().equals(ContentTransferEncodingEnum.quoted_printable)) {
            agreement.setContentTransferEncoding("quoted-printable");
        }

        return agreement;
    }

    private String getDestinationAddress(MuleContext muleContext, MuleEvent requestMuleEvent, OutboundEndpoint outboundEndpoint) {
        // An address written as a Mule expression is evaluated against the current request event,
        // so each message can resolve to its own URL. Otherwise the literal address is used.
        if (muleContext.getExpressionManager().isExpression(outboundEndpoint.getAddress())) {
            return muleContext.getExpressionManager().parse(outboundEndpoint.getAddress(), requestMuleEvent).toString();
        }
        return   outboundEndpoint.getAddress();
    }

    private MuleEvent sendAndReceiveAsyncReceipt(String address, Message as2Request, MuleEvent requestMuleEvent) throws Exception {
        // The listener is set up before sending, so a receipt that arrives immediately has a
        // processor to reach.
        createReceiptListener(requestMuleEvent.getFlowConstruct(), muleContext);

        doSend(requestMuleEvent, outboundEndpoint, address);

        // Wait until the async receipt has been recorded
        As2Transmission as2Transmission = pollTransmissionForReceipt(as2Request, requestMuleEvent);
        // The poll returns only records with MDN status 1, which means
        // updateAs2TransmissionToComplete has already stored the receipt content.
        MdnContent mdnContent = as2Transmission.getMdnContent();

        // Rebuilds a header map under "http.headers" so that send can pass it to verify in the
        // same way as a synchronous reply's headers.
        Map<String, Serializable> receiptAs2Headers = new HashMap<String, Serializable>();
        if (as2Transmission.getAs2From() != null) {
            receiptAs2Headers.put("AS2-From", as2Transmission.getAs2To());
        }
        if (as2Transmission.getContentType() != null) {
            receiptAs2Headers.put("Content-Type", mdnContent.getContentType());
        }

        // The receipt event reuses the request event's context and carries the stored MDN bytes as
        // its payload.
        DefaultMuleEvent receiptMuleEvent = new DefaultMuleEvent(new DefaultMuleMessage(mdnContent.getContent(), muleContext), requestMuleEvent);
        receiptMuleEvent.getMessage().setProperty("http.headers", receiptAs2Headers, PropertyScope.INBOUND);

        return receiptMuleEvent;
    }

    private MuleEvent sendAndReceiveReceipt(String address, Message as2Request, MuleEvent requestMuleEvent) throws Exception {
        try {
            // The synchronous reply body is the receipt, and it is stored on the tracker record
            // before being returned.
            MuleEvent receiptMuleEvent = doSend(requestMuleEvent, outboundEndpoint, address);
            updateAs2TransmissionToComplete(as2Request.getMessageID(), receiptMuleEvent, new Callback<As2Transmission>() {
                @Override
                public void completed(As2Transmission result) {
                    // Do nothing
                }

                @Override
                public void completed() {
                    // Do nothing
                }

                @Override
                public void failed(Exception e) {
                    // Do nothing
                }
            });

            return receiptMuleEvent;
        } catch (Exception e) {
            // Any failure, whether from sending or from the tracker update, marks the record
            // failed and is rethrown wrapped.
            updateAs2TransmissionToFailed(as2Request.getMessageID(), new Callback<As2Transmission>() {
                @Override
                public void completed(As2Transmission result) {
                    // Do nothing
                }

                @Override
                public void completed() {
                    // Do nothing
                }

                @Override
                public void failed(Exception e) {
                    // Do nothing
                }
            });
            throw new Exception(e);
        }
    }

    private String buildEndpointUri(String url) throws Exception {
        // A value that is not a URL throws MalformedURLException, which send wraps like any other
        // failure.
        URL receiptUrl = new URL(url);
        String port = String.valueOf(receiptUrl.getPort());
        String protocol = receiptUrl.getProtocol();
        
        // URL.getPort returns -1 when the URL has no port, so the scheme default is used: 80 for
        // http and 443 for https.
        if (port.equals("-1")) {
            port = String.valueOf(receiptUrl.getDefaultPort());
        }
        
        return protocol + "://0.0.0.0:" + port + receiptUrl.getFile();
    }

    private InboundEndpoint buildInboundEndpoint(String endpointUri, FlowConstruct flowConstruct) throws Exception {
        final InboundEndpoint inboundEndpoint;

        // A fresh connector is created from the URI's scheme, so its TLS settings can be applied
        // here before registration.
        EndpointBuilder endpointBuilder = muleContext.getEndpointFactory().getEndpointBuilder(endpointUri);
        TransportFactory factory = new TransportFactory(muleContext);
        Connector connector = factory.createConnector(endpointUri);

        // Sets https connector properties
        if(endpointUri.startsWith("https")) {
            // The cast relies on the https scheme producing an HttpsConnector.
            HttpsConnector httpsConnector = (HttpsConnector) connector;
            httpsConnector.setKeyStore(clientConfig.getKeyStorePath());
            httpsConnector.setKeyStorePassword(clientConfig.getKeyStorePassword());
            // The keystore entry's key password is set to an empty string on both the connector
            // and the TLS configuration.
            httpsConnector.setKeyPassword("");
            httpsConnector.setKeyAlias(clientConfig.getAsyncReceiptTlsCertificateKeyStoreEntryAlias());

            TlsConfiguration tlsConfiguration = new TlsConfiguration(null);
            tlsConfiguration.setKeyStore(clientConfig.getKeyStorePath());
            tlsConfiguration.setKeyStorePassword(clientConfig.getKeyStorePassword());
            tlsConfiguration.setKeyPassword("");
            tlsConfiguration.setKeyAlias(clientConfig.getAsyncReceiptTlsCertificateKeyStoreEntryAlias());
            // The first argument is true only if the connector reports no keystore. The resulting
            // settings back the server socket factory set below.
            tlsConfiguration.initialise(null == httpsConnector.getKeyStore(), "javax.net");
            httpsConnector.setServerSocketFactory(new SslV2HelloEnabledSslServerSocketFactory(tlsConfiguration));
        }

        muleContext.getRegistry().registerConnector(connector);

        endpointBuilder.setConnector(connector);
        inboundEndpoint = muleContext.getEndpointFactory().getInboundEndpoint(endpointBuilder);
        // The endpoint is registered by name, so createReceiptListener's registry lookup finds it
        // on a later call with an empty cache.
        muleContext.getRegistry().registerObject(inboundEndpoint.getName(), inboundEndpoint, ImmutableEndpoint.class);
        inboundEndpoint.setFlowConstruct(flowConstruct);

        // Sets the message processor
        inboundEndpoint.setListener(new MessageProcessor() {
            @Override
            public MuleEvent process(MuleEvent receiptMuleEvent) throws MuleException {
                try {

                    MessageLogger.logIncomingMessage(receiptMuleEvent.getMessage(), "Received async receipt", logger);

                    // Parses the receipt from its HTTP headers and body. Its Original-Message-ID
                    // header links it to the tracker record the sender is polling.
                    MessageMDN messageMDN = as2Service.createMDN(receiptMuleEvent.getMessage().getInboundProperty("http.headers", new HashMap<String, Serializable>()),
                                                                 receiptMuleEvent.getMessage().getPayloadAsBytes());
                    updateAs2TransmissionToComplete(messageMDN.getHeader("Original-Message-ID"), receiptMuleEvent, new Callback<As2Transmission>() {
                        @Override
                        public void completed(As2Transmission result) {
                            // Do nothing
                        }

                        @Override
                        public void completed() {
                            // Do nothing
                        }

                        @Override
                        public void failed(Exception e) {
                            // Do nothing
                        }
                    });
                } catch (Exception e) {
                    // Parsing or tracker failures become a MessagingException for the inbound
                    // side, and the tracker record is left unchanged.
                    throw new MessagingException(receiptMuleEvent, e);
                }
                // Once the receipt is recorded, the partner gets a reply with an empty-string
                // body.
                return new DefaultMuleEvent(new DefaultMuleMessage("", muleContext), receiptMuleEvent);
            }
        });

        // add a notification listener that stops the inbound endpoint when the Mule context is stopping
        muleContext.registerListener(new MuleContextNotificationListener() {
            @Override
            public void onNotification(ServerNotification notification) {
                try {
                    // Only CONTEXT_STOPPING stops the endpoint; other context notifications are
                    // ignored.
                    if (notification.getAction() == MuleContextNotification.CONTEXT_STOPPING) {
                        inboundEndpoint.stop();
                    }
                } catch (MuleException e) {
                    logger.error("An error occurred while stopping the connector", e);
                }
            }
        });

        // The endpoint is started only after its listener, flow construct and stop hook are in
        // place.
        inboundEndpoint.start();
        return inboundEndpoint;
    }
}
