/*
 * Turns one station's JSON object from the client features into typed settings such as name, logo,
 * share texts, column count and pages. setJSONObject reads each key with the opt getters, so a
 * missing key leaves a default instead of throwing, and it builds the PagesModel from the same
 * object. The Parcelable CREATOR rebuilds instances through Model's parcel constructor.
 * StationInfo copies the name, strapline, logo and Triton mount through the getters below.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A station's setup inside the client features: its name, logo and pages.
 */
public class StationModel extends Model {

    /**
     * Android uses this creator to rebuild a StationModel, or an array of them, from a Parcel,
     * through the private Parcel constructor.
     */
    public static final Parcelable.Creator<StationModel> CREATOR = new Parcelable.Creator<StationModel>() {
        @Override
        public StationModel createFromParcel(Parcel parcel) {
            return new StationModel(parcel);
        }

        @Override
        public StationModel[] newArray(int size) {
            return new StationModel[size];
        }
    };

    /**
     * Fields read through nullifyIfNull are kept apart from those read with plain optString, which
     * hold "" rather than null when their key is absent.
     */
    private String stationName, stationLogoUrl, strapline, wls, shareLink, onDemandShareText,
                   twitterShareText, radioClickUrl, logoResource, tritonMount;
    private int numOfColumns;
    private boolean playlistEnabled;
    private PagesModel pagesModel;

    public StationModel(JSONObject json) throws JSONException {
        super(json);
    }

    private StationModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // For a missing key, optString gives "", so stationName, strapline, both share texts and
        // tritonMount end up empty, never null.
        stationName = json.optString("stationName");
        stationLogoUrl = nullifyIfNull(json.optString("stationLogoUrl"));
        strapline = json.optString("strapline");
        wls = nullifyIfNull(json.optString("WLS"));
        shareLink = nullifyIfNull(json.optString("shareLink"));
        onDemandShareText = json.optString("onDemandShareText");
        twitterShareText = json.optString("twitterShareText");
        radioClickUrl = nullifyIfNull(json.optString("radioClickUrl"));
        logoResource = nullifyIfNull(json.optString("logoResource"));
        tritonMount = json.optString("tritonMount");
        // For a missing or unconvertible value, optInt gives 0 and optBoolean gives false, so
        // getNumOfColumns returns 0 and the playlist is off.
        numOfColumns = json.optInt("numOfColumns");
        playlistEnabled = json.optBoolean("playlistEnabled");
        // PagesModel is built from the whole station object, not from a nested key, so it reads
        // its own keys beside the ones above.
        pagesModel = new PagesModel(json);
    }

    @Override
    protected String generateIdentifier() {
        // The identifier is the full JSON text. Any differing key gives a different identifier,
        // and two stations with identical JSON share one.
        return _json.toString();
    }

    public PagesModel getPagesModel() {
        return pagesModel;
    }

    /**
     * 0 when the station sets none.
     */
    public int getNumOfColumns() {
        return numOfColumns;
    }

    public boolean isPlaylistEnabled() {
        return playlistEnabled;
    }

    public String getOnDemandShareText() {
        return onDemandShareText;
    }

    public String getTwitterShareText() {
        return twitterShareText;
    }

    public String getStationName() {
        return stationName;
    }

    public String getStationLogoUrl() {
        return stationLogoUrl;
    }

    public String getStationStrapline() {
        return strapline;
    }

    public String getStationWLS() {
        return wls;
    }

    public String getStationShareLink() {
        return shareLink;
    }

    public String radioClickUrl() {
        return radioClickUrl;
    }

    String getLogoResource() {
        return logoResource;
    }

    /**
     * The station's Triton mount, empty when it has none.
     */
    String getTritonMount() {
        return tritonMount;
    }
}
