/*
 * Integration tests use these helpers to start a Mule context from XML, push a payload through a
 * named flow, look up a connector bean, and turn a send's HTTP response into an MDN. Run and
 * connector look objects up in the context's registry, so start must come first.
 */
package com.melnelix.mule.modules.as2;

import com.melnelix.common.message.MessageMDN;
import com.melnelix.service.AS2ServiceImpl;

import java.io.Serializable;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.transport.PropertyScope;
import org.mule.config.spring.SpringXmlConfigurationBuilder;
import org.mule.construct.Flow;
import org.mule.context.DefaultMuleContextFactory;

/**
 * Test helpers: Mule applications started in-process from XML, and their flows called directly.
 */
public final class MuleApps {

    private MuleApps() {
    }

    public static int freePort() throws Exception {
        // Binding port 0 lets the operating system pick an unused port. The socket closes on
        // return, so a test's endpoint can bind that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static MuleContext start(String config) throws Exception {
        MuleContext context = new DefaultMuleContextFactory().createMuleContext(new SpringXmlConfigurationBuilder(config));
        // The context is started before return, so its flows and endpoints are live for the test.
        context.start();
        return context;
    }

    /**
     * Runs the flow with the payload; the properties become the message's outbound properties.
     */
    public static MuleEvent run(MuleContext context, String flowName, Object payload, Map<String, Object> properties) throws Exception {
        Flow flow = (Flow) context.getRegistry().lookupFlowConstruct(flowName);
        DefaultMuleMessage message = new DefaultMuleMessage(payload, context);
        message.addProperties(properties, PropertyScope.OUTBOUND);
        // REQUEST_RESPONSE makes the flow hand its result event back to the caller.
        return flow.process(new DefaultMuleEvent(message, MessageExchangePattern.REQUEST_RESPONSE, flow));
    }

    public static AS2Connector connector(MuleContext context, String name) {
        return (AS2Connector) context.getRegistry().lookupObject(name);
    }

    /**
     * The receipt that a send returned, read as the library reads MDNs.
     */
    public static MessageMDN receipt(MuleEvent receiptEvent) throws Exception {
        // createMDN takes a map of Serializable headers, so the inbound http.headers property is
        // copied into a new one.
        Map<String, Serializable> headers = new HashMap<String, Serializable>(
                (Map<String, Serializable>) receiptEvent.getMessage().getInboundProperty("http.headers"));
        return new AS2ServiceImpl().createMDN(headers, receiptEvent.getMessage().getPayloadAsBytes());
    }
}
