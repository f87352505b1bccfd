/*
 * Wraps Firebase Analytics, Realtime Database and Crashlytics behind one process-wide instance
 * that the app obtains through getInstance. Analytics methods send named events tagged with a
 * random per-instance user id and the device clock. Database methods keep a per-user presence node
 * under active_users/users and shared counters under active_users/count and vpn_stats. Every
 * counter change goes through countUpdate, so concurrent clients add to a count rather than
 * overwrite it. Each public method that calls Firebase catches and logs its own exceptions, so
 * callers never see one, including those from clients that failed to initialize.
 */
package com.alnenia.j5pro.firebase;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseManager {
    private static final String TAG = "FirebaseManager";
    /**
     * Created lazily by getInstance and kept for the life of the process, so every caller shares
     * the same Firebase clients and the same userId.
     */
    private static FirebaseManager instance;
    private FirebaseAnalytics analytics;
    private DatabaseReference database;
    private FirebaseCrashlytics crashlytics;
    /**
     * Random per instance rather than per device or account, so each new process reports as a new
     * user in analytics events and under active_users/users.
     */
    private String userId;

    private FirebaseManager(Context context) {
        // If any of these calls throws, the fields after it stay null; later methods then throw
        // NullPointerException inside their own try blocks, which only log it.
        try {
            analytics = FirebaseAnalytics.getInstance(context);
            database = FirebaseDatabase.getInstance().getReference();
            crashlytics = FirebaseCrashlytics.getInstance();

            // Generate a unique user ID for this session
            userId = UUID.randomUUID().toString();

            Log.d(TAG, "Firebase initialized successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error initializing Firebase: " + e.getMessage());
        }
    }

    /**
     * Synchronized so two threads calling at once cannot build two instances. The application
     * context is kept rather than the one passed in, so the static reference cannot hold an
     * Activity alive; the argument is ignored after the first call.
     */
    public static synchronized FirebaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseManager(context.getApplicationContext());
        }
        return instance;
    }

    // Analytics Events

    public void logAppOpened() {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("user_id", userId);
            // The timestamp comes from the device clock, unlike the database writes below, which
            // take the server's time through ServerValue.TIMESTAMP.
            bundle.putLong("timestamp", System.currentTimeMillis());
            analytics.logEvent("app_opened", bundle);
            Log.d(TAG, "Logged: app_opened");
        } catch (Exception e) {
            Log.e(TAG, "Error logging app_opened: " + e.getMessage());
        }
    }

    public void logVpnConnected(String configName) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("user_id", userId);
            bundle.putString("config_name", configName);
            bundle.putLong("timestamp", System.currentTimeMillis());
            analytics.logEvent("vpn_connected", bundle);
            Log.d(TAG, "Logged: vpn_connected - " + configName);
        } catch (Exception e) {
            Log.e(TAG, "Error logging vpn_connected: " + e.getMessage());
        }
    }

    public void logVpnDisconnected(long sessionDuration) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("user_id", userId);
            // Stored exactly as passed; the key and log say seconds, so callers must convert
            // milliseconds themselves.
            bundle.putLong("session_duration_seconds", sessionDuration);
            bundle.putLong("timestamp", System.currentTimeMillis());
            analytics.logEvent("vpn_disconnected", bundle);
            Log.d(TAG, "Logged: vpn_disconnected - Duration: " + sessionDuration + "s");
        } catch (Exception e) {
            Log.e(TAG, "Error logging vpn_disconnected: " + e.getMessage());
        }
    }

    public void logConfigSelected(String configName) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("user_id", userId);
            bundle.putString("config_name", configName);
            bundle.putLong("timestamp", System.currentTimeMillis());
            analytics.logEvent("config_selected", bundle);
            Log.d(TAG, "Logged: config_selected - " + configName);
        } catch (Exception e) {
            Log.e(TAG, "Error logging config_selected: " + e.getMessage());
        }
    }

    public void logFeatureUsed(String featureName) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("user_id", userId);
            bundle.putString("feature_name", featureName);
            bundle.putLong("timestamp", System.currentTimeMillis());
            analytics.logEvent("feature_used", bundle);
            Log.d(TAG, "Logged: feature_used - " + featureName);
        } catch (Exception e) {
            Log.e(TAG, "Error logging feature_used: " + e.getMessage());
        }
    }

    // Realtime Database - Active Users Tracking

    public void setUserActive() {
        // Each call adds one to active_users/count whether or not the user node already existed,
        // so calls must pair one-to-one with setUserInactive for the count to match the nodes.
        try {
            Map<String, Object> userData = new HashMap<>();
            userData.put("status", "online");
            // ServerValue.TIMESTAMP is a placeholder the server replaces with its own time when
            // the write lands.
            userData.put("last_seen", ServerValue.TIMESTAMP);
            userData.put("vpn_connected", false);

            // The map replaces the whole node, so vpn_connected resets to false here even if an
            // earlier updateVpnStatus set it true.
            database.child("active_users").child("users").child(userId).setValue(userData);

            // Increment active users count
            updateActiveUserCount(1);

            Log.d(TAG, "User marked as active");
        } catch (Exception e) {
            Log.e(TAG, "Error setting user active: " + e.getMessage());
        }
    }

    public void setUserInactive() {
        try {
            // Removing the node also drops its vpn_connected flag, but
            // vpn_stats/currently_connected is left as is; only updateVpnStatus(false) lowers it.
            database.child("active_users").child("users").child(userId).removeValue();
            updateActiveUserCount(-1);
            Log.d(TAG, "User marked as inactive");
        } catch (Exception e) {
            Log.e(TAG, "Error setting user inactive: " + e.getMessage());
        }
    }

    public void updateVpnStatus(boolean connected) {
        try {
            // The two writes are separate, so a reader may briefly see the new flag with the old
            // last_seen. Writing children also recreates the user node, with only these two
            // fields, if setUserInactive had removed it.
            database.child("active_users").child("users").child(userId).child("vpn_connected").setValue(connected);
            database.child("active_users").child("users").child(userId).child("last_seen").setValue(ServerValue.TIMESTAMP);

            // Update VPN stats
            if (connected) {
                // The counters move on every call, even when the status did not change, so two
                // calls with true count two connections.
                incrementVpnConnections();
            } else {
                decrementVpnConnections();
            }

            Log.d(TAG, "VPN status updated: " + (connected ? "connected" : "disconnected"));
        } catch (Exception e) {
            Log.e(TAG, "Error updating VPN status: " + e.getMessage());
        }
    }

    private void updateActiveUserCount(int delta) {
        try {
            // The transaction is asynchronous, so the count is written after this method returns.
            // The try only covers starting it; see countUpdate.
            // Clamped at zero. For example, a count of 0 with delta -1 writes 0, not -1.
            database.child("active_users").child("count").runTransaction(
                    countUpdate(currentCount -> Math.max(0, currentCount + delta)));
        } catch (Exception e) {
            Log.e(TAG, "Error updating active user count: " + e.getMessage());
        }
    }

    private void incrementVpnConnections() {
        try {
            // The two transactions run independently; one can commit while the other does not.
            database.child("vpn_stats").child("currently_connected").runTransaction(
                    countUpdate(currentCount -> currentCount + 1));

            // Also increment total connections today
            database.child("vpn_stats").child("total_connections_today").runTransaction(
                    countUpdate(totalCount -> totalCount + 1));
        } catch (Exception e) {
            Log.e(TAG, "Error incrementing VPN connections: " + e.getMessage());
        }
    }

    private void decrementVpnConnections() {
        try {
            // Clamped like the active user count, so more disconnects than connects leave 0 rather
            // than a negative value.
            database.child("vpn_stats").child("currently_connected").runTransaction(
                    countUpdate(currentCount -> Math.max(0, currentCount - 1)));
        } catch (Exception e) {
            Log.e(TAG, "Error decrementing VPN connections: " + e.getMessage());
        }
    }

    /**
     * Adds one on every call; nothing here checks whether this user was already counted today.
     */
    public void updateTotalUsersToday() {
        try {
            database.child("vpn_stats").child("total_users_today").runTransaction(
                    countUpdate(totalUsers -> totalUsers + 1));
        } catch (Exception e) {
            Log.e(TAG, "Error updating total users today: " + e.getMessage());
        }
    }

    /**
     * Writes a count computed from its current value in one transaction. The database runs it
     * again when another client changed the count in between, so concurrent updates are not lost.
     * A missing count reads as 0. The stored count must be a whole number: Realtime Database
     * returns those as Long, and any other stored type makes the cast throw inside the
     * transaction, which then writes nothing.
     */
    private static Transaction.Handler countUpdate(CountRule update) {
        return new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                // The database may first call this with no cached value and again with the
                // server's value, so a stored 5 under currentCount -> currentCount + 1 can first
                // produce 1 locally before the retry writes 6.
                long currentCount = 0;
                if (currentData.getValue() != null) {
                    currentCount = (long) currentData.getValue();
                }
                currentData.setValue(update.apply(currentCount));
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
            }
        };
    }

    /** A count's new value from its current one (java.util.function needs API 24). */
    private interface CountRule {
        long apply(long currentCount);
    }

    // Crashlytics

    public void logError(String message, Exception exception) {
        try {
            // The message is always added to the Crashlytics log; recordException adds a non-fatal
            // report only when an exception is given.
            crashlytics.log(message);
            if (exception != null) {
                crashlytics.recordException(exception);
            }
            Log.d(TAG, "Error logged to Crashlytics: " + message);
        } catch (Exception e) {
            Log.e(TAG, "Error logging to Crashlytics: " + e.getMessage());
        }
    }

    public void setUserIdentifier(String identifier) {
        try {
            // This id is independent of userId; passing getUserId() here would tie crash reports
            // to the same id as the analytics events.
            crashlytics.setUserId(identifier);
            Log.d(TAG, "User identifier set: " + identifier);
        } catch (Exception e) {
            Log.e(TAG, "Error setting user identifier: " + e.getMessage());
        }
    }

    /**
     * Null if Firebase initialization threw before the UUID was assigned.
     */
    public String getUserId() {
        return userId;
    }
}
