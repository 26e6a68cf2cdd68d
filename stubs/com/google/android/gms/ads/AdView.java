/*
 * Stand-in for Google Mobile Ads (play-services-ads, which no open registry serves): only the members
 * the app calls. No ad ever fills: every load answers "no fill" on the main thread, so the app
 * takes its fallback path.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner ad; it stays empty, as no load fills. */
public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Asks for an ad for the unit; none fills, so the banner shows nothing. */
    public void loadAd(AdRequest request) {
        if (destroyed || adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
