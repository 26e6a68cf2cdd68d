/*
 * Stand-in for the User Messaging Platform consent SDK (user-messaging-platform, which no open
 * registry serves): only the members the app calls. No consent server: consent is required only
 * where the debug settings put the device in the EEA, and the form is a plain dialog; the answer
 * is kept in the app's preferences.
 */
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {

    final int debugGeography;

    private ConsentDebugSettings(int debugGeography) {
        this.debugGeography = debugGeography;
    }

    public @interface DebugGeography {
        int DEBUG_GEOGRAPHY_DISABLED = 0;
        int DEBUG_GEOGRAPHY_EEA = 1;
        int DEBUG_GEOGRAPHY_NOT_EEA = 2;
    }

    public static class Builder {
        private int debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

        public Builder(Context context) {
        }

        public Builder setDebugGeography(int debugGeography) {
            this.debugGeography = debugGeography;
            return this;
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(debugGeography);
        }
    }
}
