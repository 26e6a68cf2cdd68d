/*
 * Fetches the chart of listening users and reads each reply into a TopChartUserModel. It sends no
 * arguments of its own, so ModelRequest fills in the current station id.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.TopChartUserModel;
import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the listening chart of the current station.
 */
public class ChartUsersRequest extends ModelRequest {

    @Override
    public ModelRequest copyFresh() {
        // There are no fields to carry over, so a fresh copy is just a new instance whose body is
        // built anew.
        return new ChartUsersRequest();
    }

    @Override
    public Model createModel(JSONObject data) throws JSONException {
        return new TopChartUserModel(data);
    }

    @Override
    protected String getRequestType() {
        return "getChartUsers";
    }

    @Override
    protected JSONObject getRequestArguments() {
        return null;
    }
}
