/*
 * Wraps an Android CountDownTimer that is built once in the constructor, passing each one-second
 * tick and the end to the listener; start and cancel go straight to that timer.
 */
package com.sollavo.v2.utils;

import android.os.CountDownTimer;

/**
 * A countdown of a given length that ticks every second and tells its listener when it ends.
 */
public class SleepTimer {

    private static final long TICK_MS = 1000;

    private final CountDownTimer timer;

    public SleepTimer(long durationMillis, final OnTimerListener listener) {
        // CountDownTimer calls onTick about every TICK_MS with the time left, and calls onFinish
        // once the whole duration has passed.
        timer = new CountDownTimer(durationMillis, TICK_MS) {
            @Override
            public void onTick(long millisUntilFinished) {
                listener.onTimerTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                listener.onTimerFinish();
            }
        };
    }

    public void start() {
        timer.start();
    }

    public void cancel() {
        timer.cancel();
    }

    public interface OnTimerListener {
        void onTimerFinish();

        void onTimerTick(long millisUntilFinished);
    }
}
