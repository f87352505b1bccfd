/*
 * Stand-in for the Firebase Realtime Database, which no registry here serves: a copy of the value
 * at one place of the tree when it was read (whole numbers as Long, a subtree as a Map).
 */
package com.google.firebase.database;

public final class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return value;
    }
}
