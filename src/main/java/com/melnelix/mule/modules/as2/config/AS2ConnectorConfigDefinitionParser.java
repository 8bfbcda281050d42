/*
 * Turns a config element into one singleton bean definition for the licence-checking connector.
 * The element's name is read first. Four attributes are then copied into bean properties of the
 * same names. Finally the definition is returned to Spring.
 */
package com.melnelix.mule.modules.as2.config;

import com.melnelix.mule.modules.as2.adapters.AS2ConnectorLicenseChecker;

import org.mule.security.oauth.config.AbstractDevkitBasedDefinitionParser;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Spring parser for the config element. Its bean is the connector behind the licence check,
 * named by the element's name attribute.
 */
public class AS2ConnectorConfigDefinitionParser extends AbstractDevkitBasedDefinitionParser {

	@Override
	public BeanDefinition parse(Element element, ParserContext parserContext) {
		parseConfigName(element);
		BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.rootBeanDefinition(AS2ConnectorLicenseChecker.class.getName());
		// Singleton scope makes every reference to this config share one connector instance, so
		// all its operations use the same settings.
		beanDefinitionBuilder.setScope(BeanDefinition.SCOPE_SINGLETON);
		// Each call copies one attribute into the bean property named by the last argument; here
		// both names are the same.
		parseProperty(beanDefinitionBuilder, element, "httpEndpointRef", "httpEndpointRef");
		parseProperty(beanDefinitionBuilder, element, "messageTrackerAddress", "messageTrackerAddress");
		parseProperty(beanDefinitionBuilder, element, "fileStorageType", "fileStorageType");
		parseProperty(beanDefinitionBuilder, element, "tpmServiceAddress", "tpmServiceAddress");
		BeanDefinition beanDefinition = beanDefinitionBuilder.getBeanDefinition();
		setNoRecurseOnDefinition(beanDefinition);
		return beanDefinition;
	}
}
