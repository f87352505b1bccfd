/*
 * Stand-in for the Firebase Realtime Database, which no registry here serves: one in-memory tree
 * for the process, reached through getReference().
 */
package com.google.firebase.database;

import java.util.HashMap;

public final class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final DatabaseReference root = new DatabaseReference(new HashMap<>(), "");

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return root;
    }
}
