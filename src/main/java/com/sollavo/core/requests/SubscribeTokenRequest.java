/*
 * Sends a "purchasedItem" request carrying a token and an account email under the keys token and
 * accountEmail. It builds no model from the reply, and copyFresh repeats both values.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeTokenRequest extends ModelRequest {

    private static final String TOKEN_KEY = "token";
    private static final String USER_ENAIL_KEY = "accountEmail";

    private String token;
    private String userEmail;

    public SubscribeTokenRequest(String token, String userEmail) {
        this.token = token;
        this.userEmail = userEmail;
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject root = new JSONObject();
        try {
            root.put(TOKEN_KEY, token);
            root.put(USER_ENAIL_KEY, userEmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return root;
    }

    @Override
    public ModelRequest copyFresh() {
        return new SubscribeTokenRequest(token, userEmail);
    }

    @Override
    public Model createModel(JSONObject data) throws JSONException {
        return null;
    }

    @Override
    protected String getRequestType() {
        return "purchasedItem";
    }
}
