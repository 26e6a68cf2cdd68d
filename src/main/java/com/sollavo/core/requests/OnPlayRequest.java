package com.sollavo.core.requests;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server that the played show started; the reply is the preroll to play first.
 */
public class OnPlayRequest extends ModelRequest {

    @Override
    public ModelRequest copyFresh() {
        return new OnPlayRequest();
    }

    @Override
    public Model createModel(JSONObject data) throws JSONException {
        return new PrerollModel(data);
    }

    @Override
    protected String getRequestType() {
        return "onPlay";
    }

    /**
     * Read when the request goes out, so it names the show played then.
     */
    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        if (show != null) {
            try {
                args.put("show", show.getShowID());
                args.put("streamUrl", show.getStreamUrl());
                args.put("isLive", show.isLive() && show.isEndless());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return args;
    }
}
