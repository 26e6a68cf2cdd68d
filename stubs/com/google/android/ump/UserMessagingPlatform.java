/*
 * Stand-in for the User Messaging Platform consent SDK (user-messaging-platform, which no open
 * registry serves): only the members the app calls. No consent server: consent is required only
 * where the debug settings put the device in the EEA, and the form is a plain dialog; the answer
 * is kept in the app's preferences.
 */
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Keeps consent state in one private preferences file, shared by the information object and the
 * form. Unlike the real SDK, it never contacts a server, and an update never fails.
 */
public class UserMessagingPlatform {

    private static final String PREFS = "ump_consent";
    private static final String STATUS = "consent_status";
    private static final String REQUIRED = "consent_required";

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new Information(prefs(context));
    }

    /** The form, when consent is to be asked; a failure otherwise. */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        final SharedPreferences prefs = prefs(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (prefs.getBoolean(REQUIRED, false)) {
                onSuccess.onConsentFormLoadSuccess(new Form(prefs));
            } else {
                onFailure.onConsentFormLoadFailure(new FormError(3, "No form is available for this user"));
            }
        });
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private static class Information implements ConsentInformation {
        private final SharedPreferences prefs;

        Information(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            boolean eea = params.debugSettings != null
                    && params.debugSettings.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
            prefs.edit().putBoolean(REQUIRED, eea).apply();
            // Success is always posted and onFailure is never called, whereas the real SDK reports
            // network or configuration errors there.
            new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
        }

        @Override
        public boolean isConsentFormAvailable() {
            return prefs.getBoolean(REQUIRED, false);
        }

        @Override
        public int getConsentStatus() {
            if (!prefs.getBoolean(REQUIRED, false)) {
                return prefs.contains(REQUIRED) ? ConsentStatus.NOT_REQUIRED : ConsentStatus.UNKNOWN;
            }
            return prefs.getInt(STATUS, ConsentStatus.REQUIRED);
        }
    }

    /** Asks the user in a dialog; either answer counts as consent obtained. */
    private static class Form implements ConsentForm {
        private final SharedPreferences prefs;

        Form(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        public void show(Activity activity, OnConsentFormDismissedListener onDismissed) {
            new AlertDialog.Builder(activity)
                    .setTitle("Ads and your data")
                    .setMessage("May ads be personalised with data from this device?")
                    .setPositiveButton("Consent", (d, w) -> prefs.edit().putBoolean("personalised", true).apply())
                    .setNegativeButton("Do not consent", (d, w) -> prefs.edit().putBoolean("personalised", false).apply())
                    .setCancelable(false)
                    .setOnDismissListener(d -> {
                        prefs.edit().putInt(STATUS, ConsentInformation.ConsentStatus.OBTAINED).apply();
                        onDismissed.onConsentFormDismissed(null);
                    })
                    .show();
        }
    }
}
