package com.garnovik.utils;

import android.content.Context;
import android.os.BatteryManager;

/**
 * Device readings for session events.
 */
public class DataProviderUtils {

    /**
     * The battery level with a "%" suffix, for example "80%".
     */
    public static String getBatteryPercentage(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) + "%";
    }
}
