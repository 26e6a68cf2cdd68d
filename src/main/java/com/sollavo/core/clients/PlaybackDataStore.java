/*
 * Holds the show being played and the one played before it, in memory, plus two boolean playback
 * settings in the preferences that prefs() returns. setPlayedShow swaps both show fields under the
 * lock and records a non-null show as the latest show. It then tells listeners of
 * PLAYED_SHOW_CHANGED_NOTIFICATION about the new show, which may be null.
 */
package com.sollavo.core.clients;

import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.common.PreferenceSettings;

/**
 * What is being played, and the playback settings.
 */
public class PlaybackDataStore extends DataStore {

    public static final String PLAYED_SHOW_CHANGED_NOTIFICATION = "PLAYED_SHOW_CHANGED_NOTIFICATION";
    private static final String AUTO_PLAY_PREF = "auto_play", RECONNECT_CELLULAR_PREF = "reconnect_over_cellular";

    private static PlaybackDataStore instance;

    private ShowModel playedShow;
    private ShowModel previousShow;

    public static synchronized PlaybackDataStore getInstance() {
        if (instance == null) {
            instance = new PlaybackDataStore();
        }
        return instance;
    }

    public synchronized ShowModel getPlayedShow() {
        return playedShow;
    }

    /**
     * Keeps the show played before for returnPreviousShow().
     */
    public void setPlayedShow(ShowModel show) {
        synchronized (this) {
            // Only one step of history is kept. With A before B, returnPreviousShow plays A and
            // makes B the previous show, so a second call plays B again.
            previousShow = playedShow;
            playedShow = show;
        }
        if (show != null) {
            PreferenceSettings.getInstance().setLatestShow(show);
        }
        notifyFetched(PLAYED_SHOW_CHANGED_NOTIFICATION, show);
    }

    public void returnPreviousShow() {
        setPlayedShow(previousShow);
    }

    public synchronized boolean isPlayedShowLive() {
        // Both isLive and isEndless must hold for the played show to count as live.
        return playedShow != null && playedShow.isLive() && playedShow.isEndless();
    }

    public boolean shouldAutoPlay() {
        return prefs().getBoolean(AUTO_PLAY_PREF, false);
    }

    public void setShouldAutoPlay(boolean autoPlay) {
        prefs().edit().putBoolean(AUTO_PLAY_PREF, autoPlay).apply();
    }

    public boolean shouldAutoReconnectOverCellular() {
        // Defaults to true until the user sets it, unlike auto play, which defaults to false.
        return prefs().getBoolean(RECONNECT_CELLULAR_PREF, true);
    }

    public void setShouldAutoReconnectOverCellular(boolean reconnect) {
        prefs().edit().putBoolean(RECONNECT_CELLULAR_PREF, reconnect).apply();
    }
}
