/*
 * Holds the JSON a model was built from and gives each model an identity taken from an identifier
 * the subclass computes. Subclasses override setJSONObject, call this version first and then read
 * their own fields from the JSON, so the JSON constructor and the parcel constructor both end up
 * in the subclass parser. getIdentifier caches the subclass's generateIdentifier result until the
 * JSON is replaced. equals and hashCode use that identifier, or the JSON text when it is null. A
 * parcel carries dataHash and then the JSON text.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every model: it keeps the JSON it was read from, so toString() gives JSON that the same
 * class's JSONObject constructor reads back, and a parcel carries that text.
 */
public abstract class Model implements Parcelable {

    protected JSONObject _json;
    public String dataHash;
    private String _identifier;

    protected Model() {
    }

    public Model(JSONObject json) throws JSONException {
        setJSONObject(json);
    }

    /**
     * Reads in the same order writeToParcel writes, dataHash first and then the JSON text. A parse
     * failure is only logged, so _json and the subclass fields keep their defaults.
     */
    protected Model(Parcel in) {
        dataHash = in.readString();
        try {
            setJSONObject(new JSONObject(in.readString()));
        } catch (JSONException e) {
            Logger.logE("Model: failed reading parcel", e);
        }
    }

    public void setJSONObject(JSONObject json) throws JSONException {
        _json = json;
        // Dropping the cached identifier makes the next getIdentifier call recompute it from the
        // fields the subclass reads after this call returns.
        _identifier = null;
    }

    protected abstract String generateIdentifier();

    public String getIdentifier() {
        // A null result is not cached, so generateIdentifier runs again on every call while it
        // keeps returning null.
        if (_identifier == null) {
            _identifier = generateIdentifier();
        }
        return _identifier;
    }

    protected static String nullifyIfNull(String value) {
        return Utils.nullifyIfNull(value);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The runtime classes must match exactly, so a ShowReminderModel never equals a ShowModel,
        // even when both have the same identifier.
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        String id = getIdentifier();
        return id != null ? id.equals(((Model) other).getIdentifier()) : toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        String id = getIdentifier();
        // The class hash is mixed with the hash of the identifier, or of the JSON text, so equal
        // models hash alike.
        return getClass().hashCode() ^ (id != null ? id : toString()).hashCode();
    }

    @Override
    public String toString() {
        // An unset _json prints as an empty object, so equals, hashCode and parcels still get
        // valid JSON text.
        return _json != null ? _json.toString() : "{}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dataHash);
        dest.writeString(toString());
    }
}
