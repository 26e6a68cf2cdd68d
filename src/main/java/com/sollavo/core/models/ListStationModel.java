/*
 * Parses one station entry of the directory from JSON: its id, name, description, logo URL and WLS
 * value, with the id as the identifier.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A station entry of the station directory.
 */
public class ListStationModel extends Model {

    public static final Parcelable.Creator<ListStationModel> CREATOR = new Parcelable.Creator<ListStationModel>() {
        @Override
        public ListStationModel createFromParcel(Parcel parcel) {
            return new ListStationModel(parcel);
        }

        @Override
        public ListStationModel[] newArray(int size) {
            return new ListStationModel[size];
        }
    };

    private String stationID, name, description, stationLogo, stationWLS, shareLink;

    public ListStationModel(JSONObject json) throws JSONException {
        super(json);
    }

    private ListStationModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // Key lookup is case-sensitive, so "ID", "Name" and the rest must match exactly; the id
        // and name skip nullifyIfNull, so missing ones become empty strings.
        stationID = json.optString("ID");
        name = json.optString("Name");
        description = nullifyIfNull(json.optString("Description"));
        stationLogo = nullifyIfNull(json.optString("stationIconURL"));
        stationWLS = nullifyIfNull(json.optString("WLS"));
        shareLink = nullifyIfNull(json.optString("ShareLink"));
    }

    @Override
    protected String generateIdentifier() {
        return stationID;
    }

    public String getStationID() {
        return stationID;
    }

    public String getName() {
        return name;
    }

    /**
     * The name shown for the station: its name, else its id.
     */
    public String getDisplayName() {
        // name is never null after parsing, because optString returns an empty string for a
        // missing key; for example, {"ID":"k1"} displays "k1", and a station missing both keys
        // shows an empty string.
        return name.isEmpty() ? stationID : name;
    }

    public String getStationLogo() {
        return stationLogo;
    }

    public String getStationWLS() {
        return stationWLS;
    }
}
