/*
 * Parses a feed JSON object into tiles, sections and hero data. setJSONObject calls the superclass
 * first and then builds each list from scratch, so parsing again replaces the lists rather than
 * adding to them. Tiles keep their array order, while sections are put in their own sort order.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.models.section.HeroItem;
import com.sollavo.core.models.section.SectionModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home feed of a station: its tiles, the sections that group them (in their order) and the
 * hero on top.
 */
public class FeedModel extends Model {

    /**
     * A missing heroType means no hero.
     */
    public enum HeroType {
        SHOW, SONG, IMAGE
    }

    public static final Parcelable.Creator<FeedModel> CREATOR = new Parcelable.Creator<FeedModel>() {
        @Override
        public FeedModel createFromParcel(Parcel parcel) {
            return new FeedModel(parcel);
        }

        @Override
        public FeedModel[] newArray(int size) {
            return new FeedModel[size];
        }
    };

    private ArrayList<TileModel> tiles;
    private ArrayList<SectionModel> sections;
    private ArrayList<HeroItem> heroesList;
    private HeroType heroType;
    private String heroImage;
    private float heroRatio;

    public FeedModel(JSONObject json) throws JSONException {
        super(json);
    }

    private FeedModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        tiles = new ArrayList<>();
        JSONArray array = json.optJSONArray("tiles");
        for (int i = 0; array != null && i < array.length(); i++) {
            TileModel tile = new TileModel(array.getJSONObject(i));
            // visualIndex is set to the tile's position in the JSON array, so the third tile gets
            // 2.
            tile.visualIndex = i;
            tiles.add(tile);
        }
        sections = new ArrayList<>();
        array = json.optJSONArray("sections");
        for (int i = 0; array != null && i < array.length(); i++) {
            sections.add(new SectionModel(array.getJSONObject(i)));
        }
        // Collections.sort uses SectionModel's natural ordering and is stable, so sections that
        // compare equal keep their JSON order.
        Collections.sort(sections);
        array = json.optJSONArray("heroes");
        // heroesList stays null when "heroes" is absent, but is an empty list when the array is
        // present and empty, so callers can tell the two apart.
        heroesList = array != null ? new ArrayList<HeroItem>() : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            heroesList.add(new HeroItem(array.getJSONObject(i)));
        }
        String type = nullifyIfNull(json.optString("heroType"));
        // Uppercasing with Locale.ROOT maps "song" to SONG whatever the device locale is; valueOf
        // throws IllegalArgumentException for any other name, which aborts the parse.
        heroType = type != null ? HeroType.valueOf(type.toUpperCase(Locale.ROOT)) : null;
        // heroImage skips nullifyIfNull, so a missing key leaves the empty string that optString
        // returns.
        heroImage = json.optString("heroImage");
        // The explicit 0 default replaces optDouble's NaN, so a missing or non-numeric ratio reads
        // as 0.
        heroRatio = (float) json.optDouble("heroRatio", 0);
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    public ArrayList<TileModel> getTiles() {
        return tiles;
    }

    public ArrayList<SectionModel> getSections() {
        return sections;
    }

    public ArrayList<HeroItem> getHeroesList() {
        return heroesList;
    }

    public HeroType getHeroType() {
        return heroType;
    }

    public String getHeroImage() {
        return heroImage;
    }

    public float getHeroRatio() {
        return heroRatio;
    }
}
