/*
 * Turns UI playback requests into Intents for PlaybackService, and reads state back from the
 * service's singleton instance when one exists. Each play, prepare, pause, resume, stop or skip
 * request first records its action in the shared static lastAction. When PlaybackDataStore holds a
 * played show, the request also reports it through ServerLogHelper. The Intent is then posted to
 * the main looper, which starts the service, as a foreground service on Android O and later.
 * Queries return INITIAL or 0 when PlaybackService.getInstance() is null. lastAction controls
 * later calls: play and prepare stop first after a play, and resume does nothing after a play.
 */
package com.sollavo.core.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.utils.ServerLogHelper;

import java.util.EnumSet;

/**
 * Helper class to get some information about playback and process receiving playback actions.
 * Uses links to the PlaybackService.
 */

public class PlaybackServiceHelper {

    private static final String TAG = "ServiceHelper";

    /**
     * Last action string sent by this helper, null until the first request; play, prepare and
     * resume read it to decide whether to stop first or skip, and setLastAction can overwrite it
     * from outside.
     */
    private static String lastAction;
    /**
     * Wall-clock milliseconds recorded just before a play, prepare, next or previous Intent is
     * posted, so it precedes the actual service start; 0 until the first such call.
     */
    private static long startPlayingTime;

    /**
     * Reports the given action, then switches the running service to the show's stream and preroll
     * directly, without an Intent; if no service instance exists only the report is sent. show
     * must not be null, because the call below dereferences it outside the try.
     */
    public static void changePlayedShow(Context context, ServerLogHelper.PlayAction playAction, ShowModel show) {
        Logger.logD("ServiceHelper: Change played show");
        try {
            // The continuous flag reported here is true only for a show that is both live and
            // endless.
            ServerLogHelper.getInstance(context).sendPlaybleLog(
                    playAction, show.getStreamUrl(), show.getName(), show.isLive() && show.isEndless());
        } catch (Exception e) {
            e.printStackTrace();
        }
        PlaybackService service = PlaybackService.getInstance();
        if (service != null) {
            service.changePlayedParams(show.getStreamUrl(), show.getPrerollUrl(),false);
        }
    }

    /**
     * Checks if player is in buffering mode at the moment
     *
     * @return value, indicating buffering mode
     */
    public static boolean isBuffering() {
        // Goes through getPlaybackState, so it is false whenever the service is not running,
        // because the state then defaults to INITIAL.
        return getPlaybackState() == PlaybackService.PlaybackState.LOADING;
    }

    /**
     * Checks if player is in playing mode at the moment
     *
     * @return value, indicating playing mode
     */
    public static boolean isPlaying() {
        return getPlaybackState() == PlaybackService.PlaybackState.PLAYING;
    }

    /**
     * Checks playback state
     *
     * @return value, indicating player's state and mode
     */
    public static PlaybackService.PlaybackState getPlaybackState() {
        // INITIAL is returned when no service instance exists, which isIdle treats as idle.
        PlaybackService.PlaybackState state = PlaybackService.PlaybackState.INITIAL;
        PlaybackService service = PlaybackService.getInstance();
        if (service != null) {
            state = service.getPlaybackState();
        }
        return state;
    }

    /**
     * Returns the current playback position
     *
     * @return current position, or 0 when the service is not running
     */
    public static int getPosition() {
        // Falls back to 0 without a running service; the unit is whatever
        // PlaybackService.getPosition reports.
        int result = 0;
        PlaybackService service = PlaybackService.getInstance();
        if (service != null) {
            result = service.getPosition();
        }
        return result;
    }

    /**
     * Returns total duration of the played stream
     *
     * @return length of the track
     */
    public static int getDuration() {
        int result = 0;
        PlaybackService service = PlaybackService.getInstance();
        if (service != null) {
            result = service.getDuration();
        }
        return result;
    }

    /**
     * Launches PlaybackService to play the given stream, stopping the current playback first if needed.
     */
    private static void play(Context context, String streamUrl, String prerollUrl, boolean isContinuous, String source) {
        // Stops first if the last helper action was play or the service is playing or loading.
        // Because Intents are posted asynchronously, the service may not yet report PLAYING, so
        // lastAction is also checked. Two quick taps on play show this: the second tap sees
        // ACTION_PLAY and sends a stop first.
        boolean shouldStopPlayerBeforeStart =
                TextUtils.equals(lastAction, PlaybackService.ACTION_PLAY)
                        || isPlaying() || isBuffering();
        Logger.logD("ServiceHelper: Play for stream [" + streamUrl + "] called");
        if (shouldStopPlayerBeforeStart) {
            Logger.logD("ServiceHelper: Should stop player before start");
            // Clears the played show unless the client is on-demand-only and asks the service to
            // keep buffering, so the log step below may find no show.
            stop(context, true, true);
        }
        try {
            // The show name is sent only when the stored show's stream URL equals the requested
            // one; if another stream is requested, the log carries an empty name.
            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlaybleLog(
                        ServerLogHelper.PlayAction.ACTION_PLAY, streamUrl, TextUtils.equals(show.getStreamUrl(), streamUrl) ? show.getName() : "", isContinuous);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set before the Intent is posted so that any call made before the service starts already
        // sees ACTION_PLAY.
        lastAction = PlaybackService.ACTION_PLAY;
        if (context == null) {
            context = SollavoApplication.getAppContext();
        }
        final Intent service = new Intent(context, PlaybackService.class);
        service.setAction(PlaybackService.ACTION_PLAY);
        service.putExtra(PlaybackService.STREAM_URL_KEY, streamUrl);
        // A non-null empty source is still attached here, whereas prepare skips empty sources via
        // TextUtils.isEmpty.
        if (source != null) {
            service.putExtra(PlaybackService.SOURCE_KEY, source);
        }
        if (prerollUrl != null) {
            service.putExtra(PlaybackService.PREROLL_URL_KEY, prerollUrl);
        }
        service.putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, isContinuous);
        startPlayingTime = System.currentTimeMillis();
        startService(context, service);
    }

    /**
     * Pauses playback on button pressing
     */
    public static void pause(Context context) {
        // Always sends ACTION_PAUSE, whatever the current state is, and reports the pause first if
        // a played show is stored.
        Logger.logD("ServiceHelper: Pause playback");
        if (context == null) {
            context = SollavoApplication.getAppContext();
        }
        lastAction = PlaybackService.ACTION_PAUSE;
        try {
            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlaybleLog(
                        ServerLogHelper.PlayAction.ACTION_PAUSE, show.getStreamUrl(), show.getName(), show.isLive() && show.isEndless());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Intent service = new Intent(context, PlaybackService.class);
        service.setAction(PlaybackService.ACTION_PAUSE);
        startService(context, service);
    }

    /**
     * Resumes playback on button pressing
     */
    public static void resume(Context context) {
        Logger.logD("ServiceHelper: Resume playback");
        if (context == null) {
            context = SollavoApplication.getAppContext();
        }
        // After a play request, resume returns before logging or changing lastAction, on the basis
        // that playback is already starting.
        if (lastAction != null && lastAction.equals(PlaybackService.ACTION_PLAY)) {
            return;
        }
        try {
            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlaybleLog(
                        ServerLogHelper.PlayAction.ACTION_RESUME, show.getStreamUrl(), show.getName(), show.isLive() && show.isEndless());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // lastAction becomes RESUME even when nothing is sent: the Intent goes out only if the
        // service reports PAUSED, so from INITIAL or PLAYING this call only logs and updates
        // lastAction.
        lastAction = PlaybackService.ACTION_RESUME;
        if (getPlaybackState() == PlaybackService.PlaybackState.PAUSED) {
            final Intent service = new Intent(context, PlaybackService.class);
            service.setAction(PlaybackService.ACTION_RESUME);
            startService(context, service);
        }
    }

    /**
     * Stops playback on button pressing. Clears played show.
     */
    public static void stop(Context context) {
        stop(context, true);
    }

    /**
     * Stops playback on button pressing
     *
     * @param isClearShow - should it clear the played show
     */
    public static void stop(Context context, boolean isClearShow) {
        // The station-switch and release-focus flags stay false here, and keepBuffering is false;
        // only the clear-show choice comes from the caller.
        StopParams params = new StopParams();
        params.setClearShow(isClearShow);
        params.setKeepBuffering(false);
        params.setStationSwitch(false);
        params.setReleaseFocus(false);
        stop(context, params);
    }

    public static void stop(Context context, boolean isClearShow, boolean keepBuffering) {
        StopParams params = new StopParams();
        params.setClearShow(isClearShow);
        params.setKeepBuffering(keepBuffering);
        params.setStationSwitch(false);
        params.setReleaseFocus(false);
        stop(context, params);
    }

    /**
     * Every stop overload ends here. It logs the stop, builds the ACTION_STOP Intent with the
     * three flags from params, optionally clears the played show, then posts the Intent.
     */
    public static void stop(Context context, StopParams params) {
        final boolean isClearShow = params.getClearShow();
        Logger.logD("ServiceHelper: Stop playback. Clear now playing show: " + isClearShow);
        try {
            if (context == null) {
                context = SollavoApplication.getAppContext();
            }
            try {
                if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                    ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                    ServerLogHelper.getInstance(context).sendPlaybleLog(
                            ServerLogHelper.PlayAction.ACTION_STOP, show.getStreamUrl(), show.getName(), show.isLive() && show.isEndless());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lastAction = PlaybackService.ACTION_STOP;
            final Intent service = new Intent(context, PlaybackService.class);
            service.setAction(PlaybackService.ACTION_STOP);
            // The flags travel under literal string keys rather than PlaybackService constants, so
            // the service-side reads must use the same strings.
            service.putExtra("isStationSwitch", params.getStationSwitch());
            service.putExtra("keepBuffering", params.getKeepBuffering());
            service.putExtra("forceFocusAbandon", params.getReleaseFocus());

            // If reading the client features throws, onDemandOnly stays false and the show is
            // still cleared.
            boolean onDemandOnly = false;
            if (isClearShow) {
                try {
                    onDemandOnly = SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!onDemandOnly) {
                    Logger.logD("ServiceHelper: Clear now playing show");
                    // Cleared synchronously, before the stop Intent is even posted, so callers
                    // reading PlaybackDataStore right after this call already see null.
                    PlaybackDataStore.getInstance().setPlayedShow(null);
                }
            }
            startService(context, service);
        } catch (Exception e) {
            e.printStackTrace();
            PlaybackService service = PlaybackService.getInstance();
            if (service != null) {
                service.stopSelf();
            }
        }
    }

    /**
     * A shorthand to play user's selection of any stream.
     */
    public static void play(Context context, ShowModel show) {
        // This overload passes isLive alone as the continuous flag, while the overloads taking a
        // source or preroll require live and endless.
        play(context, show.getStreamUrl(), show.getPrerollUrl(), show.isLive(), null);
    }

    public static void prepare(Context context, ShowModel show) {
        prepare(context, show.getStreamUrl(), show.getPrerollUrl(), show.isLive(), null);
    }

    public static void play(Context context, String stream) {
        play(context, stream, null, false, null);
    }

    public static void play(Context context, String stream, PrerollModel preroll) {
        // preroll must not be null, since its audio URL is read unconditionally.
        play(context, stream, preroll.getAudioUrl(), false, null);
    }

    public static void play(Context context, ShowModel show, PrerollModel preroll) {
        boolean isContinuous = false;
        // Continuous only for a show that is both endless and live; a live show with an end, for
        // example, plays as non-continuous.
        if (show.isEndless() && show.isLive()) {
            isContinuous = true;
        }
        play(context, show.getStreamUrl(), preroll.getAudioUrl(), isContinuous, null);
    }

    public static void play(Context context, ShowModel show, PrerollModel preroll, String source) {
        boolean isContinuous = false;
        if (show.isEndless() && show.isLive()) {
            isContinuous = true;
        }
        play(context, show.getStreamUrl(), preroll.getAudioUrl(), isContinuous, source);
    }

    public static void play(Context context, ShowModel show, String source) {
        boolean isContinuous = false;
        if (show.isEndless() && show.isLive()) {
            isContinuous = true;
        }
        play(context, show.getStreamUrl(), show.getPrerollUrl(), isContinuous, source);
    }

    private static void prepare(Context context, String streamUrl, String prerollUrl, boolean isContinuous, String source) {
        Logger.logD("ServiceHelper: Prepare player");
        // Unlike play, prepare checks only lastAction and not the reported state, and stops with
        // the show cleared and buffering not kept.
        if (lastAction != null && lastAction.equals(PlaybackService.ACTION_PLAY)) {
            Logger.logD("ServiceHelper: Should stop player before preparing");
            stop(context);
        }
        try {
            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                ServerLogHelper.getInstance(context).sendPlaybleLog(
                        ServerLogHelper.PlayAction.ACTION_PLAY, streamUrl, TextUtils.equals(show.getStreamUrl(), streamUrl) ? show.getName() : "", isContinuous);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Recorded as PREPARE, so a later resume is not blocked and a later play stops first only
        // if the service reports playing or loading.
        lastAction = PlaybackService.ACTION_PREPARE;
        if (context == null) {
            context = SollavoApplication.getAppContext();
        }
        final Intent service = new Intent(context, PlaybackService.class);
        service.setAction(PlaybackService.ACTION_PREPARE);
        service.putExtra(PlaybackService.STREAM_URL_KEY, streamUrl);
        if (!TextUtils.isEmpty(source)) {
            service.putExtra(PlaybackService.SOURCE_KEY, source);
        }
        if (prerollUrl != null) {
            service.putExtra(PlaybackService.PREROLL_URL_KEY, prerollUrl);
        }
        service.putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, isContinuous);
        startPlayingTime = System.currentTimeMillis();
        startService(context, service);
    }

    /**
     * A shorthand to play live stream on user's button pressing.
     */
    @SuppressLint("StringFormatInvalid")
    public static void playLive(Context context) {
        Logger.logD("ServiceHelper: Play called for live stream");
        // The played show is set after play() returns, so the play log inside uses the previously
        // stored show; a null current show plays nothing but still clears the stored show.
        ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
        if (show != null) {
            play(context, show.getStreamUrl(), null, true, null);
        }
        PlaybackDataStore.getInstance().setPlayedShow(show);
    }

    /**
     * Launches PlaybackService to play live stream with preroll.
     */
    @SuppressLint("StringFormatInvalid")
    public static void playLive(Context context, PrerollModel preroll) {
        Logger.logD("ServiceHelper: Play live stream with preroll");
        ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
        // Set before play() so the play log can name the show, and set again afterwards because a
        // stop inside play() may clear it unless the client is on-demand-only.
        PlaybackDataStore.getInstance().setPlayedShow(show);
        // preroll is dereferenced only when a current show exists.
        if (show != null) {
            play(context, show.getStreamUrl(), preroll.getAudioUrl(), true, null);
        }
        PlaybackDataStore.getInstance().setPlayedShow(show);
    }

    /**
     * Checks if playback service is not playing and not loading
     *
     * @return boolean - whether playback service is idle
     */
    public static boolean isIdle() {
        PlaybackService.PlaybackState state = getPlaybackState();
        // Idle means PAUSED, INITIAL or ERROR; LOADING, PLAYING and any other state give false.
        // isPlaying and isBuffering query the service again after this state was read.
        EnumSet<PlaybackService.PlaybackState> list = EnumSet.of(PlaybackService.PlaybackState.PAUSED, PlaybackService.PlaybackState.INITIAL, PlaybackService.PlaybackState.ERROR);
        return list.contains(state) && !isPlaying() && !isBuffering();
    }

    /**
     * False when the service is not running.
     */
    public static boolean isPlayingPreroll() {
        PlaybackService service = PlaybackService.getInstance();
        return service != null && service.isPlayingPreroll();
    }

    /**
     * Launches PlaybackService to play next stream in queue
     *
     * @param context - Context
     */
    @SuppressLint("StringFormatInvalid")
    public static void nextButtonPressed(Context context) {
        Logger.logD("ServiceHelper: Next button pressed");
        // Marked as PLAY, so a following resume returns early and a following play stops first; no
        // play log is sent for skips.
        lastAction = PlaybackService.ACTION_PLAY;
        if (context == null) {
            context = SollavoApplication.getAppContext();
        }
        final Intent service = new Intent(context, PlaybackService.class);
        service.setAction(PlaybackService.ACTION_SKIP_TO_NEXT);
        service.putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, false);
        startPlayingTime = System.currentTimeMillis();
        startService(context, service);
    }

    /**
     * Launches PlaybackService to play previous stream in queue
     *
     * @param context - Context
     */
    @SuppressLint("StringFormatInvalid")
    public static void previousButtonPressed(Context context) {
        Logger.logD("ServiceHelper: Previous button pressed");
        lastAction = PlaybackService.ACTION_PLAY;
        if (context == null) {
            context = SollavoApplication.getAppContext();
        }
        final Intent service = new Intent(context, PlaybackService.class);
        service.setAction(PlaybackService.ACTION_SKIP_TO_PREVIOUS);
        service.putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, false);
        startPlayingTime = System.currentTimeMillis();
        startService(context, service);
    }

    /**
     * Launches PlaybackService to start sleep timer
     *
     * @param context - Context
     */
    public static void startSleepTimer(Context context, long timerTime) {
        // Starts the service directly on the calling thread, not through the main-looper post, and
        // does not replace a null context with the application context.
        Logger.logD("ServiceHelper: Start sleep timer");
        final Intent service = new Intent(context, PlaybackService.class);
        service.setAction(PlaybackService.ACTION_SLEEPTIMER_START);
        service.putExtra("sleepTimerTime", timerTime);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
            Logger.logD("PlaybackServiceHelper: startSleepTimer(). Start foreground service");
        } else {
            context.startService(service);
            Logger.logD("PlaybackServiceHelper: startSleepTimer(). Start service");
        }
    }

    /**
     * Launches PlaybackService to stop sleep timer
     *
     * @param context - Context
     */
    public static void stopSleepTimer(Context context) {
        Logger.logD("ServiceHelper: Stop sleep timer");
        final Intent service = new Intent(context, PlaybackService.class);
        service.setAction(PlaybackService.ACTION__SLEEPTIMER_STOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
            Logger.logD("PlaybackServiceHelper: stopSleepTimer(). Start foreground service");
        } else {
            context.startService(service);
            Logger.logD("PlaybackServiceHelper: stopSleepTimer(). Start service");
        }
    }

    private static void startService(Context context, final Intent service) {
        // Posting defers the start until after the caller returns, even on the main thread; a null
        // context is skipped without any log.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (context != null) {
                // On O and later the service is launched with startForegroundService, which
                // Android requires to be followed by the service calling startForeground within a
                // short time limit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(service);
                    Logger.logD("PlaybackServiceHelper: Start foreground service");
                } else {
                    context.startService(service);
                    Logger.logD("PlaybackServiceHelper: Start service");
                }
            }
        });
    }

    public static String getLastAction() {
        return lastAction;
    }

    /**
     * Overwrites the value that play, prepare and resume use to decide whether to stop first or
     * return early.
     */
    public static void setLastAction(String lastAction) {
        PlaybackServiceHelper.lastAction = lastAction;
    }

    public static long getStartPlayingTime() {
        return startPlayingTime;
    }
}
