/*
 * Stand-in for the gateway's security API, which no registry serves: only the members that the
 * store-and-forward service calls.
 */
package com.ge.dspmicro.security.admin.api;

import java.util.Dictionary;

/**
 * Keeps configuration values encrypted.
 */
public interface ISecurityUtils {

    /**
     * Encrypts the plain value of a key in a stored configuration and updates that configuration.
     *
     * @param pid the configuration's service.pid
     * @param key the key whose value is encrypted
     */
    void encryptConfigProperty(String pid, String key);

    /**
     * Encrypts the plain value of a key in the given properties.
     *
     * @param properties the properties, changed in place
     * @param pid the configuration's service.pid
     * @param key the key whose value is encrypted
     * @return whether the value was encrypted
     */
    boolean encryptConfigPropertyWithStatus(Dictionary<String, Object> properties, String pid, String key);

    /**
     * Decrypts the value of a key in a stored configuration.
     *
     * @param pid the configuration's service.pid
     * @param key the key
     * @return the decrypted value, or null when the value is absent or not encrypted
     */
    char[] getDecryptedConfigProperty(String pid, String key);

    /**
     * @param properties the properties to copy
     * @return a copy of the properties
     */
    Dictionary<String, Object> cloneConfigurationsProperties(Dictionary<String, Object> properties);

    /**
     * Binds a configuration to a bundle location.
     *
     * @param pid the configuration's service.pid
     * @param location the bundle location
     */
    void bindConfigurationToBundle(String pid, String location);
}
