package com.sollavo.v2.auto.utils;

import android.os.Bundle;

/**
 * Media-session extras for Android Auto.
 */
public class CarHelper {

    private static final String SLOT_RESERVATION = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.";

    /**
     * Asks the car to keep the queue, next and previous buttons in place even while they can't
     * be used, so the other controls don't move.
     */
    public static void setSlotReservationFlags(Bundle extras, boolean reservePlayingQueueSlot,
                                               boolean reserveSkipToNextSlot, boolean reserveSkipToPrevSlot) {
        putOrRemove(extras, SLOT_RESERVATION + "ACTION_QUEUE", reservePlayingQueueSlot);
        putOrRemove(extras, SLOT_RESERVATION + "ACTION_SKIP_TO_NEXT", reserveSkipToNextSlot);
        putOrRemove(extras, SLOT_RESERVATION + "ACTION_SKIP_TO_PREVIOUS", reserveSkipToPrevSlot);
    }

    private static void putOrRemove(Bundle extras, String key, boolean reserve) {
        if (reserve) {
            extras.putBoolean(key, true);
        } else {
            extras.remove(key);
        }
    }
}
