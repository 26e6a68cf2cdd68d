/*
 * Turns a tile JSON object into a tile for display. The outer object supplies the id, and a nested
 * "item" object supplies everything else. setJSONObject fills the fields, and the getters derive
 * display values with fallbacks: cover to image, thumbnail size to image size, subtitle to title.
 * The Type and ViewType enums map raw strings to constants. getTileTitle combines the name, a
 * localized type title and, for social types, a relative date built from the lazily parsed
 * calendar.
 */
package com.sollavo.core.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TileModel extends Model {

    /**
     * 3 hours is 10,800,000 ms. It is used when "maxTimeToShow" is absent and ends up as the
     * max-time argument of the relative date in getTileTitle.
     */
    private static final long DEF_MAX_TIME = TimeUnit.HOURS.toMillis(3);
    private static final String TILE_ITEM_KEY = "item",
                                TILE_ID_KEY = "id",
                                TILE_TYPE_KEY = "type",
                                TILE_TITLE_KEY = "title",
                                TILE_NAME_KEY = "name",
                                TILE_SUBTITLE_KEY = "subtitle",
                                TILE_TIME_KEY = "time",
                                TILE_IMAGE_URL_KEY = "imageUrl",
                                TILE_COVER_IMAGE_KEY = "coverUrl",
                                TILE_THUMB_URL = "thumbnailUrl",
                                TILE_CLICK_URL_KEY = "clickUrl",
                                TILE_IMAGE_WIDTH_KEY = "imageWidth",
                                TILE_IMAGE_HEIGHT_KEY = "imageHeight",
                                TILE_THUMB_WIDTH = "thumbnailWidth",
                                TILE_THUMB_HEIGHT = "thumbnailHeight",
                                TILE_SHOW_KEY = "show",
                                TILE_MAX_TIME_KEY = "maxTimeToShow",
                                TILE_ENDLESS_KEY = "endless",
                                TILE_PAGE_KEY = "page",
                                INTERNAL_VIEW_KEY = "internalView",
                                TILE_PACKAGENAME_KEY = "packageName",
                                SOURCE_URL_KEY = "sourceUrl",
                                SUMMARY_KEY = "summary",
                                TILE_SOURCE_KEY = "source";

    public static final Parcelable.Creator<TileModel> CREATOR = new Parcelable.Creator<TileModel>() {
        @Override
        public TileModel createFromParcel(Parcel parcel) {
            return new TileModel(parcel);
        }

        @Override
        public TileModel[] newArray(int size) {
            return new TileModel[size];
        }
    };

    /** Properties */
    private boolean endless;
    private double imageHeight, imageWidth, thumbnailWidth, thumbnailHeight;
    private String clickUrl, id, subtitle, time, type, title, name, imageUrl, coverUrl,
                   thumbnailUrl, newsFeedId, _summary;
    private long maxShowTime;
    private ShowModel showModel;
    private String packageName;
    /**
     * Filled on first use by getCalendar and cached. setJSONObject does not reset it, so a later
     * parse keeps the old calendar.
     */
    private Calendar calendar;
    private String page;
    private String source;
    ViewType displayingType;
    String sourceUrl;
    public int visualIndex;


    /** Constructors */
    public TileModel(JSONObject json) throws JSONException {
        super(json);
    }

    private TileModel(Parcel parcel) {
        super(parcel);
    }

    /**
     * Each constant pairs the wire string of "type" with a title string resource. UNKNOWN reuses
     * the story title.
     */
    public enum Type {

        STORY("story", R.string.tile_title_story),
        VIDEO("video", R.string.tile_title_video),
        TWITTER("twitter", R.string.tile_title_twitter),
        TWITTER_NEWS("twitter_news", R.string.tile_title_twitter),
        FACEBOOK("facebook", R.string.tile_title_facebook),
        LISTEN_AGAIN("listen-again", R.string.tile_title_listen),
        LAUNCH_APP("launchapp", R.string.tile_title_launch_app),
        PODCAST("podcast", R.string.tile_title_podcast),
        INSTAGRAM("Instagram", R.string.tile_title_instagram),
        STREAM("livestream", R.string.tile_title_streams),
        PRIVATE_COLLECTION("private-collection", R.string.tile_title_private_collection),
        PAGE_LINK("pagelink", R.string.tile_title_page_link),
        WEB("webView", R.string.tile_title_web_link),
        SOUNDCLOUD("soundcloud", R.string.tile_title_soundcloud),
        NEWS_ARTICLE("news_article", R.string.tile_title_news_article),
        ON_DEMAND("ondemandstream", R.string.tile_title_on_demands),
        CUSTOM("custom", R.string.tile_title_custom),
        UNKNOWN("unknown", R.string.tile_title_story);


        public final String stringValue;
        int titleResId;
        Type(String value, int titleResId){
            this.titleResId = titleResId;
            stringValue = value;
        }

        /**
         * The comparison is exact and case-sensitive. "Instagram" maps to INSTAGRAM, but
         * "instagram" maps to UNKNOWN. A null value matches nothing, so it also gives UNKNOWN.
         */
        public static Type typeForString(String value){
            for (Type type : Type.values()) {
                if (type.stringValue.equals(value)){
                    return type;
                }
            }
            return UNKNOWN;
        }

        public String getKey() {
            return stringValue;
        }
    }


    public enum ViewType {
        INTERNAL("internal"), EXTERNAL("external");

        String key;

        ViewType(String key) {
            this.key = key;
        }

        /**
         * setJSONObject passes optString's "" when "internalView" is absent. That matches neither
         * key, so the tile falls back to INTERNAL.
         */
        public static ViewType typeFromString(String key) {
            for (ViewType type : ViewType.values()) {
                if (type.key.equals(key)) {
                    return type;
                }
            }
            return INTERNAL;
        }

        public String getKey() {
            return key;
        }

    }

    @Override
    protected String generateIdentifier() {
        // The id comes from the outer JSON object, not from "item", and stays null if the key is
        // absent.
        return id;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getCoverUrl() {
        // TextUtils.isEmpty covers both null and "", so an empty cover URL also falls back to
        // imageUrl.
        return TextUtils.isEmpty(coverUrl) ? imageUrl : coverUrl;
    }

    public Calendar getCalendar() {
        // The calendar is parsed only when time is non-null, so a tile without time returns null
        // here. A parse failure stores the current time, and that value is cached, so parsing is
        // not retried.
        if (calendar == null && getTime() != null) {
            try {
                calendar = DateHelper.calendar(getTime());
            } catch (Exception e) {
                e.printStackTrace();
                calendar = Calendar.getInstance();
            }
        }
        return calendar;
    }

    public String getId() {
        return id;
    }

    public int getImageHeight() {
        // The cast truncates: 719.9 becomes 719.
        return (int) imageHeight;
    }

    public double getImageRatio(double defaultValue) {
        // For 1280 by 720 this gives 1.777… If either side is 0, which is also the parse default,
        // defaultValue is returned.
        return imageWidth != 0 && imageHeight != 0 ? imageWidth / imageHeight : defaultValue;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getImageWidth() {
        return (int) imageWidth;
    }

    public long getMaxShowTime() {
        return maxShowTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public PageModel.Type getPageType() {
        return PageModel.Type.fromKey(page);
    }

    public ShowModel getShow() {
        return showModel;
    }

    public String getSource() {
        return source;
    }

    public String getSourceUrl(){
        return sourceUrl;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSummary() {
        return _summary;
    }

    public double getThumbnailWidth() {
        // Each thumbnail dimension falls back to the image dimension on its own.
        return thumbnailWidth != 0 ? thumbnailWidth : imageWidth;
    }

    public double getThumbnailRatio(double defaultValue) {
        // Unlike the thumbnail size getters, this does not fall back to the image size. Missing
        // thumbnail dimensions give defaultValue even when the image has a size.
        return thumbnailWidth != 0 && thumbnailHeight != 0 ? thumbnailWidth / thumbnailHeight : defaultValue;
    }

    public double getThumbnailHeight() {
        return thumbnailHeight != 0 ? thumbnailHeight : imageHeight;
    }

    public String getThumbnailUrlOrDefault() {
        // Falls back only on null, unlike getCoverUrl, which also treats an empty string as
        // missing.
        return thumbnailUrl != null ? thumbnailUrl : imageUrl;
    }

    public String getTileName() {
        return name;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getTileSubtitle() {
        // For Twitter, Facebook and Instagram tiles the title serves as the subtitle. Every other
        // type, including TWITTER_NEWS, uses the subtitle, which setJSONObject has already
        // defaulted to the title.
        final Type type = getType();
        switch (type) {
            case TWITTER:
            case FACEBOOK:
            case INSTAGRAM:
                return getTitle();
            default:
                return getSubtitle();
        }
    }

    /**
     * A non-empty name wins outright. Otherwise the type's title resource is resolved through the
     * context and then passed through LocaleUtils.
     */
    public String getTileTitle(Context context) {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        final Type type = getType();
        String defaultTitle = LocaleUtils.getInstance().getString(context.getString(type.titleResId));
        switch (type) {
            case FACEBOOK:
            case TWITTER:
            case INSTAGRAM:
                // Social tiles pass their calendar, hour granularity, abbreviated format, the max
                // show time and the default title to DateHelper.relativeDate. The calendar can be
                // null when the tile has no time.
                return DateHelper.relativeDate(getCalendar(), DateUtils.HOUR_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL, getMaxShowTime(), defaultTitle);
            case STORY: {
                return getTitle();
            }
            default: {
                return defaultTitle;
            }
        }
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public Type getType() {
        // Computed on each call from the raw type string, so an unmatched string gives UNKNOWN,
        // not null.
        return Type.typeForString(type);
    }

    public ViewType getViewType() {
        return displayingType;
    }

    public boolean isEndless() {
        return endless;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // getJSONObject throws JSONException if "item" is absent, so every tile needs that nested
        // object.
        JSONObject obj = json.getJSONObject(TILE_ITEM_KEY);
        id = nullifyIfNull(json.optString(TILE_ID_KEY, null));
        type = nullifyIfNull(obj.optString(TILE_TYPE_KEY, null));
        title = nullifyIfNull(obj.optString(TILE_TITLE_KEY, null));
        // Tiles are endless unless "endless" is explicitly false. The value is also copied onto
        // the show below.
        endless = obj.optBoolean(TILE_ENDLESS_KEY, true);
        name = nullifyIfNull(obj.optString(TILE_NAME_KEY, null));
        subtitle = nullifyIfNull(obj.optString(TILE_SUBTITLE_KEY, null));
        // Runs after the title is read, so a missing subtitle takes the title, or null if both are
        // absent.
        if (subtitle == null) {
            subtitle = title;
        }
        time = nullifyIfNull(obj.optString(TILE_TIME_KEY, null));

        // With no default given, optString returns "" for a missing key before nullifyIfNull is
        // applied.
        imageUrl = nullifyIfNull(obj.optString(TILE_IMAGE_URL_KEY));
        coverUrl = nullifyIfNull(obj.optString(TILE_COVER_IMAGE_KEY));
        imageWidth = obj.optDouble(TILE_IMAGE_WIDTH_KEY, 0);
        imageHeight = obj.optDouble(TILE_IMAGE_HEIGHT_KEY, 0);
        clickUrl = nullifyIfNull(obj.optString(TILE_CLICK_URL_KEY, null));
        // Read from "item", whereas id above is read from the outer object under the same key.
        newsFeedId = nullifyIfNull(obj.optString(TILE_ID_KEY, null));
        _summary = nullifyIfNull(obj.optString(SUMMARY_KEY, null));
        thumbnailUrl = nullifyIfNull(obj.optString(TILE_THUMB_URL, null));
        thumbnailHeight = obj.optDouble(TILE_THUMB_HEIGHT, 0);
        thumbnailWidth = obj.optDouble(TILE_THUMB_WIDTH, 0);
        maxShowTime = obj.optLong(TILE_MAX_TIME_KEY, DEF_MAX_TIME);
        // page and source skip nullifyIfNull. sourceUrl below is "" when its key is absent.
        page = obj.optString(TILE_PAGE_KEY, null);
        source = obj.optString(TILE_SOURCE_KEY, null);
        displayingType = ViewType.typeFromString(obj.optString(INTERNAL_VIEW_KEY));
        sourceUrl = obj.optString(SOURCE_URL_KEY);
        JSONObject showObj = obj.optJSONObject(TILE_SHOW_KEY);

        // Without a "show" object, showModel is not reset, so a repeated parse keeps the previous
        // show.
        if (showObj != null) {
            showModel = new ShowModel(showObj);
            // A show counts as live only when the raw type string is exactly "livestream".
            showModel.setIsLive(Type.STREAM.stringValue.equals(type));
            showModel.setEndless(endless);
        }
        packageName = nullifyIfNull(obj.optString(TILE_PACKAGENAME_KEY, null));
    }

}
