/*
 * Stores profiles in SharedPreferences as a string set, with each entry being the output of
 * Profile.toJson, and stores the selected profile's id under a separate key. Saving replaces any
 * entry that has the same id, listing decodes the entries and drops invalid ones, and deleting
 * also clears the selection when it pointed to the removed profile. applyProfileToSettings copies
 * a profile into the active settings: the text fields go through SecurePreferences, and the mode
 * flags and VALIDADE_CONFIG go into plain preferences. isValidProfile guards saving, applying and
 * listing.
 */
package com.alnenia.j5pro.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.alnenia.j5pro.security.SecurePreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProfileManager {
    private static final String PREF_PROFILES = "PROFILES";
    private static final String PREF_SELECTED_PROFILE_ID = "SELECTED_PROFILE_ID";
    private SharedPreferences prefs;
    private SecurePreferences securePrefs;

    public ProfileManager(Context context) {
        // Profiles, the selection and the mode flags share this preferences file, and
        // SecurePreferences is given the same name.
        prefs = context.getSharedPreferences("SECONDVPN_PREFS", Context.MODE_PRIVATE);
        securePrefs = new SecurePreferences(context, "SECONDVPN_PREFS");
    }

    public void saveProfile(Profile profile) {
        if (!isValidProfile(profile)) {
            throw new IllegalArgumentException("Invalid profile data");
        }

        Set<String> profiles = prefs.getStringSet(PREF_PROFILES, new HashSet<>());
        // A set returned by getStringSet must not be modified, so changes are made on a copy and
        // the whole set is written back.
        Set<String> updatedProfiles = new HashSet<>(profiles);

        // Remove existing profile with same ID
        updatedProfiles.removeIf(p -> Profile.fromJson(p).getId().equals(profile.getId()));
        updatedProfiles.add(profile.toJson());

        // apply writes asynchronously. The in-memory preferences show the new set at once.
        prefs.edit().putStringSet(PREF_PROFILES, updatedProfiles).apply();
    }

    public List<Profile> getAllProfiles() {
        List<Profile> profileList = new ArrayList<>();
        Set<String> profiles = prefs.getStringSet(PREF_PROFILES, new HashSet<>());

        for (String json : profiles) {
            Profile profile = Profile.fromJson(json);
            // Entries that fail to decode come back as null and are skipped, as are entries that
            // fail validation, with no error reported.
            if (isValidProfile(profile)) {
                profileList.add(profile);
            }
        }

        // The order follows HashSet iteration, not the order in which profiles were saved.
        return profileList;
    }

    public void deleteProfile(String profileId) {
        Set<String> profiles = prefs.getStringSet(PREF_PROFILES, new HashSet<>());
        Set<String> updatedProfiles = new HashSet<>(profiles);

        // Removal uses the same id-based matching as saveProfile.
        updatedProfiles.removeIf(p -> Profile.fromJson(p).getId().equals(profileId));
        prefs.edit().putStringSet(PREF_PROFILES, updatedProfiles).apply();

        String selectedId = getSelectedProfileId();
        if (selectedId != null && selectedId.equals(profileId)) {
            // Clearing the stored id keeps getSelectedProfileId from returning the id of a profile
            // that no longer exists.
            prefs.edit().remove(PREF_SELECTED_PROFILE_ID).apply();
        }
    }

    public Profile getSelectedProfile() {
        String selectedId = getSelectedProfileId();
        if (selectedId == null) return null;

        // Every stored entry is decoded on each call. The result is null if the id is not among
        // the valid profiles.
        for (Profile profile : getAllProfiles()) {
            if (profile.getId().equals(selectedId)) {
                return profile;
            }
        }

        return null;
    }

    public void setSelectedProfile(String profileId) {
        // The id is stored without checking that such a profile exists.
        prefs.edit().putString(PREF_SELECTED_PROFILE_ID, profileId).apply();
    }

    public String getSelectedProfileId() {
        return prefs.getString(PREF_SELECTED_PROFILE_ID, null);
    }

    public void applyProfileToSettings(Profile profile) {
        if (!isValidProfile(profile)) {
            throw new IllegalArgumentException("Invalid profile data");
        }

        // Keys and values are paired by index, so both arrays must keep the same order and length.
        securePrefs.commitEncryptedBatch(
                new String[]{"SSH_SERVER_DOMAIN", "PROXY_IP_DOMAIN", "CUSTOM_SNI", "PAYLOAD_KEY", "SSH_AUTH_DATA", "CONFIG_MSG"},
                new String[]{
                        profile.getSshServerDomain(),
                        profile.getProxyIpDomain(),
                        profile.getCustomSni(),
                        profile.getPayloadKey(),
                        profile.getUsuarioAndPass(),
                        profile.getConfigMsg()
                }
        );

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CONNECTION_MODE", profile.getConnectionMode());
        editor.putBoolean("IS_HTTP_DIRECT", profile.isHttpDirect());
        editor.putBoolean("PAYLOAD_AFTER_TLS", profile.isPayloadAfterTls());
        editor.putBoolean("IS_CUSTOM_FILE_LOCKED", profile.isCustomFileLocked());
        editor.putBoolean("IS_LOCK_LOGIN_EDIT", profile.isLockLoginEdit());
        editor.putLong("VALIDADE_CONFIG", profile.getValidadeDateMillis());
        // commit writes synchronously, unlike apply elsewhere. This write is separate from the
        // secure batch above.
        editor.commit();
    }

    private boolean isValidProfile(Profile profile) {
        // id, name and SSH server must be non-null and not blank after trimming.
        if (profile == null || profile.getId() == null || profile.getId().trim().isEmpty()) {
            return false;
        }
        if (profile.getName() == null || profile.getName().trim().isEmpty()) {
            return false;
        }
        if (profile.getSshServerDomain() == null || profile.getSshServerDomain().trim().isEmpty()) {
            return false;
        }
        // Validate mode-specific configs
        if ("MODO_HTTP".equals(profile.getConnectionMode())) {
            if (profile.isHttpDirect()) {
                return profile.getPayloadKey() != null && !profile.getPayloadKey().trim().isEmpty();
            } else {
                return profile.getProxyIpDomain() != null && !profile.getProxyIpDomain().trim().isEmpty() &&
                       profile.getPayloadKey() != null && !profile.getPayloadKey().trim().isEmpty();
            }
        } else if ("MODO_HTTPS".equals(profile.getConnectionMode())) {
            if (profile.isPayloadAfterTls()) {
                return profile.getCustomSni() != null && !profile.getCustomSni().trim().isEmpty() &&
                       profile.getPayloadKey() != null && !profile.getPayloadKey().trim().isEmpty();
            } else {
                return profile.getCustomSni() != null && !profile.getCustomSni().trim().isEmpty();
            }
        }
        // Any other connection mode, including null, makes the profile invalid.
        return false;
    }
}
