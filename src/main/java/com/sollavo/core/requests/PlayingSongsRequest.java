/*
 * Asks what the current station plays now and reads the reply into a PlayingSongsModel. Having no
 * args, it gets the current station id from ModelRequest when its body is first built at send
 * time.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks what the current station plays now.
 */
public class PlayingSongsRequest extends ModelRequest {

    @Override
    public ModelRequest copyFresh() {
        return new PlayingSongsRequest();
    }

    @Override
    public Model createModel(JSONObject data) throws JSONException {
        return new PlayingSongsModel(data);
    }

    @Override
    protected String getRequestType() {
        return "getPlayingSongs";
    }

    @Override
    protected JSONObject getRequestArguments() {
        return null;
    }
}
