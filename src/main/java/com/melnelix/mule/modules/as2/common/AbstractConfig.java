/*
 * Holds the settings that both sides share: the two AS2 party names, where the key store is and
 * how to open it, and which HTTP endpoint to use. All are plain properties, null until set, with
 * no checks.
 */
package com.melnelix.mule.modules.as2.common;

/**
 * Settings shared by the client and the server side.
 */
public abstract class AbstractConfig {

    private String as2From;
    private String as2To;
    /**
     * The key store location and its password are kept side by side; the password is held as a
     * plain String.
     */
    private String keyStorePath;
    private String keyStorePassword;
    private String httpEndpointRef;

    public String getAs2From() {
        return as2From;
    }

    public void setAs2From(String as2From) {
        this.as2From = as2From;
    }

    public String getAs2To() {
        return as2To;
    }

    public void setAs2To(String as2To) {
        this.as2To = as2To;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getHttpEndpointRef() {
        return httpEndpointRef;
    }

    public void setHttpEndpointRef(String httpEndpointRef) {
        this.httpEndpointRef = httpEndpointRef;
    }
}
