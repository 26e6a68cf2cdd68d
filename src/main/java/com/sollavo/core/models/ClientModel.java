/*
 * Holds the client id the server assigned, parsed from JSON, and uses it as the model's
 * identifier.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This installation as the server knows it.
 */
public class ClientModel extends Model {

    private String clientId;

    public ClientModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // getString throws JSONException when clientId is missing, so the parse fails instead of
        // leaving the id null.
        clientId = json.getString("clientId");
    }

    @Override
    protected String generateIdentifier() {
        return clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
