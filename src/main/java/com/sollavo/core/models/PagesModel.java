/*
 * Parses the station's "pages" array into PageModel objects kept in array order. It answers
 * lookups over that list: the tab (non-side) pages, the first page of a type, the first page of a
 * type with a given source, and a param of the first page of a type. Its identifier is the full
 * JSON text.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pages of a station, in their order.
 */
public class PagesModel extends Model {

    public static final Parcelable.Creator<PagesModel> CREATOR = new Parcelable.Creator<PagesModel>() {
        @Override
        public PagesModel createFromParcel(Parcel parcel) {
            return new PagesModel(parcel);
        }

        @Override
        public PagesModel[] newArray(int size) {
            return new PagesModel[size];
        }
    };

    private List<PageModel> pages;

    public PagesModel(JSONObject json) throws JSONException {
        super(json);
    }

    private PagesModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // Each parse builds a fresh list, which is empty when "pages" is missing. A non-object
        // element makes getJSONObject throw and stops the whole parse.
        pages = new ArrayList<>();
        JSONArray array = json.optJSONArray("pages");
        for (int i = 0; array != null && i < array.length(); i++) {
            pages.add(new PageModel(array.getJSONObject(i)));
        }
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    public List<PageModel> getPages() {
        return pages;
    }

    public List<PageModel> getTabPages() {
        // Builds a new list on each call and keeps the array order.
        List<PageModel> tabs = new ArrayList<>();
        for (PageModel page : pages) {
            if (!page.isItSidePage()) {
                tabs.add(page);
            }
        }
        return tabs;
    }

    public PageModel getPage(PageModel.Type type) {
        // Returns the first match in array order, so a later page of the same type is reachable
        // only through the source variant.
        for (PageModel page : pages) {
            if (page.getType() == type) {
                return page;
            }
        }
        return null;
    }

    /**
     * The page of that type with that source; a null or "null" source matches a page without one.
     */
    public PageModel getPage(PageModel.Type type, String source) {
        String wanted = nullifyIfNull(source);
        for (PageModel page : pages) {
            // equals is called on the wanted value, so a page with a null source cannot throw
            // here. When wanted is null, only pages without a source match.
            if (page.getType() == type && (wanted == null ? page.getSource() == null : wanted.equals(page.getSource()))) {
                return page;
            }
        }
        return null;
    }

    public Object getParam(PageModel.Type type, String key) {
        // Only the first page of the type is consulted. The result is null when there is no such
        // page or no such param.
        PageModel page = getPage(type);
        return page != null ? page.getParam(key) : null;
    }
}
