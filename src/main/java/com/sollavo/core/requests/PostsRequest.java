package com.sollavo.core.requests;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for a list of posts of one kind (news feed, videos, podcasts, premium podcasts).
 */
public class PostsRequest extends ModelRequest {

    private final PostsModel.Type _type;
    private final String _filter;
    private final String _stationId;

    /**
     * Source and filter may be the literal "null" (none); a null station means the current one.
     */
    public PostsRequest(PostsModel.Type type, String source, String filter, String stationId) {
        _type = type;
        _sourceValue = source;
        _filter = filter;
        _stationId = stationId != null ? stationId : SollavoDataStore.getInstance().getCurrentStationId();
    }

    @Override
    public ModelRequest copyFresh() {
        return new PostsRequest(_type, _sourceValue, _filter, _stationId);
    }

    @Override
    public Model createModel(JSONObject data) throws JSONException {
        return new PostsModel(data);
    }

    @Override
    protected String getRequestType() {
        return "getPosts";
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        try {
            args.put("type", _type.name());
            args.put("source", _sourceValue);
            args.put("filter", _filter);
            args.put("stationId", _stationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }
}
