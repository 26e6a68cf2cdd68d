/*
 * Asks about one given station rather than the current one. Its args already hold stationId, and
 * ModelRequest only adds the current station when stationId is missing.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the show on air now at a station.
 */
public class CurrentShowRequest extends ModelRequest {

    private final String _stationId;

    public CurrentShowRequest(String stationId) {
        _stationId = stationId;
    }

    @Override
    public ModelRequest copyFresh() {
        // The copy keeps the station, so re-sending it asks about the same station again.
        return new CurrentShowRequest(_stationId);
    }

    @Override
    public Model createModel(JSONObject data) throws JSONException {
        return new ShowModel(data);
    }

    @Override
    protected String getRequestType() {
        return "getCurrentShow";
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        try {
            // Android's JSONObject.put with a null value removes the key. So a null station leaves
            // stationId out, and ModelRequest then sends the current station instead.
            args.put("stationId", _stationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }
}
