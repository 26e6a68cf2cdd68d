/*
 * Holds a list of PostModel items and an optional list of FilterListModel categories parsed from
 * JSON. Posts can also be assembled by hand: the no-argument constructor starts with an empty JSON
 * object and an empty list. clearPosts and addPost change only the list and leave _json untouched,
 * so toString, the identifier and parcels still carry only the parsed JSON.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of posts of one kind, with the categories it can be filtered by.
 */
public class PostsModel extends Model {

    public enum Type {
        NEWSFEED, VIDEOS, PODCASTS, PODCASTS_PREMIUM
    }

    public static final Parcelable.Creator<PostsModel> CREATOR = new Parcelable.Creator<PostsModel>() {
        @Override
        public PostsModel createFromParcel(Parcel parcel) {
            return new PostsModel(parcel);
        }

        @Override
        public PostsModel[] newArray(int size) {
            return new PostsModel[size];
        }
    };

    // No initialisers here: they would run after Model(JSONObject) has parsed.
    private ArrayList<PostModel> posts;
    private ArrayList<FilterListModel> filters;

    public PostsModel() {
        // filters stays null here; only the post list starts out empty.
        _json = new JSONObject();
        posts = new ArrayList<>();
    }

    public PostsModel(JSONObject json) throws JSONException {
        super(json);
    }

    private PostsModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        posts = new ArrayList<>();
        JSONArray array = json.optJSONArray("posts");
        for (int i = 0; array != null && i < array.length(); i++) {
            posts.add(new PostModel(array.getJSONObject(i)));
        }
        array = json.optJSONArray("filters");
        // filters stays null when the key is absent. posts, by contrast, is a list after every
        // successful parse. getFiltersWithoutReset turns a null filters list into an empty one.
        filters = array != null ? new ArrayList<FilterListModel>() : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            filters.add(new FilterListModel(array.getJSONObject(i)));
        }
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    public ArrayList<PostModel> getPosts() {
        return posts;
    }

    public ArrayList<FilterListModel> getFilters() {
        return filters;
    }

    public ArrayList<FilterListModel> getFiltersWithoutReset() {
        // Builds a new list on each call, leaving out filters whose isReset() is true.
        ArrayList<FilterListModel> result = new ArrayList<>();
        if (filters == null) {
            return result;
        }
        for (FilterListModel filter : filters) {
            if (!filter.isReset()) {
                result.add(filter);
            }
        }
        return result;
    }

    public void clearPosts() {
        posts.clear();
    }

    public void addPost(PostModel post) {
        posts.add(post);
    }
}
