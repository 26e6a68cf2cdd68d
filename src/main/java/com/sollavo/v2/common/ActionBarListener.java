/*
 * Carries out the player's action bar taps on the show and song it was last given. setShow and
 * setSong record the item and also set a flag that decides whether Share sends the song or the
 * show, so the later of the two calls wins. Get in touch opens an activity, Download goes to the
 * shared download manager, and Share builds a plain-text chooser from the current station's share
 * text and link. Every activity start goes through start, so it works from any kind of Context.
 */
package com.sollavo.v2.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationModel;
import com.sollavo.v2.activities.GetInTouchActivity;
import com.sollavo.v2.view.KissActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries out the player's actions on what it plays: get in touch with the show, download the
 * show, share the song or show set last.
 */
public class ActionBarListener {

    private final Context context;
    private ShowModel show;
    private SongModel song;
    /**
     * True only while the latest setter call was setSong with a non-null song; share() relies on
     * this, so song is never null when it is read.
     */
    private boolean shareSong;

    public ActionBarListener(Context context) {
        this.context = context;
    }

    public ShowModel getShow() {
        return show;
    }

    /**
     * Setting a show switches sharing back to the show even if a song was set before it.
     */
    public void setShow(ShowModel show) {
        this.show = show;
        shareSong = false;
    }

    public SongModel getSong() {
        return song;
    }

    /**
     * Passing null turns song sharing off, so Share falls back to the show's name.
     */
    public void setSong(SongModel song) {
        this.song = song;
        shareSong = song != null;
    }

    /**
     * Get in touch and Download do nothing without a show; Share decides for itself what to send.
     */
    public void onActionTapped(KissActionBar.ActionBarItemType type, View view) {
        switch (type) {
            case GetInTouch:
                if (show != null) {
                    Intent intent = new Intent(context, GetInTouchActivity.class);
                    intent.putExtra("PARCELABLE_SHOW_KEY", 1);
                    intent.putExtra("SHOW_MODEL_KEY", show);
                    start(intent);
                }
                break;
            case Download:
                if (show != null) {
                    ShowsDownloadManager.getInstance(context).download(show);
                }
                break;
            case Share:
                share();
                break;
        }
    }

    /**
     * The station's share text, the song (title and artist) or show name, and the station's link.
     */
    private void share() {
        // For example, after setSong with title "Hello" and artist "Adele", what is "Hello -
        // Adele"; with neither a song nor a show it is null and nothing is shared.
        String what = shareSong ? song.getTitle() + " - " + song.getArtist() : show != null ? show.getName() : null;
        if (what == null) {
            return;
        }
        List<String> parts = new ArrayList<>();
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        // The station comes from the client features of the shared data store, looked up by the
        // current station id; without features or a matching station the text is just the item
        // itself.
        StationModel station = features != null ? features.getStation(SollavoDataStore.getInstance().getCurrentStationId()) : null;
        if (station != null && !TextUtils.isEmpty(station.getOnDemandShareText())) {
            parts.add(station.getOnDemandShareText());
        }
        parts.add(what);
        if (station != null && !TextUtils.isEmpty(station.getStationShareLink())) {
            parts.add(station.getStationShareLink());
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // Each part goes on its own line: share text, item, link, leaving out any that are empty.
        send.putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n", parts));
        start(Intent.createChooser(send, null));
    }

    /**
     * Starting an activity from a Context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, or
     * Android throws, so the flag is added only in that case.
     */
    private void start(Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
