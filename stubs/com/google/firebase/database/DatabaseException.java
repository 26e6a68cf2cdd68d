// Stand-in for the Firebase Realtime Database: a value the store cannot convert.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
