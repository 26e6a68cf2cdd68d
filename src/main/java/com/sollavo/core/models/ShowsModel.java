/*
 * Parses the "shows" array into ShowModel objects kept in array order; a missing array gives an
 * empty list. The identifier is the whole JSON text.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The schedule: the shows of the week.
 */
public class ShowsModel extends Model {

    public static final Parcelable.Creator<ShowsModel> CREATOR = new Parcelable.Creator<ShowsModel>() {
        @Override
        public ShowsModel createFromParcel(Parcel parcel) {
            return new ShowsModel(parcel);
        }

        @Override
        public ShowsModel[] newArray(int size) {
            return new ShowsModel[size];
        }
    };

    private ArrayList<ShowModel> shows;

    public ShowsModel(JSONObject json) throws JSONException {
        super(json);
    }

    private ShowsModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        shows = new ArrayList<>();
        JSONArray array = json.optJSONArray("shows");
        for (int i = 0; array != null && i < array.length(); i++) {
            // A non-object element makes getJSONObject throw, and a bad likeStatus in any show
            // throws as well. Either one stops the whole parse.
            shows.add(new ShowModel(array.getJSONObject(i)));
        }
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    public Collection<ShowModel> getAllShows() {
        // Returns the list field itself, typed as a Collection.
        return shows;
    }
}
