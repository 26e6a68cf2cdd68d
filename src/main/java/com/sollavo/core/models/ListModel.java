/*
 * Parses one nested list of the directory from JSON: its id, label text, image name and child
 * count, with the id as the identifier.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A nested list of the station directory.
 */
public class ListModel extends Model {

    public static final Parcelable.Creator<ListModel> CREATOR = new Parcelable.Creator<ListModel>() {
        @Override
        public ListModel createFromParcel(Parcel parcel) {
            return new ListModel(parcel);
        }

        @Override
        public ListModel[] newArray(int size) {
            return new ListModel[size];
        }
    };

    private String listID, text, imageSource, childrenCount;

    public ListModel(JSONObject json) throws JSONException {
        super(json);
    }

    private ListModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // listID and text skip nullifyIfNull, so missing keys give empty strings, and a list
        // without "listID" gets an empty identifier; key lookup is case-sensitive, so "Text" must
        // match this capitalization exactly.
        listID = json.optString("listID");
        text = json.optString("Text");
        imageSource = nullifyIfNull(json.optString("imageSource"));
        // childrenCount is kept as the raw string, not a number, so callers must parse it
        // themselves.
        childrenCount = nullifyIfNull(json.optString("childrenCount"));
    }

    @Override
    protected String generateIdentifier() {
        return listID;
    }

    public String getListID() {
        return listID;
    }

    public String getText() {
        return text;
    }

    /**
     * A drawable name.
     */
    public String getImageSource() {
        return imageSource;
    }

    public String getChildrenCount() {
        return childrenCount;
    }
}
