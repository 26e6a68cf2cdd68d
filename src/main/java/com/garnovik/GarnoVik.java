/*
 * Records listening sessions for an ExoPlayer-based audio player. A single instance is created by
 * init and registers as a device-event callback, a process lifecycle observer and a crash handler.
 * Once initPlayer attaches it, it also receives player events. Each event becomes a
 * SessionEventBean stamped with the player's current position in whole seconds and is passed to
 * SessionManager. A playback state change while the player is playing and no session is live opens
 * a session; ENDED or IDLE closes it. Free-form key/value pairs collect in a map that is attached
 * to the session when it is saved or closed.
 */
package com.garnovik;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.garnovik.bean.SessionEventBean;
import com.garnovik.helper.PreferenceHelper;
import com.garnovik.helper.SessionManager;
import com.garnovik.utils.DataProviderUtils;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import java.util.HashMap;

public class GarnoVik implements Player.Listener, Listeners.CallBack, LifecycleObserver {
    /**
     * Holds values from addData whose keys are not session event names; a repeated key overwrites
     * the earlier value. The map is handed to SessionManager.addInfo on stop, on destroy and at
     * song end, and nothing in this class ever clears it.
     */
    private final HashMap<String, String> data = new HashMap<>();

    /**
     * Set only by initPlayer and may be null; with no player, getTotalDuration returns 0 and new
     * events carry no position.
     */
    private ExoPlayer simpleExoPlayer;

    /**
     * Keys shared with AudioTrackField; callers can pass them to addData, where they land in the
     * data map.
     */
    public static final String TrackURL = "TrackUrl";
    public static final String TrackName = "TrackName";
    public static final String TrackArtwork = "TrackArtwork";
    public static final String TrackDesc = "TrackDesc";
    public static final String AppVersion = "AppVersion";

    /**
     * Last known music-stream volume as a percentage. onSongStart sets it as a baseline and
     * onVolumeChanged updates it; it is 0 until the first song start.
     */
    private int oldVol;
    private final Context mContext;

    private final String apiKey;

    /**
     * Stays null until init runs, so getInstance returns null before then.
     */
    private static GarnoVik INSTANCE;


    /**
     * Keys that addData turns into session events at once instead of storing them in the data map.
     */
    public interface SessionEvents {
        String PLAYER_SPEED = "PLAYER_SPEED";
        String PLAYER_TRACK_SHARED = "PLAYER_TRACK_SHARED";
        String PLAYER_FORWARD = "PLAYER_FORWARD";
        String PLAYER_BACKWARD = "PLAYER_BACKWARD";
        String PLAYER_AD_INJECTED = "PLAYER_AD_INJECTED";
        String PLAYER_AD_DONE = "PLAYER_AD_DONE";
    }


    /**
     * Pairs each track field with the string key used for it; toString returns that key.
     */
    public enum AudioTrackField {
        ARTWORK(TrackArtwork),
        NAME(TrackName),
        URL(TrackURL),
        DESCRIPTION(TrackDesc),
        APP_VERSION(AppVersion),
        PARENT_ID("ParentId"),
        UNKNOWN("UnknownField");

        public String key;

        AudioTrackField(String key) {
            this.key = key;
        }

        /**
         * Linear search over all values, falling back to UNKNOWN. For example, "TrackName" gives
         * NAME and "foo" gives UNKNOWN; a null key throws at key.equals.
         */
        public static AudioTrackField fromKey(@NonNull String key) {
            for (AudioTrackField field : AudioTrackField.values()) {
                if (key.equals(field.key)) {
                    return field;
                }
            }
            return UNKNOWN;
        }

        @NonNull
        @Override
        public String toString() {
            return key;
        }
    }


    /**
     * Keeps only the application context, so the singleton does not hold an Activity. mContext
     * must be assigned first because initListener reads it.
     */
    private GarnoVik(Context context, String apiKey) {
        this.mContext = context.getApplicationContext();
        this.apiKey = apiKey;
        initListener();
        initException();
    }

    /**
     * Runs at the end of onSongStart. It logs a battery event using DataProviderUtils' value as
     * is, then calls the Listeners handlers for bluetooth, wifi and airplane mode.
     */
    private void addStartInfo() {
        SessionEventBean s = newSessionObj();
        s.setType(EventType.device_battery.name());
        s.setInfo(DataProviderUtils.getBatteryPercentage(mContext));
        SessionManager.getInstance().logSessionEvent(s);


        Listeners.getInstance().handleBluetooth();
        Listeners.getInstance().handleWifi(mContext);
        Listeners.getInstance().handleAeroplane(mContext);

    }

    /**
     * Initialize Audio Monster
     *
     * @param context any context; its application context is kept
     * @param apiKey  the SDK api key
     */
    public static void init(Context context, String apiKey) {

        // Double-checked locking. The outer test skips the lock once an instance exists, and the
        // inner test stops two threads that both passed it from each building one. A null context
        // throws only on the first call. Later calls, even with different arguments, are ignored.
        if (INSTANCE == null) {
            synchronized (GarnoVik.class) {
                if (INSTANCE == null) {
                    if (context == null) {
                        throw new RuntimeException("Audio Monster SDK cannot be initialised: Context is null");
                    }
                    INSTANCE = new GarnoVik(
                            context,
                            apiKey);
                    // Runs after the constructor has finished, so the constructor's listener and
                    // crash-handler setup happens before PreferenceHelper has an instance.
                    PreferenceHelper.createInstance(context);
                }
            }
        }
    }


    /**
     * Registration comes before the try block, so a failure while reading the network cannot stop
     * the callbacks from being set up. Any exception in the wifi lookup is swallowed.
     */
    private void initListener() {
        Listeners.init(mContext, this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        try {
            ConnectivityManager connMgr = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            // getActiveNetworkInfo returns null when there is no active network; an initial wifi
            // event with the SSID is logged only for a wifi connection.
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiMgr = (WifiManager) mContext
                        .getApplicationContext().getSystemService(
                                Context.WIFI_SERVICE);

                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                String name = wifiInfo.getSSID();
                SessionEventBean s = newSessionObj();
                s.setInfo(name);
                s.setType(EventType.device_wifi_on.name());
                SessionManager.getInstance().logSessionEvent(s);
            }

        } catch (Exception ex) {

        }
    }

    /**
     * A null or empty key is ignored, since TextUtils.isEmpty covers both. For example,
     * addData("PLAYER_SPEED", "1.5") logs a player_speed event with info "1.5" at the current
     * position, while addData("TrackName", "Song") only stores the pair.
     */
    public void addData(String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            Log.d("AMonster", "Put value: [" + value + "] into the key: [" + key + "]");
            switch (key) {
                case SessionEvents.PLAYER_SPEED:
                    SessionEventBean s = newSessionObj();
                    s.setType(EventType.player_speed.name());
                    s.setInfo(value);
                    SessionManager.getInstance().logSessionEvent(s);
                    break;
                case SessionEvents.PLAYER_FORWARD:
                    SessionEventBean e = newSessionObj();
                    e.setType(EventType.player_forward.name());
                    e.setInfo(value);
                    SessionManager.getInstance().logSessionEvent(e);
                    break;
                case SessionEvents.PLAYER_BACKWARD:
                    SessionEventBean s2 = newSessionObj();
                    s2.setType(EventType.player_backward.name());
                    s2.setInfo(value);
                    SessionManager.getInstance().logSessionEvent(s2);
                    break;
                case SessionEvents.PLAYER_AD_INJECTED:
                    SessionEventBean s3 = newSessionObj();
                    s3.setType(EventType.player_ad_injected.name());
                    s3.setInfo(value);
                    SessionManager.getInstance().logSessionEvent(s3);
                    break;
                case SessionEvents.PLAYER_AD_DONE:
                    SessionEventBean s4 = newSessionObj();
                    s4.setType(EventType.player_ad_done.name());
                    s4.setInfo(value);
                    SessionManager.getInstance().logSessionEvent(s4);
                    break;
                case SessionEvents.PLAYER_TRACK_SHARED:
                    SessionEventBean s5 = newSessionObj();
                    s5.setType(EventType.player_track_shared.name());
                    s5.setInfo(value);
                    SessionManager.getInstance().logSessionEvent(s5);
                    break;
                default:
                    data.put(key, value);
                    break;
            }
        }


    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void appGoingToDestroy() {
        Log.d("KK", "SAVED-des");
        SessionManager.getInstance().addInfo(data);
        SessionManager.getInstance().saveCurrentSession();
    }


    /**
     * Moving to the background attaches the collected data and saves the session, the same two
     * steps as the destroy handler.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void appGoingToStop() {
        Log.d("KK", "SAVED");
        SessionManager.getInstance().addInfo(data);
        SessionManager.getInstance().saveCurrentSession();
    }


    /**
     * Pause and resume log app_position_back and app_position_front events with no info.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void appInPauseState() {
        SessionEventBean e = newSessionObj();
        e.setType(EventType.app_position_back.name());
        SessionManager.getInstance().logSessionEvent(e);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void appInResumeState() {
        SessionEventBean e = newSessionObj();
        e.setType(EventType.app_position_front.name());
        SessionManager.getInstance().logSessionEvent(e);
    }


    /**
     * Passes through ExoPlayer's duration in milliseconds, which is C.TIME_UNSET while it is
     * unknown.
     */
    public long getTotalDuration() {
        if (simpleExoPlayer != null) {
            return simpleExoPlayer.getDuration();
        }
        return 0;
    }


    /**
     * Attaches the player and listens to its events
     *
     * @param exoPlayer the player to track, may be null
     */
    public void initPlayer(ExoPlayer exoPlayer) {
        // The listener comes off the old player first, so a replaced player stops sending events
        // here. Passing null detaches without attaching anything.
        if (this.simpleExoPlayer != null) {
            this.simpleExoPlayer.removeListener(this);
        }
        this.simpleExoPlayer = exoPlayer;
        if (exoPlayer != null) {
            exoPlayer.addListener(this);
        }
    }


    /**
     * Last value seen by onIsPlayingChanged, kept so that repeated callbacks with the same value
     * are dropped.
     */
    private boolean isPlaying;


    /**
     * Integer division truncates the millisecond position; for example, 61999 ms becomes second
     * 61.
     */
    public SessionEventBean newSessionObj() {
        SessionEventBean e = new SessionEventBean();
        if (simpleExoPlayer != null) {
            long s = simpleExoPlayer.getCurrentPosition();
            e.setSecondOccured((s / 1000));
        }
        return e;
    }

    @Override
    public void onAirplaneModeChanged(boolean enable) {
        SessionEventBean s = newSessionObj();
        if (enable) {
            s.setType(EventType.device_airplane_mode_on.name());
        } else {
            s.setType(EventType.device_airplane_mode_off.name());
        }
        SessionManager.getInstance().logSessionEvent(s);
    }

    /**
     * Adds a percent sign, so 80 becomes "80%", unlike the battery event in addStartInfo, which
     * passes its value through unchanged.
     */
    @Override
    public void onBatteryInfo(int percent) {
        SessionEventBean s = newSessionObj();
        s.setInfo(percent + "%");
        s.setType(EventType.device_battery.name());
        SessionManager.getInstance().logSessionEvent(s);
    }

    /**
     * The device name is attached only when bluetooth is reported on.
     */
    @Override
    public void onBluetoothStatusChanged(boolean status, String name) {
        SessionEventBean s = newSessionObj();
        if (status) {
            s.setType(EventType.device_bluetooth_on.name());
            s.setInfo(name);
        } else {
            s.setType(EventType.device_bluetooth_off.name());
        }

        SessionManager.getInstance().logSessionEvent(s);
    }


    @Override
    public void onDeviceDataStatusChanged(boolean status) {
        SessionEventBean s = newSessionObj();
        if (status) {
            s.setType(EventType.device_data_on.name());
        } else {
            s.setType(EventType.device_data_off.name());
        }

        SessionManager.getInstance().logSessionEvent(s);
    }

    @Override
    public void onHeadPhoneStatusChanged(boolean status) {
        SessionEventBean s = newSessionObj();
        if (status) {
            s.setType(EventType.device_headphones_on.name());
        } else {
            s.setType(EventType.device_headphones_off.name());
        }
        SessionManager.getInstance().logSessionEvent(s);
    }

    /**
     * Only real changes get through; true logs player_play with "play_manual" and false logs
     * player_pause with "pause_manual".
     */
    @Override
    public void onIsPlayingChanged(boolean isplaying) {

        if (this.isPlaying == isplaying) {
            return;
        }

        this.isPlaying = isplaying;

        if (isPlaying) {
            onSongStateChanged(true);
        } else {
            onSongStateChanged(false);
        }
    }


    /**
     * ENDED or IDLE closes the session. For BUFFERING or READY, a session starts only if the
     * player is already playing and SessionManager reports no live session; otherwise the position
     * is just logged. The callback comes from the attached player, so simpleExoPlayer is set here.
     */
    @Override
    public void onPlaybackStateChanged(int status) {

        if (status == Player.STATE_ENDED || status == Player.STATE_IDLE) {
            onSongEnd();
            Log.d("AMonster", "Session finished");
        } else {
            if (simpleExoPlayer.isPlaying() && !SessionManager.getInstance().isSessionLive()) {
                onSongStart();
                Log.d("AMonster", "New session started well");
            } else {
                Log.d("AMonster", "Current position: "+simpleExoPlayer.getCurrentPosition() / 1000 + " seconds");
            }
        }
    }

    @Override
    public void onScreenLockChanged(boolean status) {
        SessionEventBean s = newSessionObj();
        if (status) {
            s.setType(EventType.app_lock_screen.name());
        } else {
            s.setType(EventType.app_unlock_screen.name());
        }
        SessionManager.getInstance().logSessionEvent(s);
    }

    /**
     * The data map is attached before the close. The detail is "auto" only when duration and
     * position are exactly equal, such as 180000 and 180000 ms; any other case, or having no
     * player, gives "manual".
     */
    @Override
    public void onSongEnd() {
        Log.d("AMonster", "GarnoVik: Session End. Fill the data and send data to server");
        SessionManager.getInstance().addInfo(data);
        String detail = "manual";
        if (simpleExoPlayer != null) {
            if (simpleExoPlayer.getDuration() == simpleExoPlayer.getCurrentPosition()) {
                detail = "auto";
            }
        }
        SessionManager.getInstance().sessionClose(detail);
    }


    /**
     * The volume baseline is truncated to a whole percentage; for example, 7 of 15 gives 46.67,
     * stored as 46. Any failure reading the volume is swallowed, so addStartInfo still runs.
     */
    @Override
    public void onSongStart() {
        Log.d("AMonster", "Start new session");
        SessionManager.getInstance().sessionStart();
        try {
            AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float percentage = (float) currentVolume / maxVolume * 100f;
            oldVol = (int) percentage;
        } catch (Exception e) {

        }
        addStartInfo();
    }

    @Override
    public void onSongStateChanged(boolean status) {
        SessionEventBean s = newSessionObj();
        if (status) {
            s.setInfo("play_manual");
            s.setType(EventType.player_play.name());
        } else {
            s.setInfo("pause_manual");
            s.setType(EventType.player_pause.name());
        }
        SessionManager.getInstance().logSessionEvent(s);
    }

    @Override
    public void onUSBStatusChanged(boolean status) {
        SessionEventBean s = newSessionObj();
        if (status) {
            s.setType(EventType.device_usb_on.name());
        } else {
            s.setType(EventType.device_usb_off.name());
        }
        SessionManager.getInstance().logSessionEvent(s);
    }


    /**
     * The new value is compared directly with oldVol, and an equal value logs nothing. For
     * example, with oldVol at 46, a new value of 53 logs device_volume_up "53%" and sets oldVol to
     * 53.
     */
    @Override
    public void onVolumeChanged(int newVol) {
        SessionEventBean s = newSessionObj();
        s.setInfo(newVol + "%");
        if (oldVol > newVol) {
            s.setType(EventType.device_volume_down.name());
            oldVol = newVol;
            SessionManager.getInstance().logSessionEvent(s);
        } else if (oldVol < newVol) {
            s.setType(EventType.device_volume_up.name());
            oldVol = newVol;
            SessionManager.getInstance().logSessionEvent(s);
        }
    }

    /**
     * The network name is attached for both the on and the off events.
     */
    @Override
    public void onWifiStatusChanged(boolean status, String name) {
        SessionEventBean s = newSessionObj();
        if (status) {
            s.setType(EventType.device_wifi_on.name());
        } else {
            s.setType(EventType.device_wifi_off.name());
        }
        s.setInfo(name);
        SessionManager.getInstance().logSessionEvent(s);
    }

    public static GarnoVik getInstance() {
        return INSTANCE;
    }

    private void initException() {
        // Installed from the constructor, this wraps any default handler set earlier; the
        // session is saved, then the earlier handler runs, or the process ends with status 1.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            Log.e("AMonster", "Uncaught exception", e);
            // The try/finally lets the earlier handler or the exit run even if saving the session
            // throws.
            try {
                SessionManager.getInstance().saveCurrentSession();
            } finally {
                if (previous != null) {
                    previous.uncaughtException(t, e);
                } else {
                    System.exit(1);
                }
            }
        });
    }

    public String getApiKey() {
        return apiKey;
    }

    public Context getContext() {
        return mContext;
    }
}
