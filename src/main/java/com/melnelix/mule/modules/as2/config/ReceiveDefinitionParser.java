/*
 * Turns a receive element of the as2 connector's XML configuration into a Spring bean definition
 * for ReceiveMessageSource. parse first gets a builder from getBeanDefinitionBuilder, which turns
 * a class-loading failure into a configuration parsing error. It then fixes the constructor
 * argument and scope and copies the element's attributes onto bean properties. Finally it passes
 * the finished definition to the inherited attachSourceDefinition.
 */
package com.melnelix.mule.modules.as2.config;

import com.melnelix.mule.modules.as2.sources.ReceiveMessageSource;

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

public class ReceiveDefinitionParser extends AbstractDevkitBasedDefinitionParser {
	private static Logger logger = LoggerFactory.getLogger(ReceiveDefinitionParser.class);
	/**
	 * ReceiveMessageSource is loaded inside this try, so a NoClassDefFoundError for that class or
	 * one it depends on is caught here and reported as a parsing problem instead of escaping as an
	 * Error.
	 */
	private BeanDefinitionBuilder getBeanDefinitionBuilder(ParserContext parserContext) {
		try {
			return BeanDefinitionBuilder.rootBeanDefinition(ReceiveMessageSource.class.getName());
		} catch(NoClassDefFoundError e) {
			// Stays empty if the manifest cannot be read, so the message then ends with "in mule "
			// and no version.
			String muleVersion = "";
			try {
				muleVersion = MuleManifest.getProductVersion();
			} catch(Exception ex) {
				logger.error("Problem while reading mule version");
			}
			logger.error("Cannot launch the mule app, the @Source [receive] within the connector [as2] " +
					"is not supported in mule " + muleVersion);
			
			// The location points at the configuration resource being read, and the original error
			// is kept as the cause, so the trace still shows which class failed to load.
			throw new BeanDefinitionParsingException(
					new Problem(
							"Cannot launch the mule app, the @Source [receive] within the connector [as2] " +
							"is not supported in mule " + muleVersion,
							new Location(parserContext.getReaderContext().getResource()),
							null,
							e));
		}
	}
	
	@Override
	public BeanDefinition parse(Element element, ParserContext parserContext) {
		BeanDefinitionBuilder beanDefinitionBuilder = this.getBeanDefinitionBuilder(parserContext);
		beanDefinitionBuilder.addConstructorArgValue("receive");
		// Prototype scope makes Spring create a new source instance for each request for this
		// definition rather than sharing one.
		beanDefinitionBuilder.setScope("prototype");
		parseConfigRef(element, beanDefinitionBuilder);
		// Each call names the XML attribute and then the bean property; in this parser the two
		// names are always the same.
		parseProperty(beanDefinitionBuilder, element, "receiptSubject", "receiptSubject");
		parseProperty(beanDefinitionBuilder, element, "requireSenderCompress", "requireSenderCompress");
		parseProperty(beanDefinitionBuilder, element, "requireSenderAs2From", "requireSenderAs2From");
		parseProperty(beanDefinitionBuilder, element, "requireSenderAs2To", "requireSenderAs2To");
		parseProperty(beanDefinitionBuilder, element, "keyStorePath", "keyStorePath");
		parseProperty(beanDefinitionBuilder, element, "keyStorePassword", "keyStorePassword");
		parseProperty(beanDefinitionBuilder, element, "requireSenderSigns", "requireSenderSigns");
		parseProperty(beanDefinitionBuilder, element, "requireSenderEncrypts", "requireSenderEncrypts");
		parseProperty(beanDefinitionBuilder, element, "preferredMicAlgorithm", "preferredMicAlgorithm");
		

		BeanDefinition beanDefinition = beanDefinitionBuilder.getBeanDefinition();
		// These two inherited steps run on the fully populated definition, after every property
		// has been added.
		setNoRecurseOnDefinition(beanDefinition);
		attachSourceDefinition(parserContext, beanDefinition);
		return beanDefinition;
	}
}
