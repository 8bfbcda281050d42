/*
 * Receives AS2 messages on a Mule inbound HTTP(S) endpoint and runs them through the connector's
 * AS2 service under an agreement built from ServerConfig. It answers with an MDN receipt, either
 * in the HTTP response or later by POSTing it to a URL the sender supplied. The constructor
 * gathers collaborators and builds an optional HTTPS client, and start() attaches a Listener that
 * builds the agreement once and then handles every request. Successful messages are stored,
 * recorded in the message tracker and passed to the flow through the source callback. A shutdown
 * listener stops the endpoint and, at disposing, closes the HTTPS client.
 */
package com.melnelix.mule.modules.as2.server;

import com.melnelix.common.message.Message;
import com.melnelix.common.message.MessageMDN;
import com.melnelix.common.service.agreement.Agreement;
import com.melnelix.common.service.agreement.SecurityInfo;
import com.melnelix.common.service.result.AS2Result;
import com.melnelix.mule.modules.as2.ConnectorContext;
import com.melnelix.mule.modules.as2.GlobalContext;
import com.melnelix.mule.modules.as2.common.AS2ConnectorException;
import com.melnelix.mule.modules.as2.common.MessageLogger;
import com.melnelix.mule.modules.as2.common.MicAlgorithmOptionEnum;
import com.melnelix.mule.modules.as2.messagetracker.As2Transmission;
import com.melnelix.mule.modules.as2.messagetracker.MdnContent;
import com.melnelix.mule.modules.as2.messagetracker.MessageTracker;
import com.melnelix.mule.modules.as2.tpm.As2Spec;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Header;
import javax.net.ssl.SSLContext;
import javax.resource.spi.work.Work;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.log4j.Logger;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.callback.SourceCallback;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.notification.MuleContextNotificationListener;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transport.PropertyScope;
import org.mule.config.i18n.MessageFactory;
import org.mule.context.notification.MuleContextNotification;
import org.mule.context.notification.NotificationException;
import org.mule.endpoint.EndpointURIEndpointBuilder;
import org.mule.security.oauth.processor.AbstractListeningMessageProcessor;
import org.mule.util.IOUtils;
import org.mule.util.StringUtils;

/**
 * AS2 Server facade implementation. It exposes the internal as2 library to the Mule transport.
 */
public class ServerFacade {

    private static final Logger logger = Logger.getLogger(ServerFacade.class);

    private MuleContext muleContext;

    /**
     * Assigned only by start(). It stays null before then, which is why stop() checks it.
     */
    private InboundEndpoint inboundEndpoint;
    private SourceCallback callback;

    private ServerConfig serverConfig;
    /**
     * Built in the Listener constructor and then read by every request in doAs2Process, so it
     * reflects the configuration as it stood at start().
     */
    private Agreement userDefinedAgreement;

    private ConnectorContext connectorContext;
    private MessageTracker messageTracker;

    /**
     * The global client carries async receipts whose URL does not start with "https".
     */
    private CloseableHttpAsyncClient httpAsyncClient;
    /**
     * Null when no key store path is configured or the key store fails to load. It is started
     * lazily by sendReceiptOverHttps and closed at context disposing.
     */
    private CloseableHttpAsyncClient httpsAsyncClient;

    /**
     * A single callback instance is shared by every async receipt POST over both clients.
     */
    private FutureCallback asyncReceiptReplyFutureCallback;

    /**
     * ServerFacade class constructor.
     *
     * @param callback        - source callback.
     * @param muleContext     - Mule context.
     * @param serverConfig    - Mule server configuration.
     * @throws AS2ConnectorException - thrown when exception occur
     */
    public ServerFacade(SourceCallback callback, MuleContext muleContext, ServerConfig serverConfig,
                        ConnectorContext connectorContext) throws AS2ConnectorException {
        this.muleContext = muleContext;
        this.callback = callback;
        this.serverConfig = serverConfig;
        this.connectorContext = connectorContext;

        this.messageTracker = connectorContext.getMessageTracker();
        this.httpAsyncClient = GlobalContext.getInstance().getHttpAsyncClient();
        // Throws if a key store path is set but cannot be found as a resource, so a bad path fails
        // construction rather than the first receipt.
        this.httpsAsyncClient = createHttpsClient(serverConfig);
        this.asyncReceiptReplyFutureCallback = createAsyncReceiptReplyHandler();
    }

    /**
     * Create and start internal as2 server.
     *
     * @throws AS2ConnectorException
     */
    public void start() throws AS2ConnectorException {

        // Checked first so that nothing is registered or started without a service to process
        // requests.
        if (connectorContext.getAs2Service() == null) {
            throw new AS2ConnectorException(MessageFactory.createStaticMessage("AS2Service is not set"));
        }

        // The configured reference is a registry name for a global HTTP/S endpoint builder.
        EndpointURIEndpointBuilder endpointBuilder =
                muleContext.getRegistry().lookupObject(serverConfig.getHttpEndpointRef());

        if (endpointBuilder == null)  {
            throw new AS2ConnectorException(MessageFactory.createStaticMessage("Invalid global HTTP/s endpoint reference: "
                    + serverConfig.getHttpEndpointRef() + ". Make sure the connector config is pointing to the correct global HTTP/s endpoint"));
        }

        try {
            // The callback must be an AbstractListeningMessageProcessor. Any other type fails the
            // cast and is wrapped as AS2ConnectorException by the catch below.
            FlowConstruct flowConstruct = ((AbstractListeningMessageProcessor)callback).getFlowConstruct();
            inboundEndpoint = muleContext.getEndpointFactory().getInboundEndpoint(endpointBuilder);
            inboundEndpoint.setFlowConstruct(flowConstruct);
            // Creating the Listener builds the agreement, so configuration errors surface here,
            // during start().
            inboundEndpoint.setListener(new Listener(callback));
            // Registered before the endpoint starts, so a context stop or dispose that follows
            // always reaches stop().
            setShutdownListener();

            muleContext.getRegistry().registerObject(inboundEndpoint.getName(), inboundEndpoint, ImmutableEndpoint.class);
            inboundEndpoint.start();
        }
        catch (Exception e) {
            throw new AS2ConnectorException(e);
        }
    }

    /**
     * Mule message processor set as the endpoint's listener. Each HTTP request enters through
     * process(), which either answers with the MDN directly or schedules AsyncReceiptWork and
     * answers with an empty body.
     */
    private class Listener implements MessageProcessor {

        private SourceCallback callback;

        /**
         * Background job for requests that ask for an async receipt: it processes the message and
         * POSTs the resulting MDN to the sender's URL.
         */
        private final class AsyncReceiptWork implements Work {
            private final MuleEvent event;
            private final MuleMessage requestMuleMessage;
            private final byte[] payload;

            private AsyncReceiptWork(MuleEvent event, MuleMessage requestMuleMessage, byte[] payload) {
                this.event = event;
                this.requestMuleMessage = requestMuleMessage;
                this.payload = payload;
            }

            @Override
            public void release() {
                //Not necessary
            }

            @Override
            public void run() {
                try {
                    // This header's value is the destination URL for the receipt.
                    String asyncToUrl =
                            requestMuleMessage.getInboundProperty("Receipt-Delivery-Option");
                    // The work can run after process() has already returned the empty reply, so it
                    // uses the bytes read on the request thread rather than the request stream.
                    AS2Result as2Result = processRequest(event, payload);
                    // This post is built only for logging. Each send path builds its own.
                    HttpPost httpPost = messageMdnToHttpPost(asyncToUrl, as2Result.getMDN());
                    MessageLogger.logOutgoingMessage(httpPost, "Sending AS2 async receipt to " +
                            asyncToUrl, logger);

                    if (asyncToUrl.startsWith("https")) {
                        sendReceiptOverHttps(asyncToUrl, as2Result);
                    }
                    else {
                        httpAsyncClient.execute(messageMdnToHttpPost(asyncToUrl, as2Result.getMDN()),
                                asyncReceiptReplyFutureCallback);
                    }
                }
                catch (Throwable e) {
                    // No HTTP response remains to carry a failure, so errors here are only logged.
                    logger.error("An error occurred trying to process an AS2 request", e);
                }
            }
        }

        public Listener(SourceCallback callback) throws AS2ConnectorException {
            this.callback = callback;
            userDefinedAgreement = new Agreement();
            userDefinedAgreement.from(serverConfig.getAs2From())
                    .to(serverConfig.getAs2To())
                    .setMDNSubject(serverConfig.getReceiptSubject());

            // Only these two values set the algorithms. Any other value leaves them to the
            // Agreement's own defaults.
            if (serverConfig.getPreferredMicAlgorithm().equals(MicAlgorithmOptionEnum.sha1)) {
                userDefinedAgreement.setMicAlgorithm("sha1");
                userDefinedAgreement.setFallbackMicAlgorithm("md5");
            }
            else if (serverConfig.getPreferredMicAlgorithm().equals(MicAlgorithmOptionEnum.md5)) {
                userDefinedAgreement.setMicAlgorithm("md5");
                userDefinedAgreement.setFallbackMicAlgorithm("sha1");
            }

            // Each required feature is switched on in the agreement that the AS2 service checks
            // incoming messages against.
            if (serverConfig.getRequireSenderEncrypts()) {
                userDefinedAgreement.encrypted();
            }

            if (serverConfig.getRequireSenderSigns()) {
                userDefinedAgreement.signed();
            }

            if (serverConfig.getRequireSenderCompress()) {
                userDefinedAgreement.compressed();
            }

            // A spec's MIC algorithm replaces only the primary one. For example, a preferred sha1
            // with a spec md5 gives primary md5 while the fallback stays md5 from the sha1 branch.
            if (StringUtils.isNotEmpty(serverConfig.getSpecId())) {
                As2Spec as2Spec = connectorContext.getTpmService().getAs2Spec(serverConfig.getSpecId());

                // A spec algorithm other than sha1 or md5, compared case-insensitively, keeps the
                // configured primary algorithm.
                if (StringUtils.equalsIgnoreCase(as2Spec.getMicAlgorithm(), "sha1")) {
                    userDefinedAgreement.setMicAlgorithm("sha1");
                }
                else if (StringUtils.equalsIgnoreCase(as2Spec.getMicAlgorithm(), "md5")) {
                    userDefinedAgreement.setMicAlgorithm("md5");
                }

                // These replace the values taken from serverConfig above, whatever the spec holds.
                userDefinedAgreement.from(as2Spec.getAs2From())
                        .to(as2Spec.getAs2To())
                        .setMDNSubject(as2Spec.getSubject());
            }

            // The same key store and password serve as both receiver and sender certificate
            // source.
            userDefinedAgreement.usingReceiverCertificate(serverConfig.getKeyStorePath())
                        .setReceiverPassword(serverConfig.getKeyStorePassword())
                        .usingSenderCertificate(serverConfig.getKeyStorePath())
                        .setSenderPassword(serverConfig.getKeyStorePassword());
        }

        @Override
        public MuleEvent process(MuleEvent event) throws MuleException {
            MuleMessage requestMuleMessage = event.getMessage();

            try {
                MessageLogger.logIncomingMessage(requestMuleMessage, "Received request", logger);
                MuleMessage replyMuleMessage;

                // An async request gets an empty synchronous body, and its MDN is sent later by
                // AsyncReceiptWork. A sync request gets the MDN as the HTTP reply.
                if (isAsyncReceipt(requestMuleMessage)) {
                    // The payload is read before scheduling so the worker does not depend on the
                    // request stream after this method returns.
                    byte[] payload = requestMuleMessage.getPayloadAsBytes();
                    muleContext.getWorkManager().scheduleWork(new AsyncReceiptWork(event, requestMuleMessage, payload));
                    replyMuleMessage = new DefaultMuleMessage("", muleContext);
                }
                else {
                    AS2Result as2Result =
                            processRequest(event, requestMuleMessage.getPayload(InputStream.class));
                    replyMuleMessage = messageMDNToMuleMessage(as2Result.getMDN());
                }

                MessageLogger.logOutgoingMessage(replyMuleMessage, "Sending AS2 reply", logger);
                return new DefaultMuleEvent(replyMuleMessage, event);
            }
            catch (Throwable e) {
                // Any failure, including errors from the AS2 service, becomes a MessagingException
                // on the original event.
                throw new MessagingException(event, e);
            }
        }

        /**
         * MDN (mime type "multipart/report") to MuleMessage converter method.
         *
         * @param mdnAs2Message - MDN mime part.
         * @return - MdnMuleMessage
         */
        private MuleMessage messageMDNToMuleMessage(MessageMDN mdnAs2Message) throws Exception {
            // The MDN text is only the initial payload. It is replaced below by the MDN data, or
            // by an empty string.
            MuleMessage mdnMuleMessage = new DefaultMuleMessage(mdnAs2Message.getText(), muleContext);
            Enumeration headers = mdnAs2Message.getHeaders().getAllHeaders();

            while (headers.hasMoreElements()) {
                Header header = (Header) headers.nextElement();
                // MDN headers become outbound properties so they are sent as HTTP response
                // headers.
                mdnMuleMessage.setOutboundProperty(header.getName(), header.getValue());
            }

            if (mdnAs2Message.getData() != null) {
                byte content[] = IOUtils.toByteArray(mdnAs2Message.getData().getInputStream());
                // Set from the actual byte count; for example, a 512-byte MDN body gives "512".
                mdnMuleMessage.setOutboundProperty("Content-Length", Integer.toString(content.length));
                mdnMuleMessage.setPayload(content);
            }
            else {
                mdnMuleMessage.setPayload("");
            }

            return mdnMuleMessage;
        }

        /**
         * Runs the AS2 processing for the request and, on success, hands the message to the flow.
         *
         * @return - AS2 result.
         */
        private AS2Result processRequest(MuleEvent requestMuleEvent,Object payload)
                                            throws Exception {
            MuleMessage requestMuleMessage = requestMuleEvent.getMessage();
            // The case-insensitive map lets the service find headers such as "AS2-From" whatever
            // case the sender used. Missing http.headers yields an empty map.
            Map<String, Serializable> headers = new CaseInsensitiveMap();
            headers.putAll(requestMuleMessage.getInboundProperty("http.headers",  new HashMap()));
            AS2Result as2Result = doAs2Process(headers, payload);
            Message as2Message = as2Result.getMDN().getMessage();

            // Only successful results reach the flow and the tracker. A failed result still
            // returns its MDN, which reports the failure to the sender.
            if (as2Result.isSuccess()) {
                doMuleProcess(as2Result, as2Message, requestMuleEvent, requestMuleMessage);
            }

            return as2Result;
        }

        private void doMuleProcess(AS2Result as2Result, Message as2Message, MuleEvent requestMuleEvent,
                                   MuleMessage requestMuleMessage) throws Exception {
            // The AS2 output data becomes the payload, and the request message is passed as the
            // previous message. muleMessageToAs2Transmission later reads AS2-From, AS2-To,
            // Message-ID and Receipt-Delivery-Option as inbound properties from it.
            MuleMessage inboundMuleMessage = new DefaultMuleMessage(as2Message.getData().getInputStream(),
                    requestMuleMessage, muleContext);
            if (as2Message.getContentDisposition() != null) {
                inboundMuleMessage.setProperty("Content-Disposition",
                        as2Message.getContentDisposition(), PropertyScope.INBOUND);
            }

            // Recorded before the flow runs, so a tracker or storage failure stops the message
            // from reaching the flow.
            recordAs2Transmission(as2Result, inboundMuleMessage);
            callback.processEvent(new DefaultMuleEvent(inboundMuleMessage, requestMuleEvent, false));
        }

        private void recordAs2Transmission(AS2Result as2Result, MuleMessage muleMessage) throws Exception {
            // The payload bytes go to file storage, and the returned URL is kept on the
            // transmission record.
            String fileUrl = connectorContext.getFileStorageService().store(muleMessage.getPayloadAsBytes());
            As2Transmission as2Transmission = muleMessageToAs2Transmission(muleMessage);
            as2Transmission.setFileUrl(fileUrl);

            // The MDN body and content type are stored only when the MDN has data.
            if (as2Result.getMDN().getData() != null) {
                MdnContent mdnContent = new MdnContent();
                mdnContent.setContent(IOUtils.toByteArray(as2Result.getMDN().getData().getInputStream()));
                mdnContent.setContentType(as2Result.getMDN().getHeader("Content-Type"));
                as2Transmission.setMdnContent(mdnContent);
            }

            messageTracker.create(as2Transmission);
        }

        private As2Transmission muleMessageToAs2Transmission(MuleMessage muleMessage) throws Exception {
            As2Transmission as2Transmission = new As2Transmission();
            as2Transmission.setMdnStatus(1);

            if (muleMessage.getInboundProperty("Content-Type") != null) {
                as2Transmission.setContentType(muleMessage.getInboundProperty("Content-Type").toString());
            }

            if (muleMessage.getInboundProperty("AS2-From") != null) {
                as2Transmission.setAs2From(muleMessage.getInboundProperty("AS2-From").toString());
            }

            if (muleMessage.getInboundProperty("AS2-To") != null) {
                as2Transmission.setAs2To(muleMessage.getInboundProperty("AS2-To").toString());
            }

            as2Transmission.setTransmissionStatus(0);

            // Marked async by the same header test used to choose the async branch in process().
            if (isAsyncReceipt(muleMessage)) {
                as2Transmission.setIsMDNAsync(true);
            }

            // Uses Date.toString(), so the text is in the JVM's default time zone.
            as2Transmission.setMessageDateTime(new Date().toString());

            if (muleMessage.getInboundProperty("Message-ID") != null) {
                as2Transmission.setAs2MessageId(muleMessage.getInboundProperty("Message-ID").toString());
            }

            return as2Transmission;
        }

        private boolean isAsyncReceipt(MuleMessage message) {
            // The mere presence of the header makes the receipt async. Its value is not checked
            // here.
            return message.getInboundProperty("Receipt-Delivery-Option") != null;
        }

        /**
         * Perform an AS2 process using the internal library.
         *
         * @return - AS2 result.
         * @throws Exception
         */
        private AS2Result doAs2Process(Map<String, Serializable> httpHeaders, Object payload)
                                        throws Exception {
            // Receiver and sender entries both come from the one configured key store.
            SecurityInfo info = new SecurityInfo(serverConfig.getKeyStorePath(), serverConfig.getKeyStorePassword(),
                    serverConfig.getKeyStorePath(), serverConfig.getKeyStorePassword());
            // These agreement values travel to the AS2 service as pseudo-headers. Because the map
            // is case-insensitive, they overwrite any incoming header of the same name in any
            // case.
            httpHeaders.put("disposition-notification-subject", userDefinedAgreement.getMDNSubject());
            httpHeaders.put("custom-mic-algorithm", userDefinedAgreement.getMicAlgorithm());
            return connectorContext.
                    getAs2Service().process(httpHeaders, payload, info, userDefinedAgreement);
        }
    }

    /**
     * AS2 Connector stop method.
     *
     * @throws AS2ConnectorException
     */
    private void stop() throws AS2ConnectorException {
        // Calling this before start() does nothing.
        if (inboundEndpoint != null) {
            try {
                inboundEndpoint.stop();
            }
            catch (Exception e) {
                throw new AS2ConnectorException(e);
            }
        }
    }

    private HttpPost messageMdnToHttpPost(String destination, MessageMDN mdnAs2Message)
            throws Exception {
        HttpPost httpPost = new HttpPost(destination);
        HttpEntity httpEntity;

        // An MDN without data is sent with an empty body.
        if (mdnAs2Message.getData() != null) {
            httpEntity = new ByteArrayEntity(IOUtils.toByteArray(mdnAs2Message.getData().getInputStream()));
        }
        else {
            httpEntity = new StringEntity("");
        }

        httpPost.setEntity(httpEntity);
        Enumeration headers = mdnAs2Message.getHeaders().getAllHeaders();

        while (headers.hasMoreElements()) {
            Header header = (Header) headers.nextElement();
            // setHeader replaces an existing header of the same name, so a repeated MDN header
            // keeps only its last value.
            httpPost.setHeader(header.getName(), header.getValue());
        }

        return httpPost;
    }

    private CloseableHttpAsyncClient createHttpsClient(ServerConfig serverConfig)
            throws AS2ConnectorException {

        try {
            // Without a key store there is no HTTPS client, and HTTPS receipts are then only
            // logged as unsent.
            if (serverConfig.getKeyStorePath() == null) {
                return null;
            }

            // The configured key store is loaded as the trust store. Certificates it contains are
            // what the receipt connection will trust.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream keyStoreInputStream = IOUtils.getResourceAsStream(serverConfig.getKeyStorePath(),
                    getClass(), true, false);

            // A missing resource is an error. A store that is found but unreadable only disables
            // HTTPS receipts (see loadTrustStore).
            if (keyStoreInputStream == null) {
                throw new AS2ConnectorException(new FileNotFoundException("Key store not found"));
            }

            if (! loadTrustStore(serverConfig, trustStore, keyStoreInputStream)) {
                return null;
            }

            SSLContext sslcontext = SSLContexts.custom().loadTrustMaterial(trustStore).build();
            SSLIOSessionStrategy sslSessionStrategy =
                    new SSLIOSessionStrategy(sslcontext, new String[]{"TLSv1.2", "TLSv1.1", "TLSv1"}, null,
                            SSLIOSessionStrategy.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            return HttpAsyncClients.custom().setSSLStrategy(sslSessionStrategy).build();
        }
        catch (Exception e) {
            throw new AS2ConnectorException(e);
        }
    }

    private boolean loadTrustStore(ServerConfig serverConfig, KeyStore trustStore,
                                   InputStream keyStoreInputStream)

            throws NoSuchAlgorithmException, CertificateException, IOException {
        boolean loaded = true;

        try {
            // An IOException, such as a wrong password or an unsupported store format, is
            // downgraded to a warning and a false result. Other exceptions propagate to
            // createHttpsClient, which wraps them.
            trustStore.load(keyStoreInputStream, serverConfig.getKeyStorePassword().toCharArray());
        }
        catch (IOException e) {
            logger.warn("Exception occurred while trying to load the key store for receiving async" +
                    " receipts over HTTPs. Make sure you are using a JKS key store.", e);
            loaded = false;
        }
        finally {
            // The stream is closed in every case, including failure.
            keyStoreInputStream.close();
        }

        return loaded;
    }

    /**
     * Handles the partner's reply to an async receipt. It only logs, so a rejected receipt does
     * not change the tracked transmission.
     */
    private FutureCallback<HttpResponse> createAsyncReceiptReplyHandler() {
        return new FutureCallback<HttpResponse>() {
            @Override public void completed(HttpResponse httpResponse) {
                try {
                    MessageLogger.logIncomingMessage(httpResponse, "Received reply", logger);
                }
                catch (Exception ex) {
                    logger.error("An error occurred while logging the reply", ex);
                }
                finally {
                    try {
                        // Closing the content stream releases the response, even when logging
                        // failed.
                        httpResponse.getEntity().getContent().close();
                    }
                    catch (IOException e) {
                        logger.error("An error occurred while closing HTTP stream", e);
                    }
                }
            }
            @Override public void failed(Exception ex) {
                logger.error("An error occurred while sending the async receipt", ex);
            }
            @Override public void cancelled() {};
        };
    }

    private void sendReceiptOverHttps(String asyncToUrl, AS2Result as2Result) throws Exception {
        if (httpsAsyncClient != null) {
            // The client starts on the first HTTPS receipt rather than at construction.
            if (! httpsAsyncClient.isRunning()) {
                httpsAsyncClient.start();
            }

            httpsAsyncClient.execute(messageMdnToHttpPost(asyncToUrl, as2Result.getMDN()),
                    asyncReceiptReplyFutureCallback);
        }
        else {
            // The receipt is dropped at this point.
            logger.error("No key store is set so the receipt will NOT be sent over HTTPs");
        }
    }

    private void setShutdownListener() throws AS2ConnectorException {
        try {
            muleContext.registerListener(new ShutdownListener());
        }
        catch (NotificationException e) {
            throw new AS2ConnectorException(e);
        }
    }

    private final class ShutdownListener implements MuleContextNotificationListener {
        @Override public void onNotification(ServerNotification notification) {
            try {
                // Stopping and disposing both stop the endpoint, so a context that goes through
                // both calls stop() twice.
                if (notification.getAction() == MuleContextNotification.CONTEXT_STOPPING
                        || notification.getAction() == MuleContextNotification.CONTEXT_DISPOSING) {
                    stop();
                }
                // The HTTPS client for receipts cannot start again once closed, so it is released at disposing
                if (notification.getAction() == MuleContextNotification.CONTEXT_DISPOSING && httpsAsyncClient != null) {
                    httpsAsyncClient.close();
                }
            }
            catch (AS2ConnectorException | IOException e) {
                logger.error("An error occurred while stopping the connector", e);
            }
        }
    }
}
