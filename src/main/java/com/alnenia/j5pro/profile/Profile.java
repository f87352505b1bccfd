/*
 * Holds one connection profile's settings as a mutable object and turns it into a storable string
 * and back. toJson serializes every instance field with Gson, encrypts the JSON with AES-GCM under
 * a key made by repeated SHA-256 of a fixed seed, stores the IV and ciphertext as Base64, and adds
 * a prefix. fromJson uses that prefix to choose between decrypting and reading plain JSON. Neither
 * direction throws: a failed encryption gives plain JSON, and unreadable input gives null. The key
 * is derived again on every call, so encryption and decryption depend on the same derivation.
 */
package com.alnenia.j5pro.profile;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Profile {
    private static final String TAG = "Profile";
    /**
     * fromJson checks only this prefix to decide whether to decrypt, so the unprefixed plain JSON
     * from the fallback path is parsed directly.
     */
    private static final String ENC_PROFILE_PREFIX = "$EP$";

    private String id;
    private String name;
    private String sshServerDomain;
    private String proxyIpDomain;
    private String customSni;
    private String payloadKey;
    private String usuarioAndPass;
    private String connectionMode;
    private boolean isHttpDirect;
    private boolean isPayloadAfterTls;
    private boolean isCustomFileLocked;
    private boolean isLockLoginEdit;
    private String configMsg;
    /**
     * Kept as a long and copied unchanged into the VALIDADE_CONFIG setting by
     * ProfileManager.applyProfileToSettings.
     */
    private long validadeDateMillis;

    /**
     * All fourteen values are stored as given, with no checks; ProfileManager's isValidProfile
     * decides whether a profile may be saved or applied.
     */
    public Profile(String id, String name, String sshServerDomain, String proxyIpDomain, String customSni,
                  String payloadKey, String usuarioAndPass, String connectionMode, boolean isHttpDirect,
                  boolean isPayloadAfterTls, boolean isCustomFileLocked, boolean isLockLoginEdit, String configMsg,
                  long validadeDateMillis) {
        this.id = id;
        this.name = name;
        this.sshServerDomain = sshServerDomain;
        this.proxyIpDomain = proxyIpDomain;
        this.customSni = customSni;
        this.payloadKey = payloadKey;
        this.usuarioAndPass = usuarioAndPass;
        this.connectionMode = connectionMode;
        this.isHttpDirect = isHttpDirect;
        this.isPayloadAfterTls = isPayloadAfterTls;
        this.isCustomFileLocked = isCustomFileLocked;
        this.isLockLoginEdit = isLockLoginEdit;
        this.configMsg = configMsg;
        this.validadeDateMillis = validadeDateMillis;
    }

    // Getters
    public String getId() { return id; }
    public String getName() { return name; }
    public String getSshServerDomain() { return sshServerDomain; }
    public String getProxyIpDomain() { return proxyIpDomain; }
    public String getCustomSni() { return customSni; }
    public String getPayloadKey() { return payloadKey; }
    public String getUsuarioAndPass() { return usuarioAndPass; }
    public String getConnectionMode() { return connectionMode; }
    public boolean isHttpDirect() { return isHttpDirect; }
    public boolean isPayloadAfterTls() { return isPayloadAfterTls; }
    public boolean isCustomFileLocked() { return isCustomFileLocked; }
    public boolean isLockLoginEdit() { return isLockLoginEdit; }
    public String getConfigMsg() { return configMsg; }
    public long getValidadeDateMillis() { return validadeDateMillis; }

    // Setters
    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setSshServerDomain(String sshServerDomain) { this.sshServerDomain = sshServerDomain; }
    public void setProxyIpDomain(String proxyIpDomain) { this.proxyIpDomain = proxyIpDomain; }
    public void setCustomSni(String customSni) { this.customSni = customSni; }
    public void setPayloadKey(String payloadKey) { this.payloadKey = payloadKey; }
    public void setUsuarioAndPass(String usuarioAndPass) { this.usuarioAndPass = usuarioAndPass; }
    public void setConnectionMode(String connectionMode) { this.connectionMode = connectionMode; }
    public void setHttpDirect(boolean httpDirect) { isHttpDirect = httpDirect; }
    public void setPayloadAfterTls(boolean payloadAfterTls) { isPayloadAfterTls = payloadAfterTls; }
    public void setCustomFileLocked(boolean customFileLocked) { isCustomFileLocked = customFileLocked; }
    public void setLockLoginEdit(boolean lockLoginEdit) { isLockLoginEdit = lockLoginEdit; }
    public void setConfigMsg(String configMsg) { this.configMsg = configMsg; }
    public void setValidadeDateMillis(long validadeDateMillis) { this.validadeDateMillis = validadeDateMillis; }

    // Serialize Profile to an encrypted JSON string (plain JSON if encryption fails)
    public String toJson() {
        try {
            Gson gson = new Gson();
            // Gson leaves out static fields by default, so TAG and the prefix constant are not
            // part of the JSON.
            String json = gson.toJson(this);
            // For 100 bytes of JSON the result is the prefix followed by Base64 of 12 IV bytes
            // plus 116 ciphertext-and-tag bytes: 128 bytes, or 172 characters.
            return ENC_PROFILE_PREFIX + encryptProfileJson(json);
        } catch (Exception e) {
            Log.e(TAG, "Profile encryption failed, using plain JSON", e);
            // This output has no prefix, so fromJson later reads it as plain JSON and the profile
            // is stored in readable form.
            return new Gson().toJson(this);
        }
    }

    // Create Profile from an encrypted or plain JSON string
    public static Profile fromJson(String json) {
        try {
            // A null input skips this branch, and Gson returns null for a null string, so the
            // method returns null.
            if (json != null && json.startsWith(ENC_PROFILE_PREFIX)) {
                String encodedPayload = json.substring(ENC_PROFILE_PREFIX.length());
                String decryptedJson = decryptProfileJson(encodedPayload);
                Gson gson = new Gson();
                // Gson ignores unknown JSON fields, and fields missing from the JSON stay null,
                // false or 0.
                return gson.fromJson(decryptedJson, Profile.class);
            }
            Gson gson = new Gson();
            return gson.fromJson(json, Profile.class);
        } catch (Exception e) {
            // Bad Base64, an input too short to hold an IV, a failed GCM tag check and malformed
            // JSON all end up here.
            Log.e(TAG, "Profile decryption failed", e);
            try {
                Gson gson = new Gson();
                // This retry parses the original string as plain JSON. If that also fails, the
                // method returns null, so callers must handle a null Profile.
                return gson.fromJson(json, Profile.class);
            } catch (Exception ignore) {
                return null;
            }
        }
    }

    // ─── AES-256-GCM Profile Encryption ─────────────────────────────────────

    private static byte[] getProfileKey() {
        try {
            // The key is SHA-256 of the seed, then 20000 rounds of key = SHA-256(key followed by
            // seed). The 32-byte result gives an AES-256 key.
            final String seedKey = "PROFILE_KEY_SEED_PLACEHOLDER";
            byte[] seed = seedKey.getBytes(StandardCharsets.UTF_8);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(seed);
            byte[] key = digest.digest();
            for (int i = 0; i < 20000; i++) {
                // reset makes sure each round hashes only the previous key and the seed.
                digest.reset();
                digest.update(key);
                digest.update(seed);
                key = digest.digest();
            }
            return key;
        } catch (Exception e) {
            // Turned into an unchecked exception, which reaches toJson or fromJson through the
            // encrypt and decrypt methods and is caught there.
            throw new RuntimeException(e);
        }
    }

    public static String encryptProfileJson(String jsonStr) throws Exception {
        // A fresh random 12-byte IV is made on each call. The key never changes, so GCM depends on
        // these IVs being distinct.
        byte[] iv = new byte[12];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);

        byte[] key = getProfileKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        // The 128-bit authentication tag is appended to the ciphertext by doFinal, so the
        // ciphertext is 16 bytes longer than the UTF-8 plaintext.
        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);

        cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmSpec);
        byte[] ciphertext = cipher.doFinal(jsonStr.getBytes(StandardCharsets.UTF_8));

        // Layout is IV (12 bytes) then ciphertext with tag. decryptProfileJson relies on exactly
        // this order and IV length.
        ByteBuffer byteBuffer = ByteBuffer.allocate(iv.length + ciphertext.length);
        byteBuffer.put(iv);
        byteBuffer.put(ciphertext);

        // NO_WRAP keeps the Base64 on a single line with no newlines, so the stored string is one
        // unbroken token.
        return Base64.encodeToString(byteBuffer.array(), Base64.NO_WRAP);
    }

    public static String decryptProfileJson(String encodedPayload) throws Exception {
        byte[] decoded = Base64.decode(encodedPayload, Base64.NO_WRAP);
        ByteBuffer byteBuffer = ByteBuffer.wrap(decoded);

        byte[] iv = new byte[12];
        // The first 12 bytes are taken as the IV. A decoded payload shorter than that makes
        // ByteBuffer.get throw BufferUnderflowException.
        byteBuffer.get(iv);
        byte[] ciphertext = new byte[byteBuffer.remaining()];
        byteBuffer.get(ciphertext);

        byte[] key = getProfileKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);

        cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);
        // doFinal checks the tag before it returns the plaintext. Altered bytes or a different key
        // make it throw AEADBadTagException.
        byte[] plaintext = cipher.doFinal(ciphertext);

        return new String(plaintext, StandardCharsets.UTF_8);
    }
}
