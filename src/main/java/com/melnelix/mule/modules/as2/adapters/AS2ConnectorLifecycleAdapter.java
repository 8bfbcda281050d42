package com.melnelix.mule.modules.as2.adapters;

import com.melnelix.mule.modules.as2.common.AS2ConnectorException;

import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;

/**
 * Brings the connector into Mule's lifecycle: initialising it runs its @PostConstruct method once.
 */
public class AS2ConnectorLifecycleAdapter extends AS2ConnectorMetadataAdapater implements Initialisable {

    private boolean postConstructed;

    @Override
    public void initialise() throws InitialisationException {
        try {
            onPostConstruct();
        } catch (AS2ConnectorException e) {
            throw new InitialisationException(e, this);
        }
    }

    /**
     * Mule's initialise phase also calls @PostConstruct methods itself, right after initialise();
     * the second call does nothing.
     */
    @Override
    public synchronized void onPostConstruct() throws AS2ConnectorException {
        if (!postConstructed) {
            super.onPostConstruct();
            postConstructed = true;
        }
    }

}
