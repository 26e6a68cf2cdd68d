/*
 * Hands the device's push token to the server under args.token, along with the current station id
 * that ModelRequest adds. No model is built from the reply.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the server the device's push token; an empty one takes the device off its push list.
 */
public class PushTokenRequest extends ModelRequest {

    private final String _token;

    public PushTokenRequest(String token) {
        _token = token;
    }

    @Override
    public ModelRequest copyFresh() {
        // The copy keeps the token, so re-sending it registers the same token again.
        return new PushTokenRequest(_token);
    }

    @Override
    public Model createModel(JSONObject data) throws JSONException {
        return null;
    }

    @Override
    protected String getRequestType() {
        return "registerPushToken";
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        try {
            // Android's JSONObject.put with a null value removes the key, so a null token leaves
            // args without "token".
            args.put("token", _token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }
}
