/*
 * Asks for the shows of one source and reads the reply into a ShowsModel. The source is sent as
 * args.source and is also kept as the request's source value for getSourceValue. The station is
 * the current one, added by ModelRequest.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the schedule (the shows of the week) of a source of the current station.
 */
public class ShowsRequest extends ModelRequest {

    public ShowsRequest(String source) {
        _sourceValue = source;
    }

    @Override
    public ModelRequest copyFresh() {
        return new ShowsRequest(_sourceValue);
    }

    @Override
    public Model createModel(JSONObject data) throws JSONException {
        return new ShowsModel(data);
    }

    @Override
    protected String getRequestType() {
        return "getShows";
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        try {
            // Android's JSONObject.put with a null value removes the key, so a null source leaves
            // args without "source".
            args.put("source", _sourceValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }
}
