/*
 * Stand-in for the Firebase Realtime Database, which no registry here serves: the placeholder
 * that a write replaces with the time of the write in ms.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public final class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {}
}
