/*
 * Static helpers over the application context for the version name, the network operator's codes,
 * the last known location and the connection type. Each falls back to an empty or null value when
 * the system cannot supply it.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

public class Utils {

    /**
     * The mobile network's country and network codes; empty without a SIM network.
     */
    public static class TelephonyInfo {
        public String networkMCC = "";
        public String networkMNC = "";
    }

    /**
     * Maps null, "" and "null" (what optString gives for a JSON null) to null.
     */
    public static String nullifyIfNull(String value) {
        return value == null || value.isEmpty() || "null".equals(value) ? null : value;
    }

    public static String getVersionName() {
        Context context = SollavoApplication.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty name rather than null when the package lookup fails.
            return "";
        }
    }

    public static TelephonyInfo getTelephonyInfo() {
        TelephonyInfo info = new TelephonyInfo();
        TelephonyManager manager = (TelephonyManager) SollavoApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager != null ? manager.getNetworkOperator() : null;
        // The operator string is the three-digit MCC followed by the MNC, so "310260" gives "310"
        // and "260". A string of three characters or fewer leaves both fields empty.
        if (operator != null && operator.length() > 3) {
            info.networkMCC = operator.substring(0, 3);
            info.networkMNC = operator.substring(3);
        }
        return info;
    }

    /**
     * The last known location, null when none is known or location is not permitted.
     */
    public static Location getCurrentLocation() {
        LocationManager manager = (LocationManager) SollavoApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only enabled providers are tried, in the order the manager lists them. The first one
            // holding a fix is returned, even if a later provider has a newer one.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (SecurityException e) {
            Logger.logD("Utils: no location permission");
        }
        return null;
    }

    public static String getNetworkType() {
        return ConnectionListener.getInstance().getNetworkType(SollavoApplication.getAppContext());
    }

    public static boolean areWeWifi() {
        // Calling equals on the constant gives false when the network type is null.
        return ConnectionListener.WIFI.equals(getNetworkType());
    }
}
