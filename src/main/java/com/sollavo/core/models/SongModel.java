/*
 * Parses a song from JSON and keeps its like status the same way ShowModel does: a stored
 * likeStatus wins, otherwise FavoritesManager decides, and setLikeStatus writes the new value back
 * into _json. Identity is the server id when present, otherwise the title and artist joined
 * together.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.clients.FavoritesManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SongModel extends Model implements FavoritesManager.IFavoriteModel {

    private static final String LIKE_STATUS_KEY = "likeStatus";

    public static final Parcelable.Creator<SongModel> CREATOR = new Parcelable.Creator<SongModel>() {
        @Override
        public SongModel createFromParcel(Parcel parcel) {
            return new SongModel(parcel);
        }

        @Override
        public SongModel[] newArray(int size) {
            return new SongModel[size];
        }
    };

    private String id, title, artist, imageUrl, summary, videoID, clickURL;
    private Rating likeStatus;

    public SongModel(JSONObject json) throws JSONException {
        super(json);
    }

    private SongModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        id = nullifyIfNull(json.optString("id"));
        title = nullifyIfNull(json.optString("title"));
        artist = nullifyIfNull(json.optString("artist"));
        imageUrl = nullifyIfNull(json.optString("imageUrl"));
        summary = nullifyIfNull(json.optString("summary"));
        videoID = nullifyIfNull(json.optString("videoID"));
        clickURL = nullifyIfNull(json.optString("clickURL"));
        String status = nullifyIfNull(json.optString(LIKE_STATUS_KEY));
        // Rating.valueOf needs an exact constant name; other text throws IllegalArgumentException.
        // PlayingSongsModel and PostModel build songs inside their own setJSONObject, so the
        // failure stops their parse too.
        likeStatus = status != null ? Rating.valueOf(status) : null;
    }

    @Override
    protected String generateIdentifier() {
        // Without an id, title and artist are joined with no separator: "Song" and "Artist" give
        // "SongArtist". Nulls appear as "null", so the result is never null.
        return id != null ? id : title + artist;
    }

    @Override
    public Rating getLikeStatus() {
        // A null stored status hands the decision to the manager. An explicitly stored IDLE is
        // returned as is.
        return likeStatus != null ? likeStatus : FavoritesManager.getInstance().getLikeStatus(this);
    }

    @Override
    public void setLikeStatus(Rating rating) {
        likeStatus = rating;
        try {
            // Putting null removes the key, so after a parcel round trip the status is null again
            // and the manager decides.
            _json.put(LIKE_STATUS_KEY, rating != null ? rating.name() : null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSummary() {
        return summary;
    }

    public String getVideoID() {
        return videoID;
    }

    public String getClickURL() {
        return clickURL;
    }
}
