/*
 * Stand-in for Google Mobile Ads (play-services-ads, which no open registry serves): only the members
 * the app calls. No ad ever fills: every load answers "no fill" on the main thread, so the app
 * takes its fallback path.
 */
package com.google.android.gms.ads;

/** The size of a banner, in dp; -1 width is the full width (smart banner). */
public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
