/*
 * Requests the "homeTiles" feed for one station and parses the reply into a FeedModel. The
 * two-argument constructor also sets the inherited _sourceValue.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeTilesRequest extends ModelRequest {
    private String _currentStationId;

    public HomeTilesRequest(String currentStationId) {
        _currentStationId = currentStationId;
    }

    public HomeTilesRequest(String currentStationId, String parentSourceValue) {
        _currentStationId = currentStationId;
        _sourceValue = parentSourceValue;
    }

    @Override
    public ModelRequest copyFresh() {
        return new HomeTilesRequest(_currentStationId);
    }

    @Override
    public Model createModel(JSONObject data) throws JSONException {
        return new FeedModel(data);
    }

    @Override
    protected String getRequestType() {
        return "homeTiles";
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        try {
            args.put("stationId", this._currentStationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }
}
