/*
 * Stand-in for the User Messaging Platform consent SDK (user-messaging-platform, which no open
 * registry serves): only the members the app calls. No consent server: consent is required only
 * where the debug settings put the device in the EEA, and the form is a plain dialog; the answer
 * is kept in the app's preferences.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {

    void show(Activity activity, OnConsentFormDismissedListener onDismissed);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
