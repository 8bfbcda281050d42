package com.melnelix.mule.modules.as2.adapters;

import com.melnelix.mule.modules.as2.AS2Connector;

import org.mule.api.devkit.capability.Capabilities;
import org.mule.api.devkit.capability.ModuleCapability;

/**
 * Declares what the connector can do: it takes part in Mule's lifecycle, nothing more.
 */
public class AS2ConnectorCapabilitiesAdapter extends AS2Connector implements Capabilities {

    /**
    *
    * Returns true only for the lifecycle capability.
    */
    @Override
    public boolean isCapableOf(ModuleCapability capability) {
        return capability == ModuleCapability.LIFECYCLE_CAPABLE;
    }

}
