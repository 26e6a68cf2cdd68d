/*
 * Extends a show with a reminder time, stored as the extra "reminderTime" key in the same JSON, so
 * toString and parcels carry it with no further fields. The copying constructor parses the given
 * show's JSON text into a new object, so the original show's JSON is not changed.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A show with a reminder set: the show's JSON plus the time the reminder fires.
 */
public class ShowReminderModel extends ShowModel {

    private static final String REMINDER_TIME_KEY = "reminderTime";

    public static final Parcelable.Creator<ShowReminderModel> CREATOR = new Parcelable.Creator<ShowReminderModel>() {
        @Override
        public ShowReminderModel createFromParcel(Parcel parcel) {
            return new ShowReminderModel(parcel);
        }

        @Override
        public ShowReminderModel[] newArray(int size) {
            return new ShowReminderModel[size];
        }
    };

    private long reminderTime;

    public ShowReminderModel(JSONObject json) throws JSONException {
        super(json);
    }

    public ShowReminderModel(ShowModel show, long reminderTime) throws JSONException {
        // put returns the same JSONObject, so the extended object can go straight into this(...).
        this(new JSONObject(show.toString()).put(REMINDER_TIME_KEY, reminderTime));
    }

    private ShowReminderModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        // A missing or non-numeric value reads as 0. This runs after the ShowModel fields are
        // parsed.
        reminderTime = json.optLong(REMINDER_TIME_KEY);
    }

    public long getReminderTime() {
        return reminderTime;
    }
}
