/*
 * Accepts the MuleContext through Mule's context-aware callback so this connector adapter receives
 * it.
 */
package com.melnelix.mule.modules.as2.adapters;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;

public class AS2ConnectorInjectionAdapter extends AS2ConnectorProcessAdapter implements MuleContextAware {

    
    /**
    *
    * Set the provided Mule context.
    */
    @Override
    public void setMuleContext(final MuleContext context) {
        // Hands the context straight to the inherited setter and does nothing else.
        super.setMuleContext(context);
    }
    
}
