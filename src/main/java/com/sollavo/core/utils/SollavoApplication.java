/*
 * Sets up process-wide state when the app starts. It stores the application context for static
 * helpers, counts started activities through lifecycle callbacks, and then starts Fresco, the
 * games library with the localiser, and the saved night mode. getAppContext returns null until
 * onCreate has stored the context.
 */
package com.sollavo.core.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import com.bralevio.rc.games.SollavoGames;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.sollavo.v2.common.PreferenceSettings;

/**
 * The app: keeps the application context for the helpers that take none, and tracks whether any
 * activity is on screen.
 */
public class SollavoApplication extends Application {

    private static Context sAppContext;
    /**
     * Goes up in onActivityStarted and down in onActivityStopped, so it reads 0 when no activity
     * is visible, for example after the last one stops.
     */
    private static int startedActivities;

    public static Context getAppContext() {
        return sAppContext;
    }

    public static boolean isAppBackground() {
        return startedActivities == 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the setup lines below, because LocaleUtils.getInstance reads it to build
        // its table.
        sAppContext = getApplicationContext();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        Fresco.initialize(this);
        SollavoGames.initialize(this, LocaleUtils.getInstance());
        // Applied at start so that the first activity is created in the saved mode.
        AppCompatDelegate.setDefaultNightMode(PreferenceSettings.getInstance().getUiMode());
    }
}
