package com.sollavo.core.requests;

import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers or logs in the user with the server; args are type, email, token, firstName,
 * lastName, picture and accountAction.
 */
public class RegistrationRequest extends ModelRequest {

    private final JSONObject _args;

    public RegistrationRequest(JSONObject args) {
        _args = args;
    }

    @Override
    public ModelRequest copyFresh() {
        return new RegistrationRequest(_args);
    }

    @Override
    public Model createModel(JSONObject data) throws JSONException {
        return null;
    }

    @Override
    protected String getRequestType() {
        return "registerUser";
    }

    @Override
    protected JSONObject getRequestArguments() {
        return _args;
    }
}
