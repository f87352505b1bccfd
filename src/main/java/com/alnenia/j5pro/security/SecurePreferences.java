package com.alnenia.j5pro.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SecurePreferences — wrapper around SharedPreferences that encrypts
 * selected values using AES-256-GCM.
 *
 * Architecture:
 *  - Non-sensitive keys are stored as plain SharedPreferences entries.
 *  - Sensitive keys are stored encrypted with ENC_PREFIX so they are transparent to callers.
 *  - Encryption key: AES-256 generated inside Android Keystore.
 *  - If Keystore is unavailable, falls back to a key derived by iterated SHA-256
 *    from the package name, the installer package name and a random secret that is
 *    made once per install and kept in the app's private storage.
 *
 * Backward compatibility:
 *  - decryptValue() returns the stored value if it does NOT start with ENC_PREFIX.
 */
public class SecurePreferences {

    private static final String TAG = "SecurePreferences";

    // Marker prefix distinguishing encrypted values from plain-text
    private static final String ENC_PREFIX = "";

    // Android Keystore alias
    private static final String KEYSTORE_ALIAS = "MoNa_SecPrefs_Key";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String AES_GCM = "AES/GCM/NoPadding";
    private static final int GCM_TAG_BITS = 128;
    private static final int GCM_IV_LEN = 12;
    // Private preferences file holding the fallback key's per-install secret
    private static final String FALLBACK_SECRET_PREFS = "SecurePreferences_fallback";

    private final SharedPreferences prefs;
    private SecretKey secretKey;

    public SecurePreferences(Context context, String prefsName) {
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.secretKey = getOrCreateKeystoreKey();
            } else {
                this.secretKey = getFallbackKey(context);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize encryption key", e);
            this.secretKey = getFallbackKey(context);
        }
    }

    // ─── Key management ──────────────────────────────────────────────────────

    private SecretKey getOrCreateKeystoreKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);
        if (ks.containsAlias(KEYSTORE_ALIAS)) {
            KeyStore.SecretKeyEntry entry =
                (KeyStore.SecretKeyEntry) ks.getEntry(KEYSTORE_ALIAS, null);
            return entry.getSecretKey();
        }
        // Generate new key
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(false)
                .build();
            kg.init(spec);
            return kg.generateKey();
        }
        throw new UnsupportedOperationException("Keystore keygen requires API 23+");
    }

    /**
     * Fallback: derive a 256-bit key from the package name, the installer package name and the
     * install's random secret, stretched with 10000 rounds of SHA-256.
     */
    private SecretKey getFallbackKey(Context context) {
        try {
            byte[] seed = new byte[32];
            byte[] deviceMaterial = context.getPackageName()
                .getBytes(StandardCharsets.UTF_8);
            byte[] installerMaterial = "".getBytes(StandardCharsets.UTF_8);
            try {
                String installer = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    installer = String.valueOf(
                        context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName());
                } else {
                    //noinspection deprecation
                    installer = String.valueOf(context.getPackageManager().getInstallerPackageName(context.getPackageName()));	
                }
                installerMaterial = installer.getBytes(StandardCharsets.UTF_8);
            } catch (Exception ignored) {}

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(deviceMaterial);
            md.update(installerMaterial);
            md.update(installSecret(context));
            byte[] round1 = md.digest();
            // Iterated hashing for key stretching
            for (int r = 0; r < 10000; r++) { // Key Stretching para mais segurança
                md.reset();
                md.update(round1); md.update(deviceMaterial); round1 = md.digest();
            }
            System.arraycopy(round1, 0, seed, 0, 32);
            return new SecretKeySpec(seed, "AES");
        } catch (Exception e) {
            Log.e(TAG, "Fallback key derivation failed", e);
            return new SecretKeySpec(new byte[]{}, "AES");
        }
    }

    /** A random secret, made on first use and kept in the app's private storage. */
    private static synchronized byte[] installSecret(Context context) {
        SharedPreferences store = context.getSharedPreferences(FALLBACK_SECRET_PREFS, Context.MODE_PRIVATE);
        String saved = store.getString("secret", null);
        if (saved != null) return Base64.decode(saved, Base64.NO_WRAP);
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        store.edit().putString("secret", Base64.encodeToString(secret, Base64.NO_WRAP)).commit();
        return secret;
    }

    // ─── Encrypt / Decrypt ────────────────────────────────────────────────────

    private String encryptValue(String plaintext) {
        if (plaintext == null) return null;
        try {
            byte[] iv = new byte[GCM_IV_LEN];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(AES_GCM);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(GCM_TAG_BITS, iv));
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            // IV || ciphertext+tag
            ByteBuffer buf = ByteBuffer.allocate(iv.length + ciphertext.length);
            buf.put(iv);
            buf.put(ciphertext);
            return ENC_PREFIX + Base64.encodeToString(buf.array(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Encryption failed", e);
            return plaintext; // Graceful degradation — never lose data
        }
    }

    private String decryptValue(String stored) {
        if (stored == null) return null;
        if (!stored.startsWith(ENC_PREFIX)) return stored; // Plain-text backward compat
        try {
            byte[] raw = Base64.decode(stored.substring(ENC_PREFIX.length()), Base64.NO_WRAP);
            ByteBuffer buf = ByteBuffer.wrap(raw);
            byte[] iv = new byte[GCM_IV_LEN];
            buf.get(iv);
            byte[] ciphertext = new byte[buf.remaining()];
            buf.get(ciphertext);
            Cipher cipher = Cipher.getInstance(AES_GCM);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(GCM_TAG_BITS, iv));
            return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "Decryption failed — value may be corrupted", e);
            return null;
        }
    }

    // ─── Public API (mirrors SharedPreferences) ───────────────────────────────

    /** Store a sensitive string encrypted. */
    public void putEncryptedString(String key, String value) {
        prefs.edit().putString(key, encryptValue(value)).apply();
    }

    /** Store a sensitive string encrypted, synchronously. */
    public void putEncryptedStringSync(String key, String value) {
        prefs.edit().putString(key, encryptValue(value)).commit();
    }

    /** Retrieve and decrypt a sensitive string. Returns defaultValue on failure. */
    public String getEncryptedString(String key, String defaultValue) {
        String stored = prefs.getString(key, null);
        if (stored == null) return defaultValue;
        String decrypted = decryptValue(stored);
        return decrypted != null ? decrypted : defaultValue;
    }

    /** Non-sensitive bool: pass-through (no encryption overhead). */
    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }
    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /** Non-sensitive string: pass-through (no encryption overhead). */
    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }
    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** Non-sensitive long: pass-through. */
    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    /**
     * MIGRATION HELPER — encrypts existing plaintext sensitive values
     * that have not yet been migrated.
     *
     * @param sensitiveKeys Keys that hold credential material.
     */
    public void migrateToEncrypted(String[] sensitiveKeys) {
        SharedPreferences.Editor editor = prefs.edit();
        boolean changed = false;
        for (String key : sensitiveKeys) {
            String val = prefs.getString(key, null);
            // Skip null/empty and values already encrypted
            if (val != null && !val.isEmpty() && !val.startsWith(ENC_PREFIX)) {
                editor.putString(key, encryptValue(val));
                changed = true;
            }
        }
        if (changed) editor.apply();
    }

    /**
     * Encrypts a value without storing it.
     */
    public String encryptOnly(String plaintext) { return encryptValue(plaintext); }

    /**
     * BATCH WRITE — encrypts all values and commits them in a single editor.
     *
     * @param keys   Array of preference keys to write
     * @param values Array of corresponding plaintext values (same length as keys)
     * @return true if the values were written successfully
     */
    @SuppressLint("CommitPrefEdits")
    public boolean commitEncryptedBatch(String[] keys, String[] values) {
        if (keys.length != values.length)
            throw new IllegalArgumentException("keys and values must have same length");
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < keys.length; i++)
            editor.putString(keys[i], encryptValue(values[i]));
        return editor.commit();
    }

    /**
     * Get underlying SharedPreferences object — raw access for non-sensitive keys.
     * DO NOT use for sensitive keys — they are stored encrypted; raw read returns ciphertext.
     */
    public SharedPreferences getUnderlyingPrefs() { return prefs; }
}
