/*
 * Stores reminders as one JSON array in a private preferences file. getReminders reads the whole
 * array and save rewrites it on every change. scheduleReminder appends a reminder and sets an
 * RTC_WAKEUP alarm whose PendingIntent names the receiver class. removeReminders cancels matching
 * alarms by rebuilding the same intent, and rescheduleReminders sets the kept alarms again. The
 * class also waits for the schedule through SollavoDataStore: loadSchedule registers it for the
 * shows key, and the single listener set with setOnScheduleReadyListener hears the result.
 */
package com.sollavo.core.clients;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reminders of shows of the schedule: kept on the device, each one an alarm at the show's start
 * that the reminders AlarmReceiver turns into a notification.
 */
public class RemindersManager implements DataStore.ModelsListener {

    public interface Listener {
        void onScheduleLoaded();

        void onScheduleLoadFailed();
    }

    public static final String REMINDER_SHOW_KEY = "reminder_show";
    private static final String ALARM_RECEIVER = "com.sollavo.core.utils.reminders.AlarmReceiver";
    private static final String IS_REMINDER_ALARM = "is_reminder_alarm";
    private static final String REMINDERS_PREF = "reminders";
    /**
     * Concatenating null gives the suffix "null". This matches the key getShows(refresh, null)
     * builds from SHOWS_NOTIFICATION + source.
     */
    private static final String SHOWS_KEY = SollavoDataStore.SHOWS_NOTIFICATION + null;
    private static RemindersManager instance;

    private final SharedPreferences prefs;
    private Listener scheduleListener;

    public static synchronized RemindersManager getInstance() {
        if (instance == null) {
            instance = new RemindersManager();
        }
        return instance;
    }

    private RemindersManager() {
        prefs = SollavoApplication.getAppContext().getSharedPreferences("sollavo_reminders", Context.MODE_PRIVATE);
    }

    public synchronized ArrayList<ShowReminderModel> getReminders() {
        ArrayList<ShowReminderModel> reminders = new ArrayList<>();
        try {
            // An empty store gives an empty list. Unreadable data gives only the reminders read
            // before the failure.
            JSONArray array = new JSONArray(prefs.getString(REMINDERS_PREF, "[]"));
            for (int i = 0; i < array.length(); i++) {
                reminders.add(new ShowReminderModel(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Logger.logE("RemindersManager: unreadable reminders", e);
        }
        return reminders;
    }

    private void save(ArrayList<ShowReminderModel> reminders) {
        JSONArray array = new JSONArray();
        for (ShowReminderModel reminder : reminders) {
            try {
                array.put(new JSONObject(reminder.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        prefs.edit().putString(REMINDERS_PREF, array.toString()).apply();
    }

    /**
     * Sets a reminder at the show's start. False when the show has no start time or is no longer
     * to come (allowOngoing lets a show on air now be reminded too).
     */
    public synchronized boolean scheduleReminder(ShowModel show, boolean allowOngoing) {
        // Only one reminder per show identifier is allowed, so a second call for the same show
        // returns false.
        if (show == null || show.getStartTime() == null || hasReminder(show)) {
            return false;
        }
        DateHelper.Tense tense = show.getTense();
        if (tense == DateHelper.Tense.PAST || (tense == DateHelper.Tense.ONGOING && !allowOngoing)) {
            return false;
        }
        try {
            // For an ongoing show whose start has passed, the time is raised to now. With a start
            // of 10:00 at 10:20, the reminder and alarm are set for 10:20.
            long start = Math.max(DateHelper.calendar(show.getStartTime()).getTimeInMillis(), System.currentTimeMillis());
            ShowReminderModel reminder = new ShowReminderModel(show, start);
            // This read-append-save runs under the method's lock, which getReminders shares
            // through re-entry.
            ArrayList<ShowReminderModel> reminders = getReminders();
            reminders.add(reminder);
            save(reminders);
            AlarmManager alarms = (AlarmManager) SollavoApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
            // From API 19, set is inexact, so the alarm may be delivered somewhat after the
            // requested time.
            alarms.set(AlarmManager.RTC_WAKEUP, start, alarmIntent(reminder));
            return true;
        } catch (Exception e) {
            Logger.logE("RemindersManager: cannot schedule a reminder", e);
            return false;
        }
    }

    private PendingIntent alarmIntent(ShowReminderModel reminder) {
        Context context = SollavoApplication.getAppContext();
        // The data URI carries the identifier, which gives each reminder its own PendingIntent.
        // getBroadcast matches intents by data and ignores extras, so cancel in removeReminders
        // finds this alarm even though every reminder uses request code 0.
        Intent intent = new Intent().setClassName(context, ALARM_RECEIVER)
                .setData(Uri.parse("reminder:" + Uri.encode(reminder.getIdentifier())))
                .putExtra(IS_REMINDER_ALARM, true)
                .putExtra(REMINDER_SHOW_KEY, reminder.toString());
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent.
        // FLAG_IMMUTABLE is required on Android 12 and later.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Sets the alarms of the kept reminders again (alarms don't outlive a reboot); reminders whose
     * time has passed are dropped.
     */
    public synchronized void rescheduleReminders() {
        ArrayList<ShowReminderModel> kept = new ArrayList<>();
        AlarmManager alarms = (AlarmManager) SollavoApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
        for (ShowReminderModel reminder : getReminders()) {
            // A reminder whose time equals or precedes now gets no alarm and is dropped from the
            // store.
            if (reminder.getReminderTime() > System.currentTimeMillis()) {
                alarms.set(AlarmManager.RTC_WAKEUP, reminder.getReminderTime(), alarmIntent(reminder));
                kept.add(reminder);
            }
        }
        save(kept);
    }

    public void removeReminders(ShowModel show) {
        // show must not be null.
        removeReminders(show.getIdentifier());
    }

    public synchronized void removeReminders(String identifier) {
        ArrayList<ShowReminderModel> reminders = getReminders();
        // Iterating a copy lets matches be removed from reminders without a
        // ConcurrentModificationException. Every entry with the identifier goes.
        for (ShowReminderModel reminder : new ArrayList<>(reminders)) {
            if (reminder.getIdentifier().equals(identifier)) {
                reminders.remove(reminder);
                AlarmManager alarms = (AlarmManager) SollavoApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
                alarms.cancel(alarmIntent(reminder));
            }
        }
        save(reminders);
    }

    public synchronized boolean hasReminder(ShowModel show) {
        for (ShowReminderModel reminder : getReminders()) {
            if (reminder.getIdentifier().equals(show.getIdentifier())) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setOnScheduleReadyListener(Listener listener) {
        scheduleListener = listener;
    }

    public synchronized void unregisterScheduleListener() {
        scheduleListener = null;
        // Also leaves the data store, so a load still pending does not call back.
        SollavoDataStore.getInstance().unregisterListener(this, SHOWS_KEY);
    }

    /**
     * Loads the schedule; the listener hears when it is there.
     */
    public void loadSchedule() {
        // Registering before the check means a fetch that ends in between is not missed. When
        // getShows already returns shows, the answer comes at once, on the calling thread.
        SollavoDataStore.getInstance().registerListener(this, SHOWS_KEY);
        if (SollavoDataStore.getInstance().getShows(false, null) != null) {
            onModelFetched(SHOWS_KEY, null);
        }
    }

    @Override
    public void onModelFetched(String key, Object model) {
        // Each answer unregisters, so a later schedule refresh is only heard after another
        // loadSchedule.
        SollavoDataStore.getInstance().unregisterListener(this, SHOWS_KEY);
        // The field is read once into a local, so it cannot turn null between the check and the
        // call.
        Listener listener = scheduleListener;
        if (listener != null) {
            listener.onScheduleLoaded();
        }
    }

    @Override
    public void onModelFetchFailed(String key, Throwable error) {
        SollavoDataStore.getInstance().unregisterListener(this, SHOWS_KEY);
        Listener listener = scheduleListener;
        if (listener != null) {
            listener.onScheduleLoadFailed();
        }
    }
}
