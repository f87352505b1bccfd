/*
 * Stand-in for the Firebase Realtime Database, which no registry here serves: the value at one
 * place of the tree as a transaction reads and changes it.
 */
package com.google.firebase.database;

public final class MutableData {
    private Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
