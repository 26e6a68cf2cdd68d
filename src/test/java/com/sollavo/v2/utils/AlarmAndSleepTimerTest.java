/*
 * Runs the sleep timer, the wake-up alarm and show reminders end to end under Robolectric, with a
 * PlaybackService controller and a local backend server loaded from stubs/backend/data.json. setUp
 * points the client at that server through system properties, clears cached singletons by
 * reflection so no state carries over between tests, starts the client and waits for it, and
 * records each playback state broadcast in order. Tests drive screens, AlarmWakeUpManager and
 * ShadowAlarmManager, then wait with run, which forwards service start intents to the controller
 * and advances the main looper until a condition holds. last() gives the newest recorded state, so
 * waits read PLAYING or INITIAL straight from the broadcasts.
 */
package com.sollavo.v2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.CompoundButton;

import androidx.test.core.app.ApplicationProvider;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.reminders.AlarmReceiver;
import com.bralevio.v2.rc.R;
import com.sollavo.v2.activities.AlarmSettingsActivity;
import com.sollavo.v2.activities.SleepTimerActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.triton.TritonRequestHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The sleep timer and the wake-up alarm under their screens, with the playback service playing
 * the backend stand-in's streams.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmAndSleepTimerTest {

    private BackendStandIn server;
    private Context context;
    private ServiceController<PlaybackService> service;
    /**
     * Grows by one for each intent run forwards, as the service would see from the system.
     */
    private int startId;
    /**
     * Playback state names in broadcast order, filled by the receiver registered in setUp; tests
     * read the newest with last().
     */
    private final List<String> states = new ArrayList<>();
    private PreferenceSettings settings;
    /**
     * Shadow of the system AlarmManager, used to read, fire and count scheduled alarms.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        server = BackendStandIn.start(0, new File("stubs/backend/data.json"), Files.createTempDirectory("uploads").toFile());
        // Set before the client is started below, so it starts against the local server.
        System.setProperty("sollavo.server.url", server.baseUrl());
        System.setProperty("sollavo.triton.url", server.baseUrl());
        System.setProperty("sollavo.probe.url", server.baseUrl() + "/images/probe.png");
        for (Class<?> type : new Class<?>[]{SollavoDataStore.class, PlaybackDataStore.class, AppConfigDataStore.class,
                FavoritesManager.class, RegistrationManager.class, RemindersManager.class, ShowsDownloadManager.class,
                PreferenceSettings.class, LocaleUtils.class, ServerLogHelper.class, SleepTimerManager.class,
                AlarmWakeUpManager.class, WakeLocker.class, TritonRequestHelper.class}) {
            // Each listed class keeps its singleton in a static field named instance, except
            // AlarmWakeUpManager's sInstance; nulling them keeps getInstance from handing this
            // test the previous test's object.
            Field instance = type.getDeclaredField(type == AlarmWakeUpManager.class ? "sInstance" : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The last action and the client state sit outside the singletons nulled above, so they
        // are reset here.
        PlaybackServiceHelper.setLastAction(null);
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
        context = ApplicationProvider.getApplicationContext();
        settings = PreferenceSettings.getInstance();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        final boolean[] loaded = {false};
        SollavoClient.INSTANCE.start(client -> loaded[0] = true, true);
        run(() -> loaded[0], 10_000);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Broadcasts without a state extra are skipped, so states holds only state names.
                Object state = intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY);
                if (state != null) {
                    states.add(state.toString());
                }
            }
        }, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED));
        // The service is only created here; it gets start commands when run forwards them.
        service = Robolectric.buildService(PlaybackService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
        System.clearProperty("sollavo.server.url");
    }

    @Test
    public void aOneMinuteSleepTimerStopsPlaybackAfterAMinute() throws Exception {
        // Live playback needs the current show, which arrives from the server after the client
        // starts.
        run(() -> SollavoDataStore.getInstance().getCurrentShow() != null, 10_000);
        PlaybackServiceHelper.playLive(context);
        run(() -> last().equals("PLAYING"), 10_000);

        // the timer screen offers 1 minute at first; switched on, it counts that minute
        SleepTimerActivity screen = Robolectric.buildActivity(SleepTimerActivity.class).setup().get();
        ((CompoundButton) screen.findViewById(R.id.switch_on_off_timer)).setChecked(true);
        // A positive remaining time shows the countdown is running before the clock is moved.
        run(() -> SleepTimerManager.getInstance().getRemainingTime() > 0, 5_000);
        // 59 of the 60 seconds pass without a stop; the last second passes in run's 20 ms steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(states.contains("INITIAL"));
        run(() -> last().equals("INITIAL"), 10_000);
        // Once it has stopped playback, the timer reports no time left.
        assertEquals(0, SleepTimerManager.getInstance().getRemainingTime());
        // the show stays, to be resumed
        assertNotNull(PlaybackDataStore.getInstance().getPlayedShow());
    }

    @Test
    public void theAlarmIsSetForTheChosenTimeAndDay() {
        // a repeating alarm: the first chosen day from the stored time on
        Calendar time = minute(Calendar.getInstance());
        // The stored time is 07:30 two days ahead and the only repeat day is the day after it, so
        // the alarm must trigger at 07:30 three days ahead rather than at the stored time.
        time.add(Calendar.DATE, 2);
        time.set(Calendar.HOUR_OF_DAY, 7);
        time.set(Calendar.MINUTE, 30);
        Calendar day = (Calendar) time.clone();
        day.add(Calendar.DATE, 1);
        settings.writeAlarmTime(time.getTimeInMillis());
        // DAY_OF_WEEK gives a Calendar day constant, the form the repeat-day list holds.
        settings.setRepeatAlarmDays(new ArrayList<>(List.of(day.get(Calendar.DAY_OF_WEEK))));
        AlarmWakeUpManager.getInstance().setupAlarmAfterBoot();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(day.getTimeInMillis(), alarm.triggerAtTime);
        // The pending intent's saved intent names AlarmReceiver as its component.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(settings.isAlarmExists());

        // a one-off alarm at a time already past today rings tomorrow
        Calendar past = minute(Calendar.getInstance());
        // One hour before now, with repeat days cleared, so the alarm is one-off.
        past.add(Calendar.HOUR_OF_DAY, -1);
        settings.setRepeatAlarmDays(new ArrayList<>());
        settings.writeAlarmTime(past.getTimeInMillis());
        AlarmWakeUpManager.getInstance().setupAlarm();
        // The expected trigger is the same clock time one day later.
        past.add(Calendar.DATE, 1);
        assertEquals(past.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
        // One alarm only, so setting the one-off replaced the repeating alarm instead of adding to
        // it.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void theAlarmScreenAppliedUnchangedKeepsTheStoredTime() {
        Calendar time = minute(Calendar.getInstance());
        // Three hours ahead, one-off.
        time.add(Calendar.HOUR_OF_DAY, 3);
        settings.writeAlarmTime(time.getTimeInMillis());
        AlarmWakeUpManager.getInstance().setupAlarm();

        // the alarm's screen opened and applied as it is
        AlarmSettingsActivity screen = Robolectric.buildActivity(AlarmSettingsActivity.class).setup().get();
        screen.findViewById(R.id.button_apply_alarm).performClick();
        // Applying the screen unchanged must keep both the stored time and the scheduled trigger
        // at that time.
        assertEquals(time.getTimeInMillis(), settings.readAlarmTime());
        assertEquals(time.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void theRingingAlarmPlaysTheAlarmStationForItsDuration() throws Exception {
        // Station s2, 8000 ms duration and volume step 9, ringing one minute from now.
        settings.setAlarmsStation("s2");
        settings.writeAlarmDuration(8000);
        settings.writeAlarmVolume(9);
        settings.writeAlarmTime(System.currentTimeMillis() + 60_000);
        AlarmWakeUpManager.getInstance().setupAlarm();

        // Firing the shadow alarm sends its pending intent; run then forwards the playback start
        // to the service.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        run(() -> last().equals("PLAYING"), 10_000);
        assertEquals("s2", SollavoDataStore.getInstance().getCurrentStationId());
        // The played stream URL is the server's base URL plus /stream/ and the station id.
        assertEquals(server.baseUrl() + "/stream/s2", PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(AlarmReceiver.ALARM_NOTIFICATION_ID));
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // the volume dialog's step
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // a one-off alarm is done once it rang
        assertFalse(settings.isAlarmExists());

        // its duration over, the alarm stops
        run(() -> last().equals("INITIAL"), 10_000);
        // The alarm's notification is gone once its duration has ended.
        assertNull(shadowOf(notifications).getNotification(AlarmReceiver.ALARM_NOTIFICATION_ID));
    }

    @Test
    public void aSnoozedRepeatingAlarmKeepsItsNextTime() throws Exception {
        // rings in a minute, and each week on this day
        Calendar time = minute(Calendar.getInstance());
        // One minute ahead and repeating on its own weekday, so the next ring after this one is
        // exactly seven days later, computed below.
        time.add(Calendar.MINUTE, 1);
        settings.writeAlarmTime(time.getTimeInMillis());
        settings.setRepeatAlarmDays(new ArrayList<>(List.of(time.get(Calendar.DAY_OF_WEEK))));
        AlarmWakeUpManager.getInstance().setupAlarmAfterBoot();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        run(() -> last().equals("PLAYING"), 10_000);
        time.add(Calendar.DATE, 7);

        // snoozed from the notification: it stops, rings again in 5 minutes, and next week's ring stays
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the first action's PendingIntent acts as the user pressing it in the
        // notification.
        shadowOf(notifications).getNotification(AlarmReceiver.ALARM_NOTIFICATION_ID).actions[0].actionIntent.send();
        run(() -> last().equals("INITIAL"), 10_000);
        // Two alarms: the snooze and next week's repeat.
        assertEquals(2, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm snooze = alarms.peekNextScheduledAlarm();
        // 300000 ms is five minutes from now, with 5 s of slack for the time run took.
        assertEquals(System.currentTimeMillis() + 300_000, snooze.triggerAtTime, 5_000);
        alarms.fireAlarm(snooze);
        run(() -> last().equals("PLAYING"), 10_000);
        // After the snooze rings, the next alarm and the stored time are still seven days after
        // the first ring, so snoozing left the repeat unchanged.
        assertEquals(time.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(time.getTimeInMillis(), settings.readAlarmTime());
        assertTrue(settings.isAlarmExists());
    }

    @Test
    public void afterARebootTheAlarmAndTheRemindersAreSetAgainAndAReminderRings() throws Exception {
        settings.writeAlarmTime(System.currentTimeMillis() + 3_600_000);
        AlarmWakeUpManager.getInstance().setupAlarm();
        long alarmTime = alarms.peekNextScheduledAlarm().triggerAtTime;
        // getShows may return null until shows are loaded, hence the wait.
        run(() -> SollavoDataStore.getInstance().getShows(false, null) != null, 10_000);
        ShowModel show = null;
        // Keeps the first show whose tense is FUTURE, so its start time is still ahead of now.
        for (ShowModel s : SollavoDataStore.getInstance().getShows(false, null).getAllShows()) {
            if (show == null && s.getTense() == DateHelper.Tense.FUTURE) {
                show = s;
            }
        }
        assertTrue(RemindersManager.getInstance().scheduleReminder(show, false));

        // a reboot: the alarms are gone
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling every pending alarm makes AlarmManager empty, as after a reboot.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The boot broadcast should set both alarms again; idling the looper delivers it.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            times.add(alarm.triggerAtTime);
        }
        long showStart = DateHelper.calendar(show.getStartTime()).getTimeInMillis();
        // The expected times are sorted because the shadow's list is expected in trigger order.
        assertEquals(List.of(alarmTime, showStart).stream().sorted().collect(Collectors.toList()), times);

        // the reminder rings: a notification of the show, and the reminder is done
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The reminder's alarm is the one triggering at the show's start time.
            if (alarm.triggerAtTime == showStart) {
                alarms.fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the reminder's notification exists, as the wake-up alarm has not fired.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(show.getName(), shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
        // Once rung, the reminder is no longer held by RemindersManager.
        assertFalse(RemindersManager.getInstance().hasReminder(show));
    }

    private static Calendar minute(Calendar calendar) {
        // Zeroes seconds and milliseconds in place and returns the same Calendar, so trigger times
        // compare exactly.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private String last() {
        // An empty string when no state has arrived, so the equals checks in waits fail until one
        // does.
        return states.isEmpty() ? "" : states.get(states.size() - 1);
    }

    /** Runs the app until done holds: started intents reach the service, the main looper and its clock move on. */
    private void run(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Each pass forwards one started-service intent and loops again without idling, so queued
        // intents drain before the clock moves; with none queued it advances the main looper 20 ms
        // and sleeps 10 ms of real time.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws and so ends the loop; the message lists every state seen.
                fail("timed out; states " + states);
            }
            Intent started = shadowOf((Application) context).getNextStartedService();
            if (started != null && service != null) {
                // Each forwarded intent gets a fresh start ID, as onStartCommand would receive.
                service.withIntent(started).startCommand(0, ++startId);
                continue;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}
