/*
 * Extends DataStore and keeps models in _cache under string keys. The models are fetched by
 * request objects and announced to listeners under those same keys. The client id and the current
 * station id survive restarts in preferences: the constructor seeds the cache with a ClientModel
 * holding the saved id, and onFetched saves a newly fetched one. onFetched also picks a station
 * and asks Triton for its stream when client features arrive, and reloads each tile when a feed
 * arrives. Changing station drops most cached content, so the per-station getters fetch again for
 * the new station.
 */
package com.sollavo.core.clients;

import android.text.TextUtils;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.requests.ClientFeaturesRequest;
import com.sollavo.core.requests.ClientRequest;
import com.sollavo.core.requests.CurrentShowRequest;
import com.sollavo.core.requests.HomeTilesRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.PlayingSongsRequest;
import com.sollavo.core.requests.PostsRequest;
import com.sollavo.core.requests.ShowsRequest;
import com.sollavo.core.requests.TileRequest;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.triton.TritonRequestHelper;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's content: the client and its features (stations and pages), the current station, and
 * per station the current show, the playing songs, the home feed, the schedule and the posts.
 */
public class SollavoDataStore extends DataStore {

    /**
     * These are also cache keys. Keyed getters append a source or filter, so a null source gives
     * "SHOWS_NOTIFICATIONnull".
     */
    public static final String CLIENT_NOTIFICATION = "CLIENT_NOTIFICATION",
                               CLIENT_FEATURES_NOTIFICATION = "CLIENT_FEATURES_NOTIFICATION",
                               CLIENT_PAGES_NOTIFICATION = "CLIENT_PAGES_NOTIFICATION",
                               CURRENT_SHOW_NOTIFICATION = "CURRENT_SHOW_NOTIFICATION",
                               PLAYING_SONGS_NOTIFICATION = "PLAYING_SONGS_NOTIFICATION",
                               FEED_REQUEST_NOTIFICATION = "FEED_REQUEST_NOTIFICATION",
                               TILE_NOTIFICATION = "TILE_NOTIFICATION",
                               SHOWS_NOTIFICATION = "SHOWS_NOTIFICATION";
    private static final String CLIENT_ID_PREF = "client_id", STATION_PREF = "current_station";

    private static SollavoDataStore instance;

    private String currentStationId;
    private ListStationModel stationModel;
    private boolean useDefaultHome;
    private boolean isStationSwitching;
    private boolean isOurApp;

    public static synchronized SollavoDataStore getInstance() {
        if (instance == null) {
            instance = new SollavoDataStore();
        }
        return instance;
    }

    private SollavoDataStore() {
        // Restored before any features are loaded, so it may name a station the server no longer
        // lists; onFetched corrects that.
        currentStationId = prefs().getString(STATION_PREF, null);
        String clientId = prefs().getString(CLIENT_ID_PREF, null);
        if (clientId != null) {
            try {
                // Seeds the cache under CLIENT_NOTIFICATION with a ClientModel built from the
                // saved id only.
                _cache.put(CLIENT_NOTIFICATION, new ClientModel(new JSONObject().put("clientId", clientId)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onFetched(String key, ModelRequest request, Model model) {
        if (model instanceof ClientModel) {
            prefs().edit().putString(CLIENT_ID_PREF, ((ClientModel) model).getClientId()).apply();
        } else if (model instanceof ClientFeaturesModel) {
            // Stay on the current station while the server still has it, else take the first.
            if (getStationIndex(currentStationId) < 0 && getStationsInfo().length > 0) {
                // setCurrentStation calls requestTritonStream itself, so both branches ask Triton.
                // With a saved "b" and stations [a, c], station a becomes current. With no
                // stations, the saved id stays.
                setCurrentStation(getStationsInfo()[0].getId());
            } else {
                requestTritonStream();
            }
            // Client features are also announced under CLIENT_PAGES_NOTIFICATION, for listeners of
            // pages.
            notifyFetched(CLIENT_PAGES_NOTIFICATION, model);
        } else if (model instanceof FeedModel) {
            // The feed's source comes from its request, so each tile is requested with the same
            // source.
            loadTiles((FeedModel) model, request.getSourceValue());
        }
    }

    /**
     * Reloads each tile of a fresh feed into its place, announcing each under TILE_NOTIFICATION.
     */
    private void loadTiles(final FeedModel feed, String source) {
        for (TileModel tile : feed.getTiles()) {
            // Tiles without an id keep their place unchanged.
            if (tile.getId() == null) {
                continue;
            }
            new TileRequest(tile.getId(), tile.visualIndex, source).send(new ModelRequest.ResponseHandler() {
                @Override
                public void onSuccess(ModelRequest request, Model model) {
                    if (model != null) {
                        // The answer replaces the tile at its visualIndex in the same feed object,
                        // so visualIndex must be a valid position in that list.
                        feed.getTiles().set(((TileModel) model).visualIndex, (TileModel) model);
                        notifyFetched(TILE_NOTIFICATION, model);
                    }
                }

                @Override
                public void onFailure(ModelRequest request, Throwable error, String response) {
                    // A failed tile is announced as a failure, and the other tile requests go on.
                    notifyFailed(TILE_NOTIFICATION, error);
                }
            });
        }
    }

    // client

    public ClientModel getClientModel(boolean refresh) {
        return (ClientModel) get(CLIENT_NOTIFICATION, refresh, new ClientRequest());
    }

    public ClientFeaturesModel getClientFeatures() {
        return getClientFeatures(false);
    }

    public ClientFeaturesModel getClientFeatures(boolean refresh) {
        return (ClientFeaturesModel) get(CLIENT_FEATURES_NOTIFICATION, refresh, new ClientFeaturesRequest());
    }

    /**
     * The page features are part of the client features.
     */
    public PageFeatureModel getFeaturesModel() {
        // getFeaturesModel and getPageFeatures return the client features model itself, typed as
        // PageFeatureModel.
        return getClientFeatures(false);
    }

    public PageFeatureModel getFeaturesModel(boolean refresh) {
        return getClientFeatures(refresh);
    }

    public PageFeatureModel getPageFeatures() {
        return getClientFeatures(false);
    }

    public boolean isChromecastEnabled() {
        // Reads only the cache, so no request starts and the answer is false before features load.
        ClientFeaturesModel features = (ClientFeaturesModel) cached(CLIENT_FEATURES_NOTIFICATION);
        return features != null && features.isChromecastOn();
    }

    // stations

    public StationInfo[] getStationsInfo() {
        ClientFeaturesModel features = (ClientFeaturesModel) cached(CLIENT_FEATURES_NOTIFICATION);
        // Returns an empty array before features load, so index lookups then give -1.
        return features != null ? features.getStationsInfo() : new StationInfo[0];
    }

    public int getStationIndex(String stationId) {
        StationInfo[] stations = getStationsInfo();
        for (int i = 0; i < stations.length; i++) {
            // A null stationId matches nothing and gives -1.
            if (stations[i].getId().equals(stationId)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentStationIndex() {
        return getStationIndex(getCurrentStationId());
    }

    public synchronized String getCurrentStationId() {
        return currentStationId;
    }

    public StationInfo getCurrentStationInfo() {
        int index = getCurrentStationIndex();
        return index >= 0 ? getStationsInfo()[index] : null;
    }

    public String getCurrentStationName() {
        StationInfo station = getCurrentStationInfo();
        if (station != null) {
            return station.getName();
        }
        // Falls back to the stored ListStationModel's name, and otherwise to an empty string.
        return stationModel != null ? stationModel.getDisplayName() : "";
    }

    /**
     * Makes stationId current; what was loaded for the previous station is dropped.
     */
    public void setCurrentStation(String stationId) {
        synchronized (this) {
            // Passing the same station or null changes nothing and clears nothing.
            if (stationId == null || stationId.equals(currentStationId)) {
                return;
            }
            currentStationId = stationId;
            Iterator<String> keys = _cache.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                // the car's lists of a given station (key@station) stay
                if (!CLIENT_NOTIFICATION.equals(key) && !CLIENT_FEATURES_NOTIFICATION.equals(key) && !key.contains("@")) {
                    // The iterator's remove avoids a ConcurrentModificationException. With keys
                    // CLIENT_NOTIFICATION, SHOWS_NOTIFICATIONnull and
                    // NEWSFEED_POSTS_NOTIFICATIONhomenull@s2, only the shows key is dropped.
                    keys.remove();
                }
            }
        }
        prefs().edit().putString(STATION_PREF, stationId).apply();
        StationInfo info = getCurrentStationInfo();
        // Uses the logo from the features, or else the logo AppConfigDataStore has for the id.
        String logo = info != null ? info.getLogoUrl() : AppConfigDataStore.getInstance().getStationLogo(stationId);
        if (logo != null) {
            AppConfigDataStore.getInstance().setStationLogoUrl(logo);
        }
        requestTritonStream();
    }

    /**
     * Where the configuration supports Triton, asks it for the current station's live stream
     * (its mount; a station without one is not asked for).
     */
    private void requestTritonStream() {
        ClientFeaturesModel features = (ClientFeaturesModel) cached(CLIENT_FEATURES_NOTIFICATION);
        StationInfo station = getCurrentStationInfo();
        // Nothing is sent before features load, without Triton support, for an unlisted station,
        // or for a station without a mount.
        if (features != null && features.isTritonSupported() && station != null && !TextUtils.isEmpty(station.getTritonMount())) {
            TritonRequestHelper.send(station.getTritonMount());
        }
    }

    /**
     * Makes current the station stored in the preferences under prefsKey.
     */
    public void configureCurrentStation(String prefsKey) {
        ListStationModel station = PreferenceSettings.getInstance().readStation(prefsKey);
        if (station != null) {
            setListStationModel(station);
            // The station model is set first, so getCurrentStationName can fall back to it while
            // the station is unlisted.
            setCurrentStation(station.getStationID());
        }
    }

    public void setListStationModel(ListStationModel stationModel) {
        this.stationModel = stationModel;
    }

    public ListStationModel getStationModel() {
        return stationModel;
    }

    public void setIsStationSwitching(boolean isStationSwitching) {
        this.isStationSwitching = isStationSwitching;
    }

    public void setUseDefaultHome(boolean useDefaultHome) {
        this.useDefaultHome = useDefaultHome;
    }

    public boolean getUseDefaultHome() {
        return useDefaultHome;
    }

    public void setIsOurApp(boolean isOurApp) {
        this.isOurApp = isOurApp;
    }

    // content of the current station

    public ShowModel getCurrentShow() {
        // The key holds no station id, but setCurrentStation drops it, so the next call fetches
        // for the new station.
        return (ShowModel) get(CURRENT_SHOW_NOTIFICATION, false, new CurrentShowRequest(getCurrentStationId()));
    }

    public void setCurrentShow(ShowModel show) {
        synchronized (this) {
            // Fills the cache directly, with no request, then announces the show as if it had been
            // fetched.
            _cache.put(CURRENT_SHOW_NOTIFICATION, show);
        }
        notifyFetched(CURRENT_SHOW_NOTIFICATION, show);
    }

    public PlayingSongsModel getPlayingSongs() {
        return (PlayingSongsModel) get(PLAYING_SONGS_NOTIFICATION, false, new PlayingSongsRequest());
    }

    public FeedModel getFeed(String source) {
        // Each source gets its own cache entry.
        return (FeedModel) get(FEED_REQUEST_NOTIFICATION + source, false, new HomeTilesRequest(getCurrentStationId(), source));
    }

    public ShowsModel getShows(boolean refresh, String source) {
        return (ShowsModel) get(SHOWS_NOTIFICATION + source, refresh, new ShowsRequest(source));
    }

    public PostsModel getPosts(PostsModel.Type type, String source, boolean refresh) {
        // The text "null" gives the same key a null filter would, because concatenation writes
        // null as "null".
        return getPosts(type, source, "null", refresh);
    }

    public PostsModel getPosts(PostsModel.Type type, String source, String filter, boolean refresh) {
        return getPosts(type, source, filter, null, refresh);
    }

    /**
     * Posts of another station (for the car) are cached by station but announced under the same
     * key as the current station's.
     */
    public PostsModel getPosts(PostsModel.Type type, String source, String filter, String stationId, boolean refresh) {
        String key = postsPrefix(type) + source + filter;
        // NEWSFEED, source "home", filter "null" and station "s2" give the cache key
        // NEWSFEED_POSTS_NOTIFICATIONhomenull@s2, announced without "@s2". The "@" keeps the entry
        // through setCurrentStation.
        String cacheKey = stationId != null ? key + "@" + stationId : key;
        PostsModel posts = (PostsModel) cached(cacheKey);
        if (posts == null || refresh) {
            // The cached posts, which may be null or old, are returned at once, even on refresh.
            // Fresh posts reach listeners under key.
            fetch(cacheKey, key, new PostsRequest(type, source, filter, stationId), refresh);
        }
        return posts;
    }

    private static String postsPrefix(PostsModel.Type type) {
        switch (type) {
            case NEWSFEED:
                return "NEWSFEED_POSTS_NOTIFICATION";
            case VIDEOS:
                return "VIDEO_POSTS_NOTIFICATION";
            case PODCASTS:
                return "PODCAST_POSTS_NOTIFICATION";
            default:
                // Any type other than the three above uses the premium podcasts key.
                return "PODCAST_PREMIUM_POSTS_NOTIFICATION";
        }
    }
}
