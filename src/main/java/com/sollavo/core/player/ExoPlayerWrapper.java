/*
 * Wraps an ExoPlayer behind the PlayerWrapper state machine: it builds the player, an OkHttp-based
 * HTTP stack and a media source from the stream URL, and turns player callbacks into State
 * transitions. prepareAsync builds everything for the current URL, changePlayedUrl reuses the
 * existing player for a new URL, and release and reset tear it down. A watchdog Runnable posted on
 * handler once per second counts buffering and error time. After a long stall it restarts the
 * player once, and for live shows it stops the playback service after a second stall or a
 * sustained error. The flags isError, internetLost and isPaused, and the tick counters, are
 * written by the callbacks and setters and read by the watchdog. Buffer sizes come from static
 * fields that the constructor may override from client features.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnovik.GarnoVik;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.utils.ServerLogHelper;
import com.bralevio.v2.rc.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.ConnectionSpec;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.TlsVersion;

/**
 * The state logic lives in onPlaybackStateChanged, onPlayWhenReadyChanged, onPlayerError and
 * onLoadError. Most other callbacks from the implemented interfaces only log or forward to the
 * interface default.
 */
public class ExoPlayerWrapper extends PlayerWrapper implements Player.Listener,
        TrackSelector.InvalidationListener,
        CacheDataSource.EventListener,
        MediaSourceEventListener,
        AudioRendererEventListener,
        AnalyticsListener {

    private static final String TAG = "ExoPlayerWrapper";
    public static final String PLAYBACK_ACTION = "playbackAction";

    /**
     * Period of the buffering watchdog in milliseconds. Every counter in bufferingListener counts
     * these ticks rather than real seconds, so changing this value rescales all of its timeouts.
     */
    private static final int TIME_INTERVAL = 1000;
    /**
     * Tick threshold shared by the buffering restart and the live-show error stop. With
     * TIME_INTERVAL at 1000 ms, 60 ticks is about 60 seconds of uninterrupted buffering or error.
     */
    private static final int MIN_BUFFERING_TIME = 60;

    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter.Builder(null).build();
    /**
     * These buffer settings are static and mutable, so constructor overrides persist for every
     * later instance, and prepareAsync reads whatever values are current when it builds the load
     * control. This one is the size in bytes of each DefaultAllocator allocation: 64 * 1024 =
     * 65536.
     */
    private static int BUFFER_SEGMENT_SIZE = 64 * 1024;
    /**
     * Minimum and maximum buffered media in milliseconds, passed to DefaultLoadControl. The
     * library requires MAX_BUFFER_MS >= MIN_BUFFER_MS, so an override that raises only the minimum
     * above 10000 makes the builder throw.
     */
    private static int MIN_BUFFER_MS = 5 * 1000;
    private static int MAX_BUFFER_MS = 10 * 1000;
    private static int BUFFER_SEGMENT_COUNT = 256;

    private static int MIN_LOAD_RETRY_COUNT = 5;
    /**
     * Milliseconds that must be buffered before playback starts (MIN_PLAYABLE_DURATION) and before
     * it resumes after a rebuffer. DefaultLoadControl requires both to be no larger than
     * MIN_BUFFER_MS. For example, overriding this to 8000 while the minimum stays at 5000 fails
     * the builder.
     */
    private static int MIN_PLAYABLE_DURATION = 5000;
    private static int MIN_PLAYABLE_DURATION_AFTER_REBUFFER = 1500;

    /**
     * Null before the first prepareAsync and after release. Each prepareAsync replaces it with a
     * new instance.
     */
    private ExoPlayer _player;
    /**
     * Volume last requested through setVolume and returned by getVolume. prepareAsync resets it to
     * 1 for the new player.
     */
    private float _currentVolume;
    private MediaCodecRenderer _audioTrackRenderer;
    /**
     * Created on each prepareAsync and dropped in release.
     */
    private DefaultTrackSelector trackSelector;

    /**
     * Set in prepareAsync before the data source factories are built, because
     * buildOkHttpDataSourceFactory copies it into each factory it creates.
     */
    private String userAgent;

    /**
     * Built with the bandwidth-meter flag set. buildMediaSource uses it for DASH and
     * SmoothStreaming chunk loading, while manifests go through a factory built with the flag off.
     */
    private DataSource.Factory mediaDataSourceFactory;
    /**
     * Shared by every OkHttp data source factory. It is rebuilt on each prepareAsync and reused by
     * changePlayedUrl.
     */
    private OkHttpClient okHttpClient;
    /**
     * Consecutive watchdog ticks spent in STATE_BUFFERING. It is zeroed on READY, on ticks while
     * an error or lost connection is flagged, when a tick sees any other playback state, and by
     * prepareAsync. Paused ticks leave it unchanged.
     */
    private int bufferingSecsCount = 0;
    /**
     * Consecutive ticks with an error on a live show while internetLost is false. Reaching
     * MIN_BUFFERING_TIME stops the playback service.
     */
    private int errorBufferingSecCount = 0;
    /**
     * Set by onPlayerError and, for live shows, by onLoadError; cleared when the player reaches
     * READY. While it is true the watchdog does not count buffering time.
     */
    private boolean isError = false;
    /**
     * Written only through setInternetLost. While true, the watchdog zeroes its counters on every
     * tick and neither restarts nor stops playback.
     */
    private boolean internetLost = false;
    /**
     * Restart count for the current stall. Zero allows one restartPlayer; one sends the next long
     * stall to the stop branch.
     */
    private int reInitCount = 0;
    private Handler mainHandler;
    private int playbackState;
    /**
     * Set by removeBufferingListener and cleared by prepareAsync. A watchdog run that starts while
     * it is true returns without reposting itself, which ends the chain even if removeCallbacks
     * missed a post.
     */
    private boolean isKillListener = false;
    /**
     * Mirrors !playWhenReady from onPlayWhenReadyChanged. While it is true the watchdog skips all
     * counting but keeps rescheduling itself.
     */
    private boolean isPaused = false;

    /**
     * Only positive settings replace the current values, so a missing or zero setting keeps them.
     * For example, getExoMinBufferMs() of 0 leaves MIN_BUFFER_MS at 5000, while 8000 replaces it
     * for this and every later instance. Each setting is applied on its own, so keeping them
     * within DefaultLoadControl's ordering rules is left to the configuration.
     */
    public ExoPlayerWrapper(Context context) {
        super(context);
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            ClientFeaturesModel.ExoplayerSettings exoplayerSettings = SollavoDataStore.getInstance().getClientFeatures().getExoplayerSettings();
            if (exoplayerSettings != null) {
                if (exoplayerSettings.getExoMinBufferMs() > 0) {
                    MIN_BUFFER_MS = exoplayerSettings.getExoMinBufferMs();
                }
                if (exoplayerSettings.getExoMaxBufferMs() > 0) {
                    MAX_BUFFER_MS = exoplayerSettings.getExoMaxBufferMs();
                }
                if (exoplayerSettings.getExoBufferForPlaybackMs() > 0) {
                    MIN_PLAYABLE_DURATION = exoplayerSettings.getExoBufferForPlaybackMs();
                }
                if (exoplayerSettings.getExoBufferForPlaybackAfterRebufferMs() > 0) {
                    MIN_PLAYABLE_DURATION_AFTER_REBUFFER = exoplayerSettings.getExoBufferForPlaybackAfterRebufferMs();
                }
                if (exoplayerSettings.getExoIndividualAllocationSize() > 0) {
                    BUFFER_SEGMENT_SIZE = exoplayerSettings.getExoIndividualAllocationSize();
                }
                if (exoplayerSettings.getExoInitialAllocationCount() > 0) {
                    BUFFER_SEGMENT_COUNT = exoplayerSettings.getExoInitialAllocationCount();
                }
            }
        }
    }

    /**
     * Wraps the OkHttp factory in a DefaultDataSourceFactory. That factory serves file, asset and
     * content URIs itself and hands http and https to OkHttp, which is how prepareAsync can play
     * both remote URLs and local paths. okHttpClient and userAgent must already be set.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        DefaultBandwidthMeter bandwidthMeter = useBandwidthMeter ? BANDWIDTH_METER : null;
        return new DefaultDataSourceFactory(_context,
                buildOkHttpDataSourceFactory(bandwidthMeter));
    }

    private DefaultHttpDataSource.Factory buildDefaultHttpDataSource() {
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
        factory.setUserAgent(userAgent);
        factory.setAllowCrossProtocolRedirects(true);
        return factory;
    }

    /**
     * Picks the source type from the extension of the last path segment via Util.inferContentType.
     * "live.m3u8" gives HLS and "show.mpd" gives DASH. "ep.mp3", or a URI with no path segment
     * (checked as an empty string), falls to CONTENT_TYPE_OTHER and progressive loading. The query
     * is not part of the last path segment, so "a.m3u8?t=1" still resolves to HLS.
     */
    private MediaSource buildMediaSource(Uri uri) {
        String uriString = uri.getLastPathSegment();
        int type = Util.inferContentType(!TextUtils.isEmpty(uriString) ? uri.getLastPathSegment() : "");
        MediaSource mediaSource = null;
        MediaItem mediaItem = createMediaItem(uri);
        switch (type) {
            // DASH and SmoothStreaming load chunks through mediaDataSourceFactory and manifests
            // through a fresh factory. Both therefore depend on prepareAsync having built
            // okHttpClient first.
            case C.CONTENT_TYPE_DASH:
                mediaSource = new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false))
                        .createMediaSource(mediaItem);
                break;
            case C.CONTENT_TYPE_SS:
                mediaSource = new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false))
                        .createMediaSource(mediaItem);
                break;
            case C.CONTENT_TYPE_HLS:
                mediaSource = new HlsMediaSource.Factory(buildDataSourceFactory(false))
                        .createMediaSource(mediaItem);
                break;
            // RTSP uses the library's own transport and bypasses the OkHttp client and user agent.
            case C.CONTENT_TYPE_RTSP:
                mediaSource = new RtspMediaSource.Factory()
                        .createMediaSource(mediaItem);
                break;
            case C.CONTENT_TYPE_OTHER: // progressive
                // Constant-bitrate seeking lets files without a seek table be seeked by estimating
                // byte offsets from the bitrate.
                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
                mediaSource = new ProgressiveMediaSource.Factory(buildDataSourceFactory(false),
                        extractorsFactory).createMediaSource(mediaItem);
                break;
            // Neither prepareAsync nor changePlayedUrl catches this, so it reaches their caller.
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
        // The single chosen source is wrapped in a one-child ConcatenatingMediaSource before being
        // handed to the player.
        return new ConcatenatingMediaSource(mediaSource);
    }

    /**
     * Every factory shares okHttpClient, so its connection pool, redirect rules and optional
     * HTTP/1.1 restriction apply to all media requests. The user agent is set per factory.
     */
    private OkHttpDataSource.Factory buildOkHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        OkHttpDataSource.Factory factory = new OkHttpDataSource.Factory(okHttpClient);
        factory.setUserAgent(userAgent);
        return factory;
    }

    private MediaItem createMediaItem(Uri uri) {
        return new MediaItem.Builder().setUri(uri).build();
    }

    private SSLSocketFactory getSslFactory(TrustManagerFactory tmf) throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }

    /**
     * Creates the GarnoVik singleton only when none exists and the client features enable it,
     * using the key from those same features. Callers check isAudioSDKAvailable first, so the same
     * condition holds when they reach this method.
     */
    private void initAudioSdkIfNeeded() {
        if (GarnoVik.getInstance() == null) {
            ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
            boolean isGarnoVikEnabled = clientFeatures != null && clientFeatures.isAudioSDKAvailable();

            if (isGarnoVikEnabled) {
                GarnoVik.init(SollavoApplication.getAppContext(), clientFeatures.getAudioSdkKey());
                Logger.logD("PositionUpdater: Init Audio Monster SDK");
            }
        }
    }

    /**
     * Reads the client features on each call, so a change in SollavoDataStore takes effect at the
     * next call. Null features count as disabled.
     */
    private boolean isAudioSDKAvailable() {
        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        return clientFeatures != null && clientFeatures.isAudioSDKAvailable();
    }

    /**
     * Both steps are needed: removeCallbacks drops a pending post, and isKillListener makes an
     * already-dispatched run return without reposting. It is called on READY and from release, and
     * only prepareAsync re-arms the watchdog.
     */
    private void removeBufferingListener() {
        if (this.handler != null && this.bufferingListener != null) {
            //Stop the periodic buffering check.
            isKillListener = true;
            try {
                this.handler.removeCallbacks(this.bufferingListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Order matters. stop sets STOPPED and rewinds; release detaches and drops the old player and
     * kills the watchdog; prepareAsync then builds a new player for the same _streamUrl and posts
     * a new watchdog run with zeroed counters. Only the watchdog calls this, and it does not
     * repost itself afterwards, so only the new chain continues.
     */
    private void restartPlayer() {
        Log.d(TAG, "1) Stop current playing");
        stop();

        Log.d(TAG, "2) Release current player");
        release();

        Log.d(TAG, "3) Re-init player");
        prepareAsync();
    }

    private void setupCertificate(OkHttpClient.Builder builder, String streamUrl) {
        if (TextUtils.isEmpty(streamUrl)
                || !streamUrl.contains("sollavo")
                || Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            return;
        }

        try {
            // Loading CAs from an InputStream
            InputStream caInput = new BufferedInputStream(SollavoApplication.getAppContext()
                    .getAssets().open("sollavo.crt"));

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca = cf.generateCertificate(caInput);
            Logger.logD("ca=" + ((X509Certificate) ca).getSubjectDN());
            caInput.close();

            // Creating a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Creating a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            HttpsURLConnection.setDefaultSSLSocketFactory(getSslFactory(tmf));

            // Creating an SSLSocketFactory that uses our TrustManager
            builder.sslSocketFactory(getSslFactory(tmf), (X509TrustManager) tmf.getTrustManagers()[0]);

            ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build();
            List<ConnectionSpec> specs = new ArrayList<>();
            specs.add(spec);
            specs.add(ConnectionSpec.COMPATIBLE_TLS);
            specs.add(ConnectionSpec.CLEARTEXT);
            builder.connectionSpecs(specs);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * _streamUrl must be non-null. Runs on every prepareAsync, changePlayedUrl, start and READY
     * transition, each time handing the current _player to GarnoVik and re-sending the URL.
     * Matching is by substring, so ".mp3" anywhere in the URL, including the query, qualifies.
     */
    private void trackStreamUrl() {
        // call only for MP3
        if (_streamUrl.contains(".mp3") && isAudioSDKAvailable()) {
            initAudioSdkIfNeeded();
            GarnoVik.getInstance().initPlayer(_player);
            GarnoVik.getInstance().addData(GarnoVik.TrackURL, _streamUrl);
        }
    }

    /**
     * Sets internetGone, which makes onPlayerError skip its state handling until connectionBack
     * clears it, and shows PREPARING. When the state is already PREPARING or ERROR nothing
     * changes, so an ERROR state is not replaced.
     */
    @Override
    public void bufferingOnLooseConnection() {
        Logger.logD("ERROR: Exoplayer. Internet connection gone. Player state: " + getState());
        EnumSet<State> possibleStates = EnumSet
                .of(State.PREPARING, State.ERROR);

        if (!possibleStates.contains(getState())) {
            this.internetGone = true;
            setState(State.PREPARING);
        }
    }

    /**
     * Falls back to a full prepareAsync when there is no player yet or the URL is empty; with an
     * empty URL that call only logs. Otherwise the existing player is reused with the okHttpClient
     * from the last prepareAsync.
     */
    @Override
    public void changePlayedUrl(String streamUrl) {
        this._streamUrl = streamUrl;
        this.latestShow = PlaybackDataStore.getInstance().getPlayedShow();
        if (_player == null || TextUtils.isEmpty(_streamUrl)) {
            prepareAsync();
            return;
        }

        MediaSource mediaSource = buildMediaSource(Uri.parse(_streamUrl));
        _player.stop();
        // resetPosition true discards the old item's position, and the seekTo(0) after prepare
        // makes the new show start from the beginning.
        _player.setMediaSource(mediaSource, true);
        _player.prepare();
        _player.setPlayWhenReady(true);
        _player.seekTo(0);

        Log.d(TAG, ". Changed ondemand show and as a result, changed played URL.");
        setState(State.PREPARING,
                "ExoPlayerWrapper. Changed ondemand show and as a result, changed played URL.");
        trackStreamUrl();
    }

    /**
     * Unlike stop, runs from any state, does not rewind, and moves to STOPPED even when no player
     * exists.
     */
    @Override
    public void forcedStop() {
        if (_player != null) {
            _player.stop();
        }
        setState(State.STOPPED, "ExoPlayerWrapper. Forced stop player.");
    }

    /**
     * Returns the player's duration in milliseconds narrowed to int. It returns -1 outside the
     * listed states, when there is no player, or when the call throws, so PREPARING and IDLE
     * always yield -1.
     */
    @Override
    public int getDuration() {
        EnumSet<State> possibleStates = EnumSet
                .of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE);

        if (_player != null && possibleStates.contains(_currentState)) {
            try {
                return (int) _player.getDuration();
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        return -1;
    }

    /**
     * In PLAYBACK_COMPLETE it returns the duration instead of the position, so an ended 180000 ms
     * show reports 180000. Otherwise it returns the player's current position, or -1 under the
     * same conditions as getDuration.
     */
    @Override
    public int getPosition() {
        EnumSet<State> possibleStates = EnumSet
                .of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE);

        if (_player != null && possibleStates.contains(_currentState)) {
            int duration = getDuration();
            if (_currentState == State.PLAYBACK_COMPLETE && duration >= 0) {
                return duration;
            }
            try {
                return (int) _player.getCurrentPosition();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Buffering counts as not playing, as do a paused player and an ERROR state. onLoadError uses
     * this result to decide whether to switch to PREPARING.
     */
    @Override
    public boolean isPlaying() {
        return _player != null && _currentState != State.ERROR && _player.getPlaybackState() == Player.STATE_READY && _player.getPlayWhenReady();
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        Log.d(TAG, "Exoplayer V2. onAudioDecoderInitialized");
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {
        Log.d(TAG, "Exoplayer V2. onAudioDisabled");
    }

    @Override
    public void onAudioEnabled(DecoderCounters counters) {
        Log.d(TAG, "Exoplayer V2. onAudioEnabled");
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onDownstreamFormatChanged");
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        Log.d(TAG, "onLoadingChanged(). Is loading = " + isLoading);
    }

    @Override
    public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadCanceled");
    }

    @Override
    public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadCompleted");
    }

    /**
     * Sends the error to the server log first. It then shows PREPARING only when playback is not
     * running, so a failed chunk load while audio keeps playing leaves STARTED in place.
     */
    @Override
    public void onLoadError(int windowIndex, @androidx.annotation.Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {

        ServerLogHelper.getInstance(_context).sendExoplayerErrorLog(this.getState(), error);

        String errorValue = "UNKNOWN";
        if (error != null) {
            errorValue = error.getMessage();
        }

        if(!isPlaying()) {
            setState(State.PREPARING, "ExoPlayerWrapper. Load Error: " + errorValue);
        }

        // Overwrites isError rather than only setting it. For a live show this is true and starts
        // the watchdog's error countdown; for a non-live show it clears any earlier error flag.
        this.isError = PlaybackDataStore.getInstance().isPlayedShowLive();

        Logger.logE("ExoPlayerWrapper: ExtractorMediaSourcesEvents. onLoadError: " + errorValue);
    }

    @Override
    public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadStarted");
    }

    /**
     * A playWhenReady change forces PAUSED, or STARTED once the player is ready; while it is still
     * buffering, onPlaybackStateChanged sets STARTED on READY. isPaused freezes the watchdog.
     */
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        this.isPaused = !playWhenReady;
        if(playWhenReady) {
            Logger.logD("ExoPlayerWrapper: playWhenReady changed to true. Set player state Started");
            if (_player.getPlaybackState() == Player.STATE_READY) setState(State.STARTED);
        } else {
            Logger.logD("ExoPlayerWrapper: playWhenReady changed to false. Set player state Paused");
            setState(State.PAUSED);
        }
    }

    @Override
    public void onPlaybackParametersChanged(@NonNull PlaybackParameters playbackParameters) {
        Log.d(TAG, "onPlaybackParametersChanged" + playbackParameters);
    }

    /**
     * Both BUFFERING branches set PREPARING; internetLost only changes the server log text.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        playbackState = state;
        switch (state) {
            case Player.STATE_BUFFERING: {
                if (internetLost) {
                    Log.d(TAG, "onPlayerStateChanged() set state to PREPARING");
                    setState(State.PREPARING, "ExoPlayerWrapper is loading the data");
                    ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_BUFFERING. Internet gone");
                } else {
                    Log.d(TAG, "onPlayerStateChanged(). playbackState is buffering: " + true);
                    setState(State.PREPARING, "ExoPlayerWrapper is loading the data");
                    ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_BUFFERING. Internet exists");
                }
                break;
            }
            // READY ends the watchdog: the counters and isError are reset and
            // removeBufferingListener kills the chain, which stays off until the next
            // prepareAsync. Later rebuffering still shows PREPARING but is no longer timed.
            case Player.STATE_READY: {
                // Re-reports the URL to GarnoVik every time the player becomes ready, including
                // after seeks and rebuffering.
                trackStreamUrl();
                if (_player.getPlayWhenReady()) {
                    setState(State.STARTED);
                    Log.d(TAG, "onPlayerStateChanged() set state to STARTED. Remove buffering listener");
                } else {
                    setState(State.PREPARED);
                    Log.d(TAG, "onPlayerStateChanged() set state to PREPARED. Remove buffering listener");
                }
                bufferingSecsCount = 0;
                isError = false;
                removeBufferingListener();
                ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_READY");
                break;
            }
            case Player.STATE_IDLE: {
                ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_IDLE");
                break;
            }
            // PLAYBACK_COMPLETE is what makes getPosition report the full duration.
            case Player.STATE_ENDED: {
                setState(State.PLAYBACK_COMPLETE,
                        "ExoPlayerWrapper. Playing complete for " + _streamUrl);
                Log.d(TAG, "onPlayerStateChanged() set state to STATE_ENDED(STATE_COMPLETE)");
                ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_ENDED");
                break;
            }
        }
    }

    /**
     * Every error is sent to the server log. The rest of the handling is skipped while
     * internetGone is set, so a dropped connection leaves the state at PREPARING rather than
     * ERROR.
     */
    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        ServerLogHelper.getInstance(_context).sendExoplayerErrorLog(this.getState(), error);


        if (!internetGone) {
            // When the playback service's stop flag is set, the service is stopped, passing
            // whether the played show is live, before the state is updated.
            if (PlaybackService.getInstance().getShouldStopFlag()) {
                PlaybackServiceHelper.stop(_context, PlaybackDataStore.getInstance().isPlayedShowLive());
            }

            String message = error.getMessage();
            if (message == null || TextUtils.isEmpty(message)) {
                message = "Player Unknown Error";
            }

            // The message is matched by substring, so "Response code: 429" selects REDIRECT. Any
            // other message, including the fallback text, selects ERROR.
            if (message != null && !TextUtils.isEmpty(message) && message.contains("429")) {
                setState(State.REDIRECT, "ExoPlayerWrapper. Should make redirect to WEB. ERROR:" + error.getMessage());
            } else {
                try {
                    setState(State.ERROR, "ExoPlayerWrapper. Playing error: " + message);
                } catch (Exception ex) {
                    setState(State.ERROR, "ExoPlayerWrapper. Playing error: " + error);
                }
            }

            Logger.logE("ERROR: Exoplayer got an error " + error.getMessage());

            // Feeds the watchdog, which stops counting buffering time and, for live shows, starts
            // the error countdown.
            isError = true;
        }
    }

    /**
     * Only logs; a seek needs no state change here.
     */
    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition,
                                        @NonNull Player.PositionInfo newPosition,
                                        int reason) {
        Log.d(TAG, "ExoPlayerWrapper:  onPositionDiscontinuity");
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            // A seek to another playback position occurred.
            Log.d(TAG, "ExoPlayerWrapper:  onSeekProcessed");
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Log.d(TAG, "ExoPlayerWrapper:  onRepeatModeChanged");
    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
                                    MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onUpstreamDiscarded");
    }

    /**
     * Allowed only from STARTED or PAUSED, where a player exists. Clearing playWhenReady also
     * triggers onPlayWhenReadyChanged, which sets isPaused so the watchdog stops counting.
     */
    @Override
    public void pause() {
        EnumSet<State> playingStates = EnumSet.of(State.STARTED, State.PAUSED);
        if (playingStates.contains(_currentState)) {
            _player.setPlayWhenReady(false);
            Log.d(TAG, "playing was paused manually");
            setState(State.PAUSED, "ExoPlayerWrapper" + "playing was paused manually");
        }
    }

    /**
     * Uses playWhenReady true, so playback begins as soon as the player is ready.
     */
    @Override
    public void prepareAsync() {
        prepareAsync(true);
    }

    /**
     * The listener is removed before release so the released player cannot call back into this
     * object, and the watchdog is killed as well. The state is left as it was, so reset sets IDLE
     * itself, and restartPlayer relies on its preceding stop.
     */
    @Override
    public void release() {
        if (_player != null) {
            _player.removeListener(this);
            _player.release();
            Logger.logD("ERROR: ExoPlayer. 'release' Remove buffering position listener");
            _player = null;
            trackSelector = null;
            removeBufferingListener();
        }

        Logger.logD("release()");
    }

    /**
     * A second reset does nothing. This is the way back to IDLE, which setDataSource requires
     * before it accepts a new URL.
     */
    @Override
    public void reset() {
        if (!_currentState.equals(State.IDLE)) {
            Log.d(TAG, "reset() the player");
            release();
            setState(State.IDLE, "reset the player");
        }
    }

    /**
     * Moves relative to the current position, with seconds multiplied by 1000: from 30000 ms, 15
     * gives 45000 and -10 gives 20000. A negative target, for example 5000 ms with -10, is not
     * applied, but the computed value is still returned. Requires a player.
     */
    @Override
    public int rewinds(float seconds) {
        long time = _player.getCurrentPosition();
        long newTime = (long) (time + (seconds * 1000));
        if (newTime >= 0) {
            _player.seekTo(newTime);

            if (isAudioSDKAvailable()) {
                initAudioSdkIfNeeded();
                // Reported in whole seconds of the move, sign included, for example "15 seconds"
                // forward or "-10 seconds" backward. A zero move is reported as backward.
                long seconds_ = TimeUnit.MILLISECONDS.toSeconds(newTime - time);
                if (seconds > 0) {
                    GarnoVik.getInstance().addData(GarnoVik.SessionEvents.PLAYER_FORWARD, seconds_ + " seconds");
                } else {
                    GarnoVik.getInstance().addData(GarnoVik.SessionEvents.PLAYER_BACKWARD, seconds_ + " seconds");
                }
            }
        }
        return (int) newTime;
    }

    /**
     * Compared with setPosition, this rejects STOPPED and skips the seekable check. The time is in
     * milliseconds.
     */
    @Override
    public void seekTo(int time) {
        EnumSet<State> playingStates = EnumSet
                .of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE);

        if (playingStates.contains(_currentState)) {
            _player.seekTo(time);
        }
    }

    /**
     * The URL is accepted only in IDLE, so a caller must reset first when a player is in use. The
     * show being played at that moment is recorded alongside the URL.
     */
    @Override
    public void setDataSource(String url) {
        if (_currentState == State.IDLE) {
            _streamUrl = url;
            this.latestShow = PlaybackDataStore.getInstance().getPlayedShow();
        } else {
            Logger.logD("ExoPlayer: Can't set stream URL while player in state " + _currentState);
        }
    }

    /**
     * Speed and pitch are passed together; for example 1.5 and 1.0 play faster at unchanged pitch
     * and report "x1.5" to GarnoVik. The values are not stored here, so a player built by a later
     * prepareAsync starts at its own default speed.
     */
    @Override
    public void setPlayingSpeed(float speed, float pitch) {
        PlaybackParameters playbackParameters = new PlaybackParameters(speed, pitch);

        if (isAudioSDKAvailable()) {
            initAudioSdkIfNeeded();
            GarnoVik.getInstance().addData(GarnoVik.SessionEvents.PLAYER_SPEED, "x" + speed);
        }
        if (_player != null) {
            try {
                _player.setPlaybackParameters(playbackParameters);
            } catch (NullPointerException ex) {
                Log.e(TAG, "Cannot set the new parameters to the player instance", ex);
            }
        }
    }

    /**
     * Also accepts STOPPED, but requires a player and a seekable current window, so a non-seekable
     * stream ignores the call. Exceptions are only logged.
     */
    @Override
    public void setPosition(int position) {
        Logger.logV("MPS setPosition position: " + position + " player=" + _player + " _currentState=" + _currentState);
        EnumSet<State> playingStates = EnumSet
                .of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE);

        if (_player != null && playingStates.contains(_currentState)) {
            try {
                if (isSeekEnabled()) {
                    _player.seekTo(position);
                }
            } catch (Exception ex) {
                Logger.logV("MPS seekTo exception: " + ex);
            }
        }
    }

    /**
     * ExoPlayer volume is a 0 to 1 gain on the player's output. The value is kept even without a
     * player, so getVolume reflects the last request.
     */
    @Override
    public void setVolume(float volume, boolean includingSystemVolume) {
        Logger.logD("ExoPlayerWrapper setVolume volume=" + volume);
        if (_player != null) {
            _player.setVolume(volume);
        }

        _currentVolume = volume;
    }

    /**
     * STARTED is set at once, even if the player has not reached READY yet. The player must exist
     * in the accepted states.
     */
    @Override
    public void start() {
        Logger.logD("ERROR: start() with State = " + _currentState);
        EnumSet<State> readyStates = EnumSet.of(State.PREPARED,
                State.STARTED,
                State.PAUSED, State.PLAYBACK_COMPLETE);

        if (readyStates.contains(_currentState)) {
            _player.setPlayWhenReady(true);
            trackStreamUrl();
            setState(State.STARTED);
        }
    }

    /**
     * PREPARING is stoppable too, which restartPlayer relies on when the watchdog fires during
     * buffering. The state message is built before setState runs, so it names the state being
     * left. The stopped player is rewound to position 0.
     */
    @Override
    public void stop() {
        Logger.logD("ERROR: stop() with State = " + _currentState);
        EnumSet<State> stoppableStates = EnumSet.of(State.PREPARED, State.STARTED,
                State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING);

        if (stoppableStates.contains(_currentState)) {
            if (_player != null) {
                _player.stop();
                _player.seekTo(0);
            }
            setState(State.STOPPED,
                    "ExoPlayerWrapper. Was stopped with state" + _currentState);
        }
    }

    /**
     * playWhenReady is passed to the player and also decides whether the state moves to
     * PREPARING here. Each call builds a new player and watchdog; restartPlayer releases the
     * previous ones first.
     */
    @Override
    public void prepareAsync(boolean playWhenReady) {
        // With an empty URL nothing is built and the state stays as it was.
        if (TextUtils.isEmpty(_streamUrl)) {
            Logger.logD("ExoPlayer: stream url cannot be null");
        } else {
            // Counters are reset and the watchdog is armed before the player exists. Its first run
            // comes TIME_INTERVAL ms later on handler's looper.
            bufferingSecsCount = 0;
            reInitCount = 0;
            isKillListener = false;
            this.handler.postDelayed(this.bufferingListener, TIME_INTERVAL);

            mainHandler = new Handler();

            // Falls back to the application context when the wrapper has none.
            Context appContext = _context != null ? _context : SollavoApplication.getAppContext();
            DefaultBandwidthMeter defaultBandwidthMeter =
                    new DefaultBandwidthMeter.Builder(appContext).build();
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(_context, videoTrackSelectionFactory);
            trackSelector.init(this, defaultBandwidthMeter);
            // trimOnReset true lets the allocator free its memory when the player resets. Each
            // allocation is BUFFER_SEGMENT_SIZE bytes.
            DefaultAllocator allocator = new DefaultAllocator(true,
                    BUFFER_SEGMENT_SIZE);
            // Uses the current static values, 5000, 10000, 5000 and 1500 ms by default, and sends
            // the same four values to the server log.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setAllocator(allocator)
                    .setBufferDurationsMs(MIN_BUFFER_MS,
                            MAX_BUFFER_MS,
                            MIN_PLAYABLE_DURATION,
                            MIN_PLAYABLE_DURATION_AFTER_REBUFFER).build();
            ServerLogHelper.getInstance(appContext).sendExoplayerLog(MIN_BUFFER_MS,
                    MAX_BUFFER_MS,
                    MIN_PLAYABLE_DURATION,
                    MIN_PLAYABLE_DURATION_AFTER_REBUFFER);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build();
            // handleAudioFocus false means the player neither requests nor reacts to audio focus
            // itself. Turning lazy preparation off makes the media source prepare as soon as it is
            // set.
            _player = new SimpleExoPlayer.Builder(appContext)
                    .setLoadControl(loadControl)
                    .setTrackSelector(trackSelector)
                    .setAudioAttributes(audioAttributes, false)
                    .setUseLazyPreparation(false)
                    .build();
            // The listener is attached before prepare so the first state changes reach
            // onPlaybackStateChanged.
            _player.addListener(this);
            _player.setPlayWhenReady(playWhenReady);
            _currentVolume = 1f;

            // The user agent must be set before the factories below are built.
            userAgent = Util.getUserAgent(appContext, "ExoPlayerWrapper");

            OkHttpClient.Builder okBuilder = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .eventListener(new EventListener() {
                        @Override
                        public void responseBodyEnd(@NonNull Call call, long byteCount) {
                            super.responseBodyEnd(call, byteCount);
                        }
                    });

            // When the client features ask for it, only HTTP/1.1 is offered, so OkHttp never
            // negotiates HTTP/2.
            if (SollavoDataStore.getInstance()
                    .getClientFeatures() != null && SollavoDataStore.getInstance()
                    .getClientFeatures().isExcludeHttp2()) {
                okBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
            }

            okHttpClient = okBuilder.build();
            // okHttpClient must exist before this line and before buildMediaSource, because every
            // factory captures it.
            mediaDataSourceFactory = buildDataSourceFactory(true);

            // Anything not starting with "http" (which also covers "https") is treated as a local
            // file path and turned into a file URI.
            Uri uri = _streamUrl.startsWith("http") ? Uri.parse(_streamUrl) :
                    Uri.fromFile(new File(_streamUrl));
            MediaSource mediaSource = buildMediaSource(uri);
            // resetPosition true makes the player start at the source's default position.
            _player.setMediaSource(mediaSource, true);
            _player.prepare();

            // With playWhenReady false, the state is left for onPlaybackStateChanged to set.
            if (playWhenReady) {
                setState(State.PREPARING, TAG + "prepareAsync");
            }
            trackStreamUrl();
        }
    }

    /**
     * Clears only internetGone; internetLost is changed separately through setInternetLost.
     */
    @Override
    public void connectionBack() {
        this.internetGone = false;
    }

    /**
     * Milliseconds narrowed to int; requires a player.
     */
    @Override
    public int getBufferedPosition() {
        return (int) _player.getBufferedPosition();
    }

    /**
     * Requires a player, and reflects the last setPlayingSpeed applied to the current player.
     */
    public PlaybackParameters getCurrentPlaybackParameters() {
        return _player.getPlaybackParameters();
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }

    /**
     * False when there is no player; otherwise reports the library's seekability of the current
     * window, which setPosition checks.
     */
    @Override
    public boolean isSeekEnabled() {
        return _player != null && _player.isCurrentWindowSeekable();
    }

    /**
     * Runs once per TIME_INTERVAL on handler. A paused run only reschedules. An error or lost
     * connection zeroes the buffering counters, and an error on a live show with the connection up
     * counts toward a stop. Otherwise it counts consecutive buffering ticks and acts at
     * MIN_BUFFERING_TIME. Any branch that stops or restarts clears isStartNext so the chain ends.
     */
    private final Runnable bufferingListener = new Runnable() {
        @Override
        public void run() {
            if (ExoPlayerWrapper.this.isKillListener) return;

            boolean isStartNext = true;
            //If player is paused we don't need check error issue
            if (!isPaused) {
                // Errors and lost connections are kept out of the buffering count, so a stall they
                // cause never triggers restartPlayer.
                if ((isError || internetLost)) {
                    bufferingSecsCount = 0;
                    reInitCount = 0;

                    if (isError && !internetLost) {
                        if (!PlaybackDataStore.getInstance().isPlayedShowLive()) {
                            Log.d(TAG, "Played show isn't live. Do not need to use auto stopper");
                        } else {
                            // With the 1000 ms tick, a live show is stopped after about 60 seconds
                            // of continuous error. The service is stopped with the show kept and
                            // audio focus released, and a toast shows the connection error
                            // message.
                            errorBufferingSecCount ++;
                            if (errorBufferingSecCount >= MIN_BUFFERING_TIME) {
                                Log.d(TAG, "No need re-init player any more. Stop it and release");
                                StopParams stopParams = new StopParams();
                                stopParams.setClearShow(false);
                                stopParams.setReleaseFocus(true);
                                PlaybackServiceHelper.stop(_context, stopParams);
                                isStartNext = false;
                                errorBufferingSecCount = 0;

                                String msg = LocaleUtils.getInstance().getString(R.string.connection_error_message);
                                try {
                                    Toast.makeText(SollavoApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                } else {
                    errorBufferingSecCount = 0;

                    // A tick in any state other than BUFFERING, or with no player, breaks the run
                    // of consecutive buffering ticks.
                    if (_player != null && _player.getPlaybackState() == Player.STATE_BUFFERING) {
                        bufferingSecsCount++;
                    } else {
                        bufferingSecsCount = 0;
                        errorBufferingSecCount = 0;
                    }

                    //if player has been buffering for MIN_BUFFERING_TIME seconds, re-start it once with the same url
                    if (bufferingSecsCount >= MIN_BUFFERING_TIME) {
                        // Trace: at the 60th buffering tick reInitCount is 0, so restartPlayer
                        // runs. Its prepareAsync zeroes reInitCount, which is then incremented to
                        // 1 here. If the new player buffers for another 60 ticks without reaching
                        // READY, this check fails and a live show is stopped.
                        if (reInitCount < 1) {
                            Log.d(TAG, "Player in buffering already 10 seconds. Start re-init player.");
                            restartPlayer();

                            reInitCount++;
                            bufferingSecsCount = 0;
                            // The prepareAsync inside restartPlayer has already posted a fresh
                            // run, so reposting here would start a second chain.
                            isStartNext = false;
                        } else {
                            // For a non-live show nothing is reset, so bufferingSecsCount stays at
                            // or above the threshold and this branch logs on every further
                            // buffering tick until the state changes.
                            if (!PlaybackDataStore.getInstance().isPlayedShowLive()) {
                                Log.d(TAG, "Played show isn't live. Do not need to use auto stopper");
                            } else {
                                Log.d(TAG, "No need re-init player any more. Stop it and release");
                                StopParams stopParams = new StopParams();
                                stopParams.setClearShow(false);
                                stopParams.setReleaseFocus(true);
                                PlaybackServiceHelper.stop(_context, stopParams);
                                isStartNext = false;
                                reInitCount = 0;
                                bufferingSecsCount = 0;

                                String msg = LocaleUtils.getInstance().getString(R.string.connection_error_message);
                                Toast.makeText(SollavoApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }

            // Only the terminal branches leave isStartNext false, so the run keeps itself alive
            // while paused or offline.
            if (isStartNext) {
                //Run the runnable again
                ExoPlayerWrapper.this.handler.postDelayed(this, TIME_INTERVAL);
            }

        }
    };

    /**
     * Created with the no-argument Handler constructor during field initialization, so it binds to
     * the looper of the thread constructing the wrapper, and that thread must have one. All
     * watchdog runs and posts happen on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * The remaining overrides call their interface's default method with their arguments.
     * Overloads taking EventTime belong to AnalyticsListener. The methods without @Override are
     * declared by none of the interfaces in ExoPlayer 2.19.1 and do nothing.
     */
    @Override
    public void onAudioAttributesChanged(EventTime eventTime, AudioAttributes audioAttributes) {
        AnalyticsListener.super.onAudioAttributesChanged(eventTime, audioAttributes);
    }

    @Override
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        Player.Listener.super.onAudioAttributesChanged(audioAttributes);
    }

    @Override
    public void onAudioCodecError(EventTime eventTime, Exception audioCodecError) {
        AnalyticsListener.super.onAudioCodecError(eventTime, audioCodecError);
    }

    @Override
    public void onAudioCodecError(Exception audioCodecError) {
        AudioRendererEventListener.super.onAudioCodecError(audioCodecError);
    }

    @Override
    public void onAudioDecoderInitialized(EventTime eventTime, String decoderName,
                                          long initializationDurationMs) {
        AnalyticsListener.super.onAudioDecoderInitialized(eventTime, decoderName, initializationDurationMs);
    }

    @Override
    public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        AnalyticsListener.super.onAudioDecoderInitialized(eventTime, decoderName, initializedTimestampMs, initializationDurationMs);
    }

    @Override
    public void onAudioDecoderReleased(EventTime eventTime, String decoderName) {
        AnalyticsListener.super.onAudioDecoderReleased(eventTime, decoderName);
    }

    @Override
    public void onAudioDecoderReleased(String decoderName) {
        AudioRendererEventListener.super.onAudioDecoderReleased(decoderName);
    }

    @Override
    public void onAudioDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
        AnalyticsListener.super.onAudioDisabled(eventTime, decoderCounters);
    }

    @Override
    public void onAudioEnabled(EventTime eventTime, DecoderCounters decoderCounters) {
        AnalyticsListener.super.onAudioEnabled(eventTime, decoderCounters);
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
        AudioRendererEventListener.super.onAudioInputFormatChanged(format);
    }

    @Override
    public void onAudioInputFormatChanged(Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
        AudioRendererEventListener.super.onAudioInputFormatChanged(format, decoderReuseEvaluation);
    }

    @Override
    public void onAudioInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
        AnalyticsListener.super.onAudioInputFormatChanged(eventTime, format, decoderReuseEvaluation);
    }

    @Override
    public void onAudioInputFormatChanged(EventTime eventTime, Format format) {
        AnalyticsListener.super.onAudioInputFormatChanged(eventTime, format);
    }

    @Override
    public void onAudioPositionAdvancing(EventTime eventTime, long position) {
        AnalyticsListener.super.onAudioPositionAdvancing(eventTime, position);
    }

    @Override
    public void onAudioPositionAdvancing(long playoutStartSystemTime) {
        AudioRendererEventListener.super.onAudioPositionAdvancing(playoutStartSystemTime);
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        Player.Listener.super.onAudioSessionIdChanged(audioSessionId);
    }

    @Override
    public void onAudioSessionIdChanged(EventTime eventTime, int audioSessionId) {
        AnalyticsListener.super.onAudioSessionIdChanged(eventTime, audioSessionId);
    }

    @Override
    public void onAudioSinkError(EventTime eventTime, Exception audioSinkError) {
        AnalyticsListener.super.onAudioSinkError(eventTime, audioSinkError);
    }

    @Override
    public void onAudioSinkError(Exception audioSinkError) {
        AudioRendererEventListener.super.onAudioSinkError(audioSinkError);
    }

    @Override
    public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs,
                                long elapsedSinceLastFeedMs) {
        AnalyticsListener.super.onAudioUnderrun(eventTime, bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
    }

    @Override
    public void onAudioUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        AudioRendererEventListener.super.onAudioUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {
        Player.Listener.super.onAvailableCommandsChanged(availableCommands);
    }

    @Override
    public void onAvailableCommandsChanged(EventTime eventTime, Player.Commands availableCommands) {
        AnalyticsListener.super.onAvailableCommandsChanged(eventTime, availableCommands);
    }

    @Override
    public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        AnalyticsListener.super.onBandwidthEstimate(eventTime, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate);
    }

    /**
     * Only logs; cache events cause no state change.
     */
    @Override
    public void onCacheIgnored(int reason) {
        Logger.logD("ExoPlayerWrapper: Cache Ignored");
    }

    @Override
    public void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead) {
        Logger.logD("ExoPlayerWrapper: Cached data in Exoplayer");
    }

    @Override
    public void onCues(List cues) {
        Player.Listener.super.onCues(cues);
    }

    public void onDecoderDisabled(EventTime eventTime, int trackType, DecoderCounters decoderCounters) {
    }

    public void onDecoderEnabled(EventTime eventTime, int trackType, DecoderCounters decoderCounters) {
    }

    public void onDecoderInitialized(EventTime eventTime, int trackType, String decoderName, long initializationDurationMs) {
    }

    public void onDecoderInputFormatChanged(EventTime eventTime, int trackType, Format format) {
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        Player.Listener.super.onDeviceInfoChanged(deviceInfo);
    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {
        Player.Listener.super.onDeviceVolumeChanged(volume, muted);
    }

    @Override
    public void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData mediaLoadData) {
        AnalyticsListener.super.onDownstreamFormatChanged(eventTime, mediaLoadData);
    }

    @Override
    public void onDrmKeysLoaded(EventTime eventTime) {
        AnalyticsListener.super.onDrmKeysLoaded(eventTime);
    }

    @Override
    public void onDrmKeysRemoved(EventTime eventTime) {
        AnalyticsListener.super.onDrmKeysRemoved(eventTime);
    }

    @Override
    public void onDrmKeysRestored(EventTime eventTime) {
        AnalyticsListener.super.onDrmKeysRestored(eventTime);
    }

    @Override
    public void onDrmSessionAcquired(EventTime eventTime) {
        AnalyticsListener.super.onDrmSessionAcquired(eventTime);
    }

    @Override
    public void onDrmSessionAcquired(EventTime eventTime, int state) {
        AnalyticsListener.super.onDrmSessionAcquired(eventTime, state);
    }

    @Override
    public void onDrmSessionManagerError(
            EventTime eventTime,
            Exception error) {
        AnalyticsListener.super.onDrmSessionManagerError(eventTime, error);
    }

    @Override
    public void onDrmSessionReleased(EventTime eventTime) {
        AnalyticsListener.super.onDrmSessionReleased(eventTime);
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames,
                                     long elapsedMs) {
        AnalyticsListener.super.onDroppedVideoFrames(eventTime, droppedFrames, elapsedMs);
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        Player.Listener.super.onEvents(player, events);
    }

    @Override
    public void onEvents(Player player, Events events) {
        AnalyticsListener.super.onEvents(player, events);
    }

    @Override
    public void onIsLoadingChanged(EventTime eventTime, boolean isLoading) {
        AnalyticsListener.super.onIsLoadingChanged(eventTime, isLoading);
    }

    @Override
    public void onIsPlayingChanged(EventTime eventTime, boolean isPlaying) {
        AnalyticsListener.super.onIsPlayingChanged(eventTime, isPlaying);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
    }

    @Override
    public void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo,
                               MediaLoadData mediaLoadData) {
        AnalyticsListener.super.onLoadCanceled(eventTime, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo,
                                MediaLoadData mediaLoadData) {
        AnalyticsListener.super.onLoadCompleted(eventTime, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadError(
            EventTime eventTime,
            LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData,
            IOException error,
            boolean wasCanceled) {
        AnalyticsListener.super.onLoadError(eventTime, loadEventInfo, mediaLoadData, error, wasCanceled);
    }

    @Override
    public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo,
                              MediaLoadData mediaLoadData) {
        AnalyticsListener.super.onLoadStarted(eventTime, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadingChanged(EventTime eventTime, boolean isLoading) {
        AnalyticsListener.super.onLoadingChanged(eventTime, isLoading);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Player.Listener.super.onLoadingChanged(isLoading);
    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        Player.Listener.super.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs);
    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(
            EventTime eventTime,
            long maxSeekToPreviousPositionMs) {
        AnalyticsListener.super.onMaxSeekToPreviousPositionChanged(eventTime, maxSeekToPreviousPositionMs);
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
    }

    @Override
    public void onMediaItemTransition(@Nullable EventTime eventTime, MediaItem mediaItem, int reason) {
        AnalyticsListener.super.onMediaItemTransition(eventTime, mediaItem, reason);
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

    @Override
    public void onMediaMetadataChanged(EventTime eventTime, MediaMetadata mediaMetadata) {
        AnalyticsListener.super.onMediaMetadataChanged(eventTime, mediaMetadata);
    }

    @Override
    public void onMetadata(Metadata metadata) {
        Player.Listener.super.onMetadata(metadata);
    }

    @Override
    public void onMetadata(EventTime eventTime, Metadata metadata) {
        AnalyticsListener.super.onMetadata(eventTime, metadata);
    }

    /**
     * The AnalyticsListener form only forwards. The isPaused and STARTED or PAUSED handling lives
     * in the two-argument onPlayWhenReadyChanged.
     */
    @Override
    public void onPlayWhenReadyChanged(EventTime eventTime, boolean playWhenReady, int reason) {
        AnalyticsListener.super.onPlayWhenReadyChanged(eventTime, playWhenReady, reason);
    }

    @Override
    public void onPlaybackParametersChanged(EventTime eventTime,
                                            PlaybackParameters playbackParameters) {
        AnalyticsListener.super.onPlaybackParametersChanged(eventTime, playbackParameters);
    }

    /**
     * The AnalyticsListener form only forwards; state handling lives in the single-argument
     * onPlaybackStateChanged.
     */
    @Override
    public void onPlaybackStateChanged(EventTime eventTime, int state) {
        AnalyticsListener.super.onPlaybackStateChanged(eventTime, state);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(EventTime eventTime,
                                                   int playbackSuppressionReason) {
        AnalyticsListener.super.onPlaybackSuppressionReasonChanged(eventTime, playbackSuppressionReason);
    }

    /**
     * The AnalyticsListener form only forwards; the error handling lives in
     * onPlayerError(PlaybackException).
     */
    @Override
    public void onPlayerError(EventTime eventTime, PlaybackException error) {
        AnalyticsListener.super.onPlayerError(eventTime, error);

    }

    @Override
    public void onPlayerErrorChanged(@Nullable PlaybackException error) {
        Player.Listener.super.onPlayerErrorChanged(error);
    }

    @Override
    public void onPlayerReleased(EventTime eventTime) {
        AnalyticsListener.super.onPlayerReleased(eventTime);
    }

    @Override
    public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int state) {
        AnalyticsListener.super.onPlayerStateChanged(eventTime, playWhenReady, state);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        // Only forwards; state changes are handled separately by onPlaybackStateChanged and
        // onPlayWhenReadyChanged.
        Player.Listener.super.onPlayerStateChanged(playWhenReady, state);
    }

    @Override
    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata);
    }

    @Override
    public void onPlaylistMetadataChanged(EventTime eventTime, MediaMetadata mediaMetadata) {
        AnalyticsListener.super.onPlaylistMetadataChanged(eventTime, mediaMetadata);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // Only forwards; the three-argument overload does the logging.
        Player.Listener.super.onPositionDiscontinuity(reason);
    }

    @Override
    public void onPositionDiscontinuity(EventTime eventTime, int reason) {
        AnalyticsListener.super.onPositionDiscontinuity(eventTime, reason);
    }

    @Override
    public void onPositionDiscontinuity(EventTime eventTime, Player.PositionInfo oldPosition,
                                        Player.PositionInfo newPosition, int reason) {
        AnalyticsListener.super.onPositionDiscontinuity(eventTime, oldPosition, newPosition, reason);
    }

    @Override
    public void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
    }

    @Override
    public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
        AnalyticsListener.super.onRenderedFirstFrame(eventTime, output, renderTimeMs);
    }

    @Override
    public void onRepeatModeChanged(EventTime eventTime, int repeatMode) {
        AnalyticsListener.super.onRepeatModeChanged(eventTime, repeatMode);
    }

    @Override
    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
        Player.Listener.super.onSeekBackIncrementChanged(seekBackIncrementMs);
    }

    @Override
    public void onSeekBackIncrementChanged(EventTime eventTime, long seekBackIncrementMs) {
        AnalyticsListener.super.onSeekBackIncrementChanged(eventTime, seekBackIncrementMs);
    }

    @Override
    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
        Player.Listener.super.onSeekForwardIncrementChanged(seekForwardIncrementMs);
    }

    @Override
    public void onSeekForwardIncrementChanged(EventTime eventTime, long seekForwardIncrementMs) {
        AnalyticsListener.super.onSeekForwardIncrementChanged(eventTime, seekForwardIncrementMs);
    }

    public void onSeekProcessed() {
    }

    public void onSeekProcessed(EventTime eventTime) {
    }

    @Override
    public void onSeekStarted(EventTime eventTime) {
        AnalyticsListener.super.onSeekStarted(eventTime);
    }

    @Override
    public void onShuffleModeChanged(EventTime eventTime, boolean shuffleModeEnabled) {
        AnalyticsListener.super.onShuffleModeChanged(eventTime, shuffleModeEnabled);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Log.d(TAG, "ExoPlayerWrapper:  onShuffleModeEnabledChanged");

    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {

    }

    @Override
    public void onSkipSilenceEnabledChanged(EventTime eventTime, boolean skipSilenceEnabled) {
        AnalyticsListener.super.onSkipSilenceEnabledChanged(eventTime, skipSilenceEnabled);
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        Player.Listener.super.onSurfaceSizeChanged(width, height);
    }

    @Override
    public void onSurfaceSizeChanged(EventTime eventTime, int width, int height) {
        AnalyticsListener.super.onSurfaceSizeChanged(eventTime, width, height);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        Player.Listener.super.onTimelineChanged(timeline, reason);
    }

    @Override
    public void onTimelineChanged(EventTime eventTime, int reason) {
        AnalyticsListener.super.onTimelineChanged(eventTime, reason);
    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
        Player.Listener.super.onTrackSelectionParametersChanged(parameters);
    }

    /**
     * Only logs; nothing here triggers a new track selection.
     */
    @Override
    public void onTrackSelectionsInvalidated() {
        Log.d(TAG, "ExoPlayerWrapper:  onTrackSelectionsInvalidated()");
    }

    public void onTracksChanged(EventTime eventTime, TrackGroupArray trackGroups,
                                TrackSelectionArray trackSelections) {
    }

    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onTracksChanged(Tracks tracksInfo) {
        Player.Listener.super.onTracksChanged(tracksInfo);
    }

    @Override
    public void onTracksChanged(EventTime eventTime, Tracks tracksInfo) {
        AnalyticsListener.super.onTracksChanged(eventTime, tracksInfo);
    }

    @Override
    public void onUpstreamDiscarded(EventTime eventTime, MediaLoadData mediaLoadData) {
        AnalyticsListener.super.onUpstreamDiscarded(eventTime, mediaLoadData);
    }

    @Override
    public void onVideoCodecError(EventTime eventTime, Exception videoCodecError) {
        AnalyticsListener.super.onVideoCodecError(eventTime, videoCodecError);
    }

    @Override
    public void onVideoDecoderInitialized(EventTime eventTime, String decoderName,
                                          long initializationDurationMs) {
        AnalyticsListener.super.onVideoDecoderInitialized(eventTime, decoderName, initializationDurationMs);
    }

    @Override
    public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        AnalyticsListener.super.onVideoDecoderInitialized(eventTime, decoderName, initializedTimestampMs, initializationDurationMs);
    }

    @Override
    public void onVideoDecoderReleased(EventTime eventTime, String decoderName) {
        AnalyticsListener.super.onVideoDecoderReleased(eventTime, decoderName);
    }

    @Override
    public void onVideoDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
        AnalyticsListener.super.onVideoDisabled(eventTime, decoderCounters);
    }

    @Override
    public void onVideoEnabled(EventTime eventTime, DecoderCounters decoderCounters) {
        AnalyticsListener.super.onVideoEnabled(eventTime, decoderCounters);
    }

    @Override
    public void onVideoFrameProcessingOffset(EventTime eventTime, long totalProcessingOffsetUs, int frameCount) {
        AnalyticsListener.super.onVideoFrameProcessingOffset(eventTime, totalProcessingOffsetUs, frameCount);
    }

    @Override
    public void onVideoInputFormatChanged(EventTime eventTime, Format format) {
        AnalyticsListener.super.onVideoInputFormatChanged(eventTime, format);
    }

    @Override
    public void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
        AnalyticsListener.super.onVideoInputFormatChanged(eventTime, format, decoderReuseEvaluation);
    }

    @Override
    public void onVideoSizeChanged(EventTime eventTime, int width, int height,
                                   int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        AnalyticsListener.super.onVideoSizeChanged(eventTime, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
    }

    @Override
    public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
        AnalyticsListener.super.onVideoSizeChanged(eventTime, videoSize);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);
    }

    @Override
    public void onVolumeChanged(float volume) {
        Player.Listener.super.onVolumeChanged(volume);
    }

    @Override
    public void onVolumeChanged(EventTime eventTime, float volume) {
        AnalyticsListener.super.onVolumeChanged(eventTime, volume);
    }

    @Override
    public void setInternetLost(boolean value) {
        // Read by the watchdog and by the BUFFERING branch of onPlaybackStateChanged. Unlike
        // internetGone, it does not stop onPlayerError from setting ERROR or REDIRECT.
        this.internetLost = value;
    }
}
