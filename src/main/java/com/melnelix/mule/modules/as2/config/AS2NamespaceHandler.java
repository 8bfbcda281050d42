package com.melnelix.mule.modules.as2.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * Registers the parsers of the as2 namespace: config, send and receive.
 */
public class AS2NamespaceHandler extends NamespaceHandlerSupport {

	@Override
	public void init() {
		registerBeanDefinitionParser("config", new AS2ConnectorConfigDefinitionParser());
		registerBeanDefinitionParser("send", new SendDefinitionParser());
		registerBeanDefinitionParser("receive", new ReceiveDefinitionParser());
	}
}
