/*
 * Parses the server's client configuration on top of what PageFeatureModel reads: six strings,
 * thirteen boolean switches, an optional ExoPlayer settings object, optional ads, a Twitter key
 * pair and a list of per-station entries. setJSONObject calls the superclass first, then sets
 * every field of this class from the same JSON object. Most getters just return those fields;
 * ExoplayerSettings instead reads its wrapped object on each call. Nested objects become their own
 * models, AdsModel for ads and StationModel wrapped in StationInfo for each station.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's configuration from the server: the page features plus the app-wide switches, keys
 * and ads.
 */
public class ClientFeaturesModel extends PageFeatureModel {

    public static final Parcelable.Creator<ClientFeaturesModel> CREATOR = new Parcelable.Creator<ClientFeaturesModel>() {
        @Override
        public ClientFeaturesModel createFromParcel(Parcel parcel) {
            return new ClientFeaturesModel(parcel);
        }

        @Override
        public ClientFeaturesModel[] newArray(int size) {
            return new ClientFeaturesModel[size];
        }
    };

    /**
     * ExoPlayer buffer settings; a value of 0 or less keeps the player's default.
     */
    public static class ExoplayerSettings {
        /**
         * The nested object is kept as is and read on every getter call; optInt returns 0 for a
         * missing key, so an absent buffer setting reads as 0.
         */
        private final JSONObject json;

        ExoplayerSettings(JSONObject json) {
            this.json = json;
        }

        public int getExoMinBufferMs() {
            return json.optInt("exoMinBufferMs");
        }

        public int getExoMaxBufferMs() {
            return json.optInt("exoMaxBufferMs");
        }

        public int getExoBufferForPlaybackMs() {
            return json.optInt("exoBufferForPlaybackMs");
        }

        public int getExoBufferForPlaybackAfterRebufferMs() {
            return json.optInt("exoBufferForPlaybackAfterRebufferMs");
        }

        public int getExoIndividualAllocationSize() {
            return json.optInt("exoIndividualAllocationSize");
        }

        public int getExoInitialAllocationCount() {
            return json.optInt("exoInitialAllocationCount");
        }
    }

    /**
     * setJSONObject always builds one of these, even when both keys are missing, so getTwitterKeys
     * is non-null after parsing; check the key and secret themselves instead.
     */
    public static class TwitterKeys {
        private final String twitterKey, twitterSecret;

        TwitterKeys(String twitterKey, String twitterSecret) {
            this.twitterKey = twitterKey;
            this.twitterSecret = twitterSecret;
        }

        public String getTwitterKey() {
            return twitterKey;
        }

        public String getTwitterSecret() {
            return twitterSecret;
        }
    }

    private String audioSdkKey, pushRegId, facebookAppId, googleAppId, youtubeApiKey, tvUrl;
    private boolean onDemandOnly, tritonSupported, excludeHttp2, waitForPreRoll,
                    playerItemsAvailable, downloadsEnabled, scInWebView, voiceEnabled, isSubscribed,
                    sendLogEnabled, sendLogs, kissTVEnabled, adInBrowse;
    private ExoplayerSettings exoplayerSettings;
    private TwitterKeys twitterKeys;
    private AdsModel featureAds;
    private StationInfo[] stationsInfo;

    public ClientFeaturesModel(JSONObject json) throws JSONException {
        super(json);
    }

    private ClientFeaturesModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // isAudioSDKAvailable reports availability only from audioSdkKey being non-null, so what
        // nullifyIfNull returns for a missing key decides that answer.
        audioSdkKey = nullifyIfNull(json.optString("audioSdkKey"));
        pushRegId = nullifyIfNull(json.optString("pushRegId"));
        facebookAppId = nullifyIfNull(json.optString("facebookAppId"));
        googleAppId = nullifyIfNull(json.optString("googleAppId"));
        youtubeApiKey = nullifyIfNull(json.optString("youtubeApiKey"));
        tvUrl = nullifyIfNull(json.optString("tvUrl"));
        // optBoolean yields false for a missing key or a value it can't convert to a boolean, so
        // every switch defaults to off.
        onDemandOnly = json.optBoolean("onDemandOnly");
        tritonSupported = json.optBoolean("tritonSupported");
        excludeHttp2 = json.optBoolean("excludeHttp2");
        waitForPreRoll = json.optBoolean("waitForPreRoll");
        playerItemsAvailable = json.optBoolean("playerItemsAvailable");
        downloadsEnabled = json.optBoolean("downloadsEnabled");
        scInWebView = json.optBoolean("scInWebView");
        voiceEnabled = json.optBoolean("voiceEnabled");
        isSubscribed = json.optBoolean("isSubscribed");
        sendLogEnabled = json.optBoolean("sendLogEnabled");
        sendLogs = json.optBoolean("sendLogs");
        kissTVEnabled = json.optBoolean("kissTVEnabled");
        adInBrowse = json.optBoolean("adInBrowse");
        // optJSONObject returns null when the key is missing or its value is not an object;
        // getExoplayerSettings then returns null, so callers must check before reading buffer
        // values.
        JSONObject exo = json.optJSONObject("exoplayerSettings");
        exoplayerSettings = exo != null ? new ExoplayerSettings(exo) : null;
        twitterKeys = new TwitterKeys(nullifyIfNull(json.optString("twitterKey")), nullifyIfNull(json.optString("twitterSecret")));
        JSONObject ads = json.optJSONObject("ads");
        // The same rule holds for ads: with no "ads" object, getFeatureAds returns null rather
        // than an empty AdsModel.
        featureAds = ads != null ? new AdsModel(ads) : null;
        // The stations in the order the server lists them.
        ArrayList<StationInfo> infos = new ArrayList<>();
        JSONObject stationInfo = json.optJSONObject("stationInfo");
        if (stationInfo != null) {
            Iterator<String> keys = stationInfo.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                // Each key of stationInfo is used as the station id, and its value must be a JSON
                // object, or getJSONObject throws JSONException and aborts the rest of the parse.
                // For example, {"stationInfo":{"a1":{},"b2":{}}} yields two entries, with ids "a1"
                // and "b2".
                infos.add(new StationInfo(id, new StationModel(stationInfo.getJSONObject(id))));
            }
        }
        // With no stationInfo object the result is an empty array, never null, so callers can loop
        // over it without a check.
        stationsInfo = infos.toArray(new StationInfo[0]);
    }

    public StationInfo[] getStationsInfo() {
        return stationsInfo;
    }

    public boolean isAudioSDKAvailable() {
        return audioSdkKey != null;
    }

    public String getAudioSdkKey() {
        return audioSdkKey;
    }

    public boolean isOnDemandOnly() {
        return onDemandOnly;
    }

    public boolean isTritonSupported() {
        return tritonSupported;
    }

    public ExoplayerSettings getExoplayerSettings() {
        return exoplayerSettings;
    }

    public boolean isExcludeHttp2() {
        return excludeHttp2;
    }

    public boolean shouldWaitForPreRoll() {
        return waitForPreRoll;
    }

    public AdsModel getFeatureAds() {
        return featureAds;
    }

    public boolean isPlayerItemsAvailable() {
        return playerItemsAvailable;
    }

    /**
     * One app-wide switch serves the current station and any station alike.
     */
    public boolean isDownloadsEnabled(boolean anyStation) {
        return downloadsEnabled;
    }

    public boolean isSCInWebView() {
        return scInWebView;
    }

    public boolean isVoiceEnabled() {
        return voiceEnabled;
    }

    public String getPushRegId() {
        return pushRegId;
    }

    public String getFacebookApplicationId() {
        return facebookAppId;
    }

    public String getGoogleAppIdKey() {
        return googleAppId;
    }

    public TwitterKeys getTwitterKeys() {
        return twitterKeys;
    }

    public String getYoutubeApiKey() {
        return youtubeApiKey;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public boolean isSendLogEnabled() {
        return sendLogEnabled;
    }

    public boolean shouldSendLogs() {
        return sendLogs;
    }

    public boolean isKissTVEnabled() {
        return kissTVEnabled;
    }

    public String getTVURL() {
        return tvUrl;
    }

    public boolean isAdInBrowse() {
        return adInBrowse;
    }
}
