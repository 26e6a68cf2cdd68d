/*
 * Describes one page of a station as read from JSON: its type, title, source, side-page and
 * floating-ad flags, and an optional params object. The nested Type enum turns the JSON key (the
 * lower-cased constant name) into a constant and maps each constant to the Activity class that
 * shows it. setJSONObject parses these fields after the base class has stored the JSON. The Type
 * constructor instead builds a minimal JSON that holds only the type key. Identity is the type
 * plus the source, so two pages of the same type differ only by their source.
 */
package com.sollavo.core.models;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.AlarmSettingsActivity;
import com.sollavo.v2.activities.BrowseActivity;
import com.sollavo.v2.activities.ChartActivity;
import com.sollavo.v2.activities.ChatActivity;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.GetInTouchActivity;
import com.sollavo.v2.activities.PodcastsActivity;
import com.sollavo.v2.activities.PremiumPodcastsActivity;
import com.sollavo.v2.activities.RecentShowsActivity;
import com.sollavo.v2.activities.RecordVoiceActivity;
import com.sollavo.v2.activities.SettingsActivity;
import com.sollavo.v2.activities.SleepTimerActivity;
import com.sollavo.v2.activities.SubscriptionActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.TestActivity;
import com.sollavo.v2.activities.VideosActivity;
import com.sollavo.v2.activities.WebActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of a station: a tab, or a drawer ("side") page.
 */
public class PageModel extends Model {

    public enum Type {
        HOME, PLAYLIST, ACTIVITY, PODCAST, PODCAST_PREMIUM, VIDEOS, SCHEDULE, REMINDERS, FAVORITES,
        RECENTSHOWS, SETTINGS, CONTACT, BROWSE, RECENT, MY_STATIONS, CHAT, ALARM, TIMER, RECORD,
        SUBSCRIPTION, FULLPLAYERHOME, TEST, WEB, CHART;

        public String getKey() {
            // Lower-casing with Locale.ENGLISH keeps the key independent of the device locale. For
            // example, MY_STATIONS gives "my_stations", which is the form fromKey matches.
            return name().toLowerCase(Locale.ENGLISH);
        }

        /**
         * The screen that shows a page of this type; the tab pages are shown by the main screen.
         */
        public Class<? extends Activity> getActivityClass() {
            // BROWSE, RECENT and MY_STATIONS share one screen. The six types not listed (HOME,
            // PLAYLIST, ACTIVITY, SCHEDULE, REMINDERS, FAVORITES) fall to the default.
            switch (this) {
                case PODCAST:
                    return PodcastsActivity.class;
                case PODCAST_PREMIUM:
                    return PremiumPodcastsActivity.class;
                case VIDEOS:
                    return VideosActivity.class;
                case RECENTSHOWS:
                    return RecentShowsActivity.class;
                case SETTINGS:
                    return SettingsActivity.class;
                case CONTACT:
                    return GetInTouchActivity.class;
                case BROWSE:
                case RECENT:
                case MY_STATIONS:
                    return BrowseActivity.class;
                case CHAT:
                    return ChatActivity.class;
                case ALARM:
                    return AlarmSettingsActivity.class;
                case TIMER:
                    return SleepTimerActivity.class;
                case RECORD:
                    return RecordVoiceActivity.class;
                case SUBSCRIPTION:
                    return SubscriptionActivity.class;
                case FULLPLAYERHOME:
                    return ExpandedPlayerActivity.class;
                case TEST:
                    return TestActivity.class;
                case WEB:
                    return WebActivity.class;
                case CHART:
                    return ChartActivity.class;
                default:
                    return TabsBaseActivity.class;
            }
        }

        /**
         * Null for a null or unknown key.
         */
        public static Type fromKey(String key) {
            // A linear scan with a case-insensitive compare, so "Podcast_Premium" still finds
            // PODCAST_PREMIUM. equalsIgnoreCase is false for a null key, which leads to the null
            // result.
            for (Type type : values()) {
                if (type.getKey().equalsIgnoreCase(key)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Rebuilds a page through the private Parcel constructor, which parses the parcelled JSON text
     * again through setJSONObject.
     */
    public static final Parcelable.Creator<PageModel> CREATOR = new Parcelable.Creator<PageModel>() {
        @Override
        public PageModel createFromParcel(Parcel parcel) {
            return new PageModel(parcel);
        }

        @Override
        public PageModel[] newArray(int size) {
            return new PageModel[size];
        }
    };

    private Type type;
    private String title, source, skuSource;
    private boolean isSidePage, isFloatingAd;
    private JSONObject params;

    /**
     * Sets _json directly instead of going through setJSONObject, so title, source and params stay
     * null and both flags stay false.
     */
    public PageModel(Type type) {
        _json = new JSONObject();
        this.type = type;
        try {
            _json.put("type", type.getKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public PageModel(JSONObject json) throws JSONException {
        super(json);
    }

    private PageModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // An unknown or missing key leaves type null; getTitle and generateIdentifier both handle
        // a null type.
        type = Type.fromKey(json.optString("type"));
        title = nullifyIfNull(json.optString("title"));
        source = nullifyIfNull(json.optString("source"));
        skuSource = nullifyIfNull(json.optString("skuSource"));
        // A missing flag reads as false.
        isSidePage = json.optBoolean("isSidePage");
        isFloatingAd = json.optBoolean("isFloatingAd");
        // Null when "params" is absent or is not an object; getParam checks for this.
        params = json.optJSONObject("params");
    }

    @Override
    protected String generateIdentifier() {
        // String concatenation writes a null type or source as the text "null", so a HOME page
        // without a source gives "HOMEnull". The identifier is therefore never null.
        return type + source;
    }

    /**
     * The server's title, else the type's key, both through the localisation table.
     */
    public String getTitle(Context context) {
        // The lookup key is the server title or, without one, "::" plus the type key, for example
        // "::podcast". With a null type the key is just "::".
        return LocaleUtils.getInstance().getString(title != null ? title : "::" + (type != null ? type.getKey() : ""));
    }

    public String getCaption(Context context) {
        return getTitle(context);
    }

    /**
     * Package-private so that PagesModel.getParam can read through it. Returns the raw JSON value,
     * so callers cast it themselves.
     */
    Object getParam(String key) {
        return params != null ? params.opt(key) : null;
    }

    public Type getType() {
        return type;
    }

    public boolean isItSidePage() {
        return isSidePage;
    }

    public boolean isFloatingAd() {
        return isFloatingAd;
    }

    public String getSource() {
        return source;
    }

    public String getSkuSource() {
        return skuSource;
    }
}
