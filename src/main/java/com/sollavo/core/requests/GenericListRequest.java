/*
 * Builds a "getGenericList" request for one list id, with optional search text and the device's
 * network codes and location. getRequestArguments fills the args, getRequestParams removes
 * stationId from the base params' args object, and the response is wrapped in a GenericListModel.
 */
package com.sollavo.core.requests;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericListRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "getGenericList";
    private static final String LIST_ID = "listID";
    private static final String SEARCH_TEXT = "Text";
    private static final String STATION_ID = "stationId";

    private static final String ARGS = "args";
    private static final String APPLET_ID = "customId";
    private static final String MCC = "networkMCC";
    private static final String MNC = "networkMNC";
    private static final String LAT = "lat";
    private static final String LON = "lon";
    /**
     * Scales degrees to integer micro-degrees; even 180 degrees gives 180000000, which fits in an
     * int.
     */
    private static final int LOCALE_DELTA = 1000000;

    private String searchText;
    private String genericID;

    public GenericListRequest(String genericID) {
        this(genericID, null);
    }

    public GenericListRequest(String genericID, String searchText) {
        this.genericID = genericID;
        this.searchText = searchText;
    }

    /**
     * Returns the country code of the first geocoded address, or "" when no address is found or
     * geocoding throws an IOException. It also returns "" when either coordinate is -1 or lower,
     * so a latitude of -33.9 is never looked up.
     */
    private String getCountryName(Double latitude, Double longitude) {
        String locationName = "";
        if (latitude > -1 && longitude > -1) {
            Geocoder geocoder = new Geocoder(SollavoApplication.getAppContext(), Locale.getDefault());
            try {
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses.size() > 0) {
                    Log.d(REQUEST_TYPE, addresses.get(0).getLocality());
                    locationName = addresses.get(0).getCountryCode();
                }
            } catch (IOException e) {
                Log.e("GenericListRequest", e.getMessage() != null ? e.getMessage() : "Get country name error");
            }
        }
        return locationName;
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject jo = new JSONObject();
        try {
            jo.put(LIST_ID, genericID);
            // add search text param. IF NEEDED
            if (searchText != null) {
                jo.put(SEARCH_TEXT, searchText);
            }

            Utils.TelephonyInfo telephonyInfo = Utils.getTelephonyInfo();
            jo.put(MCC, telephonyInfo.networkMCC);
            jo.put(MNC, telephonyInfo.networkMNC);

            Location currentLocation = Utils.getCurrentLocation();
            if (currentLocation != null) {
                // The cast truncates toward zero, so a latitude of 32.0853127 is sent as 32085312.
                // When no location is known, lat and lon are left out.
                int fixLatitude = (int) (currentLocation.getLatitude() * LOCALE_DELTA);
                int fixLongitude = (int) (currentLocation.getLongitude() * LOCALE_DELTA);

                jo.put(LAT, fixLatitude);
                jo.put(LON, fixLongitude);
            }
        } catch (JSONException e) {
            Logger.logE("GenericListRequest: Failed parsing arguments", e);
        }
        return jo;
    }

    /**
     * Takes the args object from the base params and removes stationId from it, so this request
     * never sends a station id.
     */
    @Override
    protected JSONObject getRequestParams() {
        JSONObject json = super.getRequestParams();
        JSONObject jo = json.optJSONObject(ARGS);
        jo.remove(STATION_ID);
        return json;
    }

    /**
     * The copy keeps the list id and the search text.
     */
    @Override
    public GenericListRequest copyFresh() {
        return new GenericListRequest(genericID, searchText);
    }

    @Override
    public Model createModel(JSONObject data) throws JSONException {
        return new GenericListModel(data);
    }

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }
}
