/*
 * A process-wide singleton holds the single live SessionRequest. sessionStart opens it,
 * logSessionEvent and addInfo fill it, saveCurrentSession stores it through PreferenceHelper, and
 * sessionClose detaches it and queues its JSON for posting on one background thread. A send that
 * fails puts the session in PreferenceHelper's kept list. After the oldest kept session is sent
 * successfully, the next kept one is closed and sent in turn, so the backlog drains one session at
 * a time. PreferenceHelper and GarnoVik must exist before these methods run, since the methods
 * call both directly.
 */
package com.garnovik.helper;

import android.content.Context;
import android.util.Log;

import com.garnovik.GarnoVik;
import com.garnovik.R;
import com.garnovik.bean.SessionEventBean;
import com.garnovik.bean.SessionRequest;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Keeps the live listening session, collects its events and sends it to the sessions server when
 * it closes. Sessions that can't be sent are kept until a connection is back.
 */
public class SessionManager {

    /**
     * The server's base address: the system property sollavo.server.url, else the
     * server_base_url resource.
     */
    private static final String SERVER_URL_PROPERTY = "sollavo.server.url";
    private static final String SESSIONS_PATH = "/sessions";
    private static final String CLOSE_KEY = "session_close";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static SessionManager INSTANCE;

    private final OkHttpClient client = new OkHttpClient();
    /**
     * There is a single worker thread, so sends run one after another in the order sessionClose
     * queued them.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Null between sessions. It is read and written only inside synchronized methods.
     */
    private SessionRequest currentSession;


    public static synchronized SessionManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SessionManager();
        }
        return INSTANCE;
    }

    public synchronized boolean isSessionLive() {
        return currentSession != null;
    }

    /**
     * A session saved and never closed (the app ended while it was live) is sent first.
     */
    public synchronized void sessionStart() {
        // A stored leftover is removed from storage before it is sent, so a later start does not
        // send it again. It closes with the detail "app closed".
        SessionRequest left = PreferenceHelper.getInstance().getCurrentSession();
        if (left != null) {
            PreferenceHelper.getInstance().setCurrentSession(null);
            sessionClose("app closed", left);
        }
        // A start while a session is live replaces that session without closing it.
        currentSession = new SessionRequest();
        currentSession.setCreationDate(now());
    }

    /**
     * Events outside a session are dropped.
     */
    public synchronized void logSessionEvent(SessionEventBean event) {
        if (currentSession != null) {
            currentSession.addEvent(event);
        }
    }

    /**
     * The track fields fill the session's file fields; every other pair becomes an extra value.
     */
    public synchronized void addInfo(HashMap<String, String> info) {
        if (currentSession == null) {
            return;
        }
        currentSession.clear();
        currentSession.fillParams(info);
        for (Map.Entry<String, String> entry : info.entrySet()) {
            // Keys that AudioTrackField maps to UNKNOWN become LookupBean extra values. For
            // example, a map with one track key and one other key adds a single extra value.
            if (GarnoVik.AudioTrackField.fromKey(entry.getKey()) == GarnoVik.AudioTrackField.UNKNOWN) {
                currentSession.add(new SessionRequest.LookupBean(entry.getKey(), entry.getValue()));
            }
        }
    }

    public synchronized void saveCurrentSession() {
        PreferenceHelper.getInstance().setCurrentSession(currentSession);
    }

    /**
     * Ends the live session with its duration and sends it.
     */
    public synchronized void sessionClose(String detail) {
        // The live session is detached and its stored copy removed before sending, so a second
        // close, or a start after the app ended, cannot send it again.
        SessionRequest session = currentSession;
        if (session == null) {
            return;
        }
        currentSession = null;
        PreferenceHelper.getInstance().setCurrentSession(null);
        // The duration is read from GarnoVik at close time.
        session.setTotalDuration(GarnoVik.getInstance().getTotalDuration());
        sessionClose(detail, session);
    }

    /**
     * Sends a closed session, detail telling how it ended (once per detail).
     */
    public synchronized void sessionClose(String detail, SessionRequest session) {
        // Looks for an existing session_close pair with this same detail. A kept session that is
        // closed again with "no internet" on each retry therefore carries that pair once, not once
        // per retry.
        boolean known = false;
        if (session.getExtra_values() != null) {
            for (SessionRequest.LookupBean value : session.getExtra_values()) {
                known |= CLOSE_KEY.equals(value.getKey()) && detail.equals(value.getValue());
            }
        }
        if (!known) {
            session.add(new SessionRequest.LookupBean(CLOSE_KEY, detail));
        }
        // The transfer date is set each time the session is queued, so a retried session carries
        // the time of its latest try.
        session.setTransferDate(now());
        // The key and address are read here on the calling thread, under the lock, and handed to
        // the background task.
        final String apiKey = GarnoVik.getInstance().getApiKey();
        final String url = getServerUrl(GarnoVik.getInstance().getContext()) + SESSIONS_PATH;
        sender.execute(() -> send(url, apiKey, session));
    }

    private void send(String url, String apiKey, SessionRequest session) {
        // A null API key goes out as an empty header value.
        Request request = new Request.Builder()
                .url(url)
                .header("X-Api-Key", apiKey == null ? "" : apiKey)
                .post(RequestBody.create(session.toString(), JSON))
                .build();
        try (Response response = client.newCall(request).execute()) {
            // A non-success status becomes an IOException, so it takes the same keep-for-later
            // path as a network error.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            Log.d("AMonster", "Session " + session.getId() + " sent");
            SessionRequest kept = PreferenceHelper.getInstance().getNoInternetCurrentSession();
            // The kept list moves on only when its oldest entry is the session just sent. A fresh
            // session that sends fine does not start the backlog.
            if (kept != null && kept.getId().equals(session.getId())) {
                PreferenceHelper.getInstance().setNoInternetCurrentSession(null);
                SessionRequest next = PreferenceHelper.getInstance().getNoInternetCurrentSession();
                if (next != null) {
                    sessionClose("no internet", next);
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.d("AMonster", "Session " + session.getId() + " not sent, kept for later: " + e);
            // Failed sessions are kept by id, so a retry that fails again overwrites its own entry
            // instead of adding a second one.
            PreferenceHelper.getInstance().setNoInternetCurrentSession(session);
        }
    }

    private static String getServerUrl(Context context) {
        String base = System.getProperty(SERVER_URL_PROPERTY);
        if (base == null) {
            base = context.getString(R.string.server_base_url);
        }
        // Trailing slashes are stripped, so a base ending in "//" loses both and joins
        // SESSIONS_PATH with exactly one slash.
        return base.replaceAll("/+$", "");
    }

    private static String now() {
        // Local time with a numeric zone offset such as +0200. Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
    }
}
