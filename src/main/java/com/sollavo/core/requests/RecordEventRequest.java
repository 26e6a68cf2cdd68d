/*
 * Sends one named event under args.event, with a details object under args.details, and builds no
 * model from the reply. The constructor is private, so requests come only from the three static
 * factories. Each factory builds the details for its case: a log entry, a volume change or a like.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.Rating;
import com.sollavo.core.models.ShowModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records an event of the app on the server: a log entry, a volume change or a like.
 */
public class RecordEventRequest extends ModelRequest {

    private final String _event;
    private final JSONObject _details;

    private RecordEventRequest(String event, JSONObject details) {
        _event = event;
        _details = details;
    }

    /**
     * log is {"event": ..., "details": {...}}.
     */
    public static RecordEventRequest getLogRequest(String eventName, JSONObject log) {
        // Only the "details" object of log is used; its own "event" key is ignored in favour of
        // eventName. optJSONObject gives null when "details" is missing or not an object. The put
        // below then removes the key, so args carry only the event and the station.
        return new RecordEventRequest(eventName, log.optJSONObject("details"));
    }

    public static RecordEventRequest newVolumeChangedRequest(ShowModel show, int volumeDelta) {
        JSONObject details = new JSONObject();
        try {
            // A null show removes the "show" key, so a volume step of -2 with no show sends
            // details {"delta":-2}.
            details.put("show", show != null ? show.getShowID() : null);
            details.put("delta", volumeDelta);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new RecordEventRequest("volume", details);
    }

    public static RecordEventRequest newLikeRequest(Model model, Rating rating) {
        JSONObject details = new JSONObject();
        try {
            // model and rating must be non-null. kind is the plain class name, such as "ShowModel"
            // for a ShowModel. rating is the enum constant's name.
            details.put("id", model.getIdentifier());
            details.put("kind", model.getClass().getSimpleName());
            details.put("rating", rating.name());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new RecordEventRequest("like", details);
    }

    @Override
    public ModelRequest copyFresh() {
        // The copy shares the same details object rather than a duplicate, so a later change to it
        // shows in both requests.
        return new RecordEventRequest(_event, _details);
    }

    @Override
    public Model createModel(JSONObject data) throws JSONException {
        return null;
    }

    @Override
    protected String getRequestType() {
        return "recordEvent";
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();
        try {
            args.put("event", _event);
            args.put("details", _details);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }
}
