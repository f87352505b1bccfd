/*
 * Stand-in for Firebase Crashlytics, which no registry here serves: keeps the messages, errors and
 * user id that it is given and writes them to the log, nothing more. Only the members that
 * FirebaseManager calls.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;
    private final List<Object> records = new ArrayList<>();
    private String userId;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) instance = new FirebaseCrashlytics();
        return instance;
    }

    public synchronized void log(String message) {
        records.add(message);
        Log.i(TAG, message);
    }

    public synchronized void recordException(Throwable throwable) {
        records.add(throwable);
        Log.w(TAG, "recorded", throwable);
    }

    public synchronized void setUserId(String id) {
        userId = id;
        Log.i(TAG, "user id " + id);
    }
}
