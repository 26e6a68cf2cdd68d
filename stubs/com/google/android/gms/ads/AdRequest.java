/*
 * Stand-in for Google Mobile Ads (play-services-ads, which no open registry serves): only the members
 * the app calls. No ad ever fills: every load answers "no fill" on the main thread, so the app
 * takes its fallback path.
 */
package com.google.android.gms.ads;

public class AdRequest {

    /** The code of a load that found no ad to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
