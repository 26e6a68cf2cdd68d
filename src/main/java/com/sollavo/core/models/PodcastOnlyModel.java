/*
 * Holds one saved playback record for a show (position, show, date, finished flag) as a model
 * backed by JSON. The four-argument constructor packs its values into a JSONObject under the key
 * constants and hands it to setJSONObject, which is also the one place the fields are read back
 * from JSON. The setters below change only the in-memory fields.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastOnlyModel extends Model {
    private static final String PLAY_DATE_KEY = "playDate";
    private static final String PLAY_FINISHED_KEY = "playFinished";
    private static final String PLAY_POSITION_KEY = "playPosition";
    private static final String PLAY_SHOW_KEY = "playShow";
    public static final Parcelable.Creator<PodcastOnlyModel> CREATOR = new Parcelable.Creator<PodcastOnlyModel>() {
        @Override
        public PodcastOnlyModel createFromParcel(Parcel parcel) {
            return new PodcastOnlyModel(parcel);
        }

        @Override
        public PodcastOnlyModel[] newArray(int size) {
            return new PodcastOnlyModel[size];
        }
    };

    /** Property */
    private boolean didFinish;
    private long date;
    private int playedPosition;
    private ShowModel lastPlayedShow;

    public PodcastOnlyModel() {

    }
    /**
     * A JSONException thrown by a put is caught and printed, so the object is built with whatever
     * keys were added. setJSONObject can still throw after that.
     */
    public PodcastOnlyModel(int playedPosition, ShowModel show, long date, boolean finished) throws JSONException {
        JSONObject jo = new JSONObject();
        try {
            jo.put(PLAY_POSITION_KEY, playedPosition);
            jo.put(PLAY_SHOW_KEY, show);
            jo.put(PLAY_DATE_KEY, date);
            jo.put(PLAY_FINISHED_KEY, finished);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setJSONObject(jo);
    }

    public PodcastOnlyModel(JSONObject json) throws JSONException {
        super(json);
    }

    private PodcastOnlyModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String generateIdentifier() {
        // Needs lastPlayedShow to be set. Position 120 with a stream URL and a show ID gives "120"
        // followed by the URL, then the ID, with no separator.
        return playedPosition + lastPlayedShow.getStreamUrl() + lastPlayedShow.getShowID();
    }

    @Override
    public void setJSONObject(JSONObject obj) throws JSONException {
        super.setJSONObject(obj);
        playedPosition = obj.optInt(PLAY_POSITION_KEY, 0);
        // The show value is read as a string and parsed as JSON text. If the key is absent,
        // optString gives "", and new JSONObject("") throws JSONException out of this method.
        lastPlayedShow = new ShowModel(new JSONObject(obj.optString(PLAY_SHOW_KEY)));
        // A record with no date takes the time of parsing. Position defaults to 0 and the finished
        // flag to false.
        date = obj.optLong(PLAY_DATE_KEY, System.currentTimeMillis());
        didFinish = obj.optBoolean(PLAY_FINISHED_KEY, false);
    }

    /** PROPERTY GETTER */
    public long getPlayedDate() {
        return date;
    }

    public int getPlayedPosition() {
        return playedPosition;
    }

    public ShowModel getPlayedShow() {
        return lastPlayedShow;
    }

    public boolean isPlayFinished() {
        return didFinish;
    }

    public void setPlayFinished(boolean didFinish) {
        this.didFinish = didFinish;
    }

    /** PROPERTY SETTER */
    public void setPlayedDate(long date) {
        this.date = date;
    }

    public void setPlayedPosition(int playedPosition) {
        this.playedPosition = playedPosition;
    }

    public void setPlayedShow(ShowModel lastPlayedShow) {
        this.lastPlayedShow = lastPlayedShow;
    }
}
