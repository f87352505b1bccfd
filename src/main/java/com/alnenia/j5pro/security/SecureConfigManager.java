package com.alnenia.j5pro.security;

import android.util.Log;

import com.alnenia.j5pro.profile.Profile;

import org.json.JSONObject;

/**
 * Secure Configuration Manager for MANGO4G
 * Handles encryption and decryption of MANGO4G server configuration
 */
public class SecureConfigManager {
    private static final String TAG = "SecureConfigManager";
    
    // MANGO4G encrypted configuration, as produced by encryptConfiguration()
    private static final String ENCRYPTED_MANGO4G_CONFIG = "";
    
    /**
     * Get default MANGO4G configuration
     * Loads encrypted configuration and decrypts it at runtime
     * 
     * @return Profile object with MANGO4G configuration, or null if error
     */
    public static Profile getDefaultMango4gConfig() {
        try {
            // Decrypt the configuration
            String decrypted = ConfigEncryption.decrypt(ENCRYPTED_MANGO4G_CONFIG);
            JSONObject json = new JSONObject(decrypted);
            
            // Extract configuration values
            String id = json.getString("");
            String name = json.getString("name");
            String sshServer = json.getString("sshServer");
            String proxyServer = json.optString("proxyServer", "");
            String sni = json.optString("", "");
            String payload = json.getString("payload");
            String credentials = json.getString("userPass");
            String connectionMode = json.getString("connectionMode");
            boolean httpDirect = json.getBoolean("httpDirect");
            boolean payloadAfterTls = json.getBoolean("payloadAfterTls");
            boolean locked = json.getBoolean("locked");
            boolean lockLogin = json.getBoolean("lockLogin");
            String configMsg = json.getString("configMsg");
            long validityDate = json.getLong("validityDate");
            
            return new Profile(
                id,
                name,
                sshServer,
                proxyServer,
                sni,
                payload,
                credentials,
                connectionMode,
                httpDirect,
                payloadAfterTls,
                locked,
                lockLogin,
                configMsg,
                validityDate
            );
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to decrypt MANGO4G configuration: " + e.getMessage());
            
            // No plain-text fallback values are used
            return getFallbackMango4gConfig();
        }
    }
    
    /**
     * Fallback configuration when encryption system fails
     * Logs the failure and returns null instead of any plain-text configuration
     * 
     * @return null
     */
    private static Profile getFallbackMango4gConfig() {
        Log.e(TAG, "CRITICAL: Encryption system failed! Configuration cannot be loaded.");
        Log.e(TAG, "Please reinstall the app or contact support.");
        return null;
    }
    
    /**
     * Encrypt configuration for storage
     * This is a helper method for developers to generate encrypted configs
     * Uses ConfigEncryption.encrypt(), the counterpart of ConfigEncryption.decrypt()
     * 
     * @param config Profile object to encrypt
     * @return Encrypted configuration string, or null on failure
     */
    public static String encryptConfiguration(Profile config) {
        try {
            // Convert config to JSON
            JSONObject json = new JSONObject();
            json.put("", config.getId());
            json.put("name", config.getName());
            json.put("sshServer", config.getSshServerDomain());
            json.put("proxyServer", config.getProxyIpDomain());
            json.put("", config.getCustomSni());
            json.put("payload", config.getPayloadKey());
            json.put("userPass", config.getUsuarioAndPass());
            json.put("connectionMode", config.getConnectionMode());
            json.put("httpDirect", config.isHttpDirect());
            json.put("payloadAfterTls", config.isPayloadAfterTls());
            json.put("locked", config.isCustomFileLocked());
            json.put("lockLogin", config.isLockLoginEdit());
            json.put("configMsg", config.getConfigMsg());
            // Store validityDate as Unix epoch milliseconds
            json.put("validityDate", config.getValidadeDateMillis());
            
            // Encrypt using ConfigEncryption
            return ConfigEncryption.encrypt(json.toString());
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to encrypt configuration: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Verify if a configuration string is valid and not corrupted
     * 
     * @param encryptedConfig Encrypted configuration to verify
     * @return true if valid, false otherwise
     */
    public static boolean verifyConfiguration(String encryptedConfig) {
        return ConfigEncryption.verifyIntegrity(encryptedConfig);
    }
}
