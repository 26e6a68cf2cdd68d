package com.sollavo.v2.auto;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.Arrays;
import java.util.List;

/**
 * Decides which apps may browse the station list through the playback service: this app, the
 * system, apps allowed to control media, and the car, watch and assistant hosts, each only when
 * the package really runs under the calling uid.
 */
public class PackageValidator {

    private static final List<String> MEDIA_HOSTS = Arrays.asList(
            "com.google.android.projection.gearhead", // Android Auto
            "com.android.car.media",                  // Android Automotive
            "com.google.android.wearable.app",        // Wear OS
            "com.google.android.googlequicksearchbox" // Assistant
    );

    private final PackageManager packageManager;

    public PackageValidator(Context context) {
        packageManager = context.getPackageManager();
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true;
        }
        String[] packages = packageManager.getPackagesForUid(callingUid);
        if (packages == null || !Arrays.asList(packages).contains(callingPackage)) {
            return false;
        }
        return MEDIA_HOSTS.contains(callingPackage)
                || context.checkPermission(Manifest.permission.MEDIA_CONTENT_CONTROL, -1, callingUid) == PackageManager.PERMISSION_GRANTED;
    }
}
