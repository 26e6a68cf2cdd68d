/*
 * Registers this installation with the server and reads the reply into a ClientModel. It has no
 * arguments of its own, so the body carries only the shared fields and the current station id.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.ClientModel;
import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this installation; the reply carries its new client id.
 */
public class ClientRequest extends ModelRequest {

    @Override
    public ModelRequest copyFresh() {
        return new ClientRequest();
    }

    @Override
    public Model createModel(JSONObject data) throws JSONException {
        return new ClientModel(data);
    }

    @Override
    protected String getRequestType() {
        return "registerClient";
    }

    @Override
    protected JSONObject getRequestArguments() {
        return null;
    }
}
