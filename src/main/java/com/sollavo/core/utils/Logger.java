/*
 * Thin wrappers over android.util.Log that write each message under the single tag "Sollavo" at
 * the named level, with an optional throwable for the debug and error levels.
 */
package com.sollavo.core.utils;

import android.util.Log;

/**
 * The app's log, written to logcat (a problem report dumps logcat).
 */
public class Logger {

    private static final String TAG = "Sollavo";

    public static void logD(String message) {
        // String.valueOf turns a null message into "null", so Log always receives a non-null text.
        Log.d(TAG, String.valueOf(message));
    }

    public static void logD(String message, Throwable error) {
        Log.d(TAG, String.valueOf(message), error);
    }

    public static void logE(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void logE(String message, Throwable error) {
        Log.e(TAG, String.valueOf(message), error);
    }

    public static void logI(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logV(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void logW(String message) {
        Log.w(TAG, String.valueOf(message));
    }
}
