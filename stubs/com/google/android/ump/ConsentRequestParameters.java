/*
 * Stand-in for the User Messaging Platform consent SDK (user-messaging-platform, which no open
 * registry serves): only the members the app calls. No consent server: consent is required only
 * where the debug settings put the device in the EEA, and the form is a plain dialog; the answer
 * is kept in the app's preferences.
 */
package com.google.android.ump;

public class ConsentRequestParameters {

    final ConsentDebugSettings debugSettings;

    private ConsentRequestParameters(ConsentDebugSettings debugSettings) {
        this.debugSettings = debugSettings;
    }

    public static class Builder {
        private ConsentDebugSettings debugSettings;

        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            return this;
        }

        public Builder setConsentDebugSettings(ConsentDebugSettings settings) {
            debugSettings = settings;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(debugSettings);
        }
    }
}
