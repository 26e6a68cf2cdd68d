package com.sollavo.core.push;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.sollavo.core.utils.Logger;

/**
 * Sets up the default Firebase app (chat and push use it) from the app's Firebase resources:
 * google_app_id, google_api_key, firebase_database_url and the others Firebase reads.
 */
public class FirebasePushRegistrar {

    private static FirebasePushRegistrar instance;

    public static synchronized FirebasePushRegistrar getInstance() {
        if (instance == null) {
            instance = new FirebasePushRegistrar();
        }
        return instance;
    }

    public boolean isInitialized(Context context) {
        return !FirebaseApp.getApps(context).isEmpty();
    }

    /**
     * False when the resources don't configure Firebase.
     */
    public boolean configureFirebase(Context context) {
        try {
            return FirebaseApp.initializeApp(context) != null;
        } catch (RuntimeException e) {
            Logger.logE("FirebasePushRegistrar: Firebase can't be set up", e);
            return false;
        }
    }
}
