package com.sollavo.core.utils;

import android.content.Context;

import com.facebook.FacebookSdk;
import com.sollavo.core.models.ClientFeaturesModel;

/**
 * Sets up the social log-in SDKs with the keys that come in the client features.
 */
public class SocialNetworksHelper {

    private static boolean facebookInitialized;
    private static boolean successInit;

    /**
     * Facebook is set up only when the features carry its application id.
     */
    public static void init(Context context, ClientFeaturesModel features) {
        try {
            String facebookId = features.getFacebookApplicationId();
            if (facebookId != null && !facebookInitialized) {
                FacebookSdk.setApplicationId(facebookId);
                FacebookSdk.sdkInitialize(context.getApplicationContext());
                facebookInitialized = true;
            }
            successInit = true;
        } catch (Exception e) {
            Logger.logE("SocialNetworksHelper: init failed", e);
            successInit = false;
        }
    }

    public static boolean isFacebookInitialized() {
        return facebookInitialized;
    }

    public static boolean isSuccessInit() {
        return successInit;
    }
}
