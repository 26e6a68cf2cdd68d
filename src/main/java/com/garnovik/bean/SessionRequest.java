/*
 * Holds one session report that Gson serializes under the snake_case names given on each field:
 * the played file's metadata, the device, ordered session events, extra key/value pairs and
 * timing. A new instance gets the stored device id and a random UUID. fillParams then copies file
 * data from a parameter map, addEvent and add grow the event and extra lists, created on first
 * use, and toString returns the JSON form.
 */
package com.garnovik.bean;

import androidx.annotation.NonNull;

import com.garnovik.GarnoVik;
import com.garnovik.EventType;
import com.garnovik.helper.PreferenceHelper;
import com.garnovik.utils.GSONUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class SessionRequest {

    @SerializedName("commute_events")
    private List<String> commuteevents;
    @SerializedName("id")
    private String id;
    @SerializedName("file_title")
    private String fileTitle;
    @SerializedName("file_url")
    private String fileUrl;
    @SerializedName("file_description")
    private String fileDescription;
    /**
     * Placeholder until fillParams runs, which overwrites it, even with null when the map lacks
     * the parent id key.
     */
    @SerializedName("file_parent_id")
    private String fileParentId = "Temporary empty";
    @SerializedName("session_events")
    private List<SessionEventBean> sessionEvents;
    @SerializedName("device_id")
    private String deviceId;
    /**
     * Null until the first add or setExtra_values, and Gson by default leaves null fields out of
     * the JSON.
     */
    @SerializedName("extra_values")
    private List<LookupBean> extra_values;

    @SerializedName("file_artwork")
    private String fileArtwork;
    /**
     * Holds the setter's argument divided by 1000, not the raw value.
     */
    @SerializedName("total_duration")
    private long totalDuration;

    @SerializedName("device_info")
    private DeviceInfoBean deviceinfo = new DeviceInfoBean();
    @SerializedName("sdk_version")
    private String sdk_version = "DR_1.3";
    @SerializedName("creation_date")
    private String creationDate;
    @SerializedName("transfer_date")
    private String transferDate;
    @SerializedName("release_version")
    private String releaseVersion;

    /**
     * Each new instance gets a fresh random id, which setId can replace.
     */
    public SessionRequest() {
        this.deviceId = PreferenceHelper.getInstance().getDeviceId();
        this.id = UUID.randomUUID().toString();
    }

    /**
     * Only device_wifi_on events are deduplicated, and only against the latest event: after [A,
     * device_wifi_on] another device_wifi_on is dropped, while after [device_wifi_on, A] it is
     * appended. Every other type is always appended, and the first event is always taken.
     */
    public void addEvent(SessionEventBean sessionEventBean) {
        if (sessionEvents == null) {
            sessionEvents = new ArrayList<>();
        }
        if (sessionEvents.isEmpty()) {
            sessionEvents.add(sessionEventBean);
        } else {
            if (EventType.device_wifi_on.toString().equals(sessionEventBean.getType())) {
                if (!sessionEvents.get(sessionEvents.size() - 1).getType().equals(sessionEventBean.getType())) {
                    sessionEvents.add(sessionEventBean);
                }
            } else {
                sessionEvents.add(sessionEventBean);
            }
        }
    }

    /**
     * Appends without checking keys, so the same key can appear more than once.
     */
    public void add(SessionRequest.LookupBean lookupBean) {
        if (extra_values == null) {
            extra_values = new ArrayList<>();
        }
        extra_values.add(lookupBean);
    }

    /**
     * Empties only the extra values; session events and file fields are kept, and a null list
     * stays null.
     */
    public void clear() {
        if (extra_values != null) extra_values.clear();
    }

    /**
     * Each key missing from the map sets its field to null, replacing any earlier value.
     */
    public void fillParams(HashMap<String, String> params) {
        setFileDescription(params.get(GarnoVik.AudioTrackField.DESCRIPTION.key));
        setFileTitle(params.get(GarnoVik.AudioTrackField.NAME.key));
        setFileUrl(params.get(GarnoVik.AudioTrackField.URL.key));
        setFileArtwork(params.get(GarnoVik.AudioTrackField.ARTWORK.key));
        releaseVersion = params.get(GarnoVik.AudioTrackField.APP_VERSION.key);
        fileParentId = params.get(GarnoVik.AudioTrackField.PARENT_ID.key);
    }

    public List<String> getCommuteevents() {
        return commuteevents;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public DeviceInfoBean getDeviceinfo() {
        return deviceinfo;
    }

    public List<SessionRequest.LookupBean> getExtra_values() {
        return extra_values;
    }

    public String getFileArtwork() {
        return fileArtwork;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public String getFileTitle() {
        return fileTitle;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getId() {
        return id;
    }

    public String getSdk_version() {
        return sdk_version;
    }

    public List<SessionEventBean> getSessionEvents() {
        return sessionEvents;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public String getTransferDate() {
        return transferDate;
    }

    public void setCommuteevents(List<String> commuteevents) {
        this.commuteevents = commuteevents;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceinfo(DeviceInfoBean deviceinfo) {
        this.deviceinfo = deviceinfo;
    }

    public void setExtra_values(List<SessionRequest.LookupBean> lookupBeanList) {
        this.extra_values = lookupBeanList;
    }

    public void setFileArtwork(String fileArtwork) {
        this.fileArtwork = fileArtwork;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    public void setFileTitle(String fileTitle) {
        this.fileTitle = fileTitle;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSdk_version(String sdk_version) {
        this.sdk_version = sdk_version;
    }

    public void setSessionEvents(List<SessionEventBean> sessionEvents) {
        this.sessionEvents = sessionEvents;
    }

    /**
     * Integer division truncates: 90500 is stored as 90, and getTotalDuration returns that
     * quotient, not the value passed in.
     */
    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration / 1000;
    }

    public void setTransferDate(String transferDate) {
        this.transferDate = transferDate;
    }

    @NonNull
    @Override
    public String toString() {
        // JSON from GSONUtils, so the output uses the serialized names declared above.
        return GSONUtils.toString(this);
    }

    /**
     * Gson writes this pair under its field names key and value, since those fields carry no
     * SerializedName.
     */
    public static class LookupBean {

        private String key;
        private String value;

        public LookupBean(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

}
