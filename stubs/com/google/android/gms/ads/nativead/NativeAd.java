/*
 * Stand-in for Google Mobile Ads (play-services-ads, which no open registry serves): only the members
 * the app calls. No ad ever fills: every load answers "no fill" on the main thread, so the app
 * takes its fallback path.
 */
package com.google.android.gms.ads.nativead;

/** A loaded native ad; none is ever made here, as no load fills. */
public abstract class NativeAd {

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract Image getIcon();

    public abstract void destroy();

    public abstract static class Image {
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
