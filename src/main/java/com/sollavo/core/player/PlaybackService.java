/*
 * Runs the app's audio playback as a media browser service. Commands arrive as start intents in
 * onStartCommand and drive one player wrapper: a Cast player while a Cast session is connected, an
 * ExoPlayer wrapper otherwise. The wrapper reports back through onStateChanged, which handles
 * reconnects, the preroll-to-content handover, wifi locking, position restore, the idle stop timer
 * and moving to the next show, then broadcasts the state and passes it to the media session.
 * Shared fields such as contentStreamUrl, currentStreamUrl, prerollUrl, isContinuous, isForcedStop
 * and isAudioFocusLost tie these paths together, and player calls are marshalled to the main
 * thread. The service also serves a station and on-demand browse tree and search results to media
 * browser clients, and runs periodic loops for volume sampling, internet monitoring, position
 * saving and Cast session cleanup.
 */
package com.sollavo.core.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat.QueueItem;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.mediarouter.media.MediaRouter;

import com.garnovik.GarnoVik;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.OnEndRequest;
import com.sollavo.core.requests.OnPlayRequest;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.MusicIntentReceiver;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.Utils;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.AlarmSettingsActivity;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;
import com.sollavo.v2.auto.PackageValidator;
import com.sollavo.v2.auto.utils.CarHelper;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.triton.TritonRequestHelper;
import com.sollavo.v2.utils.AlarmWakeUpManager;
import com.sollavo.v2.utils.ImageUtils;
import com.sollavo.v2.utils.ServerLogHelper;
import com.sollavo.v2.utils.SleepTimerManager;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.bralevio.v2.rc.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * onCreate publishes the live instance in the static instance field. The service is its own player
 * state listener, audio focus listener and data store listener.
 */
public class PlaybackService extends MediaBrowserServiceCompat implements PlayerWrapper.StateListener, AudioManager.OnAudioFocusChangeListener,
        DataStore.ModelsListener {

    static final private Object LOG_TAG = "PlaybackService: ";
    static final private String TAG = PlaybackService.class.getSimpleName();
    /**
     * Base reconnect delay. Attempt n is scheduled after 3 × n seconds, so the first retry waits 3
     * s and the second waits 6 s.
     */
    private static final long MIN_RECONNECT_DELAY_INTERVAL = 3; // seconds
    /**
     * shouldAutoReconnect answers false once autoReconnectAttemptCount reaches this value.
     */
    private static final int MAXIMUM_RECONNECT_ATTEMPTS = 2;
    private static final int VOLUME_MONITOR_RATE_MS = 1000;
    /**
     * Counted in the one-second ticks of startInternetMonitoring. It is used only on the path
     * where shouldUseExoPlayer is false.
     */
    private static final int MAXIMUM_RECONNECT_TIMER = 30; // seconds without Internet before playback is stopped
    /**
     * Root id returned to allowed browser clients. Its children are the stations.
     */
    private static final String MEDIA_ID_ROOT = "sollavo.media.root";
    /**
     * Root id returned to clients the package validator rejects. onLoadChildren always answers it
     * with an empty list.
     */
    private static final String MEDIA_ID_EMPTY_ROOT = "sollavo.media.root.empty";
    private static final String EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT = "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT";
    private static final String EXTRA_MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED";
    public static final String EXTRA_CONNECTED_CAST = "com.example.android.uamp.CAST_NAME";
    /**
     * Broadcast action that carries PLAYBACK_STATE_KEY, PLAYBACK_ERROR_KEY,
     * PLAYBACK_STATE_EXTRA_KEY or IS_PREROLL_KEY. It is sent only while the app is in the
     * foreground.
     */
    public static final String MESSAGE_PLAYBACK_STATE_CHANGED = "com.sollavo.playback.STATE_CHANGED";
    public static final String MESSAGE_PLAYBACK_STATE_REDIRECT = "com.sollavo.playback.STATE_REDIRECT";
    public static final String MESSAGE_MEDIA_BUTTON_PRESSED = "com.sollavo.playback.MEDIA_BUTTON_PRESSED";
    public static final String MESSAGE_PLAYBACK_STATION_SWITCHED = "com.sollavo.playback.STATION_SWITCHED";
    public static final String MESSAGE_PLAYBACK_VOLUME_CHANGED = "com.sollavo.playback.VOLUME_CHANGED";
    public static final String STREAM_TYPE_KEY = "STREAM_TYPE_KEY";
    public static final String SOURCE_KEY = "SOURCE_KEY";
    public static final String STREAM_URL_KEY = "STREAM_URL_KEY";
    public static final String IS_PREROLL_KEY = "IS_PREROLL_KEY";
    public static final String NOTIFICATION_CONTINUOUS_KEY = "NOTIFICATION_CONTINUOUS_KEY";
    public static final String PREROLL_URL_KEY = "PREROLL_URL_KEY";
    public static final String PREROLL_IMAGE_URL_KEY = "PREROLL_IMAGE_URL_KEY";
    public static final String PREROLL_TYPE_KEY = "PREROLL_TYPE_KEY";
    public static final String PREROLL_DURATION_KEY = "PREROLL_DURATION_KEY";
    public static final String PREROLL_CLICK_URL_KEY = "PREROLL_CLICK_URL_KEY";
    public static final String PLAYBACK_STATE_KEY = "PLAYBACK_STATE_KEY";
    public static final String PLAYBACK_STATE_EXTRA_KEY = "PLAYBACK_STATE_EXTRA_KEY";
    public static final String PLAYBACK_ERROR_KEY = "PLAYBACK_ERROR_KEY";
    public static final String VOLUME_KEY = "VOLUME_KEY";
    public static final String KEYCODE_MEDIA = "MEDIA_KEYCODE";
    /**
     * Actions handled by onStartCommand. A media button intent is first decoded into one of these
     * by parseMediaIntent.
     */
    public static final String ACTION_PREPARE = "com.sollavo.core.player.action.PREPARE";
    public static final String ACTION_PLAY = "com.sollavo.core.player.action.PLAY";
    public static final String ACTION_PAUSE = "com.sollavo.core.player.action.PAUSE";
    public static final String ACTION_RESUME = "com.sollavo.core.player.action.RESUME";
    public static final String ACTION_STOP = "com.sollavo.core.player.action.STOP";
    public static final String ACTION_MUTE = "com.sollavo.core.player.action.MUTE";
    public static final String ACTION_UNMUTE = "com.sollavo.core.player.action.UNMUTE";
    public static final String ACTION_VOLUME_SET = "com.sollavo.core.player.action.VOLUME_SET";
    public static final String ACTION_SKIP_TO_NEXT = "com.sollavo.core.player.action.NEXT";
    public static final String ACTION_SKIP_TO_PREVIOUS = "com.sollavo.core.player.action.PREVIOUS";
    public static final String ACTION_SLEEPTIMER_START = "com.sollavo.core.player.action.SLEEPTIMER_START";
    public static final String ACTION__SLEEPTIMER_STOP = "com.sollavo.core.player.action.SLEEPTIMER_STOP";
    public static final String ACTION_DISMISS = "com.sollavo.core.alarm.ACTION_DISMISS";
    public static final String ACTION_SNOOZE = "com.sollavo.core.alarm.ACTION_SNOOZE";
    /**
     * Assigned in onCreate and returned by getInstance().
     */
    private static PlaybackService instance;
    /**
     * Created without a looper argument, so it runs on the thread that constructs the service. It
     * carries the one-second volume sampling loop.
     */
    private final Handler volumeHandler = new Handler();
    /**
     * Carries the one-second internet monitoring loop.
     */
    private final Handler internetHandler = new Handler();
    /**
     * Set when the connection drops on the non-ExoPlayer path. It makes the next tick with a
     * connection replay contentStreamUrl.
     */
    private boolean doReconnect = false;
    /**
     * Counts seconds without internet on the non-ExoPlayer path. It is reset to 0 by a play
     * command or a reconnect.
     */
    private int stopReconnectTimer = 0;
    private AudioManager audioManager;
    /**
     * Static gate for storing the last played show in on-demand-only mode. It is set back to true
     * whenever the player reaches PREPARED or STARTED.
     */
    static boolean shouldReload = true;
    /**
     * Player gain from the last sample. A different gain on the next sample triggers a volume
     * broadcast.
     */
    private float monitoredVolume;
    private float previousAudioVolume;
    /**
     * Last STREAM_MUSIC index seen. The difference to a new index is reported as a volume event.
     */
    private int currentAudioStreamVolume;
    /**
     * The show's real stream url. It is kept separately so play can return to it after a preroll.
     */
    private String contentStreamUrl;
    /**
     * The url most recently handed to play, either the preroll or the content. isPlayingPreroll
     * compares it with prerollUrl.
     */
    private String currentStreamUrl;
    private String prerollUrl;
    PrerollModel preroll;
    private WifiManager.WifiLock wifiLock;
    private boolean audioDidDuck;
    private NotificationManager nManager;
    private MediaSessionUtils mMediaSessionUtils;
    private Bundle mSessionExtras;
    /**
     * While true, onAudioFocusChange ignores every focus change. unmute clears it.
     */
    private boolean isMuteSticky;
    /**
     * Pending 30-second stop for a paused live stream, or null.
     */
    private ScheduledFuture scheduledStop;
    /**
     * Single-thread scheduler that runs the reconnect and idle stop tasks.
     */
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> scheduledReconnect;
    /**
     * Retries since the last successful start or the last play command. It is reset in parseIntent
     * and on PREPARED/STARTED.
     */
    private int autoReconnectAttemptCount;
    /**
     * True once the content url, not a preroll, has reached PREPARED or STARTED. Auto reconnect
     * requires it.
     */
    private boolean hadAnySuccess;
    /**
     * Read from the stop intent and passed to the media session in stop().
     */
    private boolean isStationSwitching;
    private boolean shouldMonitoring;
    /**
     * While true, play returns at once and stop uses forcedStop on the wrapper. A play or resume
     * command clears it.
     */
    private boolean isForcedStop;
    /**
     * True for live, continuous streams. It disables position saving and sets up the paused-stop
     * timer and the Triton url substitution.
     */
    private boolean isContinuous;
    /**
     * One-shot flag from a stop intent. The next STOPPED state is reported as PREPARING instead.
     */
    private boolean keepBuffering;
    private boolean wasConnectedToCast = false;
    private boolean lostConnectionHasBeenShowed = false;
    private boolean isPaused;
    /**
     * Time of the last on-play request that waited for a preroll answer. It is compared with the
     * ads interval.
     */
    private long mLastPrerollRequestTime;
    private String source;
    private boolean sampleVolume;
    /**
     * Selects which of the reconnect strategies in shouldAutoReconnect and startInternetMonitoring
     * apply.
     */
    private boolean shouldUseExoPlayer = true;
    private boolean isFromMediaButton = false;
    private SessionManager sessionManager = null;
    private CastStateListener castStateListener;
    /**
     * Remembers that playback should continue on the Cast device once the route (re)connects.
     */
    private boolean needContinueToPlay = false;
    PackageValidator mPackageValidator;
    private MusicIntentReceiver receiver;
    /**
     * Keeps the five-second position saving loop going. It is true only while on-demand content
     * plays.
     */
    private boolean shouldListen = true;
    private Timer timer = new Timer();
    private Timer appVisibilityTimer = new Timer();
    private PlayerWrapper playerWrapper;
    /**
     * True after a transient focus loss paused playback. While it is set, stop keeps the player
     * and the focus so a focus gain can resume.
     */
    private boolean isAudioFocusLost;

    private void abandonAudioFocus() {
        Logger.logI(LOG_TAG + "BJ Audio Focus abandoned");
        CompatFroyo.abandonAudioFocus(getAudioManager());
    }

    /**
     * Replaces any pending retry, increments the attempt count and schedules
     * play(currentStreamUrl) on the executor. The task posts to the main looper because the player
     * is driven from that thread.
     */
    private void attemptReconnect() {
        cancelPendingReconnections();
        autoReconnectAttemptCount++;

        Runnable attemptReconnect = new Runnable() {

            @Override
            public void run() {
                Logger.logD("attemptReconnect: Attempting to reconnect, attempt number ["
                        + autoReconnectAttemptCount + "]");
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logD("Will start play from attemptReconnect()");
                        play(currentStreamUrl);
                    }
                });
            }
        };

        // The delay grows with each attempt. The first attempt gives 3 × 1 = 3 s and the second 3
        // × 2 = 6 s.
        scheduledReconnect = executor.schedule(attemptReconnect, MIN_RECONNECT_DELAY_INTERVAL
                * autoReconnectAttemptCount, TimeUnit.SECONDS);
    }

    private void cancelPendingReconnections() {
        if (scheduledReconnect != null) {
            Logger.logW("cancelPendingReconnections: Canceling pending reconnect");
            // cancel(false) lets a retry that is already running finish. Only a retry still
            // waiting is dropped.
            scheduledReconnect.cancel(false);
            scheduledReconnect = null;
        }
    }

    /**
     * Returns whether client features enable the GarnoVik SDK. It initializes the SDK once,
     * with the feature key, the first time it is needed. It returns false while client features
     * are not loaded.
     */
    private boolean checkAMSDKAndInitIfNeeded() {
        boolean isEnabled = false;
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        if (features != null && features.isAudioSDKAvailable()) {
            isEnabled = true;
        }
        if (isEnabled) {
            // need to init AMSDK
            if (GarnoVik.getInstance() == null) {
                // but it is not initialized
                GarnoVik.init(getApplicationContext(), features.getAudioSdkKey());
                Logger.logD(TAG + ": Init Audio Monster SDK");
            }
        }
        return isEnabled;
    }

    /**
     * Acts only when the data store enables casting. It starts the background watcher and
     * registers one cast-state listener that hands playback between the phone and the Cast device.
     * Any exception leaves sessionManager null, so getWrapperClass then always picks the ExoPlayer
     * wrapper.
     */
    private void chromecastSetup() {
        if (SollavoDataStore.getInstance().isChromecastEnabled()) {
            try {
                startAppVisibilityTimer();
                sessionManager = CastContext.getSharedInstance(this)
                        .getSessionManager();
                if (sessionManager != null) {
                    CastContext.getSharedInstance(this).addCastStateListener(castStateListener = new CastStateListener() {
                        @Override
                        public void onCastStateChanged(int state) {
                            switch (state) {
                                // When something is playing or buffering, local playback is
                                // stopped and the UI is shown as preparing. needContinueToPlay
                                // remembers that the Cast device should take over on CONNECTED.
                                case CastState.CONNECTING:
                                    Logger.logD(TAG + ": CastContext.CastStateListener() - CONNECTING");
                                    if (isPlaying() || PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying()) {
                                        stop();
                                        PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_STOP);
                                        // the player is playing, so stop now and play on Cast
                                        needContinueToPlay = true;
                                        onStateChanged(getPlayerWrapper(), PlayerWrapper.State.PREPARING, null);
                                        Logger.logD(TAG + ": CastContext.CastStateListener() - App is playing. Stop playing and set player to buffering state");
                                        break;
                                    }
                                    // With no connection while the last action was play, the UI
                                    // keeps preparing but the route is unselected. A later route
                                    // change or startInternetMonitoring can then select it again.
                                    if (!checkInternetConnection()) {
                                        if (TextUtils.equals(PlaybackServiceHelper.getLastAction(), ACTION_PLAY)) {
                                            needContinueToPlay = true;
                                            Logger.logD(TAG + ": CastContext.CastStateListener() - App is not playing, but the last action - ACTION_PLAY and no Internet. Continue preparing");
                                            onStateChanged(getPlayerWrapper(), PlayerWrapper.State.PREPARING, null);
                                            PlaybackServiceHelper.setLastAction(ACTION_STOP);
                                            MediaRouter.getInstance(PlaybackService.this).unselect(MediaRouter.UNSELECT_REASON_STOPPED);
                                        }
                                    }
                                    break;
                                // Resumes the remembered show on Cast only if the app is in the
                                // foreground and auto-play is on. In the foreground without
                                // auto-play it shows STOPPED instead. The flag is cleared in every
                                // case.
                                case CastState.CONNECTED:
                                    Logger.logD(TAG + ": CastContext.CastStateListener() - CONNECTED");
                                    if (needContinueToPlay) {
                                        // Stationswitch needed
                                        ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();
                                        if (showModel != null) {
                                            if (GcmRegisterUtils.checkAppInForeground(PlaybackService.this)) {
                                                if (PlaybackDataStore.getInstance().shouldAutoPlay()) {
                                                    Logger.logD(TAG + ": CastContext.CastStateListener() - Autoplay is ON. Start playing show:" + showModel.getName());
                                                    PlaybackServiceHelper.play(PlaybackService.this, showModel);
                                                } else {
                                                    stop();
                                                    PlaybackServiceHelper.setLastAction(ACTION_STOP);
                                                    // we should set the player to stop state because app is in foreground and autostart is false
                                                    onStateChanged(getPlayerWrapper(), PlayerWrapper.State.STOPPED, null);
                                                }
                                            }
                                        }
                                        needContinueToPlay = false;
                                    }
                                    wasConnectedToCast = true;
                                    break;
                                // Acts only after an earlier CONNECTED. Losing the route without
                                // internet during playback keeps needContinueToPlay set. With
                                // internet and a pending continue, the route at index 1 is
                                // selected again when more than one route is known.
                                case CastState.NO_DEVICES_AVAILABLE:
                                case CastState.NOT_CONNECTED:
                                    if (wasConnectedToCast) {
                                        Logger.logD(TAG + ": CastContext.CastStateListener() - NO_DEVICES_AVAILABLE || NOT_CONNECTED");
                                        if (!checkInternetConnection() && TextUtils
                                                .equals(PlaybackServiceHelper.getLastAction(), ACTION_PLAY)) {
                                            // there is no Internet connection, need to reconnect later on
                                            needContinueToPlay = true;
                                        } else if (needContinueToPlay && checkInternetConnection()
                                                && MediaRouter.getInstance(PlaybackService.this).getRoutes().size() > 1) {
                                            MediaRouter.getInstance(PlaybackService.this).selectRoute(
                                                    MediaRouter.getInstance(PlaybackService.this).getRoutes().get(1));
                                        }
                                        // A disconnect while the connection is up is treated as
                                        // manual, so later route loss is ignored until the next
                                        // CONNECTED.
                                        if (state == CastState.NOT_CONNECTED) {
                                            if (checkInternetConnection()) {
                                                // switch to phone playback
                                                Log.d(TAG, "Disconnected from Chromecast manually");
                                                wasConnectedToCast = false;
                                            }
                                        }
                                        // player shouldn't play something
                                        onStateChanged(getPlayerWrapper(), PlayerWrapper.State.STOPPED, null);
                                        PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_STOP);
                                    } else {
                                        needContinueToPlay = false;
                                    }
                                    break;
                            }
                        }
                    });

                }
            } catch (Exception ex) {
                ex.printStackTrace();
                sessionManager = null;
            }
        }
    }

    /**
     * Answers three id shapes. The root gives one browsable item per station. A station id gives a
     * playable LIVE item and a browsable On Demand item. An id containing "On_Demand" gives that
     * station's cached podcast posts. The result is always sent before returning. When posts are
     * not cached yet, an empty list is sent and a background poll calls notifyChildrenChanged so
     * the browser asks again.
     */
    private void fillMediaBrowserResult(Result<List<MediaItem>> result, String parentId) {
        final List<MediaItem> mediaItems = new ArrayList<>();
        // The same Bundle instance is attached to every item built in one call.
        Bundle extrasBundle = new Bundle();
        if (MEDIA_ID_ROOT.equalsIgnoreCase(parentId)) {
            for (final StationInfo stationInfo : SollavoDataStore.getInstance().getStationsInfo()) {
                if (stationInfo != null) {
                    String genre = stationInfo.getName();
                    String stationId = stationInfo.getId();
                    String logoUrl = (!TextUtils.isEmpty(stationInfo.getLogoUrl())) ? stationInfo.getLogoUrl() :
                            ImageUtils
                     .generateLocalPath(R.drawable.logo_station);
                    // extras
                    extrasBundle.putString(EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT, "Stations");
                    mediaItems.add(generateBrowseableMediaItemByGenre(genre, logoUrl, stationId, false, extrasBundle));
                }
            }
        } else {
            // Any id without the On_Demand marker is treated as a station id and must resolve to a
            // station index.
            if (!parentId.contains("On_Demand")) {
                // add the LIVE item to the list
                Logger.logD("Add Live Item");
                int stationIndex = SollavoDataStore.getInstance().getStationIndex(parentId);
                StationInfo stationInfo = SollavoDataStore.getInstance().getStationsInfo()[stationIndex];
                String logoUrl = (!TextUtils.isEmpty(stationInfo.getLogoUrl())) ? stationInfo.getLogoUrl() :
                        ImageUtils
                 .generateLocalPath(R.drawable.logo_station);
                String stationId = stationInfo.getId();
                extrasBundle.putString("mediaItemShow", "LIVE");
                extrasBundle.putString("mediaItemStationParent", parentId);
                MediaItem itemLive = generateBrowseableMediaItemByGenre("LIVE", logoUrl, stationId, true, extrasBundle);
                // get posts for selected station
                Logger.logD("CAR: ROOT REQUEST POSTS FOR STATION: " + parentId);
                // Starts loading the station's podcast posts, so a later request for the On Demand
                // child can be answered from the cache.
                SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null", parentId, true);
                SollavoDataStore.getInstance().registerListener(this, "PODCAST_POSTS_NOTIFICATION" + "null" + "null");
                // end of get posts
                mediaItems.add(itemLive);
                Logger.logD("Add On demand Item");
                MediaItem itemOnDemand = generateBrowseableMediaItemByGenre("On Demand", (!TextUtils.isEmpty(stationInfo
                        .getLogoUrl())) ? stationInfo.getLogoUrl() : ImageUtils.generateLocalPath(R.drawable.logo_station),
                    stationInfo.getId() + "On_Demand", false, new Bundle());
                mediaItems.add(itemOnDemand);
            } else {
                // add On Demand list
                String trimmedId = parentId.replace("On_Demand", "").trim();
                PostsModel posts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null", trimmedId, false);
                if (posts != null) {
                    Logger.logD(TAG + ": Posts are not empty. Fill the list");
                    // i counts the items added. The loop breaks once i exceeds 500, so at most 501
                    // posts are listed.
                    int i = 0;
                    for (PostModel post : posts.getPosts()) {
                        extrasBundle.putString("mediaItemStationParent", trimmedId);
                        extrasBundle.putString(EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT, "On Demand");
                        mediaItems.add(generateBrowseableMediaItemByGenre(post.getTitle(),
                                post.getImageUrl(), trimmedId + "/" + post.getIndex(), true, extrasBundle));
                        i += 1;
                        if (i > 500) {
                            Logger.logD(TAG + ": Too large list. Limit it with: " + i);
                            break;
                        }
                    }
                } else {
                    // wait until items will appear and then notify children changed
                    new Thread(() -> {
                        int i = 0;
                        while (true) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Logger.logD(TAG + ": ON DEMAND: GET POSTS FOR STATION: " + trimmedId);
                            PostsModel loadedPosts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null", trimmedId, false);
                            if (loadedPosts != null) {
                                Logger.logD(TAG + ": POSTS FOR STATION: " + trimmedId + " EXISTS. END LOOP");
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    Logger.logD(TAG + ": NOTIFY CHILDREN CHANGED FOR ID: " + parentId);
                                    // notifyChildrenChanged must run on the main thread. It makes
                                    // subscribed browsers call onLoadChildren again, which now
                                    // finds the posts.
                                    notifyChildrenChanged(parentId);
                                });
                                return;
                            }
                            if (i > 5) {
                                Logger.logD(TAG + ": CANNOT GET POSTS FOR STATION: " + trimmedId + " END LOOP");
                                return;
                            }
                            i++;
                        }
                    }).start();
                }
            }
        }
        result.sendResult(mediaItems);
    }

    /**
     * The playable flag decides between FLAG_PLAYABLE and FLAG_BROWSABLE. The logo string is
     * turned into a Uri by ImageUtils before it is set as the icon.
     */
    private MediaItem generateBrowseableMediaItemByGenre(String title, String logoUrl, String id, boolean playable, Bundle extras) {
        Uri mediaBrowserIconUri = ImageUtils.generateLocalUri(logoUrl);
        MediaDescriptionCompat description =  new MediaDescriptionCompat.Builder()
                .setMediaId(id)
                .setExtras(extras)
                .setTitle(title)
                .setIconUri(mediaBrowserIconUri)
                .build();
        return new MediaItem(description, (playable) ? MediaItem.FLAG_PLAYABLE : MediaItem.FLAG_BROWSABLE);
    }

    private AudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    /**
     * The show image wins. The song image is used only when there is no show or the show has no
     * image url.
     */
    private String getImageURL(ShowModel showModel, SongModel song) {
        String url = null;
        if (showModel != null) {
            url = showModel.getImageUrl();
        }
        if (url == null && song != null) {
            url = song.getImageUrl();
        }
        return url;
    }

    /**
     * Starts from "artist - title" of the song. The show's summary, or its description when the
     * summary is empty, replaces it unless preferSong is set and the song text is not empty. The
     * station name is the last fallback. Example: preferSong false with a show that has a summary
     * gives the summary even when a song is known.
     */
    private String getSubtitle(ShowModel showModel, SongModel song, boolean preferSong) {
        String subtitle = null;
        if (song != null) {
            subtitle = song.getArtist() + " - " + song.getTitle();
        }

        if ((!preferSong || TextUtils.isEmpty(subtitle)) && showModel != null) {
            subtitle = showModel.getSummary();
            if (TextUtils.isEmpty(subtitle)) {
                subtitle = showModel.getDescription();
            }
        }
        if (TextUtils.isEmpty(subtitle)) {
            subtitle = SollavoDataStore.getInstance().getCurrentStationName();
        }
        return subtitle;
    }

    /**
     * With preferSong false and a show present, the show name always replaces the song title. The
     * station name fills in when the result is empty.
     */
    private String getTitle(ShowModel showModel, SongModel song, boolean preferSong) {
        String title = null;
        if (song != null) {
            title = song.getTitle();
        }
        if (!preferSong && showModel != null) {
            title = showModel.getName();
        }
        if (TextUtils.isEmpty(title)) {
            title = SollavoDataStore.getInstance().getCurrentStationName();
        }
        return title;
    }

    private PlayerWrapper getPlayerWrapper() {
        return getPlayerWrapper(false);
    }

    /**
     * A connected Cast session selects the Cast wrapper. Anything else, including an exception
     * while reading the session, selects the ExoPlayer wrapper. getPlayerWrapper calls this on
     * every access, so connecting or disconnecting Cast swaps the player the next time it is used.
     */
    private Class<? extends PlayerWrapper> getWrapperClass() {
        Session session = null;
        try {
            if (sessionManager != null) {
                session = sessionManager.getCurrentCastSession();
            }
        } catch (Exception e) {
            Logger.logE("Cast session is connected, but error occurred:", e);
        }
        if (session != null && session.isConnected()) {
            Log.d(TAG,"getWrapperClass(). Current player is  Cast player for chromecast");
            return CastPlayerWrapper.class; // Chromecast is connected
        }
        Log.d(TAG,"getWrapperClass(). Current player is Exoplayer");
        return ExoPlayerWrapper.class;
    }

    /**
     * Sends track metadata to GarnoVik except for shows that are both live and endless. The
     * wrapper's stream url must equal the show's url, so stale data from a switched stream is not
     * sent. Duration is sent in seconds, for example 1800000 ms becomes "1800".
     */
    private void handlePlayedShow() {
        if (checkAMSDKAndInitIfNeeded()) {
            ShowModel playedShow = null;
            if (getPlayerWrapper() != null) {
                playedShow = getPlayerWrapper().getPlayedShow();
            }
            SongModel song = null;
            // The current song comes from the data store's playing songs and may be null. It only
            // feeds the title, subtitle and artwork fallbacks.
            PlayingSongsModel playingShow = SollavoDataStore.getInstance().getPlayingSongs();
            if (playingShow != null) {
                song = playingShow.getCurrentSong();
            } else {
                song = null;
            }
            if (playedShow != null) {
                if (!playedShow.isLive() || !playedShow.isEndless()) {
                    // additional check for streamUrl
                    boolean isStreamValid = !TextUtils.isEmpty(getPlayerWrapper()._streamUrl) &&
                            !TextUtils.isEmpty(playedShow.getStreamUrl()) &&
                            TextUtils.equals(getPlayerWrapper()._streamUrl, playedShow.getStreamUrl());
                    if (isStreamValid) {
                        Logger.logD("handlePlayedShow(): AMonster: Handle playing show ");
                        GarnoVik.getInstance().addData(GarnoVik.AudioTrackField.PARENT_ID.key, playedShow.getParentTag());
                        GarnoVik.getInstance().addData(GarnoVik.AudioTrackField.URL.key, getPlayerWrapper()._streamUrl);
                        GarnoVik.getInstance().addData(GarnoVik.TrackName, getTitle(playedShow, song, false));
                        GarnoVik.getInstance().addData(GarnoVik.TrackDesc, getSubtitle(playedShow, song, false));
                        GarnoVik.getInstance().addData(GarnoVik.TrackArtwork, getImageURL(playedShow, song));
                        GarnoVik.getInstance().addData(GarnoVik.AppVersion, Utils.getVersionName());
                        if (playerWrapper != null) {
                            GarnoVik.getInstance().addData("streamDuration", "" + playerWrapper.getDuration() / 1000);
                            GarnoVik.getInstance().addData("playerInstance", "" + playerWrapper);
                        }
                    } else {
                        Logger.logD("handlePlayedShow(): AMonster: Stream is not valid. Session is bad");
                    }
                } else {
                    Logger.logD("handlePlayedShow(): AMonster: Playing Show is live. Skip updating the data ");
                }
            }
        }
    }

    /**
     * Any scheme other than http or https counts as local, for example "file" or "content".
     */
    private boolean isLocalFileStream(String url) {
        String requestedScheme = Uri.parse(url).getScheme();
        return !(requestedScheme.equals("http") || requestedScheme.equals("https"));
    }

    /**
     * The lock is created once and is not reference counted, so a single release frees it however
     * often it was acquired. The isHeld check avoids acquiring it again while it is held.
     */
    private void lockWifi() throws NullPointerException {
        if (wifiLock == null) {
            WifiManager mgr =
                    (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "PlayerServiceLock");
            wifiLock.setReferenceCounted(false);
        }
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    /**
     * Records the name of each player state with the GarnoVik SDK when the client features enable
     * it.
     */
    private void logPlayerState(PlayerWrapper.State state) {
        if (checkAMSDKAndInitIfNeeded()) {
            String name = state.name();
            GarnoVik.getInstance().addData("LastPlayerState", name);
        }
    }

    /**
     * The volume broadcast is sent only while the app is in the foreground.
     */
    private void notifyVolume(float gain) {
        if (GcmRegisterUtils.checkAppInForeground(this)) {
            Intent intent = new Intent();
            intent.setAction(MESSAGE_PLAYBACK_VOLUME_CHANGED);
            intent.putExtra(VOLUME_KEY, gain);

            sendBroadcast(intent);
        }
    }

    /**
     * With an intent, a missing or empty stream url keeps the previous contentStreamUrl, and a
     * missing continuous extra keeps isContinuous. prerollUrl is always overwritten and becomes
     * null when the extra is absent. A null intent, which a START_STICKY restart can deliver,
     * restores the last saved show instead. Both paths reset the reconnect bookkeeping.
     */
    private void parseIntent(Intent intent) {
        if (intent != null) {
            source = intent.getStringExtra(SOURCE_KEY);
            // Take content stream url from intent
            String url = intent.getStringExtra(STREAM_URL_KEY);
            if (url != null && url.length() > 0) {
                contentStreamUrl = url;
            }

            isContinuous = intent.getBooleanExtra(NOTIFICATION_CONTINUOUS_KEY, isContinuous);

            // Take Preroll data from intent
            prerollUrl = intent.getStringExtra(PREROLL_URL_KEY);
        } else {
            Logger.logD(TAG + ": Service probably was killed. Try to get latest show");
            ShowModel lastShow = PreferenceSettings.getInstance().getLatestShow();
            if (lastShow != null) {
                contentStreamUrl = lastShow.getStreamUrl();
                isContinuous = lastShow.isLive();
                source = PreferenceSettings.getInstance().getLastSelectedSources();
                PlaybackDataStore.getInstance().setPlayedShow(lastShow);
                // Starts loading posts for the restored source so lists that depend on them can
                // fill.
                SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, source, false);
            }

        }

        // Each play or prepare command starts a fresh reconnect cycle and forgets earlier success.
        autoReconnectAttemptCount = 0;
        hadAnySuccess = false;
        cancelPendingReconnections();
    }

    // returns action string according to pressed button
    private String parseMediaIntent(Intent intent) {
        String action = "";

        // parse key event

        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        int eventAction = keyEvent != null ? keyEvent.getAction() : -1;
        Log.d(TAG, "Key event action: " + MediaSessionUtils.actionToString(eventAction));
        if (eventAction == KeyEvent.ACTION_DOWN) {
            int eventKeyCode = keyEvent.getKeyCode();
            Log.d(TAG, "Key event code: " + MediaSessionUtils.keyCodeToString(eventKeyCode));

            switch (eventKeyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    // A paused player resumes its current source instead of running the full play
                    // path.
                    if (isPaused) {
                        action = ACTION_RESUME;
                    } else {
                        action = ACTION_PLAY;
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    action = ACTION_PAUSE;
                    break;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if (isPaused) {
                        action = ACTION_PLAY;
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    action = ACTION_STOP;
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    action = PlaybackService.ACTION_SKIP_TO_NEXT;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    action = PlaybackService.ACTION_SKIP_TO_PREVIOUS;
                    break;
            }
        }
        return action;
    }

    /**
     * Shows the last station's metadata in PAUSED state. managedMetadata stops onLoadChildren from
     * doing it again.
     */
    private void playLastLoadedStation() {
        mMediaSessionUtils.callManageMetadata();
        mMediaSessionUtils.onStateChanged(PlayerWrapper.State.PAUSED);
        mMediaSessionUtils.managedMetadata = true;
    }

    /**
     * Self-rescheduling loop. Each round waits five seconds, saves the position on the main thread
     * and calls this method again. A new Timer is made for each round. When shouldListen is false
     * at call time, the current timer is cancelled and the loop ends.
     */
    private void playedPositionListener() {
        final TimerTask updateStatus = new TimerTask() {
            public void run() {

                new Handler(Looper.getMainLooper()).post(() -> {
                    Logger.logD("Trying to store last played position...");
                    saveLatestPlayedStation();
                    playedPositionListener();
                });

            }
        };

        if (shouldListen) {
            timer = new Timer();
            timer.schedule(updateStatus, 5000);
        } else {
            timer.cancel();
        }
    }

    /**
     * Runs every 1000 ms while sampleVolume is true. A change in the system STREAM_MUSIC index is
     * sent as a volume event with the difference, for example 7 to 9 sends +2. A change in player
     * gain is broadcast to the UI. Errors are logged and sampling continues.
     */
    private void primaryVolumeUpdater() {
        if (sampleVolume && getAudioManager() != null) {
            try {
                float gain = getVolume();
                int currentVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
                if (currentVolume - currentAudioStreamVolume != 0) {
                    if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                        RecordEventRequest.newVolumeChangedRequest(PlaybackDataStore.getInstance().getPlayedShow(), currentVolume - currentAudioStreamVolume).send();
                    }
                    currentAudioStreamVolume = currentVolume;
                }
                Logger.logI("Current volume: " + currentVolume);

                if (gain != monitoredVolume) {
                    notifyVolume(gain);
                }

                monitoredVolume = gain;
            } catch (Exception e) {
                Logger.logE(TAG + "Error working with volume", e);
            }

            // schedule to sample volume changes if needed
            volumeHandler.postDelayed(new Runnable() {
                public void run() {
                    primaryVolumeUpdater();
                }
            }, VOLUME_MONITOR_RATE_MS);
        }
    }

    /**
     * Registers the becoming-noisy receiver once. Later calls return early until
     * unregisterForNotifications clears it.
     */
    private void registerForNotifications() {
        if (receiver != null) {
            return;
        }
        // attach intent catcher to notify when audio is about to become noisy
        IntentFilter filter = new IntentFilter();
        filter.addAction(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        receiver = new MusicIntentReceiver();
        registerReceiver(receiver, filter);
    }

    /**
     * The listener is cleared before reset and release so their state changes are not delivered to
     * this service. Volume sampling stops with the player.
     */
    private void releasePlayerWrapper() {
        if (playerWrapper != null) {
            playerWrapper.setStateListener(null);

            Logger.logD("player will be reset in releasePlayerWrapper()");
            playerWrapper.reset();
            playerWrapper.release();
            stopVolumeMonitoring();

            playerWrapper = null;
        }
    }

    /**
     * Clears the duck marker so that a later focus gain doesn't restore a volume saved before this
     * request.
     */
    private int requestAudioFocus() {
        Logger.logI(LOG_TAG + "BJ Audio Focus requested");
        audioDidDuck = false;
        return CompatFroyo.requestAudioFocus(getAudioManager());
    }

    /**
     * Error broadcasts go out only while the app is in the foreground.
     */
    private void sendErrorMessageBroadcast(PlayerWrapper.State state) {
        if (GcmRegisterUtils.checkAppInForeground(this)) {
            PlaybackState playbackState = PlaybackState.convert(state);
            Intent intent = new Intent();
            intent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
            intent.putExtra(PLAYBACK_ERROR_KEY, true);
            intent.putExtra(PLAYBACK_STATE_KEY, playbackState);

            sendBroadcast(intent);
        }
    }

    /**
     * Sends the on-play report without a handler, so nothing waits for the answer.
     */
    private void sendOnPlayRequest() {
        new OnPlayRequest().send();
    }

    /**
     * Waits for the server only when a preroll refresh is requested, the ads interval has passed
     * since the last waited request, and the player is not paused. mOnPlayHandler then picks
     * preroll or content. Otherwise the content plays at once and the request is still sent.
     * Example: with an interval of 60000 and 90000 since the last waited request, 90000 > 60000,
     * so it waits.
     */
    private void sendOnPlayRequest(boolean updatePreroll) {
        long now = System.currentTimeMillis();
        long adInterval = AdsManager.getAdTimeInterval();

        ModelRequest onPlayRequest = new OnPlayRequest();
        if (updatePreroll && (now - mLastPrerollRequestTime) > adInterval && !isPaused) {
            onPlayRequest.setHandler(mOnPlayHandler);
            mLastPrerollRequestTime = now;
            Log.d(TAG, "Send on play request. Waiting for server response");
        }
        else {
            play(contentStreamUrl);
            Log.d(TAG, "Send on play request without waiting for response");
        }

        onPlayRequest.send();
    }

    /**
     * Success with a non-empty preroll audio url plays the preroll, and onStateChanged later moves
     * to the content when it completes. An empty url or a failure plays the content directly.
     */
    private ModelRequest.ResponseHandler mOnPlayHandler = new ModelRequest.ResponseHandler() {
        @Override
        public void onSuccess(ModelRequest request, Model model) {
            preroll = (PrerollModel) model;
            prerollUrl = (preroll != null ? preroll.getAudioUrl() : null);
            if (!TextUtils.isEmpty(prerollUrl)) {
                play(prerollUrl);
            }
            else {
                Log.d(TAG, "Server response success, but preroll not found. Start playing the original stream");
                play(contentStreamUrl);
            }
        }

        @Override
        public void onFailure(ModelRequest request, Throwable e, String error) {
            Log.d(TAG, "Server response failure. Start playing the original stream");
            play(contentStreamUrl);
        }
    };

    /**
     * Tells a foreground UI that the current audio is a preroll.
     */
    private void sendPrerollBroadcast() {
        if (GcmRegisterUtils.checkAppInForeground(this)) {
            Intent intent = new Intent(MESSAGE_PLAYBACK_STATE_CHANGED);
            intent.putExtra(IS_PREROLL_KEY, true);

            Log.d("Preroll", "Notify Activity, that now playing preroll via sending broadcast");
            sendBroadcast(intent);
        }
    }

    /**
     * Two cases return true, and both need fewer than two attempts so far plus an earlier
     * successful start of the content. The first is a live stream on wifi, or on cellular when the
     * data store allows it. The second is the ExoPlayer flag set while the connection check fails.
     * Example: live on wifi with one attempt and hadAnySuccess gives true, while two attempts give
     * false in both cases.
     */
    private boolean shouldAutoReconnect() {
        boolean attemptsExceeded = autoReconnectAttemptCount >= MAXIMUM_RECONNECT_ATTEMPTS;

        if (isContinuous && !attemptsExceeded && hadAnySuccess) {
            // Don't auto-reconnect on mobile unless explicitly configured
            if (!Utils.areWeWifi() && !PlaybackDataStore.getInstance().shouldAutoReconnectOverCellular()) {
                return false;
            } else {
                return true;
            }
        }

        if (!attemptsExceeded && hadAnySuccess && shouldUseExoPlayer && !checkInternetConnection() ) {
            return true;
        }
        return false;
    }

    /**
     * A null context falls back to the application context. A NullPointerException from showing
     * the toast is logged and ignored.
     */
    public static void showConnectionLostMessage(Context context) {
        String connectionLostMessage = LocaleUtils.getInstance().getString(R.string.connection_lost);
        if (context == null) {
            context = SollavoApplication.getAppContext();
        }
        try {
            Toast.makeText(context, connectionLostMessage, Toast.LENGTH_LONG).show();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once per second while shouldMonitoring is true. Each tick copies the connection state
     * into the wrapper's internet-lost flag, and on a Cast wrapper with a pending continue it
     * selects route 1 again. The non-ExoPlayer path shows the lost message once, replays
     * contentStreamUrl when the connection returns, and stops playback after 30 ticks without
     * internet.
     */
    private void startInternetMonitoring() {
        if (!shouldMonitoring) {
            Logger.logD("Stop Internet Monitoring because used Exoplayer - " + shouldUseExoPlayer + " or monitoring stopped - true");
            return;
        }
        // After this stop the method still finishes this tick, but the next tick returns at once
        // because shouldMonitoring is now false.
        if (!shouldUseExoPlayer && stopReconnectTimer >= MAXIMUM_RECONNECT_TIMER && doReconnect) {
            //do not auto-reconnect if it is not EXOPLAYER and Internet is not stable for last 30 seconds
            PlaybackServiceHelper.stop(this.getApplicationContext(), PlaybackDataStore.getInstance().isPlayedShowLive());
            Logger.logD("Stopped playing from InternetMonitoring");
            doReconnect = false;
            shouldMonitoring = false;
        }
        if (checkInternetConnection()) {
            if (!shouldUseExoPlayer) {
                if (doReconnect) {
                    if (contentStreamUrl != null) {
                        play(contentStreamUrl);
                        Logger.logD("Returned playing in InternetMonitoring. Internet turned on");
                        stopReconnectTimer = 0;
                    } else {
                        Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.player_error_general), Toast.LENGTH_LONG).show();
                    }
                    doReconnect = false;
                }
            }
            if (playerWrapper != null) {
                playerWrapper.setInternetLost(false);
            }
            // reconnect to the Cast route if playback should continue there
            if (getWrapperClass().equals(CastPlayerWrapper.class)) {
                if (needContinueToPlay) {
                    if (MediaRouter.getInstance(this).getRoutes().size() > 1) {
                        MediaRouter.getInstance(this).selectRoute(MediaRouter.getInstance(this).getRoutes().get(1));
                    }
                }
            }
        } else {
            if (!shouldUseExoPlayer) {
                //do not reconnect for first 30 seconds
                if (!doReconnect & stopReconnectTimer < MAXIMUM_RECONNECT_TIMER) {
                    doReconnect = true;
                    showConnectionLostMessage(this);
                }
                // Counts seconds offline even after doReconnect is set. This is what later reaches
                // the 30-tick limit.
                stopReconnectTimer++;
            }
            if (playerWrapper != null) {
                playerWrapper.setInternetLost(true);
            }
        }
        // The delayed runnable posts again to the main looper, so each tick runs on the main
        // thread.
        internetHandler.postDelayed(new Runnable() {
            public void run() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    startInternetMonitoring();
                });
            }
        }, 1000);
    }

    private void startVolumeMonitoring() {
        sampleVolume = true;
        // one sampling loop: a sample still pending from the last wrapper is dropped
        volumeHandler.removeCallbacksAndMessages(null);
        primaryVolumeUpdater();
    }

    private void unlockWifi() {
        if (wifiLock != null) {
            wifiLock.release();
        }
    }

    private void unregisterForNotifications() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * A live stream that stays paused for 30 s is stopped through PlaybackServiceHelper. Any other
     * state cancels a pending stop. A pending stop is kept when PAUSED is reported again. Example:
     * pause at 0 s and resume at 10 s cancels it, while staying paused stops at 30 s.
     */
    private void updateStopTimer(PlayerWrapper.State state) {
        if (state == PlayerWrapper.State.PAUSED && isContinuous) {
            if (scheduledStop == null || scheduledStop.isCancelled() || scheduledStop.isDone()) {
                Runnable stopIdle = new Runnable() {
                    @Override
                    public void run() {
                        Logger.logD("Stop timer fired");
                        PlaybackServiceHelper.stop(PlaybackService.this, false);
                        scheduledStop = null;
                    }
                };

                Logger.logD("Scheduling stop timer");
                scheduledStop = executor.schedule(stopIdle, 30, TimeUnit.SECONDS);
            }
        } else if (scheduledStop != null) {
            Logger.logD("Canceling stop timer");
            try {
                scheduledStop.cancel(false);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            scheduledStop = null;
        }
    }

    /**
     * Switches the current wrapper to a new url without the reset and prepare done in play: it
     * sets PREPARING, sends an on-play report and lets changePlayedUrl load the url. prerollUrl is
     * replaced even with null, which changes what isPlayingPreroll reports.
     */
    public void changePlayedParams(String contentUrl, String prerollUrl, boolean isLive) {
        // don't replace if url is empty
        if (contentUrl != null && contentUrl.length() > 0) {
            contentStreamUrl = contentUrl;
            currentStreamUrl = contentStreamUrl;
        }
        isContinuous = isLive;
        this.prerollUrl = prerollUrl;
        this.getPlayerWrapper().setState(PlayerWrapper.State.PREPARING);
        new OnPlayRequest().send();
        this.getPlayerWrapper().changePlayedUrl(contentUrl);
    }

    public boolean checkInternetConnection() {
        return ConnectionListener.getInstance().checkConnection();
    }

    /**
     * Returns -1 when there is no player or the player throws.
     */
    public int getBufferedPosition() {
        if (playerWrapper != null) {
            try {
                return playerWrapper.getBufferedPosition();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public boolean canSeek() {
        return (playerWrapper != null && playerWrapper.isSeekEnabled());
    }

    /**
     * Returns -1 when there is no player or the player throws. saveLatestPlayedStation treats a
     * duration of 0 or less as nothing played.
     */
    public int getDuration() {
        if (playerWrapper != null) {
            try {
                return playerWrapper.getDuration();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Returns -1 when there is no player or the player throws. The player answers on the main
     * thread only, so a call from another thread (ShowSwitcherAsync) is run there.
     */
    public int getPosition() {
        final PlayerWrapper player = playerWrapper;
        if (player != null) {
            try {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    FutureTask<Integer> position = new FutureTask<>(player::getPosition);
                    new Handler(Looper.getMainLooper()).post(position);
                    // get() blocks the calling thread until the main looper has run the task.
                    return position.get();
                }
                return player.getPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * The player's state as the broadcasts report it; INITIAL without a player.
     */
    public PlaybackState getPlaybackState() {
        return playerWrapper != null ? PlaybackState.convert(playerWrapper.getState()) : PlaybackState.INITIAL;
    }

    public boolean getIsPaused() {
        return isPaused;
    }

    @Override
    public String getPackageName() {
        return super.getPackageName();
    }

    /**
     * Only the four listed focus codes map to names. Any other value throws a RuntimeException.
     */
    public static String audioFocusChangeToString(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                return "AUDIOFOCUS_GAIN";
            case AudioManager.AUDIOFOCUS_LOSS:
                return "AUDIOFOCUS_LOSS";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                return "AUDIOFOCUS_LOSS_TRANSIENT";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                return "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
            default:
                throw new RuntimeException();
        }
    }

    public static PlaybackService getInstance() {
        return instance;
    }

    /**
     * Any failure, including client features that are not loaded yet, counts as not
     * on-demand-only.
     */
    private boolean isOnDemandOnly() {
        try {
            ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
            return clientFeatures.isOnDemandOnly();
        } catch (Exception e) {
            return false;
        }

    }

    public Class<? extends PlayerWrapper> getPlayerClass() {
        return getWrapperClass();
    }

    /*
        Get position of the stream that has been played earlier.
     */

    public int getStoredPosition() {
        int position = 0;
        if (isOnDemandOnly()) {
            PodcastOnlyModel lastPlayedShowForBG = PreferenceSettings.getInstance().getLastPlayedShow();
            if (lastPlayedShowForBG != null && lastPlayedShowForBG.getPlayedShow() != null) {
                if (TextUtils.equals(lastPlayedShowForBG.getPlayedShow().getStreamUrl(), currentStreamUrl) ||
                        TextUtils.isEmpty(currentStreamUrl)) {
                    position = lastPlayedShowForBG.getPlayedPosition();
                }
            }
        } else {
            // Not only on demand
            ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();
            if (showModel != null) {
                boolean isLiveShow = showModel.isLive() && showModel.isEndless();
                ShowsDownloadManager downloadManager = ShowsDownloadManager.getInstance(this);
                boolean isDownloadedFile = downloadManager.getStatus(showModel) == ShowsDownloadManager.STATUS_DOWNLOADED;
                if (!isLiveShow) {
                    if (!isDownloadedFile) {
                        // it is not downloaded, so pickup the remote link to store url
                        position = PreferenceSettings.getInstance().getShowPosition(showModel.getStreamUrl());
                    } else {
                        // it is downloaded - use the local link
                        String localUrl = downloadManager.getLocalURI(showModel);
                        position = PreferenceSettings.getInstance().getShowPosition(localUrl);
                    }
                }
            }
        } // end of not only on demand
        return position;
    }

    /**
     * Falls back to full gain, 1.0, when there is no player.
     */
    public float getVolume() {
        return (playerWrapper != null) ? playerWrapper.getVolume() : 1.0f;
    }

    public boolean isPlayerInitialized() {
        return playerWrapper != null;
    }

    public boolean isPlaying() {
        try {
            boolean returnValue = false;
            if (playerWrapper != null) {
                returnValue = playerWrapper.isPlaying();
            }

            return returnValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only when the last url handed to play equals the preroll url. Both null gives false. A
     * null prerollUrl with a content url also gives false.
     */
    public boolean isPlayingPreroll() {
        return !(prerollUrl == null && currentStreamUrl == null) && TextUtils.equals(prerollUrl, currentStreamUrl);
    }

    /**
     * Saves the current gain for unmute and applies the new one with shouldSet false. A sticky
     * mute makes onAudioFocusChange ignore focus changes until unmute clears it.
     */
    public void mute(boolean isSticky, float volume) {
        previousAudioVolume = getVolume();
        Logger.logD(LOG_TAG + "mute: prev=" + previousAudioVolume + " new=" + volume);
        setVolume(volume, false);
        isMuteSticky = isSticky;
        Logger.logD(LOG_TAG + "mute: " + (isMuteSticky ? "Sticky" : "Non-Sticky"));
    }

    /**
     * "Playing" here also covers buffering as seen by PlaybackServiceHelper. GAIN replays
     * currentStreamUrl only after a transient loss paused playback and no voice stop command was
     * given, and restores the gain saved before ducking. LOSS stops through the helper.
     * LOSS_TRANSIENT pauses and remembers it. CAN_DUCK lowers the gain to 0.001 with a non-sticky
     * mute.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Logger.logI(LOG_TAG
                + "BJ Audio Focus changed to [" + audioFocusChangeToString(focusChange) + "]");
        if (playerWrapper == null) {
            // We shouldn't have any focus if we haven't got a player
            abandonAudioFocus();

            Logger.logD(LOG_TAG + "BJ No point in observing audio focus change when there is no player wrapper");

            return;
        }
        if (isMuteSticky) {
            Logger.logD(LOG_TAG + "BJ Ignoring focus change, because AdMarvel audio is playing");

            return;
        }

        boolean isPlaying = playerWrapper.isPlaying() || PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying();
        Logger.logD("onAudioFocusChange: CAME FOCUS = " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:

                // resume playback
                if (isAudioFocusLost && !isPlaying) {
                    if (!SpeechToTextUtil.getInstance().isStopCommandCalled()) {
                        play(currentStreamUrl);
                    }
                    isAudioFocusLost = false;
                }

                SpeechToTextUtil.getInstance().clearStopCommand();
                if (audioDidDuck) {
                    setVolume(previousAudioVolume, true);
                    audioDidDuck = false;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback
                if (isPlaying && !isMuteSticky) {
                    // Cleared so that the stop reached through the helper also abandons focus and
                    // releases the player.
                    isAudioFocusLost = false;
                    PlaybackServiceHelper.stop(this, false);
                    Logger.logD("onAudioFocusChange: We lost the audio focus for an unbounded amount of time");
                } else {
                    Logger.logD("onAudioFocusChange: Player not playing or it's muted. No need to stop playing.");
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time
                if (isPlaying) {
                    // Set before pausing so that a stop during the loss keeps the player and a
                    // later GAIN resumes it.
                    isAudioFocusLost = true;
                    pause();
                    Logger.logD("onAudioFocusChange: Lost focus for a short time");
                } else {
                    isAudioFocusLost = false;
                    Logger.logD("onAudioFocusChange: Player not playing. Nothing to pause. No need to resume");
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing at an attenuated level
                if (isPlaying) {
                    mute(false, 0.001f);
                    audioDidDuck = true;
                    Logger.logD("onAudioFocusChange(): " + "We lost the TRANSIENT audio can duck");
                }
                break;
        }
    }

    /**
     * Sampling ends first and the focus flag is cleared so stop() fully releases the player and
     * focus. Then the Cast listener is removed, pending reconnect and idle stop tasks are dropped
     * with the executor, and the media session is destroyed.
     */
    @Override
    public void onDestroy() {
        Logger.logD("Playback service onDestroy. Call stop()");
        stopVolumeMonitoring();
        isAudioFocusLost = false;
        stop();
        if (castStateListener != null) {
            CastContext.getSharedInstance(this).removeCastStateListener(castStateListener);
            castStateListener = null;
        }
        executor.shutdownNow();
        if (mMediaSessionUtils != null) {
            mMediaSessionUtils.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Only media browser binds get a binder, and other binds get null. For a browser bind it
     * starts loading client features, the current show and the playing songs so browsing has data.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Playback service onBind has been called");

        mMediaSessionUtils.setAndroidAutoPlay(false);
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            if (SollavoDataStore.getInstance().getClientFeatures() == null) {
                SollavoDataStore.getInstance().getClientFeatures(true);
            }
            SollavoDataStore.getInstance().getCurrentShow();
            SollavoDataStore.getInstance().getPlayingSongs();
            return super.onBind(intent);
        }
        return null;
    }

    /**
     * The media session and its token are set up here, as MediaBrowserServiceCompat expects before
     * clients connect. Defaults treat content as live until a play intent says otherwise.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logD(LOG_TAG + "onCreate");

        // creating media session session
        mMediaSessionUtils = new MediaSessionUtils(this);
        // Started from the background, the session publishes a notification right away.
        if (!GcmRegisterUtils.checkAppInForeground(this)) {
            mMediaSessionUtils.publishFakeNotification();
        }
        Intent local_intent = new Intent(this, TabsBaseActivity.class);
        int flags;
        // FLAG_IMMUTABLE is added from Android M on. Earlier versions get only
        // FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pintent = PendingIntent.getActivity(getApplicationContext(), 99, local_intent, flags);
        // let return to this activity

        mMediaSessionUtils.setPendingIntent(pintent);
        mSessionExtras = new Bundle();
        // Reserves the car UI slots in the session extras before they are handed to the session.
        CarHelper.setSlotReservationFlags(mSessionExtras, true, true, true);
        mMediaSessionUtils.setParams(mSessionExtras);
        setSessionToken(mMediaSessionUtils.getMediaSessionToken());

        currentAudioStreamVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
        instance = this;
        wasConnectedToCast = false;
        CompatFroyo.createAudioFocus();
        // One thread, so reconnect and idle stop tasks never run at the same time.
        executor = Executors.newScheduledThreadPool(1);

        mPackageValidator = new PackageValidator(this);

        isContinuous = true;
        autoReconnectAttemptCount = 0;
        hadAnySuccess = false;
        isForcedStop = false;
        needContinueToPlay = false;
        chromecastSetup();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        Log.d(TAG, "OnGetRoot: clientPackageName=" + clientPackageName + "; clientUid=" + clientUid
                + " ; rootHints=" + rootHints);
        // To ensure you are not allowing any arbitrary app to browse your app's contents, you
        // need to check the origin:
        if (!mPackageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            // If the request comes from an untrusted package, return an empty browser root.
            // If you return null, then the media browser will not be able to connect and
            // no further calls will be made to other media browsing methods.
            Log.w(TAG, "OnGetRoot: IGNORING request from untrusted package " + clientPackageName);
            return new BrowserRoot(MEDIA_ID_EMPTY_ROOT, null);
        }
        // attach extras to return value to enable media browser to do search operation
        Bundle extras = new Bundle();
        extras.putBoolean(EXTRA_MEDIA_SEARCH_SUPPORTED, true);

        return new BrowserRoot(MEDIA_ID_ROOT, extras);
    }

    /**
     * The first load for any non-empty parent also publishes the last station's metadata in the
     * paused state. managedMetadata limits that to once.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaItem>> result) {
        Log.d(TAG,"OnLoadChildren: parentMediaId=" + parentId);

        if (MEDIA_ID_EMPTY_ROOT.equals(parentId)) {
            result.sendResult(new ArrayList<>());
            return;
        }
        fillMediaBrowserResult(result,parentId);
        if (!mMediaSessionUtils.managedMetadata) {
            playLastLoadedStation();
        }
    }

    /**
     * The result is detached and sent later from the AsyncTask, or at once when there are no
     * search results. Each search item's queue id is used as an index into the current station's
     * cached podcast posts. Those posts must already be loaded, and every item needs a title and an
     * icon uri.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void onSearch(@NonNull final String query, Bundle extras, @NonNull final Result<List<MediaItem>> result) {
        result.detach();
        final List<QueueItem> searchResults = mMediaSessionUtils.getSearchResult();
        if (searchResults != null && searchResults.size() > 0) {
            new AsyncTask<Void, Void, Boolean>() {
                private final List<MediaItem> mediaItems = new ArrayList<>();
                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    if (aBoolean) {
                        result.sendResult(mediaItems);
                    } else {
                        result.sendResult(null);
                    }
                    super.onPostExecute(aBoolean);
                }

                @Override
                protected Boolean doInBackground(Void... voids) {
                    String currentId = SollavoDataStore.getInstance().getCurrentStationId();
                    PostsModel postsModel = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null", currentId, false);
                    for (QueueItem item : searchResults) {
                        PostModel postModel = postsModel.getPosts().get((int) item.getQueueId());
                        Bundle extras = new Bundle();
                        extras.putString("mediaItemShow", postModel.getShow().getStreamUrl());
                        extras.putString("mediaItemStationParent", currentId);
                        extras.putString(EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT, "Search Results");
                        MediaItem result = generateBrowseableMediaItemByGenre(
                                item.getDescription().getTitle().toString(),
                                item.getDescription().getIconUri().toString(),
                                item.getDescription().getMediaId(),
                                true,
                                extras);
                        mediaItems.add(result);
                    }
                    return (mediaItems.size() > 0);
                }
            }.execute();
        } else {
            mMediaSessionUtils.onStateChanged(PlayerWrapper.State.ERROR);
            result.sendResult(null);
        }
    }

    /**
     * The action starts from the last saved action and is replaced by the intent's action whenever
     * an intent is present. A media button intent is decoded into a service action and saved as
     * the last action. Any NullPointerException in the handlers stops this start id. START_STICKY
     * lets the system restart the service with a null intent, which parseIntent handles.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand has been called");
        // Passes media button key events to the media session's callbacks as well.
        MediaButtonReceiver.handleIntent(mMediaSessionUtils.getMediaSession(), intent);
        AlarmWakeUpManager.getInstance().setContext(this);
        String action = ACTION_PLAY;
        String lastAction = PlaybackServiceHelper.getLastAction();
        try {
            // should start play from the last action. If the service is started for the first time, then use play
            if (lastAction != null) {
                action = lastAction;
            }
            if (intent != null) {
                action = intent.getAction();
            }
            isFromMediaButton = false;
            // let's validate the action coming from the pending intent
            boolean isMediaButtonAction = Intent.ACTION_MEDIA_BUTTON.equals(action);
            if (isMediaButtonAction) {
                action = parseMediaIntent(intent);
                PlaybackServiceHelper.setLastAction(action);
                // Only a decoded STOP counts as from the media button. stop() then forgets a
                // non-live played show.
                isFromMediaButton = TextUtils.equals(action, PlaybackService.ACTION_STOP);
            }
            Log.d(TAG,"onStartCommand action: " + action);

            // From Android O on, a started service must enter the foreground soon. A placeholder
            // notification is used when the action is empty, came from a media button, or the
            // session is not in the foreground yet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // we should start it in the foreground mode, need to do this for browser service
                if (TextUtils.isEmpty(action) || isMediaButtonAction || !mMediaSessionUtils.isServiceStartedForeground()) {
                    Logger.logD(TAG + ": Start placeholder notification");
                    Notification  notification = getNotification(SollavoDataStore.getInstance().getCurrentStationName());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // From Android Q on, the foreground type is declared as media playback.
                        // Both calls use the same notification id.
                        startForeground(18650, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                    } else {
                        startForeground(18650, notification);
                    }
                }
            }

            switch (action) {
                case ACTION_PLAY:
                case ACTION_PREPARE:
                    // Take content stream url from intent
                    parseIntent(intent);
                    Logger.logV(TAG + ": PLAY/PREPARE action. PlaybackService playedShow: " + PlaybackDataStore.getInstance().getPlayedShow());
                    isForcedStop = false;
                    lostConnectionHasBeenShowed = false;
                    // Check if we should play preroll
                    boolean playingPreroll = (prerollUrl != null);
                    if (playingPreroll) {
                        Log.d("Preroll", "Started playing preroll stream: " + prerollUrl);
                        play(prerollUrl);
                    } else {
                        Log.d("Preroll", "Preroll not found");
                        if (ACTION_PREPARE.equals(action)) {
                            play(contentStreamUrl, false);
                        } else {
                            play(contentStreamUrl);
                        }
                    }

                    stopReconnectTimer = 0;

                    // The on-play report here is fire-and-forget. The url choice above does not
                    // wait for it.
                    sendOnPlayRequest();


                    Logger.logD("onStartCommand with ACTION_PLAY doReconnect = " + doReconnect);
                    // Begins a fresh monitoring loop with the offline state cleared.
                    doReconnect = false;
                    shouldMonitoring = true;
                    startInternetMonitoring();

                    if (isMediaButtonAction) {
                        ServerLogHelper.getInstance(this).setManulClick(true);
                        ServerLogHelper.getInstance(this).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_PLAY, currentStreamUrl, "", isContinuous);
                    }

                    break;
                case ACTION_PAUSE:

                    pause();
                    Logger.logD("onStartCommand with ACTION_PAUSE");

                    // The monitoring loop ends on its next tick.
                    shouldMonitoring = false;
                    if (isMediaButtonAction) {
                        ServerLogHelper.getInstance(this).setManulClick(true);
                        ServerLogHelper.getInstance(this).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_PAUSE, currentStreamUrl, "", isContinuous);
                    }
                    break;
                case ACTION_RESUME:

                    isForcedStop = false;
                    // A paused preroll is played again. Otherwise sendOnPlayRequest(false) plays
                    // contentStreamUrl at once.
                    if (isPlayingPreroll()) {
                        play(prerollUrl);
                    } else {
                        sendOnPlayRequest(false);
                    }

                    Logger.logD("Start playing in onStartCommand with ACTION_RESUME");
                    doReconnect = false;
                    shouldMonitoring = true;
                    startInternetMonitoring();

                    if (isMediaButtonAction) {
                        ServerLogHelper.getInstance(this).setManulClick(true);
                        ServerLogHelper.getInstance(this).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_RESUME, currentStreamUrl, "", isContinuous);
                    }
                    break;
                case ACTION_STOP:

                    // These extras decide how the stop is reported: as a station switch to the
                    // media session, and as buffering to the UI.
                    isStationSwitching = intent.getBooleanExtra("isStationSwitch", false);
                    keepBuffering = intent.getBooleanExtra("keepBuffering", false);
                    // Clearing the lost-focus flag makes stop() abandon focus and release the
                    // player even after a transient focus loss.
                    if (intent.getBooleanExtra("forceFocusAbandon", false)) {
                        Logger.logD("Need to abandon audio focus on stopping the player");
                        isAudioFocusLost = false;
                    } else {
                        Logger.logD("Do not need to abandon audio focus on stop action");
                    }

                    Logger.logD("Came action = ACTION_STOP");
                    stop();

                    if (isMediaButtonAction) {
                        ServerLogHelper.getInstance(this).setManulClick(true);
                        ServerLogHelper.getInstance(this).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_STOP, currentStreamUrl, "", isContinuous);
                    }
                    break;

                case ACTION_VOLUME_SET:
                    float gain = intent.getFloatExtra(VOLUME_KEY, -1f);
                    // A missing extra gives -1. That and any gain of 0 or less are ignored.
                    if (gain > 0) {
                        setVolume(gain, true);
                    }
                    break;
                case ACTION_MUTE:
                    // Sticky, so focus changes leave the volume alone until unmute.
                    mute(true, 0.001f);
                    break;
                case ACTION_UNMUTE:
                    unmute();
                    break;
                case ACTION_SKIP_TO_NEXT:
                    skipTo(ACTION_SKIP_TO_NEXT, PlayerWrapper.State.PLAYBACK_COMPLETE);
                    break;
                case ACTION_SKIP_TO_PREVIOUS:
                    skipTo(ACTION_SKIP_TO_PREVIOUS, PlayerWrapper.State.PLAYBACK_COMPLETE);
                    break;
                case PlaybackService.ACTION_SLEEPTIMER_START:
                    // A missing extra starts the sleep timer with 0.
                    long timer = intent.getLongExtra("sleepTimerTime",0);
                    SleepTimerManager.getInstance().start(timer);
                    break;
                case PlaybackService.ACTION__SLEEPTIMER_STOP:
                    SleepTimerManager.getInstance().stop();
                    break;
                case ACTION_DISMISS:
                    AlarmWakeUpManager.getInstance().stopAlarm();
                    // Opens the splash screen as a new task, and only the full radio app also
                    // selects the alarm station.
                    Intent dialogIntent = new Intent(this, SplashActivity.class);
                    dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
                        dialogIntent.putExtra(SplashActivity.STATION_TO_LOAD, AlarmSettingsActivity.ALARM_STATION);
                    }
                    startActivity(dialogIntent);
                    break;
                case ACTION_SNOOZE:
                    AlarmWakeUpManager.getInstance().stopAlarm();
                    AlarmWakeUpManager.getInstance().snoozeAlarm(false);
                    break;
                default:
                    break;
            }
        } catch (NullPointerException ex) {
            Logger.logE("PlaybackService: onStartCommand - null pointer exception");
            ex.printStackTrace();
            stopSelf(startId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (mMediaSessionUtils != null) {
                    mMediaSessionUtils.onStop(true);
                }
            }
        }
        return START_STICKY;
    }


    @Override
    public void onStateChanged(PlayerWrapper player, PlayerWrapper.State state, String err) {
        Logger.logD("onStateChanged: PlaybackService.onStateChanged() Came state is: " + state);
        logPlayerState(state);

        // A recoverable error shows the error once per play command and re-enters as PREPARING,
        // which does the usual locking and broadcasting in a nested call, then retries. With
        // Triton support the retry is immediate and counted here. Otherwise attemptReconnect
        // schedules it.
        if (state == PlayerWrapper.State.ERROR && shouldAutoReconnect()) {
            // We've been configured to auto-reconnect, so handle the error here
            if (!lostConnectionHasBeenShowed && shouldSendBroadcast()) {
                sendErrorMessageBroadcast(state);
                lostConnectionHasBeenShowed = true;
            }
            onStateChanged(player, PlayerWrapper.State.PREPARING, null);

            boolean tritonSupported = false;
            ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
            if (clientFeatures != null && clientFeatures.isTritonSupported()) {
                tritonSupported = true;
            }
            if (tritonSupported) {
                TritonRequestHelper.getInstance().notifyStreamFailed();
                autoReconnectAttemptCount++;
                play(currentStreamUrl);
            } else {
                attemptReconnect();
            }
            return;
        }
        // A redirect is reported as an error broadcast. The show is saved as finished at the
        // current position and the session is ended. Wifi, the stop timer and the media session
        // are not touched on this path.
        if (state == PlayerWrapper.State.REDIRECT) {
            handlePlayedShow();
            PlaybackState playbackState = PlaybackState.convert(state);
            Intent intent = new Intent();
            intent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
            intent.putExtra(PLAYBACK_ERROR_KEY, true);
            intent.putExtra(PLAYBACK_STATE_KEY, playbackState);

            if (shouldSendBroadcast()) {
                sendBroadcast(intent);
            }

            setLatestPlayedShow(getPosition(), PlaybackDataStore.getInstance().getPlayedShow(), System.currentTimeMillis(), true);
            new OnEndRequest(err, false).send();
            AnalyticsHelper.stopClick();
            return;
        }
        // Terminal or idle states release the wifi lock. Any other state acquires it.
        if (EnumSet.of(PlayerWrapper.State.ERROR, PlayerWrapper.State.IDLE, PlayerWrapper.State.PLAYBACK_COMPLETE, PlayerWrapper.State.STOPPED, PlayerWrapper.State.PAUSED).contains(state)) {
            // During a preroll, completion or failure hands over to the content: wifi is released,
            // the UI is set to preparing, and the content play is posted to run after this
            // callback returns. PAUSED, STOPPED and IDLE during a preroll change nothing here.
            if (isPlayingPreroll()) {
                // we should check again if we are playing preroll now

                if (state == PlayerWrapper.State.PLAYBACK_COMPLETE || state == PlayerWrapper.State.ERROR) {
                    unlockWifi();
                    // will wait when live content will start to play
                    onStateChanged(player, PlayerWrapper.State.PREPARING, null); // this should prepare UI of players
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.logD("PlaybackService: onStateChanged. Handler body = play(contentStreamUrl); ");
                            play(contentStreamUrl);
                        }
                    });
                }
            } else {
                Logger.logD("PlaybackService: onStateChanged. Not playing PREROLL ");
                unlockWifi();
                // ERROR, STOPPED and PAUSED end the listening report, flagged as an error only for
                // ERROR. They also end the position loop. Analytics stop except on pause.
                if (EnumSet.of(PlayerWrapper.State.ERROR, PlayerWrapper.State.STOPPED, PlayerWrapper.State.PAUSED).contains(state)) {
                    shouldListen = false;
                    new OnEndRequest(err, state == PlayerWrapper.State.ERROR).send();
                    if (state != PlayerWrapper.State.PAUSED) {
                        AnalyticsHelper.stopClick();
                    }
                }
            }
        } else {
            lockWifi();
        }

        // A successful start sends track data, resets the retry count and restarts the position
        // loop.
        if (EnumSet.of(PlayerWrapper.State.PREPARED, PlayerWrapper.State.STARTED).contains(state)) {
            handlePlayedShow();
            // Reset the reconnection count
            autoReconnectAttemptCount = 0;
            playedPositionListener();

            // check if preroll is playing
            boolean isPrerollPlaying = isPlayingPreroll();

            if (!isPrerollPlaying) {

                // Restores the saved position only on a non-Cast player that is behind it.
                // Example: stored 90000 with the player at 0 seeks to 90000, and a stored 0 does
                // nothing.
                if (!getPlayerClass().equals(CastPlayerWrapper.class)) {
                    int storedPosition = getStoredPosition();
                    if (getPosition() < storedPosition) {
                        if (storedPosition > 0) {
                            setPosition(storedPosition);
                        }
                    }
                }
            }

            // Stop any pending reconnection attempts because we're playing
            cancelPendingReconnections();

            // Only the content url counts as success. A preroll start doesn't enable auto
            // reconnect.
            if (currentStreamUrl != null && currentStreamUrl.equals(contentStreamUrl)) {
                hadAnySuccess = true;
            }
            if (isPrerollPlaying) {
                sendPrerollBroadcast();
            }
            shouldReload = true;
        }
        // The stop timer sees the real state, before keepBuffering rewrites it below.
        updateStopTimer(state);

        // Turns one STOPPED into PREPARING for the broadcast and the media session, so the UI
        // keeps showing loading.
        if (keepBuffering && state == PlayerWrapper.State.STOPPED) {
            Logger.logD("PlaybackService: State STOPPED came, but keep buffering");
            state = PlayerWrapper.State.PREPARING;
            keepBuffering = false;
        }

        PlaybackState playbackState = PlaybackState.convert(state);
        Intent intent = new Intent();
        intent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
        intent.putExtra(PLAYBACK_STATE_KEY, playbackState);
        intent.putExtra(PLAYBACK_ERROR_KEY, false);
        intent.putExtra(PLAYBACK_STATE_EXTRA_KEY, err);
        Logger.logD("PlaybackService: onStateChanged() Will send broadcast with state: " + state);

        if (shouldSendBroadcast()) {
            sendBroadcast(intent);
        }

        // A finished content stream either restarts or moves to the next show. The media session
        // is not told about PLAYBACK_COMPLETE here. The switcher reports states through
        // onMediaSessionStateChanges.
        if (state == PlayerWrapper.State.PLAYBACK_COMPLETE && !isPlayingPreroll()) {
            ShowModel playedShow = null;
            playedShow = PlaybackDataStore.getInstance().getPlayedShow();
            if (playedShow == null) {
                Logger.logD("PlaybackService: onStateChanged() PLAYBACK_COMPLETE. Played show is null. Try to get played show from player");
                if (getPlayerWrapper() != null) {
                    playedShow = getPlayerWrapper().getPlayedShow();
                }
            }
            // A finished live stream is restarted instead of switching to another show
            if (playedShow == null || (playedShow.isEndless() && playedShow.isLive())) {
                Log.d(TAG, "onPlayerStateChanged(). The stream is live(not preroll), but it was finished. Something wrong with LIVE. Restart player");
                // When the played show's url differs from the current content url, the show's own
                // urls are loaded as a live stream. Otherwise the same content url is loaded
                // again.
                if (playedShow != null && !TextUtils.equals(playedShow.getStreamUrl(), contentStreamUrl)) {
                    changePlayedParams(playedShow.getStreamUrl(), playedShow.getPrerollUrl(), true);
                } else {
                    // need to reinit player mechanism and restart it
                    getPlayerWrapper().setState(PlayerWrapper.State.PREPARING);
                    getPlayerWrapper().changePlayedUrl(contentStreamUrl);
                }
            } else {
                // we play othe types of streaming
                skipTo(PlaybackService.ACTION_SKIP_TO_NEXT, state);
            }
        } else {
            mMediaSessionUtils.onStateChanged(state);
        }
    }

    @Override
    public void onModelFetched(String requestUri, Object object) {

    }

    @Override
    public void onModelFetchFailed(String requestUri, Throwable throwable) {

    }

    /**
     * Removing the app's task stops playback through the helper.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.logD(TAG + ": onTaskRemoved");
        super.onTaskRemoved(rootIntent);
        PlaybackServiceHelper.stop(PlaybackService.this, true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logD("PlaybackService onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Does nothing unless the player reports playing. The position is saved before isPaused is
     * set, and the position loop stops.
     */
    public void pause() {
        Log.d(TAG, "pause called");
        if (!isPlaying()) {
            Logger.logD("PLayer is not playing. Do nothing");
            return;
        }

        unlockWifi();
        getPlayerWrapper().pause();
        shouldListen = false;
        saveLatestPlayedStation();
        isPaused = true;

        mMediaSessionUtils.onPause();
    }

    public void play(String url) {
        play(url, true);
    }

    /**
     * Sequence: a forced stop blocks everything, then audio focus is requested and must not fail,
     * and delayed focus prepares without starting. A null url returns after focus was taken. The
     * wrapper is fetched, which may swap it for Cast, and then the stream is either restarted or
     * resumed. Any exception becomes an ERROR state, which may auto-reconnect.
     */
    public void play(String url, boolean withStart) {
        try {
            if (isForcedStop) {
                Logger.logD("Exit from play, because still forced stop - true");
                return;
            }

            int audioFocusStatus = requestAudioFocus();
            if (audioFocusStatus == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                Logger.logD("PlaybackService.play() - Audio focus not granted. Cannot start playing.");
                return;
            } else if (audioFocusStatus == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                Logger.logD("PlaybackService.play() - Audio focus temporary busy. Should prepare player but not start playing");
                withStart = false;
            }

            isAudioFocusLost = false;
            if (url == null) {
                return;
            }

            // Read before currentStreamUrl is overwritten, because isPlayingPreroll compares the
            // two.
            boolean isCurrentlyPlayingPreroll = isPlayingPreroll();
            currentStreamUrl = url;

            PlayerWrapper internalPlayer = getPlayerWrapper();
            if (internalPlayer == null) {
                return;
            }

            // Restart the stream unless the same paused source can simply be resumed
            if (isContinuous && !isCurrentlyPlayingPreroll || !url.equals(internalPlayer.getDataSource())
                    || internalPlayer.getState() != PlayerWrapper.State.PAUSED) {
                // For a live stream with a Triton mount, the Triton url replaces the requested
                // one. When Triton has no url yet, a new request is made and the original url
                // plays this time.
                if (isContinuous) {
                    boolean tritonSupported = false;
                    ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
                    // Triton serves only the current station's mount; a station without one plays its own url
                    StationInfo station = SollavoDataStore.getInstance().getCurrentStationInfo();
                    if (clientFeatures != null && clientFeatures.isTritonSupported()
                            && station != null && !TextUtils.isEmpty(station.getTritonMount())) {
                        tritonSupported = true;
                    }
                    if (tritonSupported) {
                        String onlineTritonURL = TritonRequestHelper.getInstance().getStream();
                        Logger.logD("Triton stream is: " + onlineTritonURL);
                        if (!TextUtils.isEmpty(onlineTritonURL) ) {
                            url = onlineTritonURL;
                        } else {
                            TritonRequestHelper.getInstance().repeatRequest();
                        }
                    } else {
                        Logger.logD(TAG + "Triton is not supported. Skip it.");
                    }
                }
                Logger.logD("player will be restarted in PlaybackService.play()." +
                        " Is it forced = " + isForcedStop);
                internalPlayer.reset();
                internalPlayer.setDataSource(url);
                internalPlayer.prepareAsync(withStart);
            } else {
                Logger.logD("player will be start.");
                internalPlayer.start();
            }
            // Only on-demand content keeps the position loop, which onStateChanged starts on
            // PREPARED or STARTED.
            if (!isContinuous) {
                shouldListen = true;
                Log.d(TAG, "Start position listener");
            } else {
                shouldListen = false;
            }

            Log.d(TAG, "Play called for [" + internalPlayer + "]");

            Log.d(TAG, "Original connection is " + ConnectionListener.getInstance().getNetworkType(getApplicationContext()));

            isPaused = false;

            mMediaSessionUtils.onPlay();

            // The receiver is registered once, until stop unregisters it.
            registerForNotifications();

        } catch (Exception e) {
            e.printStackTrace();
            onStateChanged(playerWrapper, PlayerWrapper.State.ERROR, null);
        }
    }

    /**
     * Records the show for on-demand-only apps with position 0 and not finished.
     */
    public void refreshOnDemandOnlyShow(ShowModel model) {
        if (isOnDemandOnly()) {
            try {
                PodcastOnlyModel podcastOnlyModel = new PodcastOnlyModel(0, model, System.currentTimeMillis(), false);
                PreferenceSettings.getInstance().saveShow(podcastOnlyModel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the position the wrapper returns after the jump, not the current one.
     */
    public void rewindsPlayback(float timeSec) {
        if (playerWrapper != null) {
            int newPosition = playerWrapper.rewinds(timeSec);
            saveLatestPlayedStation(newPosition);
        }
    }

    public void saveLatestPlayedStation() {
        saveLatestPlayedStation(getPosition());
    }

    /**
     * The given time is kept only when the saved record is for the same stream url. A different
     * show starts at 0. A null model does nothing.
     */
    public void setLatestPlayedShow(int time, ShowModel model, long timestamp, boolean isFinished) {
        if (model == null) {
            return;
        }

        try {
            PodcastOnlyModel lastPlayedShowForBG = PreferenceSettings.getInstance().getLastPlayedShow();
            PodcastOnlyModel podcastOnlyModel = null;
            if (lastPlayedShowForBG != null && lastPlayedShowForBG.getPlayedShow() != null) {
                if (TextUtils.equals(lastPlayedShowForBG.getPlayedShow().getStreamUrl(), model.getStreamUrl())) {
                    podcastOnlyModel = new PodcastOnlyModel(time, model, timestamp, isFinished);
                } else {
                    podcastOnlyModel = new PodcastOnlyModel(0, model, timestamp, isFinished);
                }
            } else {
                podcastOnlyModel = new PodcastOnlyModel(0, model, timestamp, isFinished);
            }
            PreferenceSettings.getInstance().saveShow(podcastOnlyModel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a player, the stored speed position is set to 3 instead.
     */
    public void setPlayerSpeed(float newSpeed, float pitch) {
        if (playerWrapper != null) {
            playerWrapper.setPlayingSpeed(newSpeed, pitch);
        } else {
            Log.d(TAG, "Cannot handle fastforwarding because player in ull");
            PreferenceSettings.getInstance().setSpeedPosition(3);
        }
    }

    /**
     * Off the main thread it posts itself to the main looper. Without a player nothing happens.
     */
    public void setPosition(final int msec) {
        if (playerWrapper != null) {
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                new Handler(Looper.getMainLooper()).post(() -> setPosition(msec));
            } else {
                // kept, so that a reload's restore of the stored position doesn't undo the seek
                saveLatestPlayedStation(msec);
                playerWrapper.setPosition(msec);
            }
        }
    }

    public static void setShouldReload(boolean should) {
        shouldReload = should;
    }

    /**
     * Broadcasts go out only while the app is in the foreground.
     */
    private boolean shouldSendBroadcast() {
        return GcmRegisterUtils.checkAppInForeground(this);
    }

    public boolean getShouldStopFlag() {
        return !shouldAutoReconnect();

    }

    public void setAudioFocusLost(boolean audioFocusLost) {
        isAudioFocusLost = audioFocusLost;
    }

    /**
     * While set, play returns at once and stop uses the wrapper's forcedStop.
     */
    public void setForcedStop(boolean forcedStop) {
        isForcedStop = forcedStop;
    }

    public void setVolume(float volume, boolean shouldSet) {
        if (playerWrapper != null) {
            playerWrapper.setVolume(volume, shouldSet);
        }
    }

    /**
     * Runs ShowSwitcherAsync, which asks this service for the position and source through the
     * listener. A new show saves the old position, becomes the played show and is loaded as
     * non-live through changePlayedParams. No show stops playback through the helper.
     */
    public void skipTo(String direction, PlayerWrapper.State stateOfPlayer) {

        // Weak reference to this service for the show switcher callback
        WeakReference<PlaybackService> serviceW = new WeakReference<>(this);

        // Start the show switcher AsyncTask with the desired direction
        ShowSwitcherAsync async = new ShowSwitcherAsync(RegistrationManager.getInstance(this),
                direction, stateOfPlayer, new ShowSwitcherAsync.OnShowChangedListener() {
            @Override
            public void onPositionSet(int msec) {
                // called on the switcher's thread: setPosition saves the position and reaches the
                // player on its own (main) thread
                setPosition(msec);
            }

            @Override
            public void onShowChanged(ShowModel newShow) {
                if (newShow != null) { // case: newShow != null and we should play the next one.
                    saveLatestPlayedStation();
                    PlaybackDataStore.getInstance().setPlayedShow(newShow);
                    refreshOnDemandOnlyShow(newShow);
                    changePlayedParams(newShow.getStreamUrl(), newShow.getPrerollUrl(), false);
                } else {
                    PlaybackServiceHelper.stop(serviceW.get(),false); // case: no show to switch to
                }
            }

            @Override
            public int onGetPosition() {
                return PlaybackService.this.getPosition();
            }

            @Override
            public String onGetSources() {
                return source;
            }

            @Override
            public void onMediaSessionStateChanges(PlayerWrapper.State state) {
                PlaybackService.this.mMediaSessionUtils.onStateChanged(state);
            }
        });
        async.execute();
    }

    /**
     * From Android O on, the low-importance silent channel is created on every call, which is
     * harmless because creating an existing channel id again doesn't add a second one. The logo
     * resource must be a BitmapDrawable for the cast below.
     */
    private Notification getNotification(String title) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("sollavo_hack_notification",
                    getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            if (getNotificationManager() != null) {
                getNotificationManager().createNotificationChannel(channel);
            }

        }
        BitmapDrawable largeDrawable =
                ((BitmapDrawable) ContextCompat
.getDrawable(this, R.drawable.logo_station));
        Bitmap bitmap = largeDrawable.getBitmap();

        return new NotificationCompat.Builder(this, "sollavo_hack_notification").setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setContentTitle(title).setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(bitmap)
                .setSound(null)
                .setSilent(true)
                .setColor(ContextCompat.getColor(this, R.color.accentDark))
                .setWhen(0).build();
    }

    private NotificationManager getNotificationManager() {
        if (nManager == null) {
            nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return nManager;
    }

    /**
     * Live or forcibly stopped playback is never stored. A position counts only with time >= 0 and
     * duration > 0, and less than 1000 ms left marks the show finished. Example: duration 1800000
     * and time 1799500 leave 500 < 1000, so the position is removed and the finished flag set.
     */
    public void saveLatestPlayedStation(int time) {
        if (isForcedStop || isContinuous) {
            // do not store because is Live
            Logger.logD(TAG + ": Cannot store position. Force closed: " + isForcedStop + " or is Live: " + isContinuous);
            return;
        }

        int duration = getDuration();
        boolean positionValid = (time >= 0 && duration > 0);
        boolean finished = false;
        if (positionValid) {
            finished = (duration - time) < 1000;
        } else {
            Logger.logD(TAG + ": Cannot store position. Nothing was played");
            return;
        }

        if (isOnDemandOnly()) {
            // Refresh show for the latest played store
            if (shouldReload) {
                // In on-demand-only mode one record holds the latest show. shouldReload gates it.
                setLatestPlayedShow(time, PlaybackDataStore.getInstance().getPlayedShow(),
                        System.currentTimeMillis(), finished);
            }
        } else if (!TextUtils.isEmpty(currentStreamUrl)) {
            if (!finished) {
                Logger.logD(TAG + ": Show is not finished. Store the last played position. ");
                ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();
                ShowModel playedShowFromPlayer = getPlayerWrapper().getPlayedShow();
                // When a local copy exists, the position is stored under both the played url and
                // the other url, so either one finds it later.
                if (playedShowFromPlayer != null) {
                    // case 1 - show is downloaded
                    String storedUrl = ShowsDownloadManager.getInstance(PlaybackService.this).getLocalURI(playedShowFromPlayer);
                    if (!TextUtils.isEmpty(storedUrl)) {
                        if (!TextUtils.equals(storedUrl, currentStreamUrl)) {
                            // For example we are using remote content, but by some reason we were switched to the downloaded file
                            PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, time, duration);
                            PreferenceSettings.getInstance().saveShowPosition(storedUrl, time, duration);
                        } else {
                            // check if equals. If not - it means that we simply can launch the downloaded file instead of remote
                            if (!TextUtils.equals(currentStreamUrl, playedShowFromPlayer.getStreamUrl())) {
                                PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, time, duration);
                                PreferenceSettings.getInstance().saveShowPosition(playedShowFromPlayer.getStreamUrl(), time, duration);
                            }
                        }
                    } else { // case 2 - show is not downloaded
                        // For a local stream that isn't a known download, the show's remote url is
                        // the key.
                        if (isLocalFileStream(currentStreamUrl)) {
                            PreferenceSettings.getInstance().saveShowPosition(playedShowFromPlayer.getStreamUrl(), time, duration);
                        } else {
                            PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, time, duration);
                        }
                    }
                } else {
                    PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, time, duration);
                }
            } else {
                PreferenceSettings.getInstance().removeShowPosition(currentStreamUrl);
                // Store that show was finished already
                Log.d(TAG, "Remove show position because show is finished. Set show finished flag");
                PreferenceSettings.getInstance().setShowFinished(currentStreamUrl, true);
            }
        }
    }

    /**
     * Checks every five seconds after a five-second delay. Once the app is in the background, the
     * timer is cancelled and, if nothing is playing or buffering, a connected Cast session is
     * ended on the main thread.
     */
    void startAppVisibilityTimer() {
        appVisibilityTimer = new Timer();
        appVisibilityTimer.schedule(new TimerTask() {
            public void run() {
                if (SollavoApplication.isAppBackground()) {
                    appVisibilityTimer.purge();
                    appVisibilityTimer.cancel();
                    Logger.logD(TAG + ": AppVisibilityTimer AppEnteredBackground");
                    new Handler(Looper.getMainLooper()).post(() -> {
                        boolean isPlayingOrBuffering = isPlaying() || PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying();

                        if (!isPlayingOrBuffering) {
                            if (sessionManager != null && !GcmRegisterUtils.checkAppInForeground(PlaybackService.this)) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (sessionManager != null && sessionManager.getCurrentCastSession() != null && sessionManager.getCurrentCastSession().isConnected()) {
                                        sessionManager.endCurrentSession(true);
                                        Logger.logD(TAG + ": CastContext.AppVisibilityListener(). App not playing and sessionManager is not null and connected to Chromecast. End current session");
                                    }
                                });
                            }
                        }

                    });
                } else {
                    Logger.logD("APPLICATION IS IN THE FOREGROUND");
                }
            }

        }, 5000, 5000);
    }

    /**
     * The position is saved before the player stops, so it still reads the player's real position.
     * With isAudioFocusLost set, the player and focus are kept so a focus gain can resume.
     * Exceptions are logged, and the media session is always told.
     */
    public void stop() {
        Log.d(TAG,"stop called");
        try {
            PreferenceSettings.getInstance().clearSpeeedPosition();

            shouldListen = false;
            saveLatestPlayedStation();
            isPaused = false;
            unlockWifi();

            Logger.logD("player will be stopped");
            shouldMonitoring = false;
            if (!isForcedStop) {
                // regular stop
                getPlayerWrapper().stop();
                Logger.logD("Simple regular stop.");
            } else {
                // forced external block
                getPlayerWrapper().forcedStop();
                Logger.logD("Forced stop.");
            }
            if (!isAudioFocusLost) {
                Logger.logD("Abandon audio focus...");
                abandonAudioFocus();
                releasePlayerWrapper();
            } else {
                Logger.logD("Audio Session was not cleared");
            }

            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();
                boolean shouldCloseAppIntent = showModel.isLive() && showModel.isEndless();
                // A non-live show stopped from the media button's STOP is forgotten.
                if (!shouldCloseAppIntent) {
                    if (isFromMediaButton) {
                        PlaybackDataStore.getInstance().setPlayedShow(null);
                    }
                }
            }

            // A connected Cast session is ended only when the app is not in the foreground.
            if (!GcmRegisterUtils.checkAppInForeground(this)) {
                // app is not in foreground: release the Cast session if it exists
                if (sessionManager != null) {
                    if (sessionManager.getCurrentCastSession() != null && sessionManager.getCurrentCastSession().isConnected()) {
                        sessionManager.endCurrentSession(true);
                    }
                }
            }

            unregisterForNotifications();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error occurred in PlaybackService.onStop.", e);
        }
        // Outside the try, so the media session is told even after an exception.
        mMediaSessionUtils.onStop(isStationSwitching);
    }

    /**
     * Restores the gain saved by the last mute and clears the sticky flag.
     */
    public void unmute() {
        Logger.logD(LOG_TAG + "unmute: prev=" + previousAudioVolume);
        setVolume(previousAudioVolume, false);
        isMuteSticky = false;
    }

    /**
     * Lazily creates the wrapper that getWrapperClass asks for. A wrapper of the wrong class is
     * stopped, released and replaced. With destroy true nothing new is created. A new wrapper
     * starts volume sampling, and the listener is set again on every call.
     */
    private PlayerWrapper getPlayerWrapper(boolean destroy) {
        boolean playerShouldBeChanged = false;
        if (playerWrapper != null) {
            if (!getWrapperClass().equals(playerWrapper.getClass())) {
                playerShouldBeChanged = true;
            }
        }
        if (playerShouldBeChanged) {
            Log.d(TAG, "Player should be changed. Old player is " + playerWrapper.getClass());
            try {
                playerWrapper.stop();
                playerWrapper.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            playerWrapper = null;
        }
        if (playerWrapper == null && !destroy) {
            if (getWrapperClass() == CastPlayerWrapper.class) {
                if (!(playerWrapper instanceof CastPlayerWrapper) && isPlaying()) {
                    stop();
                    PlaybackServiceHelper.setLastAction(ACTION_STOP);
                }
                // Play to chromecast

                playerWrapper = new CastPlayerWrapper(this, sessionManager);
                Log.d(TAG, "Will be used Cast player.");
            } else {
                Log.d(TAG, "Create new instance of Exoplayer");
                playerWrapper = new ExoPlayerWrapper(this);
            }
            startVolumeMonitoring();
        }
        if (playerWrapper != null) {
            playerWrapper.setStateListener(this);
        }
        return playerWrapper;
    }

    private void stopVolumeMonitoring() {
        sampleVolume = false;
    }

    /**
     * Maps the wrapper's states to what broadcasts report. States not listed, such as PREPARED,
     * IDLE or PLAYBACK_COMPLETE, are reported as PAUSED.
     */
    public enum PlaybackState {
        INITIAL, LOADING, PLAYING, PAUSED, ERROR, REDIRECT;

        public static PlaybackState convert(PlayerWrapper.State state) {
            switch (state) {
                case PREPARING:
                    return LOADING;
                case STARTED:
                    return PLAYING;
                case STOPPED:
                    return INITIAL;
                case ERROR:
                    return ERROR;
                case REDIRECT:
                    return REDIRECT;
                default:
                    return PAUSED;
            }
        }
    }
}
