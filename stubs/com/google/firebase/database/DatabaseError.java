/*
 * Stand-in for the Firebase Realtime Database, which no registry here serves: the error that a
 * transaction ends with when its handler throws.
 */
package com.google.firebase.database;

public final class DatabaseError {
    DatabaseError() {}
}
