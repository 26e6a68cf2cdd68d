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
    private final ShowModel _show;
    private final int _position;

    /**
     * Takes the show and its position now: a stop clears the played show before the service
     * stops, so the show last played stands in for it.
     */
    public OnEndRequest(String error, boolean isError) {
        this(error, isError, PlaybackDataStore.getInstance().getPlayedShow() != null
                ? PlaybackDataStore.getInstance().getPlayedShow() : PreferenceSettings.getInstance().getLatestShow());
    }

    private OnEndRequest(String error, boolean isError, ShowModel show) {
        _error = error;
        _isError = isError;
        _show = show;
        _position = show != null ? PreferenceSettings.getInstance().getShowPosition(show.getStreamUrl()) : 0;
    }

    @Override
    public ModelRequest copyFresh() {
        return new OnEndRequest(_error, _isError, _show);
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
        try {
            if (_show != null) {
                args.put("show", _show.getShowID());
                args.put("position", _position);
            }
            args.put("error", _error);
            args.put("isError", _isError);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }
}
