/*
 * Stand-in for the gateway's security service, which no registry serves. It keeps configuration values
 * encrypted with AES under a key that it generates once and keeps in its bundle's data area.
 */
package com.ge.dspmicro.security.admin.stub;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts and decrypts configuration values; an encrypted value starts with a marker.
 */
@Component(provide = ISecurityUtils.class)
public class SecurityUtilsStub implements ISecurityUtils {

    private static Logger _logger = LoggerFactory.getLogger(SecurityUtilsStub.class);

    private static final String MARKER = "{aes}";
    private static final int IV_LENGTH = 12;

    private final SecureRandom random = new SecureRandom();
    private ConfigurationAdmin configurationAdmin;
    private SecretKey secretKey;

    /**
     * @param configAdmin the configuration admin
     */
    @Reference
    public void setConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configurationAdmin = configAdmin;
    }

    /**
     * Reads the key from the bundle's data area, generating it on the first start.
     *
     * @param ctx the component context
     * @throws IOException when the key cannot be read or written
     * @throws GeneralSecurityException when no AES key can be generated
     */
    @Activate
    public void activate(ComponentContext ctx) throws IOException, GeneralSecurityException {
        File keyFile = ctx.getBundleContext().getDataFile("aes.key");
        if (!keyFile.exists()) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            Files.write(keyFile.toPath(), generator.generateKey().getEncoded());
        }
        secretKey = new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES");
    }

    @Override
    public void encryptConfigProperty(String pid, String key) {
        try {
            Configuration config = find(pid);
            Dictionary<String, Object> properties = config.getProperties();
            if (encryptConfigPropertyWithStatus(properties, pid, key)) {
                config.update(properties);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean encryptConfigPropertyWithStatus(Dictionary<String, Object> properties, String pid, String key) {
        Object value = properties.get(key);
        if (!(value instanceof String) || ((String) value).startsWith(MARKER)) {
            return false;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(((String) value).getBytes(StandardCharsets.UTF_8));
            byte[] stored = ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
            properties.put(key, MARKER + Base64.getEncoder().encodeToString(stored));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        _logger.info("Encrypted " + key + " of the configuration " + pid);
        return true;
    }

    @Override
    public char[] getDecryptedConfigProperty(String pid, String key) {
        try {
            Configuration config = find(pid);
            Dictionary<String, Object> properties = (config == null) ? null : config.getProperties();
            Object value = (properties == null) ? null : properties.get(key);
            if (!(value instanceof String) || !((String) value).startsWith(MARKER)) {
                return null;
            }
            byte[] stored = Base64.getDecoder().decode(((String) value).substring(MARKER.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, stored, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8).toCharArray();
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Dictionary<String, Object> cloneConfigurationsProperties(Dictionary<String, Object> properties) {
        Dictionary<String, Object> copy = new Hashtable<>();
        for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
            String key = keys.nextElement();
            copy.put(key, properties.get(key));
        }
        return copy;
    }

    @Override
    public void bindConfigurationToBundle(String pid, String location) {
        try {
            find(pid).setBundleLocation(location);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lists the configuration without binding it to this bundle, as getConfiguration(pid) would.
     */
    private Configuration find(String pid) throws IOException {
        try {
            Configuration[] configs = configurationAdmin.listConfigurations("(service.pid=" + pid + ")");
            return configs == null ? null : configs[0];
        } catch (InvalidSyntaxException e) {
            throw new IOException(e);
        }
    }
}
