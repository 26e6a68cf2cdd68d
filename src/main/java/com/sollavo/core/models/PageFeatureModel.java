/*
 * Holds page and feature settings parsed from a JSON configuration: one StationModel per station,
 * an optional message map, and a set of flags and layout values. Page, share-text and playlist
 * lookups take the current station id from SollavoDataStore, or use GLOBAL_PAGES_KEY when
 * AppConfigDataStore reports the full app. They then read that station from the stations map.
 * Until setJSONObject has filled the map, these lookups give null, empty text or false. In the
 * full app, parsing also registers every station with AppConfigDataStore.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PageFeatureModel extends Model {
    public static final String GLOBAL_PAGES_KEY = "global_pages";
    /**
     * Fallback used only when homeTileMargin is absent. setJSONObject still turns the margin off
     * unless there are exactly three columns.
     */
    private static final boolean DEFAULT_TILE_MARGIN_ENABLED = true;
    private static final boolean DEFAULT_USE_EXOPLAYER = false;
    protected static final String KEY_MESSAGE = "message";
    protected static final String KEY_MESSAGE_LINK = "URL";
    protected static final String KEY_MESSAGE_OPERATION = "operation";
    protected static final String KEY_MESSAGE_SOURCE = "source";
    protected static final String KEY_MESSAGE_TITLE = "title";
    private final String HERO_STRETCHED_KEY = "isStretchedStationImage";
    /**
     * Keyed by station id. In the full app it holds a single entry under GLOBAL_PAGES_KEY. It
     * stays null when the JSON has no stationInfo object.
     */
    protected Map<String, StationModel> stations;
    private boolean tilesMarginEnabled;
    private boolean currentToHeroes;
    private String detailedTerms;
    private boolean isChromecastOn;
    private boolean isExtraAdAvailable;
    private boolean isLimitedAdsCount;
    private boolean isNotificationFull;
    private boolean isOnDemandCategories;
    private boolean isPushEnabled;
    private boolean isReversed;
    private boolean isWhiteBg;
    private boolean isPersonalizedMode;
    private boolean isShowLoginFirst;
    /**
     * Null when the JSON has no message object. isMessageExists and getMessageParam depend on
     * this.
     */
    private Map<String, String> message;
    /**
     * Set from numOfColumns, defaulting to 1 when that key is absent.
     */
    protected int numOfColumns;
    private String pushSenderId;

    private static final String CURRENT_TO_HEROES_KEY = "includeCurrentToHeroes";
    private static final String DETAILED_TERMS_KEY = "subscriptionTermsDetailed";
    private static final String EXTRA_AD_KEY = "showExtraAds";
    private static final String IS_REVERSED_KEY = "reverseSchedule";
    private static final String IS_WHITE_BACKGROUND_KEY = "isWhiteBackground";
    private static final String KEY_CHROMECAST = "isChromecastOn";
    private static final String KEY_FEATURE_NOTIFICATION_FULL = "notificationBarFull";
    private static final String KEY_FEATURE_PUSH = "featurePush";
    private static final String KEY_HAS_ADS_LIMITATION = "isLimitedAdsCount";
    private static final String KEY_NUM_COLUMNS = "numOfColumns";
    private static final String KEY_PUSH_SENDER_ID = "pushSenderID";
    private static final String KEY_TILES_MARGIN = "homeTileMargin";
    private static final String KEY_USE_EXOPLAYER = "shouldUseExoPlayer";
    private static final String ON_DEMAND_CATEGORY_KEY = "isShowOnDemandCategories";
    private static final String PERSONALIZED_KEY = "isPersonalizedMode";
    private static final String SHOW_LOGIN_FIRST = "isShowLoginFirst";
    private static final String STATION_INFO_KEY = "stationInfo";
    private boolean shouldUseExoPlayer;
    private boolean stretchedHero;
    public static final Parcelable.Creator<PageFeatureModel> CREATOR = new Parcelable.Creator<PageFeatureModel>() {
        @Override
        public PageFeatureModel[] newArray(int size) {
            return new PageFeatureModel[size];
        }
        @Override
        public PageFeatureModel createFromParcel(Parcel parcel) {
            return new PageFeatureModel(parcel);
        }
    };

    /**
     * Leaves every field at its Java default, so stations and message stay null and all lookups
     * return null, empty text or false.
     */
    public PageFeatureModel() {
    }

    /**
     * Returns null both when there is no message map and when the key is not in it.
     */
    private String getMessageParam(String key) {
        return this.message != null ? this.message.get(key) : null;
    }

    /**
     * Returns an empty string rather than null when no station matches.
     */
    public String getOnDemandShareText() {
        String currentStationKey = SollavoDataStore.getInstance().getCurrentStationId();
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            currentStationKey = GLOBAL_PAGES_KEY;
        }
        // A null key in the non-full app finds no entry in the HashMap, so the result falls back
        // to the empty string.
        StationModel currentStation = getStation(currentStationKey);
        return currentStation != null ? currentStation.getOnDemandShareText() : "";
    }

    /**
     * Resolves the pages through getPagesModel and returns null when the current station has no
     * pages.
     */
    public PageModel getPageModel(PageModel.Type typePage) {
        if (getPagesModel() != null) {
            return getPagesModel().getPage(typePage);
        }
        return null;
    }

    /**
     * Returns null when there is no current station id, no stations map, or no station for the
     * key.
     */
    public PagesModel getPagesModel() {
        String currentStationKey = SollavoDataStore.getInstance().getCurrentStationId();
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            currentStationKey = GLOBAL_PAGES_KEY;
        }
        // Only reachable as null outside the full app, because the full app always substitutes
        // GLOBAL_PAGES_KEY.
        if (currentStationKey == null) {
            return null;
        }
        StationModel stationModel = getStation(currentStationKey);
        if (stationModel != null) {
            return stationModel.getPagesModel();
        }
        return null;
    }

    /**
     * Builds a fresh map each call, so stations from an earlier parse are dropped. For example,
     * stationInfo {"a":{...},"b":{...}} gives entries a and b in the normal app. In the full app
     * both stations are registered, but only one map entry remains.
     */
    protected void getStations(JSONObject stationInfo) throws JSONException {
        this.stations = new HashMap();
        Iterator<String> jsonStationKeys = stationInfo.keys();
        while (jsonStationKeys.hasNext()) {
            String stationKey = jsonStationKeys.next();
            JSONObject stationObj = stationInfo.optJSONObject(stationKey);
            if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
                // in the full app every station is registered and stored under the global pages key
                StationModel station = new StationModel(stationObj);
                AppConfigDataStore.getInstance().setNewStation(stationKey, station.getStationName(), station.getStationLogoUrl());
                // Each put replaces the previous value under the same key, so the station iterated
                // last is the one kept.
                this.stations.put(GLOBAL_PAGES_KEY, station);
            } else if (stationObj != null) {
                StationModel station = new StationModel(stationObj);
                this.stations.put(stationKey, station);
            }
        }
    }

    public String getTwitterShareText() {
        String currentStationKey = SollavoDataStore.getInstance().getCurrentStationId();
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            currentStationKey = GLOBAL_PAGES_KEY;
        }
        StationModel currentStation = getStation(currentStationKey);
        return currentStation != null ? currentStation.getTwitterShareText() : "";
    }

    /**
     * Reads the shows parameter of the favorites page. Returns false when there are no pages or
     * the parameter is null.
     */
    public boolean isFavoriteShowsEnabled() {
        PagesModel pages = getPagesModel();
        Boolean result = pages != null ? (Boolean) pages.getParam(PageModel.Type.FAVORITES, "shows") : null;
        return result != null && result.booleanValue();
    }

    public boolean isFavoriteSongsEnabled() {
        PagesModel pages = getPagesModel();
        Boolean result = pages != null ? (Boolean) pages.getParam(PageModel.Type.FAVORITES, "songs") : null;
        return result != null && result.booleanValue();
    }

    public boolean isPlaylistEnabled() {
        StationModel currentStation;
        String currentStationKey = SollavoDataStore.getInstance().getCurrentStationId();
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            currentStationKey = GLOBAL_PAGES_KEY;
        }
        // Short-circuit order keeps getStation from running with a null key and also assigns
        // currentStation for the return below.
        if (currentStationKey == null || (currentStation = getStation(currentStationKey)) == null) {
            return false;
        }
        return currentStation.isPlaylistEnabled();
    }

    /**
     * True exactly when the current pages contain a reminders page.
     */
    public boolean isRemindersEnabled() {
        Log.d("BJ", "isRemindersEnabled");
        return getPageModel(PageModel.Type.REMINDERS) != null;
    }

    /**
     * Model's parsing runs first. Stations and the message map follow, then the scalar settings,
     * which are reassigned on every call.
     */
    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // Without stationInfo, the existing stations map, null on first parse, is left unchanged.
        JSONObject stationInfoJSON = json.optJSONObject(STATION_INFO_KEY);
        if (stationInfoJSON != null) {
            getStations(stationInfoJSON);
        }
        // Without a message object, any previous message map is kept rather than cleared.
        JSONObject messageJSONObject = json.optJSONObject(KEY_MESSAGE);
        if (messageJSONObject != null) {
            this.message = new HashMap();
            Iterator<String> jsonMessageKeys = messageJSONObject.keys();
            while (jsonMessageKeys.hasNext()) {
                String messageKey = jsonMessageKeys.next();
                // optString converts non-string values to their text, so a number such as 5 is
                // stored as "5".
                String messageValue = messageJSONObject.optString(messageKey);
                this.message.put(messageKey, messageValue);
            }
        }
        this.isPushEnabled = json.optBoolean(KEY_FEATURE_PUSH);
        // Becomes an empty string, not null, when pushSenderID is missing.
        this.pushSenderId = json.optString(KEY_PUSH_SENDER_ID);
        this.isWhiteBg = json.optBoolean(IS_WHITE_BACKGROUND_KEY, false);
        this.isNotificationFull = json.optBoolean(KEY_FEATURE_NOTIFICATION_FULL, false);
        this.numOfColumns = json.optInt(KEY_NUM_COLUMNS, 1);
        this.tilesMarginEnabled = json.optBoolean(KEY_TILES_MARGIN, DEFAULT_TILE_MARGIN_ENABLED);
        // Keeps the margin only for a three-column grid. For example, 2 columns with
        // homeTileMargin true gives false, while 3 columns with the key absent gives true.
        this.tilesMarginEnabled = this.numOfColumns == 3 && this.tilesMarginEnabled;
        this.shouldUseExoPlayer = json.optBoolean(KEY_USE_EXOPLAYER, DEFAULT_USE_EXOPLAYER);
        this.isChromecastOn = json.optBoolean(KEY_CHROMECAST, false);
        this.isExtraAdAvailable = json.optBoolean(EXTRA_AD_KEY, false);
        this.isReversed = json.optBoolean(IS_REVERSED_KEY, false);
        this.isPersonalizedMode = json.optBoolean(PERSONALIZED_KEY, false);
        this.detailedTerms = json.optString(DETAILED_TERMS_KEY);
        this.isShowLoginFirst = json.optBoolean(SHOW_LOGIN_FIRST, false);
        // optBoolean without a default yields false when the key is missing.
        this.isOnDemandCategories = json.optBoolean(ON_DEMAND_CATEGORY_KEY);
        // Unlike the other flags, this one defaults to true when the key is absent.
        this.isLimitedAdsCount = json.optBoolean(KEY_HAS_ADS_LIMITATION, true);
        this.stretchedHero = json.optBoolean(HERO_STRETCHED_KEY, false);
        this.currentToHeroes = json.optBoolean(CURRENT_TO_HEROES_KEY, false);
    }

    /**
     * Same lookup as the single-argument form, but selects the page by both type and key.
     */
    public PageModel getPageModel(PageModel.Type typePage, String key) {
        if (getPagesModel() != null) {
            return getPagesModel().getPage(typePage, key);
        }
        return null;
    }

    public PageFeatureModel(JSONObject json) throws JSONException {
        super(json);
    }

    protected PageFeatureModel(Parcel in) {
        super(in);
    }

    @Override
    protected String generateIdentifier() {
        // The identifier is the full text of _json, so any change in that text produces a
        // different identifier.
        return this._json.toString();
    }

    public String getDetailedTerms() {
        return this.detailedTerms;
    }

    public String getMessageOperation() {
        return getMessageParam(KEY_MESSAGE_OPERATION);
    }

    public String getMessageSource() {
        return getMessageParam(KEY_MESSAGE_SOURCE);
    }

    public String getMessageTitle() {
        return getMessageParam(KEY_MESSAGE_TITLE);
    }

    public int getNumOfColumns() {
        return this.numOfColumns;
    }

    public String getPushSenderId() {
        return this.pushSenderId;
    }

    public String getRedirectUrl() {
        return getMessageParam(KEY_MESSAGE_LINK);
    }

    public boolean getShouldUseExoPlayer() {
        return this.shouldUseExoPlayer;
    }

    /**
     * Returns null when the map was never built or the key is absent, including a null key.
     */
    public StationModel getStation(String key) {
        if (this.stations != null) {
            return this.stations.get(key);
        }
        return null;
    }

    public boolean getUseTileMargin() {
        return this.tilesMarginEnabled;
    }

    public boolean isChromecastOn() {
        return this.isChromecastOn;
    }

    public boolean isCurrentToHeroes() {
        return this.currentToHeroes;
    }

    public boolean isExtraAdAvailable() {
        return this.isExtraAdAvailable;
    }

    public boolean isLimitedAdsCount() {
        return this.isLimitedAdsCount;
    }

    /**
     * True whenever a message object was parsed, even an empty one.
     */
    public boolean isMessageExists() {
        return this.message != null;
    }

    public boolean isNotificationFull() {
        return this.isNotificationFull;
    }

    public boolean isOnDemandCategories() {
        return this.isOnDemandCategories;
    }

    public boolean isPersonalizedMode() {
        return this.isPersonalizedMode;
    }

    public boolean isPushEnabled() {
        return this.isPushEnabled;
    }

    public boolean isReversed() {
        return this.isReversed;
    }

    public boolean isShowLoginFirst() {
        return this.isShowLoginFirst;
    }

    public boolean isStretchedHero() {
        return this.stretchedHero;
    }

    public boolean isWhiteBg() {
        return this.isWhiteBg;
    }

    /**
     * Overrides the parsed value. A later setJSONObject call replaces it again.
     */
    void setPersonalizedMode(boolean isPersonalizedMode) {
        this.isPersonalizedMode = isPersonalizedMode;
    }
}
