/*
 * Keeps two lists in memory, liked shows and liked songs, and mirrors them as JSON arrays in a
 * private preferences file. The constructor reads both arrays once, when getInstance first builds
 * the singleton. manage sets the model's own status, updates the matching list, rewrites both
 * arrays and then sends a like event request. Readers get copies of the lists, and getLikeStatus
 * answers from list membership, so removal and lookup both depend on how the models define equals.
 */
package com.sollavo.core.clients;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.Rating;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shows and songs the user liked, kept on the device; each rating is also recorded on the
 * server.
 */
public class FavoritesManager {

    public interface IFavoriteModel {
        /**
         * Never null: IDLE when the user has not rated.
         */
        Rating getLikeStatus();

        void setLikeStatus(Rating rating);

        String getIdentifier();
    }

    private static final String SHOWS_PREF = "liked_shows", SONGS_PREF = "liked_songs";
    private static FavoritesManager instance;

    private final SharedPreferences prefs;
    private final ArrayList<ShowModel> likedShows = new ArrayList<>();
    private final ArrayList<SongModel> likedSongs = new ArrayList<>();

    public static synchronized FavoritesManager getInstance() {
        if (instance == null) {
            instance = new FavoritesManager();
        }
        return instance;
    }

    private FavoritesManager() {
        prefs = SollavoApplication.getAppContext().getSharedPreferences("sollavo_favorites", Context.MODE_PRIVATE);
        try {
            // A parse failure ends loading at that point: shows read before the failure stay, and
            // the songs are not read at all when the shows array fails.
            JSONArray shows = new JSONArray(prefs.getString(SHOWS_PREF, "[]"));
            for (int i = 0; i < shows.length(); i++) {
                likedShows.add(new ShowModel(shows.getJSONObject(i)));
            }
            JSONArray songs = new JSONArray(prefs.getString(SONGS_PREF, "[]"));
            for (int i = 0; i < songs.length(); i++) {
                likedSongs.add(new SongModel(songs.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Logger.logE("FavoritesManager: unreadable favourites", e);
        }
    }

    /**
     * LIKE adds the model to the liked ones (first); any other rating takes it out.
     */
    public void manage(IFavoriteModel model, Rating rating) {
        if (model == null || rating == null) {
            return;
        }
        model.setLikeStatus(rating);
        synchronized (this) {
            // Any model that is not a ShowModel goes to the songs list. The raw type lets a model
            // typed only as the interface be added to either list.
            ArrayList list = model instanceof ShowModel ? likedShows : likedSongs;
            // Removing first keeps one entry per model and moves a re-liked model to the front.
            // For any rating other than LIKE, this removal is the whole change.
            list.remove(model);
            if (rating == Rating.LIKE) {
                list.add(0, model);
            }
            // Both arrays are rewritten on each change, inside the lock, so the saved text matches
            // the lists. apply writes to disk asynchronously.
            prefs.edit().putString(SHOWS_PREF, toJson(likedShows)).putString(SONGS_PREF, toJson(likedSongs)).apply();
        }
        // The request is sent outside the lock, after the local change. The cast throws if the
        // model is not also a Model.
        RecordEventRequest.newLikeRequest((Model) model, rating).send();
    }

    private static String toJson(ArrayList<? extends Model> models) {
        JSONArray array = new JSONArray();
        for (Model model : models) {
            try {
                // Each model is saved as its toString text parsed back as JSON, and the
                // constructor rebuilds models from that JSON. A model whose text does not parse is
                // left out of the saved array.
                array.put(new JSONObject(model.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array.toString();
    }

    /**
     * LIKE for a liked show or song, else IDLE.
     */
    public synchronized Rating getLikeStatus(IFavoriteModel model) {
        return likedShows.contains(model) || likedSongs.contains(model) ? Rating.LIKE : Rating.IDLE;
    }

    public synchronized ArrayList<ShowModel> getLikedShows() {
        // Returns a copy, so callers can neither change the list nor iterate it while manage
        // changes it.
        return new ArrayList<>(likedShows);
    }

    public synchronized ArrayList<SongModel> getLikedSongs() {
        return new ArrayList<>(likedSongs);
    }
}
