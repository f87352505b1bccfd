/*
 * Tests the app's encryption under Robolectric. EncryptionHelper builds an encrypted config that
 * SecureConfigManager must accept, and must reject once one character is altered. Profile JSON is
 * stored as an encrypted string with a $EP$ prefix, and old plain JSON still reads.
 * SecurePreferences keeps encrypted values inside an ordinary SharedPreferences file. The last
 * test wipes the fallback key's store only after all its other key-dependent checks have run.
 */
package com.alnenia.j5pro.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.alnenia.j5pro.profile.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {
    /**
     * Only the login field holds the word "secret", so finding it missing from the JSON shows the
     * login is not stored in the clear.
     */
    private static Profile profile() {
        return new Profile("id-1", "Work", "ssh.example:2222", "proxy.example:8080", "sni.example",
                "CONNECT [host_port] HTTP/1.1[crlf][crlf]", "user:secret", "MODO_HTTPS", false, true,
                false, false, "hello", 1234L);
    }

    @Test
    public void configToolsRoundTripAndDetectTampering() {
        String encrypted = EncryptionHelper.generateEncryptedConfig(profile());
        assertNotNull(encrypted);
        assertTrue(SecureConfigManager.verifyConfiguration(encrypted));
        ShadowLog.clear();
        // testDecryption reports through android.util.Log, which ShadowLog captures. The log was
        // cleared just before, so only this call's lines are searched.
        EncryptionHelper.testDecryption(encrypted);
        assertTrue(ShadowLog.getLogsForTag("EncryptionHelper").stream().anyMatch(l -> l.msg.equals("Decryption successful!")));

        char[] chars = encrypted.toCharArray();
        int i = chars.length / 2;
        // Swaps the middle character for a different letter ('A' becomes 'B', anything else
        // becomes 'A'), so the string always changes and verification must fail.
        chars[i] = chars[i] == 'A' ? 'B' : 'A';
        assertFalse(SecureConfigManager.verifyConfiguration(new String(chars)));
        assertFalse(SecureConfigManager.verifyConfiguration(""));
        assertNull(SecureConfigManager.getDefaultMango4gConfig());
    }

    @Test
    public void profileJsonIsEncryptedAndReadsBack() {
        String json = profile().toJson();
        assertTrue(json.startsWith("$EP$"));
        assertFalse(json.contains("secret"));
        // Two encryptions of the same profile differ, so the output is not deterministic.
        assertNotEquals(json, profile().toJson());
        Profile back = Profile.fromJson(json);
        assertEquals("user:secret", back.getUsuarioAndPass());
        assertTrue(back.isPayloadAfterTls());
        assertEquals(1234L, back.getValidadeDateMillis());
        // plain JSON from before encryption still reads; an altered payload gives null
        assertEquals("Old", Profile.fromJson("{\"id\":\"x\",\"name\":\"Old\"}").getName());
        // Keeps the four-character prefix but drops the six characters at positions 4 to 9, so the
        // payload no longer decodes and fromJson gives null instead of throwing.
        assertNull(Profile.fromJson("$EP$" + json.substring(10)));
    }

    @Test
    public void securePreferencesEncryptBatchAndMigrate() {
        Context context = RuntimeEnvironment.getApplication();
        SecurePreferences secure = new SecurePreferences(context, "SECONDVPN_PREFS");
        // The raw view shows what is actually stored, so the test can tell the stored form from
        // the decrypted one.
        SharedPreferences raw = secure.getUnderlyingPrefs();

        secure.putEncryptedStringSync("SSH_AUTH_DATA", "user:secret");
        assertNotEquals("user:secret", raw.getString("SSH_AUTH_DATA", null));
        assertEquals("user:secret", secure.getEncryptedString("SSH_AUTH_DATA", null));

        assertTrue(secure.commitEncryptedBatch(new String[]{"A", "B"}, new String[]{"1", "2"}));
        // A fresh instance over the same file reads the batch back, so it was committed and its
        // key can be found again.
        assertEquals("2", new SecurePreferences(context, "SECONDVPN_PREFS").getEncryptedString("B", null));

        // an encrypted value is not encrypted twice
        String stored = raw.getString("SSH_AUTH_DATA", null);
        // MISSING has no stored value, and migration is expected to skip it without error.
        secure.migrateToEncrypted(new String[]{"SSH_AUTH_DATA", "MISSING"});
        assertEquals(stored, raw.getString("SSH_AUTH_DATA", null));
        assertEquals("user:secret", secure.getEncryptedString("SSH_AUTH_DATA", null));
        // Stores a value that SecurePreferences never encrypted; reading it must fall back to the
        // caller's default.
        raw.edit().putString("BROKEN", "bm90IGNpcGhlcnRleHQ=").commit();
        assertEquals("default", secure.getEncryptedString("BROKEN", "default"));

        // Robolectric has no Android Keystore, so this is the fallback key: another install of the
        // same package, with its own private storage, can't rebuild it
        context.getSharedPreferences("SecurePreferences_fallback", Context.MODE_PRIVATE).edit().clear().commit();
        // With the fallback key's store wiped, a new instance can't decrypt the earlier value and
        // returns the default.
        assertEquals("none", new SecurePreferences(context, "SECONDVPN_PREFS").getEncryptedString("SSH_AUTH_DATA", "none"));
    }
}
