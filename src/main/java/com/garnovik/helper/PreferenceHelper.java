package com.garnovik.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.garnovik.bean.SessionRequest;
import com.garnovik.utils.GSONUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The SDK's own preferences: the install's device id, the live session saved when the app stops,
 * and the closed sessions that could not be sent yet.
 */
public class PreferenceHelper {

    private static final String DEVICE_ID = "device_id";
    private static final String CURRENT_SESSION = "current_session";
    private static final String NO_INTERNET_SESSION = "no_internet_session";

    private static PreferenceHelper INSTANCE;

    private final SharedPreferences prefs;

    private PreferenceHelper(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("garnovik", Context.MODE_PRIVATE);
    }

    public static synchronized void createInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PreferenceHelper(context);
        }
    }

    public static PreferenceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * A random id made on first use and kept for the install.
     */
    public synchronized String getDeviceId() {
        String id = prefs.getString(DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID, id).apply();
        }
        return id;
    }

    public SessionRequest getCurrentSession() {
        return GSONUtils.fromString(prefs.getString(CURRENT_SESSION, null), SessionRequest.class);
    }

    /**
     * Null removes the saved session.
     */
    public void setCurrentSession(SessionRequest session) {
        prefs.edit().putString(CURRENT_SESSION, session == null ? null : session.toString()).apply();
    }

    /**
     * The oldest of the kept sessions.
     */
    public synchronized SessionRequest getNoInternetCurrentSession() {
        List<SessionRequest> kept = getNoInternetSessions();
        return kept.isEmpty() ? null : kept.get(0);
    }

    /**
     * Keeps the session after the others kept, or in its own place when it is kept already; null
     * removes the oldest.
     */
    public synchronized void setNoInternetCurrentSession(SessionRequest session) {
        List<SessionRequest> kept = getNoInternetSessions();
        if (session == null) {
            if (!kept.isEmpty()) {
                kept.remove(0);
            }
        } else {
            int at = 0;
            while (at < kept.size() && !kept.get(at).getId().equals(session.getId())) {
                at++;
            }
            if (at < kept.size()) {
                kept.set(at, session);
            } else {
                kept.add(session);
            }
        }
        prefs.edit().putString(NO_INTERNET_SESSION, GSONUtils.toString(kept)).apply();
    }

    private List<SessionRequest> getNoInternetSessions() {
        SessionRequest[] kept = GSONUtils.fromString(prefs.getString(NO_INTERNET_SESSION, null), SessionRequest[].class);
        return kept == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(kept));
    }
}
