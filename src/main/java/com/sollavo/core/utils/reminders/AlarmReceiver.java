/*
 * Handles every broadcast routed to this receiver and takes one of three paths. A boot re-arms the
 * saved alarm and the reminders, an intent flagged as a reminder posts that show's notification
 * and drops the reminder, and anything else rings the wake-up alarm. Ringing takes a wake lock,
 * schedules the next ring unless this is a snooze, sets the music volume and selects the alarm
 * station. It then starts live playback, posts a full-screen notification with snooze and dismiss
 * actions, and opens the alarm screen. Notification channels are created as needed before each
 * post.
 */
package com.sollavo.core.utils.reminders;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmWakeUpManager;
import com.sollavo.v2.utils.WakeLocker;
import com.bralevio.v2.rc.R;

import org.json.JSONObject;

/**
 * Fires what AlarmManager set: the wake-up alarm (it plays the alarm station live, shows the alarm
 * notification and screen, and sets the next alarm) and show reminders (a notification each).
 * After a reboot it sets the alarm and the reminders again.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Public and fixed, so each ring replaces the previous alarm notification instead of stacking
     * a new one.
     */
    public static final int ALARM_NOTIFICATION_ID = 18651;
    private static final String ALARM_CHANNEL = "sollavo_alarm";
    private static final String REMINDERS_CHANNEL = "sollavo_reminders";
    /** The preferences key of the alarm station in the full radio app. */
    private static final String ALARM_STATION = "alarm_station";
    /**
     * Activities are named by class string through setClassName, so a missing activity only fails
     * when something tries to start it.
     */
    private static final String ALARM_ACTIVITY = "com.sollavo.v2.activities.AlarmActivity";
    private static final String SPLASH_ACTIVITY = "com.sollavo.v2.activities.SplashActivity";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context is passed on because the receiver's context is short-lived,
        // while the listener registered in playLive keeps its context beyond this call.
        Context appContext = context.getApplicationContext();
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            rescheduleAfterBoot();
        } else if (intent.getBooleanExtra(AlarmWakeUpManager.IS_REMINDER_ALARM, false)) {
            fireReminder(appContext, intent.getStringExtra(RemindersManager.REMINDER_SHOW_KEY));
        } else {
            ringAlarm(appContext, intent.getBooleanExtra(AlarmWakeUpManager.IS_SNOOZE, false));
        }
    }

    /**
     * As the alarm screen sets it: a one-off alarm by its time, a repeating one by its days.
     */
    private void rescheduleAfterBoot() {
        PreferenceSettings settings = PreferenceSettings.getInstance();
        if (settings.isAlarmExists()) {
            // An empty set of repeat days marks a one-off alarm.
            if (settings.getRepeatAlarmDays().isEmpty()) {
                AlarmWakeUpManager.getInstance().setupAlarm();
            } else {
                AlarmWakeUpManager.getInstance().setupAlarmAfterBoot();
            }
        }
        // Reminders are re-armed whether or not an alarm exists.
        RemindersManager.getInstance().rescheduleReminders();
    }

    /**
     * A snooze ringing again leaves the alarm's next ring as it is.
     */
    private void ringAlarm(Context context, boolean snooze) {
        Logger.logD("AlarmReceiver: wake-up alarm");
        AlarmWakeUpManager manager = AlarmWakeUpManager.getInstance();
        manager.setContext(context);
        // a snoozed alarm ringing again ends the snooze
        manager.setProrogue(false);
        // Taken before the slower steps below so the device stays awake while playback and the
        // alarm screen start.
        WakeLocker.getInstance().acquire(context);
        // setupNextAlarmIfNeed returns false when no next ring is due, and for a normal ring that
        // clears the saved alarm. A snooze skips both steps.
        if (!snooze && !manager.setupNextAlarmIfNeed()) {
            // a one-off alarm is done
            PreferenceSettings.getInstance().setAlarmExists(false);
        }
        // Set before playback starts so the alarm begins at its own volume.
        setAlarmVolume(context);
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            SollavoDataStore.getInstance().configureCurrentStation(ALARM_STATION);
        } else {
            SollavoDataStore.getInstance().setCurrentStation(PreferenceSettings.getInstance().getAlarmsStation());
        }
        // The station is chosen first, so that playLive starts the alarm station.
        playLive(context);
        showAlarmNotification(context);
        Intent alarmScreen = new Intent().setClassName(context, ALARM_ACTIVITY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(alarmScreen);
        } catch (ActivityNotFoundException e) {
            // Only logged, because the notification posted just before still carries a full-screen
            // intent to the same screen.
            Logger.logE("AlarmReceiver: no alarm screen", e);
        }
        if (PreferenceSettings.getInstance().readAlarmDuration() > 0) {
            // the alarm plays for its duration
            manager.configureStopTimer();
        }
    }

    private void setAlarmVolume(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Flags of 0 change the music volume without showing the system volume panel. The saved
        // value is used directly as the stream index.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, PreferenceSettings.getInstance().readAlarmVolume(context), 0);
    }

    /**
     * Plays the current station live, once its current show is known.
     */
    private void playLive(final Context context) {
        final SollavoDataStore store = SollavoDataStore.getInstance();
        DataStore.ModelsListener showListener = new DataStore.ModelsListener() {
            @Override
            public void onModelFetched(String key, Object model) {
                // Each callback unregisters first, so later show updates do not restart playback.
                store.unregisterListener(this, key);
                PlaybackServiceHelper.playLive(context);
            }

            @Override
            public void onModelFetchFailed(String key, Throwable error) {
                store.unregisterListener(this, key);
                Logger.logE("AlarmReceiver: the alarm station's show is unknown", error);
            }
        };
        // Registered before the check so that a show arriving in between is not missed. When the
        // show is already known, the listener is dropped and playback starts at once.
        store.registerListener(showListener, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
        // fetched when not known yet
        if (store.getCurrentShow() != null) {
            store.unregisterListener(showListener, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
            PlaybackServiceHelper.playLive(context);
        }
    }

    /**
     * Rings with the alarm screen (full screen over the lock screen) and offers snooze and
     * dismiss, which the playback service carries out.
     */
    private void showAlarmNotification(Context context) {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel(notifications, ALARM_CHANNEL, R.string.alarm_notification_title, NotificationManager.IMPORTANCE_HIGH);
        Intent screen = new Intent().setClassName(context, ALARM_ACTIVITY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. UPDATE_CURRENT
        // reuses request code 0 with the fresh intent's extras.
        PendingIntent screenIntent = PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ALARM_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(LocaleUtils.getInstance().getString(R.string.alarm_notification_title))
                .setContentText(SollavoDataStore.getInstance().getCurrentStationName())
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(screenIntent)
                .setFullScreenIntent(screenIntent, true)
                .addAction(0, LocaleUtils.getInstance().getString(R.string.alarm_prorogue_title),
                        serviceIntent(context, PlaybackService.ACTION_SNOOZE))
                .addAction(0, LocaleUtils.getInstance().getString(R.string.alarm_dismiss_title),
                        serviceIntent(context, PlaybackService.ACTION_DISMISS));
        notifications.notify(ALARM_NOTIFICATION_ID, builder.build());
    }

    private PendingIntent serviceIntent(Context context, String action) {
        // Both actions use request code 0 but differ by action, so snooze and dismiss get separate
        // PendingIntents.
        Intent intent = new Intent(context, PlaybackService.class).setAction(action);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 the intent starts a foreground service, since apps in the background
            // cannot start plain services.
            return PendingIntent.getForegroundService(context, 0, intent, flags);
        }
        return PendingIntent.getService(context, 0, intent, flags);
    }

    /**
     * A notification telling that the show starts; tapping it opens the app. The reminder is then
     * done.
     */
    private void fireReminder(Context context, String showJson) {
        ShowReminderModel show;
        try {
            // A missing or malformed show extra ends up in the catch, so nothing is posted and
            // removeReminders is not called.
            show = new ShowReminderModel(new JSONObject(showJson));
        } catch (Exception e) {
            Logger.logE("AlarmReceiver: unreadable reminder", e);
            return;
        }
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel(notifications, REMINDERS_CHANNEL, R.string.reminders_channel_name, NotificationManager.IMPORTANCE_DEFAULT);
        Intent app = new Intent().setClassName(context, SPLASH_ACTIVITY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, REMINDERS_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(show.getName())
                .setContentText(String.format(LocaleUtils.getInstance().getString(R.string.reminder_notification_text), show.getName()))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, app,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The id is the hash of the show identifier, so a second reminder for the same show
        // replaces its notification rather than adding a new one.
        notifications.notify(show.getIdentifier().hashCode(), builder.build());
        // Reached only after the notification has been posted; an unreadable reminder returns
        // earlier without getting here.
        RemindersManager.getInstance().removeReminders(show.getIdentifier());
    }

    private void createChannel(NotificationManager notifications, String id, int name, int importance) {
        // Channels exist only from Android 8. Creating a channel with an existing id again just
        // updates its name, so calling this before each post keeps one channel per id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications.createNotificationChannel(new NotificationChannel(id,
                    LocaleUtils.getInstance().getString(name), importance));
        }
    }
}
