package com.melnelix.mule.modules.as2.adapters;

import org.mule.api.MetadataAware;

/**
 * Every identifier here is a fixed literal. A new release means editing these returns by hand.
 */
public class AS2ConnectorMetadataAdapater extends AS2ConnectorCapabilitiesAdapter implements MetadataAware {

    /**
    *
    * Return the Module Name
    */
    @Override
    public String getModuleName() {
        return "AS2";
    }

    /**
    *
    * Return the Module Version
    */
    @Override
    public String getModuleVersion() {
        return "1.0.0";
    }

    /**
    *
    * Return the DevKit Version used to generate the code
    */
    @Override
    public String getDevkitVersion() {
        return "3.5.3";
    }

    /**
    *
    * Return the DevKit build identifier
    */
    @Override
    public String getDevkitBuild() {
        return "UNNAMED.2049.ec39f2b";
    }

    public String getMinMuleVersion() {
        return "3.5";
    }

}
