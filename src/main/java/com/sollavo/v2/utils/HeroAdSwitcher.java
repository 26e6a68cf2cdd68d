/*
 * Switches a top container between an ad and a hero view on a java.util.Timer. The first switch
 * comes 15 s after start and then one every 30 s, each reporting the new type to the listener. The
 * state starts as AD, so the first callback reports HEROVIEW. The constructor starts the timer at
 * once, setup(false) stops it and setup(true) restarts it. The listener is called on the Timer's
 * background thread.
 */
package com.sollavo.v2.utils;

import android.content.Context;

import com.sollavo.core.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class HeroAdSwitcher {
    private Context mContect;

    public enum TopContainerType {
        HEROVIEW, AD;
    }

    public enum AdViewType {INSTALL, CONTENT, UNIFIED, FACEBOOK;}

    private TopContainerType topContainerType = TopContainerType.AD;
    private Timer heroAdTimer;
    private TimerTask timerTask;

    private HeroAdSwitchListener listener;

    /**
     * A cancelled Timer cannot schedule again, so the reference is dropped and startTimer makes a
     * new one.
     */
    public void clearTimer() {
        if (heroAdTimer != null) {
            heroAdTimer.cancel();
            heroAdTimer.purge();
            heroAdTimer = null;
        }
        clearTask();
    }

    public void setup(boolean setupTimerTask) {
        if (!setupTimerTask) {
            Logger.logD("HeroAdSwitcher: Page is not longer visible");
            clearTimer();
        } else {
            Logger.logD("HeroAdSwitcher: Page is visible back");
            startTimer();
        }
    }

    private void clearTask() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Clearing first ensures a restart never leaves two timers running. A new task is needed each
     * time because a TimerTask cannot be scheduled twice.
     */
    public void startTimer() {
        clearTimer();
        createTimerTask();
        heroAdTimer = new Timer();
        heroAdTimer.schedule(timerTask, 15000, 30000);
    }

    private void createTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Flips the type on each run, so the listener gets the type that is now showing.
                switch (topContainerType) {
                    case AD:
                        topContainerType = TopContainerType.HEROVIEW;
                        Logger.logD("HeroAdSwitcher: Show HeroView");
                        break;
                    case HEROVIEW:
                        topContainerType = TopContainerType.AD;
                        Logger.logD("HeroAdSwitcher: Show NativeAdView");
                        break;
                }
                listener.onSwitch(topContainerType);
            }
        };
    }

    /**
     * The timer starts inside the constructor, so the listener must be ready before the switcher
     * is built.
     */
    public HeroAdSwitcher(Context mContect,  HeroAdSwitchListener listener) {
        this.listener = listener;
        this.mContect = mContect;
        startTimer();
    }

    public interface HeroAdSwitchListener {
        void onSwitch(TopContainerType type);
    }
}
