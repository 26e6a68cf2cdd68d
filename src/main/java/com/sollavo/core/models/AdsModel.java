/*
 * Holds the ad settings read from one JSON object: nine ad unit strings, plus four integers giving
 * where native ads start and how often they repeat in two kinds of list. The JSON constructor
 * hands the object to the base class, and setJSONObject sets every field, so the getters reflect
 * the last object parsed. clearAd lets a caller blank the units later without touching the stored
 * JSON, and the Parcelable creator rebuilds an instance through the base class's parcel
 * constructor.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad units of the app; a null unit means no ad there.
 */
public class AdsModel extends Model {

    /**
     * Android's Parcelable contract requires this public static field under exactly this name,
     * because the framework looks it up to recreate instances from a parcel.
     */
    public static final Parcelable.Creator<AdsModel> CREATOR = new Parcelable.Creator<AdsModel>() {
        @Override
        public AdsModel createFromParcel(Parcel parcel) {
            return new AdsModel(parcel);
        }

        @Override
        public AdsModel[] newArray(int size) {
            return new AdsModel[size];
        }
    };

    private String adNetwork, advancedNativeAd, facebookNativeAd, facebookInterstitialAd,
                   interstitialUnitId, interstitialNoVideo, bannerAd, nativeUnitId, nativeIdLarge;
    private int activityNativeStartPosition, activityNativeFrequency, playlistNativeStartPosition,
                playlistNativeFrequency;

    public AdsModel(JSONObject json) throws JSONException {
        super(json);
    }

    private AdsModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        adNetwork = nullifyIfNull(json.optString("adNetwork"));
        advancedNativeAd = nullifyIfNull(json.optString("advancedNativeAd"));
        facebookNativeAd = nullifyIfNull(json.optString("facebookNativeAd"));
        facebookInterstitialAd = nullifyIfNull(json.optString("facebookInterstitialAd"));
        interstitialUnitId = nullifyIfNull(json.optString("interstitialUnitId"));
        interstitialNoVideo = nullifyIfNull(json.optString("interstitialNoVideo"));
        bannerAd = nullifyIfNull(json.optString("bannerAd"));
        nativeUnitId = nullifyIfNull(json.optString("nativeUnitId"));
        nativeIdLarge = nullifyIfNull(json.optString("nativeIdLarge"));
        // optInt yields 0 when a key is missing or can't be read as a number, so an absent start
        // position or frequency reads as 0 rather than failing the parse.
        activityNativeStartPosition = json.optInt("activityNativeStartPosition");
        activityNativeFrequency = json.optInt("activityNativeFrequency");
        playlistNativeStartPosition = json.optInt("playlistNativeStartPosition");
        playlistNativeFrequency = json.optInt("playlistNativeFrequency");
    }

    @Override
    protected String generateIdentifier() {
        // The identifier is the text of the whole stored JSON object, so two instances share one
        // only when that text is identical, key order included.
        return _json.toString();
    }

    /**
     * Drops every unit, for subscribers: later reads see no ads.
     */
    public void clearAd() {
        // Only the eight unit strings are cleared; adNetwork and the four position and frequency
        // integers keep their parsed values, and parsing the same JSON again with setJSONObject
        // would bring the units back.
        advancedNativeAd = facebookNativeAd = facebookInterstitialAd = interstitialUnitId = null;
        interstitialNoVideo = bannerAd = nativeUnitId = nativeIdLarge = null;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getAdvancedNativeAd() {
        return advancedNativeAd;
    }

    public String getFacebookNativeAd() {
        return facebookNativeAd;
    }

    public String getFacebookInterstitialAd() {
        return facebookInterstitialAd;
    }

    public String getInterstitialUnitId() {
        return interstitialUnitId;
    }

    public String getInterstitialNoVideo() {
        return interstitialNoVideo;
    }

    public String getBannerAd() {
        return bannerAd;
    }

    public String getNativeUnitId() {
        return nativeUnitId;
    }

    public String getNativeIdLarge() {
        return nativeIdLarge;
    }

    public int getActivityNativeStartPosition() {
        return activityNativeStartPosition;
    }

    public int getActivityNativeFrequency() {
        return activityNativeFrequency;
    }

    public int getPlaylistNativeStartPosition() {
        return playlistNativeStartPosition;
    }

    public int getPlaylistNativeFrequency() {
        return playlistNativeFrequency;
    }
}
