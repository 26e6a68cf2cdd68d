package com.sollavo.core.requests;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the app configuration: the stations with their pages and the feature switches.
 */
public class ClientFeaturesRequest extends ModelRequest {

    @Override
    public ModelRequest copyFresh() {
        return new ClientFeaturesRequest();
    }

    @Override
    public Model createModel(JSONObject data) throws JSONException {
        return new ClientFeaturesModel(data);
    }

    @Override
    protected String getRequestType() {
        return "getClientFeatures";
    }

    @Override
    protected JSONObject getRequestArguments() {
        return null;
    }
}
