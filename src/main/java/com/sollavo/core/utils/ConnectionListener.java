/*
 * Answers connectivity questions by asking ConnectivityManager afresh on each call and keeps no
 * state of its own. It reports whether the active network is connected, its kind as a short
 * string, and its signal strength. checkConnection and getNetworkSignal use SollavoApplication's
 * app context, while getNetworkType uses the context passed in. All callers share the one
 * instance.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Tells whether and how the device is connected now.
 */
public class ConnectionListener {

    /**
     * Package-private so code in this package can compare against getNetworkType's result.
     */
    static final String WIFI = "wifi";
    private static final ConnectionListener instance = new ConnectionListener();

    public static ConnectionListener getInstance() {
        return instance;
    }

    private static ConnectivityManager manager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean checkConnection() {
        NetworkInfo info = manager(SollavoApplication.getAppContext()).getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no active network, and the result is then
        // false.
        return info != null && info.isConnected();
    }

    /**
     * "wifi", "cellular", "other" or "none".
     */
    public String getNetworkType(Context context) {
        NetworkInfo info = manager(context).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // TYPE_WIFI maps to "wifi" and TYPE_MOBILE to "cellular"; any other type, such as
        // ethernet, gives "other".
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return "cellular";
            default:
                return "other";
        }
    }

    /**
     * The active network's signal strength, or null when unknown.
     */
    public Object getNetworkSignal() {
        ConnectivityManager manager = manager(SollavoApplication.getAppContext());
        // NetworkCapabilities.getSignalStrength exists only from Android Q. Older devices, and
        // devices with no active network, get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || manager.getActiveNetwork() == null) {
            return null;
        }
        NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
        int strength = caps != null ? caps.getSignalStrength() : NetworkCapabilities.SIGNAL_STRENGTH_UNSPECIFIED;
        // A known strength is returned as a boxed Integer, and SIGNAL_STRENGTH_UNSPECIFIED is
        // turned into null.
        return strength != NetworkCapabilities.SIGNAL_STRENGTH_UNSPECIFIED ? strength : null;
    }
}
