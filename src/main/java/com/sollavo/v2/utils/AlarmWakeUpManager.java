/*
 * Schedules a wake-up alarm as an exact RTC_WAKEUP broadcast to AlarmReceiver and works out its
 * next fire time from the stored alarm time and the repeat weekdays. It also runs an in-process
 * SleepTimer that either ends playback or ends a snooze. One lazily created instance holds the
 * shared state: the pending intent, the computed time, the timer and the snooze flag. Each
 * scheduling path sets time and then calls start, which writes that time back to preferences, so
 * the next calculation starts from the alarm that last fired. setContext must come before any call
 * that stops playback, because the notification manager and the playback stop use that context.
 */
package com.sollavo.v2.utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.reminders.AlarmReceiver;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AlarmWakeUpManager implements SleepTimer.OnTimerListener {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AlarmWakeUpManager sInstance;
    /**
     * Snooze length, used by both the timer snooze path and the system-alarm snooze path.
     */
    private static final int PROROGUE_TIME_MINUTES = 5;
    /**
     * Extra key for AlarmReceiver; the wake-up intents built here always set it to false.
     */
    public static String IS_REMINDER_ALARM = "is_reminder_alarm";
    public static final String IS_SNOOZE = "is_snooze";

    private AlarmManager am;
    private Context context;
    private PendingIntent pendingIntent;
    private NotificationManager nManager;
    private AlarmManagerListener listener;
    private SleepTimer timer;
    /**
     * Last computed trigger time in epoch millis; start falls back to the stored time when it is
     * 0.
     */
    private long time;
    /**
     * True while a snooze is pending; onTimerFinish and onTimerTick branch on it.
     */
    private boolean isProrogue;

    /**
     * AlarmManager comes from the application context, so scheduling works before setContext is
     * called.
     */
    private AlarmWakeUpManager() {
        isProrogue = false;
        am = (AlarmManager) SollavoApplication.getAppContext()
                .getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Uses request code 0 with FLAG_UPDATE_CURRENT, so repeated calls reuse one PendingIntent and
     * never register a second wake-up alarm. FLAG_IMMUTABLE is added from API 23.
     */
    private void createPendingIntent() {
        Intent intent = new Intent(SollavoApplication.getAppContext(), AlarmReceiver.class);
        intent.putExtra(IS_REMINDER_ALARM, false);

        int intentFlag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            intentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        pendingIntent = PendingIntent.getBroadcast(SollavoApplication.getAppContext(), 0,
                intent, intentFlag);
    }

    /**
     * Builds the same intent under the same request code 0 as createPendingIntent, so
     * AlarmManager.cancel matches the scheduled alarm. FLAG_CANCEL_CURRENT replaces any existing
     * PendingIntent for it.
     */
    private void createShoutDownIntent() {
        Intent intent = new Intent(SollavoApplication.getAppContext(), AlarmReceiver.class);
        intent.putExtra(IS_REMINDER_ALARM, false);

        int intentFlag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intentFlag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            intentFlag = PendingIntent.FLAG_CANCEL_CURRENT;
        }

        pendingIntent = PendingIntent.getBroadcast(SollavoApplication.getAppContext(), 0,
                intent, intentFlag);
    }

    private void destroyTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    /**
     * Returns the stored alarm time cut to the whole minute, for example 07:30:42.519 becomes
     * 07:30:00.000. A stored 0 means there is no alarm and is returned as 0.
     */
    private long getClearAlarmTime() {
        long alarmTime = PreferenceSettings.getInstance().readAlarmTime();
        if (alarmTime == 0) return 0;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarmTime);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Now, cut to the minute, so an alarm set for the current minute compares equal to it.
     */
    private Calendar getCurrentCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Calendar weekdays run from 1 (Sunday) to 7 (Saturday); returns -1 when the day is not a
     * repeat day.
     */
    private int getCurrentDayIndex(int currentDay) {
        ArrayList<Integer> days = PreferenceSettings.getInstance().getRepeatAlarmDays();
        return days.indexOf(currentDay);
    }

    /**
     * An index past the end wraps to 0, so the day after the last repeat day is the first. For
     * example, days [2,4,6] with index 3 give 2. The list must not be empty; callers return early
     * in that case.
     */
    private int getDayByIndex(int index) {
        ArrayList<Integer> days = PreferenceSettings.getInstance().getRepeatAlarmDays();
        if (index >= days.size()) {
            index = 0;
        }
        return days.get(index);
    }

    public static AlarmWakeUpManager getInstance() {
        if (sInstance == null) {
            sInstance = new AlarmWakeUpManager();
        }
        return sInstance;
    }

    /**
     * Requires that setContext has been called; the manager is looked up once and then cached.
     */
    private NotificationManager getNotificationManager() {
        if (nManager == null) {
            nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return nManager;
    }

    /**
     * Chooses the stored alarm's weekday when it is a repeat day. Otherwise it takes the first
     * later repeat day, or the first entry when none is later, and moves the stored time forward
     * to that day. Does nothing when there are no repeat days.
     */
    private void setupAlarmWithRepeatDays() {
        ArrayList<Integer> repeatDays = PreferenceSettings.getInstance().getRepeatAlarmDays();
        if (repeatDays.size() == 0) return;

        Calendar alarmCalendar = Calendar.getInstance();
        alarmCalendar.setTimeInMillis(getClearAlarmTime());

        int currentDay = alarmCalendar.get(Calendar.DAY_OF_WEEK);
        int daysToShiftAlarm = currentDay;

        if (repeatDays.indexOf(currentDay) == -1) {
            // currentDay not in repeatDays
            // set nearest following day from repeatDays list
            daysToShiftAlarm = repeatDays.get(0);

            // Takes the first entry greater than the current day, which is the nearest one when
            // the list is ascending.
            for (int repeatDay: repeatDays) {
                if (repeatDay > currentDay) {
                    daysToShiftAlarm = repeatDay;
                    break;
                }
            }
        }

        // Example: the stored alarm falls on Friday (6) and the only repeat day is Monday (2). The
        // shift is 2 + (7 - 6) = 3 days, which lands on Monday.
        if (daysToShiftAlarm < currentDay) {
            daysToShiftAlarm += (7 - currentDay); // wrap into next week
        } else {
            daysToShiftAlarm = daysToShiftAlarm - currentDay;
        }

        alarmCalendar.add(Calendar.DATE, daysToShiftAlarm);

        // The formatter is used only to log the result.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        Log.e("AlarmWakeUpManager", "Current alarm should be at " + format.format(alarmCalendar.getTime()));
        time = alarmCalendar.getTimeInMillis();
        start();
    }

    /**
     * The pending intent must exist before schedule runs. Writing time back means the next
     * setupNextAlarmIfNeed counts forward from this fire time.
     */
    private void start() {
        createPendingIntent();
        if (time == 0) time = getClearAlarmTime();

        schedule(time, pendingIntent);
        PreferenceSettings.getInstance().setAlarmExists(true);
        PreferenceSettings.getInstance().writeAlarmTime(time);
    }

    /**
     * From API 23, setExactAndAllowWhileIdle lets the alarm fire in Doze; older versions use
     * setExact. Nothing is scheduled when am is null.
     */
    private void schedule(long time, PendingIntent pendingIntent) {
        if (am != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            }
        }
    }

    /**
     * Cancels the system alarm and clears the alarm-exists flag, but keeps the stored alarm time;
     * nothing happens when am is null.
     */
    private void stop() {
        if (am != null) {
            createShoutDownIntent();
            am.cancel(pendingIntent);
            PreferenceSettings.getInstance().setAlarmExists(false);
        }
    }

    /**
     * Stops playback, passing !isLive from the playback store, then removes the alarm notification
     * by AlarmReceiver's id.
     */
    private void stopPlay() {
        PlaybackDataStore dataStore = PlaybackDataStore.getInstance();
        boolean isLive = dataStore.isPlayedShowLive();
        PlaybackServiceHelper.stop(context, !isLive);
        // cancel notification
        getNotificationManager().cancel(AlarmReceiver.ALARM_NOTIFICATION_ID);
    }

    /**
     * Runs the stop timer for the alarm duration stored in preferences.
     */
    public void configureStopTimer() {
        long duration = PreferenceSettings.getInstance().readAlarmDuration();
        configureStopTimer(duration);
    }

    /**
     * Outside a snooze, the timer ending means the alarm has played for its full duration, so
     * playback stops. After a snooze, the flag is cleared and a new timer starts for the normal
     * duration.
     */
    @Override
    public void onTimerFinish() {
        if (!isProrogue()) {
            if (listener != null) listener.onCancelAlarm();
            stopAlarm();
        } else {
            setProrogue(false);
            if (listener != null) listener.onSnoozeAlarm();
            configureStopTimer();
        }
    }

    /**
     * Ticks are reported only during a snooze, formatted into the localized snooze title.
     */
    @Override
    public void onTimerTick(long millisUntilFinished) {
        if (isProrogue()) {
            String snoozeTick = LocaleUtils.getInstance().getString(R.string.alarm_prorogued_timer_title);
            if (listener != null) listener.onSnoozeTimeTick(
                    String.format(snoozeTick, DateHelper.formatMillisToString(millisUntilFinished))
            );
        }
    }

    /**
     * Only the first context is kept; later calls are ignored.
     */
    public void setContext(Context context) {
        if (this.context == null) {
            this.context = context;
        }
    }

    /**
     * Schedules a one-off alarm from the stored time. Does nothing when no alarm time is stored.
     */
    public void setupAlarm() {
        if (getClearAlarmTime() == 0) return;

        Calendar alarmCalendar = Calendar.getInstance();
        alarmCalendar.setTimeInMillis(getClearAlarmTime());

        Calendar currentCalendar = getCurrentCalendar();

        // if matches than more recent variant is next day
        if (alarmCalendar.before(currentCalendar) || alarmCalendar.compareTo(currentCalendar) == 0) {
            // Example: the stored time is 07:00 today and it is now 07:00 or later, so the alarm
            // moves to 07:00 tomorrow.
            alarmCalendar.add(Calendar.DATE, 1);
        }

        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        Log.e("AlarmWakeUpManager", "Single Alarm should be at " + format.format(alarmCalendar.getTime()));
        time = alarmCalendar.getTimeInMillis();
        start();
    }

    /**
     * If the stored alarm is still ahead, it is registered again through the repeat-days path;
     * otherwise the next occurrence is computed. With no repeat days, neither branch schedules
     * anything.
     */
    public void setupAlarmAfterBoot() {
        if (System.currentTimeMillis() < getClearAlarmTime()) {
            setupAlarmWithRepeatDays();
        } else {
            setupNextAlarmIfNeed();
        }
    }

    /**
     * Returns false and schedules nothing when there are no repeat days. Otherwise it schedules
     * the next repeat day after the alarm that last fired and returns true.
     */
    public boolean setupNextAlarmIfNeed() {
        ArrayList<Integer> repeatDays = PreferenceSettings.getInstance().getRepeatAlarmDays();
        if (repeatDays.size() == 0) return false;

        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

        Calendar alarmCalendar = Calendar.getInstance();
        alarmCalendar.setTimeInMillis(getClearAlarmTime());
        Logger.logD("AlarmWakeUpManager: Current alarm played at " + format.format(alarmCalendar.getTime()));
        int currentDay = alarmCalendar.get(Calendar.DAY_OF_WEEK);
        int playedAlarmDayOfYear = alarmCalendar.get(Calendar.DAY_OF_YEAR);

        Calendar today = getCurrentCalendar();
        int currentDayOfYear = today.get(Calendar.DAY_OF_YEAR);

        // If the alarm rang on a later day than the stored one, the calendar moves forward to
        // today so the weekday used is the day it really rang.
        if (playedAlarmDayOfYear < currentDayOfYear) {
            int daysAgo = currentDayOfYear - playedAlarmDayOfYear;
            Logger.logD("AlarmWakeUpManager: Current Alarm was configured " + daysAgo + " day(s) ago. But for some reason triggered on " + format.format(today.getTime()) + ". Switch to current day");
            alarmCalendar.add(Calendar.DAY_OF_MONTH, daysAgo);
            currentDay = alarmCalendar.get(Calendar.DAY_OF_WEEK); // real day which was played
        }

        int currentDayIndex = getCurrentDayIndex(currentDay);

        int nextIndex = 0; // default next index set to first in array
        if (currentDayIndex == -1) {
            // current day not in repeatDays array. Get first following day
            Logger.logD("AlarmWakeUpManager: Current day is not in repeat days list. Get next day from list");
            // Starts at size so that, when no later repeat day exists, getDayByIndex wraps to the
            // first entry.
            nextIndex = repeatDays.size();
            for (int i = 0; i < repeatDays.size(); i++) {
                Integer theDay = repeatDays.get(i);
                if (currentDay < theDay) {
                    nextIndex = i;
                    break;
                }
            }
        } else {
            // current day in repeatDays array. Get first next day
            nextIndex = currentDayIndex + 1;
        }

        int dayToWeekShift = 0;
        int daysToShiftAlarm = getDayByIndex(nextIndex); // next alarm day of week

        // Example: today is Wednesday (4) and the repeat days are [2,4]. nextIndex is 2, which
        // wraps to Monday (2). Since 2 <= 4, the shift is 2 + 3 = 5 days. With [4] alone the shift
        // is 4 + 3 = 7, one week later.
        if (daysToShiftAlarm <= currentDay) {
            dayToWeekShift = 7-currentDay;
            daysToShiftAlarm += dayToWeekShift;
        } else {
            daysToShiftAlarm = daysToShiftAlarm - currentDay;
        }
        // Adding whole days keeps the stored hour and minute.
        alarmCalendar.add(Calendar.DATE, daysToShiftAlarm);

        Logger.logD("AlarmWakeUpManager: Next alarm should be at " + format.format(alarmCalendar.getTime()));
        time = alarmCalendar.getTimeInMillis();
        start();
        return true;
    }

    /**
     * With withDevTimer, only an in-process 5-minute timer runs. Otherwise a system alarm marked
     * IS_SNOOZE is set 5 minutes ahead under its own request code, so the alarm's stored time and
     * its next ring stay. Either way the snooze flag is set, so the next timer expiry counts as the
     * end of the snooze.
     */
    public void snoozeAlarm(boolean withDevTimer) {
        if (withDevTimer) {
            configureStopTimer(TimeUnit.MINUTES.toMillis(PROROGUE_TIME_MINUTES));
        } else {
            Intent intent = new Intent(SollavoApplication.getAppContext(), AlarmReceiver.class).putExtra(IS_SNOOZE, true);
            schedule(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(PROROGUE_TIME_MINUTES),
                    PendingIntent.getBroadcast(SollavoApplication.getAppContext(), 1, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        setProrogue(true);
    }

    /**
     * The timer is cancelled first, so no later onTimerFinish fires after playback has stopped.
     */
    public void stopAlarm() {
        destroyTimer();
        stopPlay();
    }

    /**
     * Cancels only the scheduled system alarm; the timer, playback and snooze flag are left as
     * they are.
     */
    public void stopExistsAlarm() {
        createShoutDownIntent();
        stop();
    }

    /**
     * Any running timer is cancelled first, so only one SleepTimer reports to this manager at a
     * time.
     */
    private void configureStopTimer(long durationMillis) {
        if (timer != null) {
            timer.cancel();
        }

        timer = new SleepTimer(durationMillis, this);
        timer.start();
    }

    public boolean isProrogue() {
        return isProrogue;
    }

    public void setListener(AlarmManagerListener listener) {
        this.listener = listener;
    }

    public void setProrogue(boolean prorogue) {
        isProrogue = prorogue;
    }

    /**
     * Callbacks are made from the timer callbacks above, and only while a listener is set.
     */
    public interface AlarmManagerListener {
        void onSnoozeAlarm();
        void onCancelAlarm();
        void onSnoozeTimeTick(String snoozeTick);
    }
}
