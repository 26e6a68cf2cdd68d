package com.sollavo.v2.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the device awake with the screen on (an alarm ringing) until released.
 */
public class WakeLocker {

    private static final long MAX_HOLD_MS = 10 * 60 * 1000;
    private static WakeLocker instance;

    private PowerManager.WakeLock wakeLock;

    public static synchronized WakeLocker getInstance() {
        if (instance == null) {
            instance = new WakeLocker();
        }
        return instance;
    }

    /**
     * Wakes the screen; a lock already held is renewed. Held for ten minutes at most.
     */
    @SuppressWarnings("deprecation")
    public synchronized void acquire(Context context) {
        release();
        PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "sollavo:alarm");
        wakeLock.acquire(MAX_HOLD_MS);
    }

    public synchronized void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}
