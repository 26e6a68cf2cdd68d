package com.garnovik.bean;

import com.google.gson.annotations.SerializedName;

/**
 * One event of a session: its type (an EventType name), an optional detail and the playback
 * second it happened at.
 */
public class SessionEventBean {

    @SerializedName("type")
    private String type;
    @SerializedName("info")
    private String info;
    @SerializedName("second_occured")
    private long secondOccured;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setSecondOccured(long secondOccured) {
        this.secondOccured = secondOccured;
    }
}
