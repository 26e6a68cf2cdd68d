/*
 * Parses one filter entry from JSON into a source, a display name, a description and an image URL,
 * and identifies it by source plus name.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category of a posts list; the entry with an empty source is "all" (it resets the filter).
 */
public class FilterListModel extends Model {

    public static final Parcelable.Creator<FilterListModel> CREATOR = new Parcelable.Creator<FilterListModel>() {
        @Override
        public FilterListModel createFromParcel(Parcel parcel) {
            return new FilterListModel(parcel);
        }

        @Override
        public FilterListModel[] newArray(int size) {
            return new FilterListModel[size];
        }
    };

    private String source, name, description, imageUrl;

    public FilterListModel(JSONObject json) throws JSONException {
        super(json);
    }

    private FilterListModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        source = nullifyIfNull(json.optString("source"));
        // name skips nullifyIfNull, so a missing name is the empty string from optString, and
        // getFilterShowName does not return null after parsing.
        name = json.optString("name");
        description = nullifyIfNull(json.optString("description"));
        imageUrl = nullifyIfNull(json.optString("imageUrl"));
    }

    @Override
    protected String generateIdentifier() {
        // String concatenation turns a null source into the text "null", so an entry with no
        // source and the name "All" gets the identifier "nullAll".
        return source + name;
    }

    /**
     * Package-private, and true only when source is null, so it depends on nullifyIfNull having
     * turned the parsed source into null.
     */
    boolean isReset() {
        return source == null;
    }

    public String getFilterType() {
        return source;
    }

    public String getFilterShowName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
