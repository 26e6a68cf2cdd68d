/*
 * Parses a show from JSON into string fields, flags, an optional GetInTouchModel and an optional
 * stored Rating, with key constants shared by reading and writing. The setters for like status,
 * live and endless update both the field and _json through put, so toString and a parcel round
 * trip keep the change. getLikeStatus prefers the stored rating and otherwise asks
 * FavoritesManager. getTense compares the ISO-8601 start and end times with the current clock.
 * Identity is the show id, stream URL and start time.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.utils.DateHelper;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A live stream or an episode. Live radio is isLive() && isEndless().
 */
public class ShowModel extends Model implements FavoritesManager.IFavoriteModel {

    private static final String ID_KEY = "id",
                                NAME_KEY = "name",
                                STREAM_URL_KEY = "streamUrl",
                                IMAGE_URL_KEY = "imageUrl",
                                DESCRIPTION_KEY = "description",
                                SUMMARY_KEY = "summary",
                                START_TIME_KEY = "startTime",
                                END_TIME_KEY = "endTime",
                                CLICK_URL_KEY = "clickURL",
                                PREROLL_URL_KEY = "prerollUrl",
                                PARENT_TAG_KEY = "parentTag",
                                DOWNLOAD_URL_KEY = "downloadURL",
                                LAW_STREAM_URL_KEY = "lawStreamUrl",
                                PREMIUM_KEY = "isPremium",
                                LIVE_KEY = "isLive",
                                ENDLESS_KEY = "endless",
                                GET_IN_TOUCH_KEY = "getInTouch",
                                LIKE_STATUS_KEY = "likeStatus";

    public static final Parcelable.Creator<ShowModel> CREATOR = new Parcelable.Creator<ShowModel>() {
        @Override
        public ShowModel createFromParcel(Parcel parcel) {
            return new ShowModel(parcel);
        }

        @Override
        public ShowModel[] newArray(int size) {
            return new ShowModel[size];
        }
    };

    private String showID, name, streamUrl, imageUrl, description, summary, startTime, endTime,
                   clickURL, prerollUrl, parentTag, downloadURL, lawStreamUrl;
    private boolean isPremium, isLive, endless;
    private GetInTouchModel getInTouch;
    private Rating likeStatus;

    public ShowModel(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * The fallback show of a tile that has none.
     */
    public ShowModel(String title, String imageUrl, String time) throws JSONException {
        // Builds a three-key JSON and parses it like server data. The flags come out false, and
        // there is no contact and no stored rating.
        JSONObject jo = new JSONObject();
        jo.put(NAME_KEY, title);
        jo.put(IMAGE_URL_KEY, imageUrl);
        jo.put(START_TIME_KEY, time);
        setJSONObject(jo);
    }

    /**
     * Protected so that ShowReminderModel's parcel constructor can call it.
     */
    protected ShowModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        showID = nullifyIfNull(json.optString(ID_KEY));
        name = nullifyIfNull(json.optString(NAME_KEY));
        streamUrl = nullifyIfNull(json.optString(STREAM_URL_KEY));
        imageUrl = nullifyIfNull(json.optString(IMAGE_URL_KEY));
        description = nullifyIfNull(json.optString(DESCRIPTION_KEY));
        summary = nullifyIfNull(json.optString(SUMMARY_KEY));
        startTime = nullifyIfNull(json.optString(START_TIME_KEY));
        endTime = nullifyIfNull(json.optString(END_TIME_KEY));
        clickURL = nullifyIfNull(json.optString(CLICK_URL_KEY));
        prerollUrl = nullifyIfNull(json.optString(PREROLL_URL_KEY));
        parentTag = nullifyIfNull(json.optString(PARENT_TAG_KEY));
        downloadURL = nullifyIfNull(json.optString(DOWNLOAD_URL_KEY));
        lawStreamUrl = nullifyIfNull(json.optString(LAW_STREAM_URL_KEY));
        isPremium = json.optBoolean(PREMIUM_KEY);
        isLive = json.optBoolean(LIVE_KEY);
        endless = json.optBoolean(ENDLESS_KEY);
        JSONObject contact = json.optJSONObject(GET_IN_TOUCH_KEY);
        getInTouch = contact != null ? new GetInTouchModel(contact) : null;
        String status = nullifyIfNull(json.optString(LIKE_STATUS_KEY));
        // Rating.valueOf needs the exact constant name, such as "LIKE". Any other text throws
        // IllegalArgumentException out of setJSONObject, which stops the parse of this show and of
        // any model that builds it.
        likeStatus = status != null ? Rating.valueOf(status) : null;
    }

    @Override
    protected String generateIdentifier() {
        // Concatenation never yields null. A show with none of the three values gives
        // "nullnullnull", so all such shows of one class are equal.
        return showID + streamUrl + startTime;
    }

    /**
     * The state stored on this model, else LIKE when the show is among the liked ones.
     */
    @Override
    public Rating getLikeStatus() {
        // A null stored rating lets the manager decide. An explicitly stored IDLE is returned as
        // is and hides whatever the manager would report.
        return likeStatus != null ? likeStatus : FavoritesManager.getInstance().getLikeStatus(this);
    }

    @Override
    public void setLikeStatus(Rating rating) {
        likeStatus = rating;
        // With a null rating, put stores null, and org.json removes the key in that case. After a
        // reparse or a parcel round trip, likeStatus is therefore null again.
        put(LIKE_STATUS_KEY, rating != null ? rating.name() : null);
    }

    public void setIsLive(boolean isLive) {
        this.isLive = isLive;
        put(LIVE_KEY, isLive);
    }

    public void setEndless(boolean endless) {
        this.endless = endless;
        put(ENDLESS_KEY, endless);
    }

    /**
     * Keeps a changed value in the JSON too, so parcels and toString() carry it.
     */
    private void put(String key, Object value) {
        try {
            _json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * PAST once the end time is over, FUTURE before the start, ONGOING otherwise (also when the
     * show has no times).
     */
    public DateHelper.Tense getTense() {
        // The end is checked first, so a show whose end has passed is PAST whatever its start
        // says. An end equal to now already counts as PAST, while a start equal to now is ONGOING.
        // For example, start 10:00, end 11:00 and now 11:00 give PAST.
        long now = System.currentTimeMillis();
        Calendar start = calendarOrNull(startTime);
        Calendar end = calendarOrNull(endTime);
        if (end != null && end.getTimeInMillis() <= now) {
            return DateHelper.Tense.PAST;
        }
        if (start != null && start.getTimeInMillis() > now) {
            return DateHelper.Tense.FUTURE;
        }
        return DateHelper.Tense.ONGOING;
    }

    private static Calendar calendarOrNull(String iso) {
        try {
            // Parses with DateHelper.iso8601, unlike PostModel.getCalendar. An unparsable time
            // becomes null, and getTense then ignores it.
            return iso != null ? DateHelper.iso8601.getCalendar(iso) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public String getShowID() {
        return showID;
    }

    public String getName() {
        return name;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getSummary() {
        return summary;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getClickURL() {
        return clickURL;
    }

    public String getPrerollUrl() {
        return prerollUrl;
    }

    public String getParentTag() {
        return parentTag;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public String getLawStreamUrl() {
        return lawStreamUrl;
    }

    public GetInTouchModel getGetInTouch() {
        return getInTouch;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public boolean isLive() {
        return isLive;
    }

    public boolean isEndless() {
        return endless;
    }
}
