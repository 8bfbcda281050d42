package com.melnelix.mule.modules.as2.adapters;

import com.melnelix.mule.modules.as2.common.AS2ConnectorException;

import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;

/**
 * Brings the connector into Mule's lifecycle: initialising it runs its @PostConstruct method once.
 */
public class AS2ConnectorLifecycleAdapter extends AS2ConnectorMetadataAdapater implements Initialisable {

    private boolean initialised;

    @Override
    public synchronized void initialise() throws InitialisationException {
        if (initialised) {
            return;
        }
        try {
            onPostConstruct();
        } catch (AS2ConnectorException e) {
            throw new InitialisationException(e, this);
        }
        initialised = true;
    }

}
