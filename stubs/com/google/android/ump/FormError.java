/*
 * Stand-in for the User Messaging Platform consent SDK (user-messaging-platform, which no open
 * registry serves): only the members the app calls. No consent server: consent is required only
 * where the debug settings put the device in the EEA, and the form is a plain dialog; the answer
 * is kept in the app's preferences.
 */
package com.google.android.ump;

public class FormError {

    private final int errorCode;
    private final String message;

    FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
