/*
 * Keeps the app's settings and remembered state in one private SharedPreferences file, reached
 * through a lazily built singleton. Every preference write goes through put, which picks the typed
 * setter or stores the value's text, and commits with apply. Lists of models live as one JSON
 * array under one key: readModels rebuilds each entry through its class's JSONObject constructor,
 * and writeFirst rewrites the array with the new entry in front. Show images are kept beside the
 * preferences as PNG files in the app's files directory. Getters fall back to a fixed default when
 * a key was never written.
 */
package com.sollavo.v2.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;

import androidx.appcompat.app.AppCompatDelegate;

import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings and small remembered state, kept in SharedPreferences. Models are stored as
 * their JSON text (Model.toString()).
 */
public class PreferenceSettings {

    /**
     * Returned by getSubsToken while no token has been stored, so callers can compare against this
     * constant to tell that the user has no subscription.
     */
    public static final String NOT_SUBSCRIBED_TOKEN = "You are not subscribed yet";
    private static final int RECENT_LIMIT = 20;
    /**
     * The two show prefixes are followed by the show's url, giving one position key and one
     * finished key per show.
     */
    private static final String RECENT_STATIONS = "recent_stations",
                                FAVORITE_STATIONS = "favorite_stations",
                                RECENT_POSTS = "recent_posts",
                                SHOW_POSITION = "show_position_",
                                SHOW_FINISHED = "show_finished_";

    private static PreferenceSettings instance;
    private final SharedPreferences prefs;

    /**
     * Synchronized so that two threads asking at once still share a single instance.
     */
    public static synchronized PreferenceSettings getInstance() {
        if (instance == null) {
            instance = new PreferenceSettings();
        }
        return instance;
    }

    /**
     * Uses the application context, so the singleton holds no activity.
     */
    private PreferenceSettings() {
        prefs = SollavoApplication.getAppContext().getSharedPreferences("sollavo_settings", Context.MODE_PRIVATE);
    }

    /**
     * Null removes the key, so the getter returns its default again; Boolean, Integer and Long
     * keep their types, while anything else (String, JSONArray, JSONObject, Model) is stored as
     * its toString() text. apply writes in the background, but the in-memory prefs already show
     * the new value to the next read.
     */
    private void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    /**
     * A missing key reads as "[]" and text that is not a JSON array gives an empty array, so
     * callers always get an array to loop over.
     */
    private JSONArray readArray(String key) {
        try {
            return new JSONArray(prefs.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * The models stored under key, read back with the constructor of the given class.
     */
    private <T extends Model> ArrayList<T> readModels(String key, Class<T> type) {
        ArrayList<T> models = new ArrayList<>();
        JSONArray array = readArray(key);
        for (int i = 0; i < array.length(); i++) {
            try {
                // Each model class needs a public constructor taking a JSONObject; an entry that
                // fails to build is logged and skipped, so one bad entry does not lose the rest of
                // the list.
                models.add(type.getConstructor(JSONObject.class).newInstance(array.getJSONObject(i)));
            } catch (Exception e) {
                Logger.logE("PreferenceSettings: unreadable entry in " + key, e);
            }
        }
        return models;
    }

    /**
     * Puts model first in the list under key, without an equal older entry, keeping at most limit.
     */
    private <T extends Model> void writeFirst(String key, T model, Class<T> type, int limit) {
        // For example, with stored [A, B, C] and model B, the result is [B, A, C]: the new entry
        // goes first, the older equal one (by equals) is dropped, and later entries are copied
        // only while the array is shorter than limit, so limit counts the new entry too.
        JSONArray array = new JSONArray();
        array.put(modelJson(model));
        for (T old : readModels(key, type)) {
            if (!old.equals(model) && array.length() < limit) {
                array.put(modelJson(old));
            }
        }
        put(key, array);
    }

    /**
     * A model whose text does not parse is stored as an empty object, which keeps the array's
     * length and order.
     */
    private static JSONObject modelJson(Model model) {
        try {
            return new JSONObject(model.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * A missing key, unparsable text or a failing constructor all give null.
     */
    private <T extends Model> T readModel(String key, Class<T> type) {
        String json = prefs.getString(key, null);
        try {
            return json != null ? type.getConstructor(JSONObject.class).newInstance(new JSONObject(json)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    // theme

    public int getUiMode() {
        return prefs.getInt("ui_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public void setUiMode(int mode) {
        put("ui_mode", mode);
    }

    /**
     * An explicit yes or no setting decides directly; any other mode, including the default
     * follow-system, reads the night bits of the current configuration.
     */
    public boolean isDarkMode() {
        int mode = getUiMode();
        if (mode == AppCompatDelegate.MODE_NIGHT_YES || mode == AppCompatDelegate.MODE_NIGHT_NO) {
            return mode == AppCompatDelegate.MODE_NIGHT_YES;
        }
        int night = SollavoApplication.getAppContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    // stations

    public boolean isExpandedBrowse() {
        return prefs.getBoolean("expanded_browse", false);
    }

    public ArrayList<Model> readRecentList() {
        // Copied into an ArrayList<Model> because Java generics are invariant: an
        // ArrayList<ListStationModel> cannot be returned as an ArrayList<Model>.
        return new ArrayList<Model>(readModels(RECENT_STATIONS, ListStationModel.class));
    }

    public void writeRecentList(ListStationModel station) {
        // The most recent station goes first, with at most RECENT_LIMIT (20) stations kept.
        writeFirst(RECENT_STATIONS, station, ListStationModel.class, RECENT_LIMIT);
    }

    /**
     * The key is the caller's; the station is stored as its JSON text and read back with
     * readStation under the same key.
     */
    public void writeStation(String key, ListStationModel station) {
        put(key, station);
    }

    public ListStationModel readStation(String key) {
        return readModel(key, ListStationModel.class);
    }

    public List<Model> getStationsFromFavorites() {
        return new ArrayList<Model>(readModels(FAVORITE_STATIONS, ListStationModel.class));
    }

    public void addStationToFavorites(ListStationModel station) {
        if (station != null) {
            // Integer.MAX_VALUE means no limit; adding a station that is already a favourite moves
            // it to the front instead of duplicating it.
            writeFirst(FAVORITE_STATIONS, station, ListStationModel.class, Integer.MAX_VALUE);
        }
    }

    /**
     * Rewrites the whole list without every entry equal to station, keeping the order of the rest.
     */
    public void removeStationFromFavorites(ListStationModel station) {
        JSONArray array = new JSONArray();
        for (Model old : getStationsFromFavorites()) {
            if (!old.equals(station)) {
                array.put(modelJson(old));
            }
        }
        put(FAVORITE_STATIONS, array);
    }

    public boolean checkStationInFavorites(ListStationModel station) {
        // Membership is decided by the models' equals over a fresh read of the stored list.
        return station != null && getStationsFromFavorites().contains(station);
    }

    public void storeItemsCount(String id, String json) {
        put("items_count_" + id, json);
    }

    public String restoreItemsCount(String id) {
        return prefs.getString("items_count_" + id, null);
    }

    public void setAlarmsStation(String stationId) {
        put("alarm_station_id", stationId);
    }

    public String getAlarmsStation() {
        return prefs.getString("alarm_station_id", null);
    }

    // launch state

    public boolean getSuccessLoadTabActivity() {
        return prefs.getBoolean("success_load_tabs", false);
    }

    public void setSuccessLoadTabActivity(boolean loaded) {
        put("success_load_tabs", loaded);
    }

    /**
     * Not stored in preferences: it asks the application whether it is in the background each
     * time.
     */
    public boolean isActivityLaunched() {
        return !SollavoApplication.isAppBackground();
    }

    public boolean getOpenedFromNotification() {
        return prefs.getBoolean("opened_from_notification", false);
    }

    public void setOpenedFromNotification(boolean opened) {
        put("opened_from_notification", opened);
    }

    public boolean getFavoritesInEditMode() {
        return prefs.getBoolean("favorites_edit_mode", false);
    }

    public void setFavoritesInEditMode(boolean editMode) {
        put("favorites_edit_mode", editMode);
    }

    // playback memory

    public int getShowPosition(String url) {
        // 0 when nothing is stored, that is, play from the start.
        return prefs.getInt(SHOW_POSITION + url, 0);
    }

    /**
     * A position within the last few seconds counts as finished and is not kept.
     */
    public void saveShowPosition(String url, int timeMs, int durationMs) {
        // For example, with durationMs 600000 and timeMs 597000 the remainder is 3000, under 5000,
        // so the show is marked finished; a duration of 0 or less is treated as unknown and the
        // position is always stored.
        if (durationMs > 0 && durationMs - timeMs < 5000) {
            removeShowPosition(url);
            setShowFinished(url, true);
        } else {
            put(SHOW_POSITION + url, timeMs);
        }
    }

    public void removeShowPosition(String url) {
        put(SHOW_POSITION + url, null);
    }

    public void setShowFinished(String url, boolean finished) {
        put(SHOW_FINISHED + url, finished);
    }

    public PodcastOnlyModel getLastPlayedShow() {
        return readModel("last_played_show", PodcastOnlyModel.class);
    }

    public void saveShow(PodcastOnlyModel show) {
        put("last_played_show", show);
    }

    public ShowModel getLatestShow() {
        return readModel("latest_show", ShowModel.class);
    }

    public void setLatestShow(ShowModel show) {
        put("latest_show", show);
    }

    public String getLastSelectedSources() {
        return prefs.getString("last_selected_sources", null);
    }

    public void setLastSelectedSources(String sources) {
        put("last_selected_sources", sources);
    }

    /**
     * Where the next and previous episode come from: the list the user last played from.
     */
    public ShowSwitcherAsync.SwitchType getSwitchType() {
        // The type is stored as its int key; with nothing stored it is SHOWS.
        return ShowSwitcherAsync.SwitchType.fromKey(prefs.getInt("switch_type", ShowSwitcherAsync.SwitchType.SHOWS.getKey()));
    }

    public void setSwitchType(ShowSwitcherAsync.SwitchType type) {
        put("switch_type", type.getKey());
    }

    public List<PostModel> getRecentPosts() {
        return readModels(RECENT_POSTS, PostModel.class);
    }

    public void writePostToRecentList(PostModel post) {
        writeFirst(RECENT_POSTS, post, PostModel.class, RECENT_LIMIT);
    }

    /**
     * One file per show, named from the url's hash code, in the app's private files directory.
     */
    private File bitmapFile(String url) {
        return new File(SollavoApplication.getAppContext().getFilesDir(), "show_image_" + url.hashCode() + ".png");
    }

    /**
     * The image kept for an offline show, or null; clear drops it after reading.
     */
    public Bitmap readShowBitmap(String url, boolean clear) {
        File file = bitmapFile(url);
        // BitmapFactory returns null for a file it cannot decode, so the result is null both when
        // the file is missing and when it is unreadable.
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (clear) {
            // Deleted after decoding, whether or not decoding succeeded.
            file.delete();
        }
        return bitmap;
    }

    public void writeShowBitmap(String url, Bitmap bitmap) {
        // PNG is lossless, so the quality value of 100 is ignored; try-with-resources closes the
        // stream even when writing fails.
        try (FileOutputStream out = new FileOutputStream(bitmapFile(url))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.logE("PreferenceSettings: cannot keep show image", e);
        }
    }

    public int getSpeedPosition() {
        // -1 means no speed has been chosen; clearSpeeedPosition removes the key so this value
        // returns.
        return prefs.getInt("speed_position", -1);
    }

    public void setSpeedPosition(int position) {
        put("speed_position", position);
    }

    public void clearSpeeedPosition() {
        put("speed_position", null);
    }

    public long getPreviousPrerollTime() {
        return prefs.getLong("previous_preroll_time", 0);
    }

    public void setPreviousPrerollTime(long time) {
        put("previous_preroll_time", time);
    }

    public boolean getDownloadViaWifi() {
        // Defaults to true until the user changes it.
        return prefs.getBoolean("download_via_wifi", true);
    }

    public void setDownloadViaWifi(boolean wifiOnly) {
        put("download_via_wifi", wifiOnly);
    }

    /**
     * One setting under two names: the settings screen writes it as setHeadsetPlugged.
     */
    public boolean shouldPlayOnHeadsetUnplugged() {
        return prefs.getBoolean("play_on_headset_unplugged", false);
    }

    public void setHeadsetPlugged(boolean play) {
        put("play_on_headset_unplugged", play);
    }

    // alarm and sleep timer

    public long readAlarmTime() {
        return prefs.getLong("alarm_time", 0);
    }

    public void writeAlarmTime(long time) {
        put("alarm_time", time);
    }

    public long readAlarmDuration() {
        return prefs.getLong("alarm_duration", 0);
    }

    public void writeAlarmDuration(long duration) {
        put("alarm_duration", duration);
    }

    /**
     * The alarm volume in music-stream volume steps (the volume dialog's seek bar); the current
     * music volume until one is set.
     */
    public int readAlarmVolume(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The fallback is read from the music stream on every call, so until a volume is stored
        // the result follows the current system volume.
        return prefs.getInt("alarm_volume", audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    public void writeAlarmVolume(int volume) {
        put("alarm_volume", volume);
    }

    public void removeAlarmVolume() {
        put("alarm_volume", null);
    }

    /**
     * Calendar day numbers (1 = Sunday ... 7 = Saturday).
     */
    public ArrayList<Integer> getRepeatAlarmDays() {
        ArrayList<Integer> days = new ArrayList<>();
        JSONArray array = readArray("alarm_repeat_days");
        for (int i = 0; i < array.length(); i++) {
            // optInt gives 0 for an entry that is not a number; with nothing stored the list is
            // empty.
            days.add(array.optInt(i));
        }
        return days;
    }

    public void setRepeatAlarmDays(ArrayList<Integer> days) {
        // Stored as the array's JSON text, for example "[1,7]" for Sunday and Saturday.
        put("alarm_repeat_days", new JSONArray(days));
    }

    public boolean isAlarmExists() {
        return prefs.getBoolean("alarm_exists", false);
    }

    public void setAlarmExists(boolean exists) {
        put("alarm_exists", exists);
    }

    public int getTimerDuration() {
        // 1 is returned until a duration is stored.
        return prefs.getInt("timer_duration", 1);
    }

    public void setTimerDuration(int minutes) {
        put("timer_duration", minutes);
    }

    public void writeEndTimerTime(long time) {
        put("end_timer_time", time);
    }

    // subscription and dialogs

    public String getSubsToken() {
        return prefs.getString("subs_token", NOT_SUBSCRIBED_TOKEN);
    }

    public void setSubsToken(String token) {
        put("subs_token", token);
    }

    public void setSubscriptionValid(boolean valid) {
        put("subscription_valid", valid);
    }

    public long getDialogFiringTime() {
        return prefs.getLong("dialog_firing_time", 0);
    }

    public void setDialogFiringTime(long time) {
        put("dialog_firing_time", time);
    }

    public long getInvalidTokenDialogTime() {
        return prefs.getLong("invalid_token_dialog_time", 0);
    }

    public void setInvalidTokenDialogTime(long time) {
        put("invalid_token_dialog_time", time);
    }

    public long getErrorDialogTime() {
        return prefs.getLong("error_dialog_time", 0);
    }

    public void setErrorDialogTime(long time) {
        put("error_dialog_time", time);
    }

    public int getErrorDialogAttempts() {
        return prefs.getInt("error_dialog_attempts", 0);
    }

    public void setErrorDialogAttempts(int attempts) {
        put("error_dialog_attempts", attempts);
    }

    public JSONObject getRatingSettings() {
        try {
            return new JSONObject(prefs.getString("rating_settings", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void setRatingSettings(JSONObject settings) {
        put("rating_settings", settings);
    }

    public String askToPlay() {
        return prefs.getString("ask_to_play", "{}");
    }

    public void setAskToPlay(String json) {
        put("ask_to_play", json);
    }

    public boolean showBatteryDialog() {
        // True until setBatteryDialogDisplayed is called; nothing here clears the flag again.
        return !prefs.getBoolean("battery_dialog_displayed", false);
    }

    public void setBatteryDialogDisplayed() {
        put("battery_dialog_displayed", true);
    }

    public int requestLastStableVersion() {
        return prefs.getInt("last_stable_version", 0);
    }

    public void storeLastStableVersion(int version) {
        put("last_stable_version", version);
    }

    // user

    public JSONObject getUser() {
        return readObject("user");
    }

    public void storeUser(String json) {
        put("user", json);
    }

    public JSONObject getEmailUser() {
        return readObject("email_user");
    }

    public void storeEmailUser(String json) {
        put("email_user", json);
    }

    /**
     * Null both for a missing key and for text that is not a JSON object, unlike
     * getRatingSettings, which falls back to an empty object.
     */
    private JSONObject readObject(String key) {
        try {
            String json = prefs.getString(key, null);
            return json != null ? new JSONObject(json) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getUserName() {
        return prefs.getString("user_name", null);
    }

    public void setUserName(String name) {
        put("user_name", name);
    }

    public String getUserLogo() {
        return prefs.getString("user_logo", null);
    }

    public void setUserLogo(String logo) {
        put("user_logo", logo);
    }
}
