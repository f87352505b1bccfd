/*
 * Stand-in for the Firebase Realtime Database, which no registry here serves: what a transaction
 * runs (Handler) and the value that it writes (Result).
 */
package com.google.firebase.database;

public final class Transaction {
    private Transaction() {}

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static final class Result {
        final MutableData data;

        private Result(MutableData data) {
            this.data = data;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(resultData);
    }
}
