/*
 * Holds one user's entry in a chart: rank position, badge level, profile image, full name and
 * total listening time. setJSONObject fills these fields from a JSON object after Model has
 * handled the same object. generateIdentifier builds the entry's identifier from four of those
 * values. The Parcelable creator rebuilds entries through the Parcel constructor, and restoring
 * them from the parcel is left to Model.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartUserModel extends Model {
    private static final String CHART_USER_POSITION_KEY = "position";
    /**
     * Recreates instances from a parcel through the Parcel constructor, and sizes arrays for bulk
     * unparcelling.
     */
    public static final Parcelable.Creator<ChartUserModel> CREATOR = new Parcelable.Creator<ChartUserModel>() {
        @Override
        public ChartUserModel[] newArray(int size) {
            return new ChartUserModel[size];
        }
        @Override
        public ChartUserModel createFromParcel(Parcel parcel) {
            return new ChartUserModel(parcel);
        }
    };
    private static final String PROFILE_IMAGE_KEY = "profileImage";
    private static final String TOTAL_LISTENING_TIME_KEY = "totalListeningTime";
    private static final String USER_BADGE_LEVEL_KEY = "badgeLevel";
    private static final String USER_FULL_NAME_KEY = "userFullName";
    private int badgeLevel;
    private int position;
    private String profileImage;
    private String totalListeningTime;
    private String userFullName;

    public ChartUserModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // optInt yields 0 when a key is missing or its value cannot be converted. Absent position
        // and badge level therefore both read as 0.
        this.position = json.optInt(CHART_USER_POSITION_KEY);
        this.badgeLevel = json.optInt(USER_BADGE_LEVEL_KEY);
        // optString yields an empty string for a missing key, so these three text fields are never
        // null after parsing.
        this.profileImage = json.optString(PROFILE_IMAGE_KEY);
        this.userFullName = json.optString(USER_FULL_NAME_KEY);
        this.totalListeningTime = json.optString(TOTAL_LISTENING_TIME_KEY);
    }

    public ChartUserModel(Parcel parcel) {
        super(parcel);
    }

    /**
     * For example, position 3, badge level 2, name "Ann" and time "40" give "3/2Ann40".
     */
    @Override
    protected String generateIdentifier() {
        return this.position + "/" + this.badgeLevel + this.userFullName + this.totalListeningTime;
    }

    public int getBadgeLevel() {
        return this.badgeLevel;
    }

    public int getPosition() {
        return this.position;
    }

    public String getProfileImage() {
        return this.profileImage;
    }

    public String getTotalListeningTime() {
        return this.totalListeningTime;
    }

    public String getUserFullName() {
        return this.userFullName;
    }
}
