/*
 * Turns a send element of the as2 connector's XML configuration into a Spring bean definition for
 * SendMessageProcessor. It follows the same steps as the receive parser: getBeanDefinitionBuilder
 * loads the processor class or fails with a parsing error that names the Mule version. parse then
 * sets the constructor argument "send" and prototype scope, links the config reference, and copies
 * the send options, such as the AS2 headers, key store settings, signing and encryption flags and
 * receipt options. The finished definition is attached to the parser context as a message
 * processor.
 */
package com.melnelix.mule.modules.as2.config;

import com.melnelix.mule.modules.as2.processors.SendMessageProcessor;

import org.mule.config.MuleManifest;
import org.mule.security.oauth.config.AbstractDevkitBasedDefinitionParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.parsing.BeanDefinitionParsingException;
import org.springframework.beans.factory.parsing.Location;
import org.springframework.beans.factory.parsing.Problem;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class SendDefinitionParser extends AbstractDevkitBasedDefinitionParser {
	private static Logger logger = LoggerFactory.getLogger(SendDefinitionParser.class);
	/**
	 * The processor class is loaded inside this try, so a NoClassDefFoundError for it or a class
	 * it depends on becomes a BeanDefinitionParsingException instead of an uncaught Error.
	 */
	private BeanDefinitionBuilder getBeanDefinitionBuilder(ParserContext parserContext) {
		try {
			return BeanDefinitionBuilder.rootBeanDefinition(SendMessageProcessor.class.getName());
		} catch(NoClassDefFoundError e) {
			// Stays empty if the manifest lookup throws, so the version is then missing from the
			// message.
			String muleVersion = "";
			try {
				muleVersion = MuleManifest.getProductVersion();
			} catch(Exception ex) {
				logger.error("Problem while reading mule version");
			}
			logger.error("Cannot launch the mule app, the @Processor [send] within the connector [as2] " +
					"is not supported in mule " + muleVersion);
			
			// The Problem points at the resource being parsed and keeps the NoClassDefFoundError
			// as its cause.
			throw new BeanDefinitionParsingException(
					new Problem(
							"Cannot launch the mule app, the @Processor [send] within the connector [as2] " +
							"is not supported in mule " + muleVersion,
							new Location(parserContext.getReaderContext().getResource()),
							null,
							e));
		}
	}
	
	@Override
	public BeanDefinition parse(Element element, ParserContext parserContext) {
		BeanDefinitionBuilder beanDefinitionBuilder = this.getBeanDefinitionBuilder(parserContext);
		// The fixed string "send" is the processor's first constructor argument, matching the
		// element this parser handles.
		beanDefinitionBuilder.addConstructorArgValue("send");
		// Prototype scope gives each request for this definition its own processor instance.
		beanDefinitionBuilder.setScope("prototype");
		// Links the processor to the connector configuration referenced by the element, before the
		// per-operation attributes are copied.
		parseConfigRef(element, beanDefinitionBuilder);
		// Each call names the XML attribute and then the bean property; every pair below uses the
		// same name on both sides.
		parseProperty(beanDefinitionBuilder, element, "subject", "subject");
		parseProperty(beanDefinitionBuilder, element, "contentType", "contentType");
		parseProperty(beanDefinitionBuilder, element, "contentTransferEncoding", "contentTransferEncoding");
		parseProperty(beanDefinitionBuilder, element, "filename", "filename");
		parseProperty(beanDefinitionBuilder, element, "receiptTimeout", "receiptTimeout");
		parseProperty(beanDefinitionBuilder, element, "compress", "compress");
		parseProperty(beanDefinitionBuilder, element, "as2From", "as2From");
		parseProperty(beanDefinitionBuilder, element, "as2To", "as2To");
		parseProperty(beanDefinitionBuilder, element, "keyStorePath", "keyStorePath");
		parseProperty(beanDefinitionBuilder, element, "keyStorePassword", "keyStorePassword");
		parseProperty(beanDefinitionBuilder, element, "receiptVerificationCertificateKeyStoreEntryAlias", "receiptVerificationCertificateKeyStoreEntryAlias");
		parseProperty(beanDefinitionBuilder, element, "asyncReceiptTlsCertificateKeyStoreEntryAlias", "asyncReceiptTlsCertificateKeyStoreEntryAlias");
		parseProperty(beanDefinitionBuilder, element, "requestReceipt", "requestReceipt");
		parseProperty(beanDefinitionBuilder, element, "sign", "sign");
		parseProperty(beanDefinitionBuilder, element, "encrypt", "encrypt");
		parseProperty(beanDefinitionBuilder, element, "requireSignedReceipt", "requireSignedReceipt");
		parseProperty(beanDefinitionBuilder, element, "requireMicAlgorithm", "requireMicAlgorithm");
		parseProperty(beanDefinitionBuilder, element, "micAlgorithm", "micAlgorithm");
		parseProperty(beanDefinitionBuilder, element, "fallbackMicAlgorithm", "fallbackMicAlgorithm");
		parseProperty(beanDefinitionBuilder, element, "receiptDeliveryOption", "receiptDeliveryOption");
		// The definition is taken only after every property has been added, then the inherited
		// no-recurse and attach steps run on it.
		BeanDefinition beanDefinition = beanDefinitionBuilder.getBeanDefinition();
		setNoRecurseOnDefinition(beanDefinition);
		attachProcessorDefinition(parserContext, beanDefinition);
		return beanDefinition;
	}
}
