/*
 * Stand-in for the User Messaging Platform consent SDK (user-messaging-platform, which no open
 * registry serves): only the members the app calls. No consent server: consent is required only
 * where the debug settings put the device in the EEA, and the form is a plain dialog; the answer
 * is kept in the app's preferences.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {

    @interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                  OnConsentInfoUpdateSuccessListener onSuccess,
                                  OnConsentInfoUpdateFailureListener onFailure);

    boolean isConsentFormAvailable();

    int getConsentStatus();

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
