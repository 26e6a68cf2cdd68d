/*
 * Parses four contact channels (SMS, phone, Twitter, email) from a JSON object; each getter
 * returns its stored field unchanged.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ways to contact a show; a null value means that button is off.
 */
public class GetInTouchModel extends Model {

    public static final Parcelable.Creator<GetInTouchModel> CREATOR = new Parcelable.Creator<GetInTouchModel>() {
        @Override
        public GetInTouchModel createFromParcel(Parcel parcel) {
            return new GetInTouchModel(parcel);
        }

        @Override
        public GetInTouchModel[] newArray(int size) {
            return new GetInTouchModel[size];
        }
    };

    private String sms, phone, twitter, email;

    public GetInTouchModel(JSONObject json) throws JSONException {
        super(json);
    }

    private GetInTouchModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // Each channel is parsed on its own, so any mix of them may be present and none is
        // required.
        sms = nullifyIfNull(json.optString("sms"));
        phone = nullifyIfNull(json.optString("phone"));
        twitter = nullifyIfNull(json.optString("twitter"));
        email = nullifyIfNull(json.optString("email"));
    }

    @Override
    protected String generateIdentifier() {
        // The identifier is the text of the whole stored JSON, so two entries match only when that
        // text is identical.
        return _json.toString();
    }

    public String getSMS() {
        return sms;
    }

    public String getPhone() {
        return phone;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getEmail() {
        return email;
    }
}
