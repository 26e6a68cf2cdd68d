/*
 * Reads one post from JSON into typed fields, including a nested ShowModel and SongModel when
 * those keys hold objects. The nested Type enum maps the "type" key to a constant and falls back
 * to ARTICLE. The time is kept as text and parsed into a Calendar on every getCalendar call.
 * Identity combines the type, title, click URL and time.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.utils.DateHelper;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of a posts list: a podcast episode, a video, a song or an article.
 */
public class PostModel extends Model {

    public enum Type {
        SONG("song"), VIDEO("video"), PODCAST("podcast"), ARTICLE("article");

        final String key;

        Type(String key) {
            this.key = key;
        }

        /**
         * Unknown or missing types read as ARTICLE.
         */
        static Type fromKey(String key) {
            // Keys match case-sensitively. optString returns "" for a missing key, which matches
            // no constant and so gives ARTICLE.
            for (Type type : values()) {
                if (type.key.equals(key)) {
                    return type;
                }
            }
            return ARTICLE;
        }
    }

    public static final Parcelable.Creator<PostModel> CREATOR = new Parcelable.Creator<PostModel>() {
        @Override
        public PostModel createFromParcel(Parcel parcel) {
            return new PostModel(parcel);
        }

        @Override
        public PostModel[] newArray(int size) {
            return new PostModel[size];
        }
    };

    private int index;
    private Type type;
    private String title, subtitle, summary, imageUrl, source, clickURL, time;
    private double imageWidth, imageHeight;
    private boolean continuousPlay;
    private ShowModel show;
    private SongModel song;

    public PostModel(JSONObject json) throws JSONException {
        super(json);
    }

    private PostModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // A missing index reads as 0.
        index = json.optInt("index");
        type = Type.fromKey(json.optString("type"));
        title = nullifyIfNull(json.optString("title"));
        subtitle = nullifyIfNull(json.optString("subtitle"));
        summary = nullifyIfNull(json.optString("summary"));
        imageUrl = nullifyIfNull(json.optString("imageUrl"));
        // A missing or non-numeric size becomes 0, which getImageRatio treats as unknown.
        imageWidth = json.optDouble("imageWidth", 0);
        imageHeight = json.optDouble("imageHeight", 0);
        source = nullifyIfNull(json.optString("source"));
        clickURL = nullifyIfNull(json.optString("clickURL"));
        time = nullifyIfNull(json.optString("time"));
        continuousPlay = json.optBoolean("continuousPlay");
        JSONObject showObj = json.optJSONObject("show");
        show = showObj != null ? new ShowModel(showObj) : null;
        JSONObject songObj = json.optJSONObject("song");
        song = songObj != null ? new SongModel(songObj) : null;
    }

    @Override
    protected String generateIdentifier() {
        // Concatenation writes null fields as "null". Two posts with the same type and title but
        // no click URL and no time therefore get the same identifier and are equal.
        return type + title + clickURL + time;
    }

    /**
     * Null when the post has no time or it does not parse.
     */
    public Calendar getCalendar() {
        try {
            // Any exception from DateHelper becomes null. Nothing is cached, so each call parses
            // the text again.
            return time != null ? DateHelper.calendar(time) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public double getImageRatio(double defaultValue) {
        // Width divided by height; 1600 by 900 gives about 1.78. If either size is 0, the caller's
        // default is returned, which also avoids dividing by zero.
        return imageWidth != 0 && imageHeight != 0 ? imageWidth / imageHeight : defaultValue;
    }

    public int getIndex() {
        return index;
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSource() {
        return source;
    }

    public String getClickURL() {
        return clickURL;
    }

    public boolean isContinuousPlay() {
        return continuousPlay;
    }

    public ShowModel getShow() {
        return show;
    }

    public SongModel getSong() {
        return song;
    }
}
