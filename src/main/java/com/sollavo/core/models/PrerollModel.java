/*
 * Parses a preroll description from JSON: audio, iframe, image and click URLs and a duration. Its
 * identifier is the whole JSON text, so two prerolls are equal only when their JSON matches.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The preroll the server picks when playback starts; an empty audioUrl means none.
 */
public class PrerollModel extends Model {

    private String audioUrl, iFrameUrl, imageUrl, clickUrl;
    private int duration;

    public PrerollModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // Unlike the other URLs, this one skips nullifyIfNull, so a missing key gives an empty
        // string and never null.
        audioUrl = json.optString("audioUrl");
        iFrameUrl = nullifyIfNull(json.optString("iFrameUrl"));
        imageUrl = nullifyIfNull(json.optString("imageUrl"));
        clickUrl = nullifyIfNull(json.optString("clickUrl"));
        // A missing duration reads as 0.
        duration = json.optInt("duration");
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getiFrameUrl() {
        return iFrameUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public int getDuration() {
        return duration;
    }
}
