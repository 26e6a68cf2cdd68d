/*
 * Collects diagnostic events about player state, buffer settings and playback actions, and sends
 * them to the server as "log" event requests. Each send method builds a JSON payload with put and
 * passes it to sendLog. sendLog starts a background thread that adds a connection snapshot and a
 * timestamp, then either sends the log at once or queues it while the device reports no
 * connection. A single-thread scheduler keeps running run(), which flushes the queue once the
 * connection is back. Everything depends on isAvailable, which is fixed in the constructor; when
 * it is false, every method does nothing.
 */
package com.sollavo.v2.utils;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import androidx.annotation.Nullable;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.player.PlayerWrapper;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.utils.ConnectionListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ServerLogHelper implements Runnable {

    /**
     * Every outgoing log carries this value under EVENT_KEY, and sendRequestToServer also passes
     * it as the request's event name.
     */
    private static final String EVENT_NAME = "log";
    private static final String CONNECTION_TYPE_KEY = "connection_type";
    private static final String CONNECTION_LEVEL_KEY = "connection_level";
    private static final String IS_CONNECTED_KEY = "is_connected";
    private static final String IS_INTERNET_EXISTS = "is_internet_exists";
    private static final String EXOPLAYER_STATE_KEY = "exoplayer_latest_state";
    private static final String EXOPLAYER_EXCEPTION_KEY = "exoplayer_error";
    private static final String STREAMER_PLAYER_STATE_KEY = "streamer_player_latest_state";
    private static final String STREAMER_PLAYER_EXCEPTION_KEY ="streamer_player_error";

    private static final String MIN_BUFFER_KEY = "min_buffer_ms";
    private static final String MAX_BUFFER_KEY = "max_buffer_ms";
    private static final String DURATION_FOR_PLAYBACK_KEY = "duration_for_playback_ms ";
    private static final String DURATION_FOR_PLAYBACK_AFTER_REBOFFER_KEY = "duration_for_playback_after_rebuffer_ms";

    private static final String EXOPLAYER_STATE_CHANGED_KEY = "exoplayer_state_changed";

    private static final String IS_LIVE_KEY = "is_live";
    private static final String STREAM_KEY = "stream";
    private static final String SHOW_SONG_NAME_KEY = "show_song_name";
    private static final String PLAY_ACTION_KEY = "player_action";
    private static final String STREAMER_PLAYER_ACTION = "streamer_player_action";
    private static final String EXOPLAYER_ACTION = "exoplayer_action";
    private static final String ACTION_KEY = "action";
    private static final String PLAY_EVENT_OWNER = "action_owner";

    private static final String CONNECTION_KEY = "connection";
    private static final String LOG_TIME = "log_time";
    private static final String EVENT_KEY = "event";

    /**
     * Single-thread scheduler that keeps executing this object's run(); it is created only when
     * logging is available, so it stays null otherwise.
     */
    private ScheduledExecutorService handler;
    /**
     * Holds logs built while the device reported no connection. sendLog threads append to it and
     * run() drains it, both while holding the lock on this list.
     */
    private volatile ArrayList<JSONObject> delayedLogs;
    /**
     * Connection snapshot that getConnectionIfo rebuilds for each log, under the instance lock.
     */
    private JSONObject connectionParams;

    /**
     * Player actions reported by sendPlaybleLog; the server receives each constant's key string,
     * not the constant name.
     */
    public enum PlayAction {
        ACTION_PLAY("action play"),
        ACTION_STOP("action_stop"),
        ACTION_PAUSE("action_pause"),
        ACTION_RESUME("action_resume"),
        ACTION_NEXT("action_next"),
        ACTION_PREVIOUS("action_previous"),
        ACTION_SEEK_FORWARD("action_seek_forward30"),
        ACTION_SEEK_BACKWARD("action_seek_backward30");

        String key;

        PlayAction(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Created lazily; only the context passed on the first getInstance call is kept.
     */
    private static ServerLogHelper instance;
    private Context context;
    /**
     * Callers set this before an action to mark it as user-initiated. sendPlaybleLog reads it once
     * and then resets it, so one setting covers exactly one playback log.
     */
    private boolean isManualClick = false;
    /**
     * Decided once in the constructor and never re-evaluated. If client features are not loaded at
     * construction time, logging stays off for this instance.
     */
    private boolean isAvailable = false;

    private ServerLogHelper(Context context) {
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            isAvailable = SollavoDataStore.getInstance().getClientFeatures().shouldSendLogs();
        }
        if (isAvailable) {
            this.context = context;
            connectionParams = new JSONObject();
            delayedLogs = new ArrayList<>();
            handler = Executors.newScheduledThreadPool(1);
            // Starts the flush loop right away; from then on, run() reschedules itself.
            start();
        }
    }

    /**
     * Every later call returns the same instance, whatever context it is given.
     */
    public static ServerLogHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ServerLogHelper(context);
        }
        return instance;
    }



    public boolean isManualClick() {
        return isManualClick;
    }

    public void setManulClick(boolean manulClick) {
        isManualClick = manulClick;
    }

    /**
     * Replaces connectionParams with a fresh object on every call. It opens with a blocking network
     * check, so it is only called from the worker thread started in sendLog.
     */
    private JSONObject getConnectionIfo() {
        // The network probe runs before the lock is taken, so the blocking request does not hold
        // the monitor that put and the send methods also need.
        boolean internetExists = isAvailable && checkInternetExists();
        synchronized (this) {
            // A new object is built each time, so the snapshot already attached to an earlier log
            // is not changed by later calls.
            connectionParams = new JSONObject();
            if (isAvailable) {
                ConnectionListener connectionListener = ConnectionListener.getInstance();
                putConnectionParam(CONNECTION_TYPE_KEY, connectionListener.getNetworkType(context));
                putConnectionParam(CONNECTION_LEVEL_KEY, connectionListener.getNetworkSignal());
                putConnectionParam(IS_CONNECTED_KEY, connectionListener.checkConnection());
                putConnectionParam(IS_INTERNET_EXISTS, internetExists);
            }
            return connectionParams;
        }
    }

    /**
     * Any IOException, including an unresolved host, counts as no internet. The call blocks until
     * the request completes or fails. The address probed is the system property
     * sollavo.probe.url, else Google's.
     */
    private static boolean checkInternetExists() {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(System.getProperty("sollavo.probe.url", "http://www.google.com"));
            urlConnection = (HttpURLConnection) url.openConnection();
            // Opening and closing the input stream forces the request to be made. A response with
            // an error status makes getInputStream throw an IOException, which also counts as no
            // internet.
            urlConnection.getInputStream().close();
            return true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on success and on failure alike, so the connection is always released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Called only from getConnectionIfo while its lock is held; if a value cannot be stored, the
     * error is logged and that key is left out.
     */
    private synchronized void putConnectionParam(String key, Object value) {
        if (isAvailable) {
            try {
                connectionParams.put(key, value);
            } catch (Exception e) {
                Log.e("ServerLogHelper", "Cant put the connection argument. ERROR: " + e);
            }
        }
    }

    /**
     * Each log gets its own new thread because building the connection info blocks on a network
     * request. The caller returns at once, and a failure to start the thread is only logged.
     */
    private synchronized void sendLog(final JSONObject arguments) {
        if (isAvailable) {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Lowers the priority so the probe and the send do not compete with
                        // foreground work.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        put(arguments, CONNECTION_KEY, getConnectionIfo());
                        // The timestamp uses the device's default locale and local time zone,
                        // formatted as two-digit day, month and year, then hours, minutes, seconds
                        // and milliseconds.
                        put(arguments, LOG_TIME,
                                new SimpleDateFormat("dd.MM.yy HH:mm:ss:SSS", Locale.getDefault()).format(new Date(System.currentTimeMillis())));
                        // The payload is nested under "details"; sendRequestToServer then adds the
                        // event name at the top level beside it.
                        JSONObject log = new JSONObject();
                        try {
                            log.put("details", arguments);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The connection is checked again at send time. Logs built while offline
                        // wait in the queue for run() to flush them.
                        if (!ConnectionListener.getInstance().checkConnection()) {
                            synchronized (delayedLogs) {
                                delayedLogs.add(log);
                            }
                        } else {
                            sendRequestToServer(log);
                        }
                    }
                }).start();
            } catch (Exception e) {
                Log.e("ServerLogHelper", "Cant send the log. ERROR: " + e);
            }
        }
    }

    /**
     * Sends one wrapped log. The outcome is only written to logcat, and a log that fails is not
     * queued again.
     */
    private void sendRequestToServer(JSONObject log) {
        if (isAvailable) {
            put(log, EVENT_KEY, EVENT_NAME);
            RecordEventRequest.getLogRequest(EVENT_NAME, log).send(new ModelRequest.ResponseHandler() {
                @Override
                public void onFailure(ModelRequest request, Throwable error, String description) {
                    Log.d("ServerLogHelper", "Error in sending Log request");
                }

                @Override
                public void onSuccess(ModelRequest request, Model model) {
                    Log.d("ServerLogHelper", "All is good. Log request was successfully sent");
                }
            });
        }
    }

    /**
     * Shared helper that catches JSON errors, so one bad value does not stop the rest of a log. It
     * returns this so calls can be chained, and it leaves the object untouched when logging is
     * off.
     */
    public synchronized ServerLogHelper put(JSONObject arguments, String key, Object value) {
        if (isAvailable) {
            try {
                arguments.put(key, value);
            } catch (Exception e) {
                Log.e("ServerLogHelper", "Cant put the argument. ERROR: " + e);
            }
        }
        return this;
    }

    @Override
    public void run() {
        if (isAvailable) {
            // Flushes only when the device is connected and the queue is non-empty. While the
            // queue lock is held, any sendLog thread that finds no connection waits before it can
            // append.
            if (ConnectionListener.getInstance().checkConnection() && delayedLogs != null && delayedLogs.size() > 0) {
                synchronized (delayedLogs) {
                    Iterator<JSONObject> iterator = delayedLogs.iterator();
                    while (iterator.hasNext()) {
                        JSONObject log = iterator.next();
                        sendRequestToServer(log);
                    }
                    // The list is cleared after the loop rather than entry by entry; because the
                    // lock is still held, no log added during the flush is lost.
                    delayedLogs.clear();
                }
            }
            // Reschedules with zero delay, so the single executor thread keeps repeating this
            // check.
            start();
        }
    }

    /**
     * Each call queues one more pass of run() on the executor.
     */
    public void start() {
        if (isAvailable) {
            handler.schedule(this, 0, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The state is stored as the object itself, the exception as its toString text; with a null
     * exception, the error key is left out.
     */
    public synchronized void sendExoplayerErrorLog(PlayerWrapper.State state, @Nullable Exception exception) {
        if (isAvailable) {
            JSONObject arguments = new JSONObject();
            put(arguments, ACTION_KEY, EXOPLAYER_ACTION);
            put(arguments, EXOPLAYER_STATE_KEY, state);
            if (exception != null) {
                put(arguments, EXOPLAYER_EXCEPTION_KEY, exception.toString());
            }
            sendLog(arguments);
        }
    }

    /**
     * Reports the four buffering settings in milliseconds, tagged with the player action.
     */
    public synchronized void sendExoplayerLog(int minBufferMs, int maxBuffer, int durationForPlaybackMs, int durationForPlaybackAfterReboffer) {
        if (isAvailable) {
            JSONObject arguments = new JSONObject();
            put(arguments, ACTION_KEY, EXOPLAYER_ACTION);
            put(arguments, MIN_BUFFER_KEY, minBufferMs);
            put(arguments, MAX_BUFFER_KEY, maxBuffer);
            put(arguments, DURATION_FOR_PLAYBACK_KEY, durationForPlaybackMs);
            put(arguments, DURATION_FOR_PLAYBACK_AFTER_REBOFFER_KEY, durationForPlaybackAfterReboffer);
            sendLog(arguments);
        }
    }

    public synchronized void sendExoplayerStateChangedLog(String state) {
        if (isAvailable) {
            JSONObject arguments = new JSONObject();
            put(arguments, ACTION_KEY, EXOPLAYER_ACTION);
            put(arguments, EXOPLAYER_STATE_CHANGED_KEY, state);
            sendLog(arguments);
        }
    }

    /**
     * The owner field reads the manual-click flag, which is cleared right after sending. A
     * following action therefore counts as programmatic unless the flag is set again.
     */
    public synchronized void sendPlaybleLog(PlayAction action, String stream, String songName, boolean isLive) {
        if (isAvailable) {
            JSONObject arguments = new JSONObject();
            put(arguments, PLAY_EVENT_OWNER, isManualClick() ? "manually" : "programmatically");
            put(arguments, PLAY_ACTION_KEY, action.getKey());
            put(arguments, STREAM_KEY, stream);
            put(arguments, SHOW_SONG_NAME_KEY, songName);
            put(arguments, IS_LIVE_KEY, isLive);
            sendLog(arguments);
            setManulClick(false);
        }
    }

}
