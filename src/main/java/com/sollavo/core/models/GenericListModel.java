/*
 * Parses a JSON list whose "items" array mixes station entries and nested lists, and builds one
 * model per element in array order.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One list of the station directory: stations and nested lists.
 */
public class GenericListModel extends Model {

    public static final Parcelable.Creator<GenericListModel> CREATOR = new Parcelable.Creator<GenericListModel>() {
        @Override
        public GenericListModel createFromParcel(Parcel parcel) {
            return new GenericListModel(parcel);
        }

        @Override
        public GenericListModel[] newArray(int size) {
            return new GenericListModel[size];
        }
    };

    private ArrayList<Model> listItems;

    public GenericListModel(JSONObject json) throws JSONException {
        super(json);
    }

    private GenericListModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // The list is created before any reading, so a missing "items" array leaves it empty
        // rather than null.
        listItems = new ArrayList<>();
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // An item becomes a ListStationModel only when its "type" is exactly "station"; any
            // other value, or no type at all, makes it a ListModel. An element that is not an
            // object makes getJSONObject throw JSONException.
            listItems.add("station".equals(item.optString("type")) ? new ListStationModel(item) : new ListModel(item));
        }
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    public ArrayList<Model> getListItems() {
        return listItems;
    }
}
