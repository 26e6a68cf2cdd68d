/*
 * Stand-in for Google Mobile Ads (play-services-ads, which no open registry serves): only the members
 * the app calls. No ad ever fills: every load answers "no fill" on the main thread, so the app
 * takes its fallback path.
 */
package com.google.android.gms.ads;

public class AdError {

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "{ Code: " + code + ", Message: " + message + " }";
    }
}
