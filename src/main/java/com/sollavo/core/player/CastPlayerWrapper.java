/*
 * Drives audio playback on a Cast receiver through the Cast SDK's RemoteMediaClient and maps the
 * receiver's player state onto the PlayerWrapper state machine. The constructor takes the remote
 * client from the current cast session and registers a status callback. Load requests built from
 * the played show go out through startRemotePlaying, and both its asynchronous result and the
 * status callback move the state. The internalLoading flag is shared by the load path, pause, stop
 * and the status callback, so an idle receiver during a pending load still reads as PREPARING.
 * Session suspension, ending and start or resume failures all end in forcedStop, and release()
 * detaches both listeners.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.EnumSet;

public class CastPlayerWrapper extends PlayerWrapper implements SessionManagerListener<Session> {

    private static final String TAG = "CastPlayerWrapper";
    /**
     * Taken from the cast session that is current at construction; it is final and is not
     * refreshed when the session changes.
     */
    private final RemoteMediaClient _remoteMediaClient;
    /**
     * Cached volume returned by getVolume; it is not read back from the receiver, and prepareAsync
     * resets it to 1 whenever a session is present.
     */
    private float _currentVolume;

    private final SessionManager sessionManager;
    /**
     * Set when a load is sent or the receiver reports BUFFERING; cleared when the load result
     * arrives, when pause succeeds on an existing media session, or when stop() runs.
     */
    private boolean internalLoading;

    /**
     * Receiver status listener; of its overrides, only onMetadataUpdated and onStatusUpdated add
     * behavior beyond the base class.
     */
    private final RemoteMediaClient.Callback callback = new RemoteMediaClient.Callback() {

        @Override
        public void onMetadataUpdated() {
            super.onMetadataUpdated();
            Log.e(TAG, "onMetadataUpdated = " + _remoteMediaClient.getMediaInfo());
        }

        @Override
        public void onAdBreakStatusUpdated() {
            super.onAdBreakStatusUpdated();
        }

        @Override
        public void onMediaError(@NonNull MediaError mediaError) {
            super.onMediaError(mediaError);
        }

        @Override
        public void onPreloadStatusUpdated() {
            super.onPreloadStatusUpdated();
        }

        @Override
        public void onQueueStatusUpdated() {
            super.onQueueStatusUpdated();
        }

        @Override
        public void onSendingRemoteMediaRequest() {
            super.onSendingRemoteMediaRequest();
        }

        @Override
        public void onStatusUpdated() {
            super.onStatusUpdated();
            // UNKNOWN always maps to IDLE, while IDLE is promoted to PREPARING whenever the
            // service is buffering or playing or a load is pending. A player state without a case
            // here leaves the wrapper state unchanged.
            switch (_remoteMediaClient.getPlayerState()){
                case MediaStatus.PLAYER_STATE_UNKNOWN: {
                    setState(State.IDLE);
                    Log.d(TAG, "Current State is UNKNOWN");
                    break;
                }
                case MediaStatus.PLAYER_STATE_BUFFERING: {
                    setState(State.PREPARING);
                    // Buffering is treated as a pending load, so a following IDLE report keeps the
                    // wrapper in PREPARING.
                    internalLoading = true;
                    Log.d(TAG, "Current State is PREPARING");
                    break;
                }
                case MediaStatus.PLAYER_STATE_IDLE: {
                    // An idle receiver still counts as preparing while a load is pending
                    if(getState() != State.PREPARING){
                        if(PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying() || internalLoading){
                            setState(State.PREPARING);
                            Log.d(TAG, "Current State is PREPARING");
                        }else {
                            setState(State.IDLE);
                            Log.d(TAG, "Current State is IDLE");
                        }
                    }
                    break;
                }
                case MediaStatus.PLAYER_STATE_PAUSED:{
                    Log.d(TAG, "Current Cast state is PAUSED");
                    setState(State.PAUSED);
                    // A pause reported by the receiver, whatever issued it, is recorded as the
                    // last playback action, so the service's view matches the receiver.
                    PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_PAUSE);
                    Log.d(TAG, "Current player state is PAUSED");
                    break;
                }
                case MediaStatus.PLAYER_STATE_PLAYING: {
                    setState(State.STARTED);
                    Log.d(TAG, "Current State is PLAYING");
                    break;
                }
            }
        }
    };

    /**
     * Needs a connected cast session at construction, because the remote client is read from
     * getCurrentCastSession() at once. The session listener is added here and again whenever a
     * non-null state listener is set.
     */
    public CastPlayerWrapper(Context context, SessionManager sessionManager) {
        super(context);
        this.sessionManager = sessionManager;
        if(sessionManager != null) {
            sessionManager.addSessionManagerListener(this);
        }
        CastSession castSession = sessionManager.getCurrentCastSession();
        _remoteMediaClient = castSession.getRemoteMediaClient();
        _remoteMediaClient.registerCallback(callback);
        internalLoading = false;
    }

    @Override
    public void changePlayedUrl(String streamUrl) {
        Log.d(TAG, "Change stream url");
        // Replaces the URL without the IDLE check that setDataSource applies, then reloads at once
        // with autoplay on.
        _streamUrl = streamUrl;
        ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();
        // A show that is both endless and live counts as a live stream and loads at position 0;
        // any other show resumes from the position saved under its stream URL.
        boolean isLiveStream = showModel.isEndless() && showModel.isLive();
        int loadPosition = 0;
        if(!isLiveStream){
            loadPosition = PreferenceSettings.getInstance().getShowPosition(showModel.getStreamUrl());
        }
        startRemotePlaying(showModel, loadPosition, true);
    }

    @Override
    public int getBufferedPosition() {
        // Reports the end of the receiver's live seekable range, truncated to int, rather than a
        // buffered amount.
        return (int) _remoteMediaClient.getApproximateLiveSeekableRangeEnd();
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    @Override
    public void pause() {
        try {
            // Acts only in STARTED or PAUSED; from any other state pause() is a no-op and the
            // state stays as it was.
            if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
                if (_remoteMediaClient.hasMediaSession()) {
                    _remoteMediaClient.pause();
                    internalLoading = false;
                } else {
                    // With no media session on the receiver there is nothing to pause, so the
                    // stream is loaded through prepareAsync() without autoplay.
                    prepareAsync(false);
                }
                Log.d(TAG, "pause pressed");
                // PAUSED is set in both branches; in the load branch the later load result sets
                // PAUSED again, because that load has autoplay off.
                setState(State.PAUSED);
            }
        } catch (Exception e) {
            // An exception thrown before setState leaves the previous state in place.
            Log.e(TAG, "pause error - " + e);
        }
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }

    @Override
    public void prepareAsync() {
        // The no-argument form loads with autoplay on.
        prepareAsync(true);
    }

    @Override
    public void prepareAsync(boolean playWhenReady) {
        int loadPosition = 0;
        // Loading needs a stream URL and a current cast session; otherwise each missing piece is
        // logged separately in the else branch.
        if (_streamUrl != null && sessionManager != null && sessionManager.getCurrentCastSession() != null) {
            try {
                // Volume is reset to full on every prepare before the remote client is checked.
                _currentVolume = 1f;
                if (_remoteMediaClient == null) return;

                ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();
                if(showModel != null) {
                    boolean isLiveStream = showModel.isEndless() && showModel.isLive();
                    if (!isLiveStream) {
                        // The resume position is the larger of the saved position and the
                        // receiver's current position. Example: saved 30000 ms with the receiver
                        // at 45000 ms loads at 45000; with the receiver at 10000 ms it loads at
                        // 30000.
                        loadPosition = PreferenceSettings.getInstance().getShowPosition(showModel.getStreamUrl());
                        if (_remoteMediaClient.getMediaInfo() != null) {
                            try {
                                long approximatePosition = _remoteMediaClient.getApproximateStreamPosition();
                                if (approximatePosition > loadPosition) {
                                    loadPosition = (int) _remoteMediaClient.getApproximateStreamPosition();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "Could not get position from remote player");
                            }
                        }
                    }
                    startRemotePlaying(showModel, loadPosition, playWhenReady);
                } else {
                    // With no played show there is nothing to load, so the wrapper moves to
                    // STOPPED.
                    setState(State.STOPPED);
                }
            } catch (Exception e) {
                Log.e(TAG, "prepareAsync() error - " + e);
            }
        } else {
            if (_streamUrl == null) {
                Log.e(TAG, "Stream url cannot be null");
            }
            if (sessionManager == null) {
                Log.e(TAG, "Chromecast does not connected. SasstionManager is null.");
            }
            if (sessionManager.getCurrentCastSession() == null) {
                Log.e(TAG, "Chromecast does not connected. Current session is null. Please make connection");
            }
        }
    }

    /**
     * Sends the load request and sets PREPARING right away. The asynchronous result later moves
     * the state to STARTED (PAUSED for a load without autoplay) or STOPPED and clears
     * internalLoading.
     */
    private void startRemotePlaying(ShowModel showModel, int loadPosition, boolean ready) {
        // Autoplay follows the ready flag, and the play position is in milliseconds.
        MediaLoadOptions mediaLoadOptions = new MediaLoadOptions.Builder()
                .setAutoplay(ready)
                .setPlayPosition(loadPosition).build();
        PendingResult<RemoteMediaClient.MediaChannelResult> mediaChannelResultPendingResult =
                _remoteMediaClient.load(createMediaInfo(showModel), mediaLoadOptions);
        // The pending-load flag is raised after the request is queued and before the result
        // callback is attached.
        internalLoading = true;
        mediaChannelResultPendingResult
                .setResultCallback(new ResultCallbacks<RemoteMediaClient.MediaChannelResult>() {
                    @Override
                    public void onSuccess(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                        Log.d(TAG, "Chromecast connected successfully");
                        // On success the state becomes STARTED for an autoplay load and PAUSED
                        // otherwise.
                        setState(ready ? State.STARTED : State.PAUSED);
                        // Writes PLAY only after an autoplay load, and only when the last action
                        // is different.
                        if(ready && !PlaybackServiceHelper.getLastAction().equals(PlaybackService.ACTION_PLAY)){
                            PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_PLAY);
                        }
                        internalLoading = false;
                    }

                    @Override
                    public void onFailure(@NonNull Status status) {
                        Log.e(TAG, "Chromecast connection failed." + status.getStatusMessage());
                        internalLoading = false;
                        setState(State.STOPPED);
                    }
                });
        // PREPARING is set once the request is queued; the result callback later replaces it with
        // STARTED, PAUSED or STOPPED.
        setState(State.PREPARING);
    }

    @Override
    public int getDuration() {
        // Duration is reported only in loaded or finished states, in milliseconds truncated to
        // int; every other state, or an exception from the client, gives -1.
        if (_remoteMediaClient != null &&
                EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                return (int) _remoteMediaClient.getStreamDuration();
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    @Override
    public int getPosition() {
        if (_remoteMediaClient != null &&
                EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            int totalDuration = getDuration();
            // After completion the position is reported as the full duration, e.g. a 180000 ms
            // stream reports 180000, so progress shows the end.
            if (_currentState == State.PLAYBACK_COMPLETE && totalDuration >= 0) {
                return totalDuration;
            }
            try {
                return (int)_remoteMediaClient.getApproximateStreamPosition();
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    @Override
    public boolean isPlaying() {

        // Every condition must hold; the receiver's own isPlaying is checked last, after the
        // connection and ERROR checks.
        if (isConnected() && _remoteMediaClient != null && sessionManager != null
                && sessionManager.getCurrentCastSession() != null
                && _currentState != State.ERROR &&
                _remoteMediaClient.isPlaying()) {
            return true;
        }
        return false;
    }

    public boolean isConnected() {
        // Logs on each call and asks the session manager for the current session twice.
        boolean isConnected = sessionManager != null && sessionManager.getCurrentCastSession() != null
                && sessionManager.getCurrentCastSession().isConnected();
        Log.d(TAG, "Is Case Connected = " + isConnected);
        return isConnected;
    }

    @Override
    public boolean isSeekEnabled() {
        ShowModel activeShow = PlaybackDataStore.getInstance().getPlayedShow();
        // Seeking is disabled when no show is played and for shows that are both endless and live.
        return activeShow != null && !(activeShow.isEndless() && activeShow.isLive());
    }

    @Override
    public void reset() {
        // Does nothing when already IDLE. The wrapper stays registered for reuse; release()
        // unregisters it.
        if (!_currentState.equals(State.IDLE)) {
            Log.d(TAG, "reset()");
            setState(State.IDLE);
        }
    }

    @Override
    public int rewinds(float seconds) {
        // Returns the current position without moving playback; the seconds argument is not used.
        return getPosition();
    }

    @Override
    public void seekTo(int positionMillis) {

        // Unlike setPosition, STOPPED is not among the states that allow a seek here.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {

            MediaSeekOptions seekOptions = new MediaSeekOptions.Builder()
                    .setPosition(positionMillis)
                    .setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
                    .build();
            _remoteMediaClient.seek(seekOptions);

        }
    }

    @Override
    public void setDataSource(String uri) {
        // The URL is accepted only in IDLE; in any other state it is ignored and only logged.
        if (_currentState == State.IDLE) {
            _streamUrl = uri;
        } else {
            Log.d(TAG, "Can't set stream URL while player in state " + _currentState);
        }
    }

    @Override
    public void setPosition(int positionMillis) {
        Log.d(TAG, "MPS setPosition position: " + positionMillis + " player=" + _remoteMediaClient + " _currentState=" + _currentState);

        // In these states a seek goes through the single-argument client call, and afterwards
        // seekTo always runs with its own state check.
        if (_remoteMediaClient != null && EnumSet.of(PlayerWrapper.State.PREPARED, PlayerWrapper.State.STARTED, PlayerWrapper.State.STOPPED, PlayerWrapper.State.PAUSED, PlayerWrapper.State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                _remoteMediaClient.seek(positionMillis);
            } catch (Exception e) {
                Log.e(TAG, "MPS seekTo exception: " + e);
            }
        }
        seekTo(positionMillis);
    }

    @Override
    public void setStateListener(StateListener stateListener) {
        super.setStateListener(stateListener);
        // Session-listener registration follows the state listener: clearing it detaches from
        // session events and setting one attaches.
        if (stateListener == null) {
            if(sessionManager != null) {
                sessionManager.removeSessionManagerListener(this);
            }
        } else {
            if(sessionManager != null) {
                sessionManager.addSessionManagerListener(this);
            }
        }
    }

    @Override
    public void setVolume(float left, boolean allChannels) {
        // The volume is applied to the receiver's stream first and is cached only if that call
        // returns without throwing.
        _remoteMediaClient.setStreamVolume(left);

        _currentVolume = left;
    }

    @Override
    public void start() {
        Log.d(TAG, "start() with State = " + _currentState);
        // start() only resumes already loaded media; from IDLE, PREPARING or STOPPED it does
        // nothing, and prepareAsync is the path that loads.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {

            _remoteMediaClient.play();
            setState(State.STARTED);
        }
    }

    @Override
    public void stop() {
        if (isConnected()) {
            Log.d(TAG, "Cast player wrapper. stop()");
            // PREPARING is included so a pending load is also halted; the receiver is paused
            // rather than stopped, and the wrapper reports STOPPED.
            if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState)) {
                _remoteMediaClient.pause();
                Log.d(TAG, "CastPlayerWrapper.stop() with State = " + _currentState);
                setState(State.STOPPED);
            }
        } else {
            // Without a connection only the local state changes.
            setState(State.STOPPED);
        }
        // The pending-load flag is cleared on every path, so a later IDLE status reads as IDLE
        // again.
        internalLoading = false;
    }

    @Override
    public void onSessionEnded(@NonNull Session session, int error) {
    }

    @Override
    public void onSessionEnding(@NonNull Session session) {
        // Session ending, resume failure, start failure and suspension all lead here, while
        // onSessionEnded adds nothing of its own.
        forcedStop();
    }

    @Override
    public void onSessionResumeFailed(@NonNull Session session, int error) {
        forcedStop();
    }

    @Override
    public void onSessionResumed(@NonNull Session session, boolean wasSuspended) {

    }

    @Override
    public void onSessionResuming(@NonNull Session session, @NonNull String sessionId) {

    }

    @Override
    public void onSessionStartFailed(@NonNull Session session, int error) {
        forcedStop();
    }

    @Override
    public void onSessionStarted(@NonNull Session session, @NonNull String sessionId) {

    }

    @Override
    public void onSessionStarting(@NonNull Session session) {

    }

    @Override
    public void onSessionSuspended(@NonNull Session session, int reason) {
        forcedStop();
    }

    @Override
    public void forcedStop() {
        // The receiver is paused only while connected, but STOPPED and the STOP action are
        // recorded in every case.
        if (_remoteMediaClient != null && isConnected()) {
            _remoteMediaClient.pause();
        }
        Log.e(TAG, "Forced stop");
        setState(State.STOPPED);
        PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_STOP);
    }

    @Override
    public void connectionBack() {
        // Clears the base-class flag that bufferingOnLooseConnection sets.
        internetGone = false;
    }

    @Override
    public void release() {
        Log.d(TAG, "release()");
        if (_remoteMediaClient != null) {
            // Undoes the constructor's registrations; after release no receiver status or session
            // events reach this wrapper.
            _remoteMediaClient.unregisterCallback(callback);
        }
        if (sessionManager != null) {
            sessionManager.removeSessionManagerListener(this);
        }
    }

    @Override
    public void setInternetLost(boolean internetLost) {
    }

    @Override
    public void bufferingOnLooseConnection() {
        internetGone = true;
    }

    @Override
    public void setPlayingSpeed(float speed, float pitch) {
    }

    private MediaInfo createMediaInfo(ShowModel showModel) {
        // Live streams show the station name, strapline and logo; other shows use their own name,
        // image and summary, falling back to the description when the summary is empty.
        boolean isLive = showModel.isEndless() && showModel.isLive();
        String title = SollavoDataStore.getInstance().getCurrentStationName();
        String subTitle = SollavoDataStore.getInstance().getCurrentStationInfo().getStrapline();
        String imageUrl = "";
        try {
            // If the logo lookup throws, the stack trace is printed and imageUrl keeps its initial
            // value.
            imageUrl = AppConfigDataStore.getInstance().getStationLogoUrl();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isLive) {
            imageUrl = showModel.getImageUrl();
            title = showModel.getName();
            if(TextUtils.isEmpty(showModel.getSummary())) {
                subTitle = showModel.getDescription();
            } else {
                subTitle = showModel.getSummary();
            }
        }
        String albumArtUrl = imageUrl;
        int streamType = isLive ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;

        int castMediaType = MediaMetadata.MEDIA_TYPE_MUSIC_TRACK;

        String castType;
        // The MIME type comes from the exact text after the last dot: "live.m3u8" gives the HLS
        // type, and anything else, such as "show.mp3", gives audio/mpeg.
        if (_streamUrl.substring(_streamUrl.lastIndexOf(".") + 1).equals("m3u8")) {
            castType = "application/x-mpegURL";
        } else {
            castType = "audio/mpeg";
        }
        MediaMetadata metaDataAudio = new MediaMetadata(castMediaType);
        metaDataAudio.putString(MediaMetadata.KEY_TITLE, title);
        metaDataAudio.putString(MediaMetadata.KEY_SUBTITLE, subTitle);
        // Title and subtitle are repeated as album artist and album title.
        metaDataAudio.putString(MediaMetadata.KEY_ALBUM_ARTIST, title);
        metaDataAudio.putString(MediaMetadata.KEY_ALBUM_TITLE, subTitle);
        // The same URL is added twice, once as the image and once as the album art.
        metaDataAudio.addImage(new WebImage(Uri.parse(imageUrl)));
        metaDataAudio.addImage(new WebImage(Uri.parse(albumArtUrl)));
        // The stream URL serves as the media content ID.
        return new MediaInfo.Builder(_streamUrl)
                .setContentType(castType)
                .setStreamType(streamType)
                .setMetadata(metaDataAudio)
                .build();
    }
}
