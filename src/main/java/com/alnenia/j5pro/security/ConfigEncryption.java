package com.alnenia.j5pro.security;

import com.alnenia.j5pro.profile.Profile;

/**
 * The config tools' cipher: the same AES-256-GCM round trip that stores the profiles.
 */
public class ConfigEncryption {
    public static String encrypt(String plainText) throws Exception {
        return Profile.encryptProfileJson(plainText);
    }

    /** Throws when the text does not decrypt: altered, cut short, or not of this cipher. */
    public static String decrypt(String encrypted) throws Exception {
        return Profile.decryptProfileJson(encrypted);
    }

    /** True when the text decrypts, so its GCM tag holds. */
    public static boolean verifyIntegrity(String encrypted) {
        try {
            decrypt(encrypted);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
