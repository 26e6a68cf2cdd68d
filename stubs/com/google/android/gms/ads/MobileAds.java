/*
 * Stand-in for Google Mobile Ads (play-services-ads, which no open registry serves): only the members
 * the app calls. No ad ever fills: every load answers "no fill" on the main thread, so the app
 * takes its fallback path.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static boolean appMuted;

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    /** Whether ad audio plays muted. */
    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }
}
