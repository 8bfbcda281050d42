/*
 * Supplies a process template that runs every callback directly on this adapter instance, ignoring
 * the processor, event, filter and message it is given.
 */
package com.melnelix.mule.modules.as2.adapters;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.filter.Filter;
import org.mule.security.oauth.callback.ProcessCallback;

public class AS2ConnectorProcessAdapter extends AS2ConnectorLifecycleAdapter implements ProcessAdapter<AS2ConnectorCapabilitiesAdapter>  {

    public <P> ProcessTemplate<P, AS2ConnectorCapabilitiesAdapter> getProcessTemplate() {
        // Captured as a final local so the anonymous template can pass this same instance to each
        // callback.
        final AS2ConnectorCapabilitiesAdapter object = this;
        // The template is built for Object results, then cast to the result type P that the caller
        // requests.
        return (ProcessTemplate<P, AS2ConnectorCapabilitiesAdapter>) new ProcessTemplate<Object, AS2ConnectorCapabilitiesAdapter>() {
            @Override
            public Object execute(ProcessCallback<Object, AS2ConnectorCapabilitiesAdapter> processCallback, MessageProcessor messageProcessor, MuleEvent event) throws Exception {
                return processCallback.process(object);
            }

			public Object execute(ProcessCallback<Object, AS2ConnectorCapabilitiesAdapter> processCallback, Filter filter,
					MuleMessage message) throws Exception {
                return processCallback.process(object);
			}


        };
    }
}
