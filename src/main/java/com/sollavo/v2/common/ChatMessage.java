package com.sollavo.v2.common;

/**
 * One chat message as kept in the realtime database under the station's node: the text, the
 * sender's name and avatar name, and the send time in epoch milliseconds. The id is the database
 * key, set when the message is read back.
 */
public class ChatMessage {
    private String message;
    private String user;
    private String avatar;
    private long time;
    private String id;

    public ChatMessage() {
    }

    public ChatMessage(String message, String user, String avatar) {
        this.message = message;
        this.user = user;
        this.avatar = avatar;
        this.time = System.currentTimeMillis();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
