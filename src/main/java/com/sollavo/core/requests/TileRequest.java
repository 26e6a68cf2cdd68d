/*
 * Loads one home tile by id as a "homeTile" request, and stamps its position onto the parsed
 * TileModel as visualIndex. Equality and hashing depend only on the tile index, so two requests
 * for different tile ids at the same index count as one request in sets and maps.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.TileModel;

import org.json.JSONException;
import org.json.JSONObject;

public class TileRequest extends ModelRequest {

    private static final String HOME_TILE_REQUEST_TYPE = "homeTile";
    private static final String ID_KEY = "id";
    private String _tileId;
    private int _tileIndex;
    private String _parentSourceValue;

    public TileRequest(String tileId, int tileIndex, String parentSourceValue) {
        _tileId = tileId;
        _tileIndex = tileIndex;
        this._parentSourceValue = parentSourceValue;
    }

    public int getTileIndex() {
        return _tileIndex;
    }

    /**
     * Changes the id of the tile that should be loaded from the network
     */
    private void setTileId(String newTileId) {
        // _params is cleared only when the id really changes; setting the same id leaves it as it
        // is.
        if (!newTileId.equals(_tileId)) {
            _tileId = newTileId;
            _params = null;
        }

    }

    @Override
    public Model createModel(JSONObject data) throws JSONException {
        TileModel tileModel = new TileModel(data);
        tileModel.visualIndex = _tileIndex;
        return tileModel;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass().equals(TileRequest.class) && this.getTileIndex() == ((TileRequest) other).getTileIndex();
    }

    @Override
    protected String getRequestType() {
        return HOME_TILE_REQUEST_TYPE;
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        try {
            args.put(ID_KEY, _tileId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }

    @Override
    public ModelRequest copyFresh() {
        return new TileRequest(_tileId, _tileIndex, this._parentSourceValue);
    }

    public String getParentSourceValue() {
        return _parentSourceValue;
    }

    @Override
    public int hashCode() {
        return this.getRequestType().hashCode() ^ this._tileIndex;
    }
}
