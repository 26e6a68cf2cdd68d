/*
 * Gives screens named methods for usage events. Each method only fixes an event name and forwards
 * its arguments to event, which writes one info line to the log. Nothing is counted, batched or
 * sent anywhere else, so the calls have no effect beyond logcat.
 */
package com.sollavo.core.utils.analytics;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.sollavo.core.models.TileModel;
import com.sollavo.core.utils.Logger;

import java.util.Arrays;

/**
 * The app's usage events. No analytics service is set up, so each event goes to the log.
 */
public class AnalyticsHelper {

    /**
     * Values are rendered with Arrays.toString. For example, reportOpenHomeTile(type, 3) logs
     * "Analytics: home_tile_open [<type>, 3]", and an event with no values ends in "[]".
     */
    private static void event(String name, Object... values) {
        Logger.logI("Analytics: " + name + " " + Arrays.toString(values));
    }

    public static void fullPlayerActionClick(String action) { event("full_player_action", action); }

    public static void fullPlayerSpeedChanged(String speed) { event("full_player_speed", speed); }

    public static void fullPlayerBottomSheetOpened() { event("full_player_bottom_sheet"); }

    /**
     * Primitive arguments such as the added flag are boxed into the values array and logged as
     * true or false.
     */
    public static void reminderStateAction(String name, boolean added) { event("reminder", name, added); }

    public static void reminderUndoAction(String name) { event("reminder_undo", name); }

    public static void shoutoutSendItemClick() { event("shoutout_send"); }

    /**
     * Because editState is declared as Object, even a null is wrapped into a one-element array and
     * logs as "[null]", instead of being taken as the array itself.
     */
    public static void shoutoutEditDoneClick(Object editState) { event("shoutout_edit_done", editState); }

    public static void shoutoutPlayRevertClick(Object playState) { event("shoutout_play_revert", playState); }

    public static void shoutoutRecordClick(Object recordState) { event("shoutout_record", recordState); }

    public static void subscribeButtonClick() { event("subscribe_click"); }

    public static void restoreSubscriptionButtonClick() { event("restore_subscription_click"); }

    public static void reportStationChanged(String station) { event("station_changed", station); }

    public static void reportGetInTouchByType(Object contactType) { event("get_in_touch", contactType); }

    public static void retryButtonClick() { event("retry_click"); }

    public static void onAlarmEnablingChanged(boolean enabled) { event("alarm_enabled", enabled); }

    /**
     * Times and durations are logged as the raw long values passed in, with no unit conversion.
     */
    public static void onAlarmTimeChanged(long time) { event("alarm_time", time); }

    public static void onAlarmRepeatChanged(long repeat) { event("alarm_repeat", repeat); }

    public static void onAlarmVolumeChanged(int volume) { event("alarm_volume", volume); }

    public static void onAlarmDurationChanged(long duration) { event("alarm_duration", duration); }

    public static void sleepTimerChanged(boolean enabled) { event("sleep_timer", enabled); }

    public static void sleepTimerTimeChanged(long time) { event("sleep_timer_time", time); }

    public static void ratingEvent(String choice) { event("rating", choice); }

    public static void reportCloseHomeTile() { event("home_tile_close"); }

    /**
     * The type is logged through its toString, and position is whatever index the caller passes.
     */
    public static void reportOpenHomeTile(TileModel.Type type, int position) { event("home_tile_open", type, position); }

    public static void reportHomeTileLongPress(TileModel.Type type, int position) { event("home_tile_long_press", type, position); }

    public static void settingAllowPush(boolean allow) { event("setting_push", allow); }

    public static void settingPlayOnHeadsetUnplugged(boolean play) { event("setting_headset", play); }

    public static void settingAllowConnection(boolean allow) { event("setting_connection", allow); }

    public static void settingPlayOnLaunch(boolean play) { event("setting_play_on_launch", play); }

    /**
     * clicks is logged as passed; no count is kept here.
     */
    public static void settingVersionClick(long clicks) { event("setting_version", clicks); }

    public static void settingClearSuggestions() { event("setting_clear_suggestions"); }

    public static void settingSendReportClick() { event("setting_send_report"); }

    /**
     * Positions are logged as given, and no list content is attached.
     */
    public static void activityItemSelected(int position) { event("activity_item", position); }

    public static void scheduleItemSelected(int position) { event("schedule_item", position); }

    public static void ondemandItemSelected(int position) { event("ondemand_item", position); }

    public static void favoritesSongItemSelected(int position) { event("favorites_song_item", position); }

    public static void favoritesShowItemSelected(int position) { event("favorites_show_item", position); }

    public static void videosItemSelected(int position) { event("videos_item", position); }

    public static void recentShowsItemSelected(int position) { event("recent_shows_item", position); }

    public static void reportClosePost() { event("post_close"); }

    /**
     * screen must not be null, because getSimpleName is called on it. Only the short class name is
     * logged.
     */
    public static void refreshContentEvent(Class<?> screen) { event("refresh", screen.getSimpleName()); }

    public static void searchSearch(String screen) { event("search", screen); }

    /**
     * activity must not be null, because its class name is read.
     */
    public static void onStartSession(Activity activity) { event("session_start", activity.getClass().getSimpleName()); }

    /**
     * tab must not be null. The event records the fragment's short class name together with its
     * visibility flag.
     */
    public static void handleTabStateTab(Fragment tab, boolean visible) { event("tab", tab.getClass().getSimpleName(), visible); }

    public static void stopClick() { event("stop_click"); }
}
