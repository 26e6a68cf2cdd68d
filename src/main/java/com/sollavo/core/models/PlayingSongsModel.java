/*
 * Wraps the now-playing JSON: the current song, parsed into a SongModel when "currentSong" holds
 * an object, and the live flag. The identifier is the whole JSON text, so two snapshots are equal
 * only when their JSON text matches exactly.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the station plays now.
 */
public class PlayingSongsModel extends Model {

    public static final Parcelable.Creator<PlayingSongsModel> CREATOR = new Parcelable.Creator<PlayingSongsModel>() {
        @Override
        public PlayingSongsModel createFromParcel(Parcel parcel) {
            return new PlayingSongsModel(parcel);
        }

        @Override
        public PlayingSongsModel[] newArray(int size) {
            return new PlayingSongsModel[size];
        }
    };

    private SongModel currentSong;
    private boolean isLive;

    public PlayingSongsModel(JSONObject json) throws JSONException {
        super(json);
    }

    private PlayingSongsModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        JSONObject song = json.optJSONObject("currentSong");
        // Null when the key is missing or is not an object, so callers check getCurrentSong before
        // using it.
        currentSong = song != null ? new SongModel(song) : null;
        isLive = json.optBoolean("isLive");
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    public SongModel getCurrentSong() {
        return currentSong;
    }

    public boolean getIsLive() {
        return isLive;
    }
}
