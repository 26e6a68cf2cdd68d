package com.sollavo.core.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.sollavo.core.requests.PushTokenRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import java.util.List;

/**
 * The push notifications switch, and checks of whether the app or an activity is on screen.
 */
public class GcmRegisterUtils {

    private static final String PREFS = "push";
    private static final String PUSH_ENABLED = "push_enabled";

    private final Context context;

    public GcmRegisterUtils(AppCompatActivity activity) {
        context = activity != null ? activity.getApplicationContext() : SollavoApplication.getAppContext();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * On until switched off.
     */
    public boolean isPushEnabled() {
        return prefs().getBoolean(PUSH_ENABLED, true);
    }

    public void setPushEnabled(boolean enabled) {
        prefs().edit().putBoolean(PUSH_ENABLED, enabled).apply();
    }

    /**
     * While push is on and the client features name a sender, sets up Firebase, asks it for the
     * device's push token and gives the token to the server; with push off, the server gets an
     * empty token and sends no more.
     */
    public void checkGcm(String pushRegId, String pushSenderId) {
        if (isPushEnabled() && !TextUtils.isEmpty(pushSenderId)) {
            boolean ready = FirebasePushRegistrar.getInstance().isInitialized(context)
                    || FirebasePushRegistrar.getInstance().configureFirebase(context);
            Logger.logD("GcmRegisterUtils: push on for sender " + pushSenderId + ", Firebase ready: " + ready);
            if (ready) {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        new PushTokenRequest(task.getResult()).send();
                    } else {
                        Logger.logE("GcmRegisterUtils: no push token", task.getException());
                    }
                });
            }
        } else {
            Logger.logD("GcmRegisterUtils: push off");
            new PushTokenRequest("").send();
        }
    }

    /**
     * Whether this app's process is in the foreground (a screen of it is visible).
     */
    public static boolean checkAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    return process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
                }
            }
        }
        return false;
    }

    /**
     * Whether a dialog can be shown on the activity: there, not finishing, not destroyed.
     */
    public static boolean checkForLiveActivity(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
