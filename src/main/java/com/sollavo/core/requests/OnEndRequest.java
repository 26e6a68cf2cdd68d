package com.sollavo.core.requests;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server that playback of the played show ended, with the error if one ended it.
 */
public class OnEndRequest extends ModelRequest {

    private final String _error;
    private final boolean _isError;

    public OnEndRequest(String error, boolean isError) {
        _error = error;
        _isError = isError;
    }

    @Override
    public ModelRequest copyFresh() {
        return new OnEndRequest(_error, _isError);
    }

    @Override
    public Model createModel(JSONObject data) throws JSONException {
        return null;
    }

    @Override
    protected String getRequestType() {
        return "onEnd";
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        try {
            if (show != null) {
                args.put("show", show.getShowID());
                args.put("position", PreferenceSettings.getInstance().getShowPosition(show.getStreamUrl()));
            }
            args.put("error", _error);
            args.put("isError", _isError);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }
}
