package com.alnenia.j5pro.security;

import android.util.Log;

import com.alnenia.j5pro.profile.Profile;

/**
 * Helper class for developers to encrypt configuration during development.
 *
 * Uses ConfigEncryption for compatibility with SecureConfigManager.
 */
public class EncryptionHelper {
    private static final String TAG = "EncryptionHelper";
    
    /**
     * Generate encrypted configuration for MANGO4G profile
     * Run this once during development to get the encrypted string
     * 
     * The encrypted string should be pasted into SecureConfigManager.ENCRYPTED_MANGO4G_CONFIG
     * 
     * @param config Profile object containing your configuration
     * @return Encrypted string to use in SecureConfigManager, or null on failure
     */
    public static String generateEncryptedConfig(Profile config) {
        // Use ConfigEncryption to match SecureConfigManager's decryption
        String encrypted = SecureConfigManager.encryptConfiguration(config);
        
        if (encrypted != null) {
            Log.i(TAG, "=================================================");
            Log.i(TAG, "ENCRYPTED CONFIGURATION:");
            Log.i(TAG, "=================================================");
            Log.i(TAG, encrypted);
            Log.i(TAG, "=================================================");
            Log.i(TAG, "Copy this string and use it in your configuration");
            Log.i(TAG, "See ENCRYPTION_DOCUMENTATION.md for details");
            Log.i(TAG, "=================================================");
        } else {
            Log.e(TAG, "Failed to encrypt configuration!");
        }
        
        return encrypted;
    }
    
    /**
     * Test encryption/decryption
     * Use this during development to verify your configuration works
     * 
     * @param encryptedConfig The encrypted string to test
     */
    public static void testDecryption(String encryptedConfig) {
        try {
            String decrypted = ConfigEncryption.decrypt(encryptedConfig);
            Log.i(TAG, "Decryption successful!");
            // Only the size is logged; the decrypted data holds credentials
            Log.i(TAG, "Decrypted data length: " + (decrypted != null ? decrypted.length() : 0));
        } catch (Exception e) {
            Log.e(TAG, "Decryption failed: " + e.getMessage());
        }
    }
}
