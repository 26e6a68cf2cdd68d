package com.sollavo.v2.utils;

import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sleep timer: counts down and stops playback when the time is up. Listeners (the sleep
 * timer screen) hear every tick and the end.
 */
public class SleepTimerManager implements SleepTimer.OnTimerListener {

    private static SleepTimerManager instance;

    private final List<SleepTimerListener> listeners = new CopyOnWriteArrayList<>();
    private SleepTimer timer;
    private long endTime;

    public static synchronized SleepTimerManager getInstance() {
        if (instance == null) {
            instance = new SleepTimerManager();
        }
        return instance;
    }

    /**
     * Starts the countdown anew; a time of 0 or less only stops a running one.
     */
    public void start(long timeMillis) {
        stop();
        if (timeMillis <= 0) {
            return;
        }
        Logger.logD("SleepTimerManager: playback stops in " + timeMillis + " ms");
        endTime = System.currentTimeMillis() + timeMillis;
        timer = new SleepTimer(timeMillis, this);
        timer.start();
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        endTime = 0;
    }

    /**
     * 0 when no timer runs.
     */
    public long getRemainingTime() {
        return timer == null ? 0 : Math.max(0, endTime - System.currentTimeMillis());
    }

    public void addListener(SleepTimerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SleepTimerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onTimerTick(long millisUntilFinished) {
        for (SleepTimerListener listener : listeners) {
            listener.onTick(millisUntilFinished);
        }
    }

    /**
     * Time is up: playback stops, the played show stays for a later resume.
     */
    @Override
    public void onTimerFinish() {
        Logger.logD("SleepTimerManager: time is up, stop playback");
        timer = null;
        endTime = 0;
        PlaybackServiceHelper.stop(SollavoApplication.getAppContext(), false);
        for (SleepTimerListener listener : listeners) {
            listener.onTimerFinished();
        }
    }

    public interface SleepTimerListener {
        void onTick(long timeLeft);

        void onTimerFinished();
    }
}
