/*
 * Runs the playback service's MediaSessionCompat, publishing state and metadata taken from
 * PlaybackDataStore and SollavoDataStore. It builds the media-style notification and moves the
 * service into and out of the foreground as the player state changes. Session callbacks from media
 * keys, notification buttons and car requests become PlaybackServiceHelper and StationSwitcher
 * calls. The constructor creates the channel, the session and a playing-songs listener; onDestroy
 * unregisters and releases the session, so nothing may use this object after it. onStateChanged
 * reposts itself to the main thread before touching the session.
 */
package com.sollavo.core.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.MediaSessionCompat.QueueItem;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.auto.StationSwitcher;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The playback service's media session: the state and metadata it publishes, the media
 * notification that keeps the service in the foreground while it plays, and the transport
 * controls (system media keys, Android Auto) it turns into PlaybackServiceHelper actions.
 */
public class MediaSessionUtils implements DataStore.ModelsListener {

    /**
     * One id serves startForeground, notify and cancel, so all of them address the same
     * notification; changing it in only one of those calls would leave a stale notification
     * behind.
     */
    private static final int NOTIFICATION_ID = 18650;
    /**
     * The channel is created under this id in the constructor, and every notification names it; on
     * API 26 and later, a notification posted to a channel that doesn't exist isn't shown.
     */
    private static final String CHANNEL_ID = "sollavo_hack_notification";

    private final PlaybackService service;
    private final MediaSessionCompat mMediaSession;
    /**
     * Cleared at the start of each onPlayFromSearch, so it holds only the latest search;
     * getSearchResult hands out this same list.
     */
    private final List<QueueItem> searchResult = new ArrayList<>();
    private PendingIntent contentIntent;
    /**
     * Set true by startForeground, and set false by each stopForeground path in onStateChanged and
     * onStop.
     */
    private boolean serviceStartedForeground;
    /**
     * Set when the car asked for the current playback. A stop then leaves the session active, so
     * the car keeps its controls; a new browser bind clears it.
     */
    private boolean androidAutoPlay;
    /**
     * Set once the last station's metadata was published for a browser client.
     */
    public boolean managedMetadata;

    public MediaSessionUtils(PlaybackService service) {
        this.service = service;
        // Notification channels exist only from API 26. IMPORTANCE_LOW with no sound keeps the
        // frequent state updates from making noise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            getNotificationManager().createNotificationChannel(channel);
        }
        mMediaSession = new MediaSessionCompat(service, "PlaybackService");
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setCallback(new SessionCallback());
        // Publishes STATE_NONE so controllers see a state before anything plays; setPlaybackState
        // asks the service for canSeek and getPosition, so the service must answer those while
        // this object is still being built.
        setPlaybackState(PlaybackStateCompat.STATE_NONE, null);
        // Lets onModelFetched republish metadata when the song on air changes; onDestroy undoes
        // this registration.
        SollavoDataStore.getInstance().registerListener(this, SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
    }

    /**
     * Unknown actions fall back to their decimal number; for example, 7 gives "7".
     */
    public static String actionToString(int action) {
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case KeyEvent.ACTION_UP:
                return "ACTION_UP";
            case KeyEvent.ACTION_MULTIPLE:
                return "ACTION_MULTIPLE";
            default:
                return Integer.toString(action);
        }
    }

    public static String keyCodeToString(int keyCode) {
        return KeyEvent.keyCodeToString(keyCode);
    }

    /**
     * Publishes what is played (or, before anything is, the current station's show): title,
     * subtitle, station, artwork and, for an episode, its duration.
     */
    public void callManageMetadata() {
        // A show that was chosen to play wins over the station's current show, so an episode's
        // details stay in place while the schedule moves on.
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        if (show == null) {
            show = SollavoDataStore.getInstance().getCurrentShow();
        }
        // Live means no show at all, or a live endless one. Only then is the on-air song shown; a
        // show that is live but not endless counts as not live, so it gets no song and may publish
        // a duration.
        boolean live = show == null || (show.isLive() && show.isEndless());
        SongModel song = null;
        PlayingSongsModel songs = SollavoDataStore.getInstance().getPlayingSongs();
        if (live && songs != null) {
            song = songs.getCurrentSong();
        }
        String station = SollavoDataStore.getInstance().getCurrentStationName();
        String title = show != null ? show.getName() : null;
        // A song gives "Artist - Title". Without one, the show's summary is used, or its
        // description when the summary is empty.
        String subtitle = song != null ? song.getArtist() + " - " + song.getTitle() : null;
        if (TextUtils.isEmpty(subtitle) && show != null) {
            subtitle = !TextUtils.isEmpty(show.getSummary()) ? show.getSummary() : show.getDescription();
        }
        // An empty title or subtitle falls back to the station name, so controllers never show a
        // blank line; the album is always the station name.
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, TextUtils.isEmpty(title) ? station : title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, TextUtils.isEmpty(subtitle) ? station : subtitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, station)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                        BitmapFactory.decodeResource(service.getResources(), R.drawable.logo_station));
        if (show != null && !TextUtils.isEmpty(show.getImageUrl())) {
            metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, show.getImageUrl());
        }
        // A duration is published only for a non-live show whose duration is positive, so live
        // radio shows no progress bar.
        if (!live && service.getDuration() > 0) {
            metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, service.getDuration());
        }
        mMediaSession.setMetadata(metadata.build());
    }

    /**
     * Publishes the player's state and shows it in the notification: playing and loading keep the
     * service in the foreground, paused and failed leave the notification for the user to resume.
     * A call from another thread (ShowSwitcherAsync) is run on the main thread, where the player is.
     */
    public void onStateChanged(final PlayerWrapper.State state) {
        // Off the main thread, the same call is posted to the main looper and this invocation
        // returns; the reposted call passes this check and does the work.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> onStateChanged(state));
            return;
        }
        int sessionState;
        switch (state) {
            case PREPARING:
                sessionState = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case STARTED:
                sessionState = PlaybackStateCompat.STATE_PLAYING;
                break;
            case PAUSED:
            // PREPARED means loaded but not started, so it is shown as paused, and the play button
            // starts it.
            case PREPARED:
                sessionState = PlaybackStateCompat.STATE_PAUSED;
                break;
            case ERROR:
            // REDIRECT is shown as an error, but only ERROR carries the general error message
            // below.
            case REDIRECT:
                sessionState = PlaybackStateCompat.STATE_ERROR;
                break;
            default:
                sessionState = PlaybackStateCompat.STATE_STOPPED;
                break;
        }
        setPlaybackState(sessionState, state == PlayerWrapper.State.ERROR ? LocaleUtils.getInstance().getString(R.string.player_error_general) : null);
        // buildNotification reads the session's metadata, so the metadata is published before the
        // notification is built.
        callManageMetadata();
        // Buffering and playing put the service in the foreground, with a pause button.
        if (sessionState == PlaybackStateCompat.STATE_BUFFERING || sessionState == PlaybackStateCompat.STATE_PLAYING) {
            startForeground(buildNotification(true));
        } else if (sessionState == PlaybackStateCompat.STATE_PAUSED || sessionState == PlaybackStateCompat.STATE_ERROR) {
            // DETACH lets the service leave the foreground but keeps the notification; notify then
            // replaces it with a play button. Stopped states are left to onStop.
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_DETACH);
            serviceStartedForeground = false;
            getNotificationManager().notify(NOTIFICATION_ID, buildNotification(false));
        }
    }

    public void onPlay() {
        // An active session is the one the system sends media buttons to.
        mMediaSession.setActive(true);
    }

    public void onPause() {
        onStateChanged(PlayerWrapper.State.PAUSED);
    }

    /**
     * A station switch keeps the notification and the session for the next station.
     */
    public void onStop(boolean isStationSwitch) {
        if (isStationSwitch) {
            return;
        }
        // A full stop publishes STOPPED and removes the notification.
        setPlaybackState(PlaybackStateCompat.STATE_STOPPED, null);
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
        // After a pause, the notification was detached and reposted with notify, so
        // STOP_FOREGROUND_REMOVE alone would not clear it; cancel does.
        getNotificationManager().cancel(NOTIFICATION_ID);
        serviceStartedForeground = false;
        // While androidAutoPlay is set, the session stays active so the car keeps its controls.
        if (!androidAutoPlay) {
            mMediaSession.setActive(false);
        }
    }

    public void onDestroy() {
        // Unregistering first keeps a late song update from republishing metadata during teardown.
        SollavoDataStore.getInstance().unregisterListener(this, SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
        onStop(false);
        // Deactivates even when androidAutoPlay kept the session active in onStop, because release
        // follows.
        mMediaSession.setActive(false);
        mMediaSession.release();
    }

    /**
     * Puts the service in the foreground with the last station shown paused, for a start while
     * the app is in the background.
     */
    public void publishFakeNotification() {
        // The paused notification's Play button lets the user start playback from there.
        startForeground(buildNotification(false));
    }

    public boolean isServiceStartedForeground() {
        return serviceStartedForeground;
    }

    public void setAndroidAutoPlay(boolean androidAutoPlay) {
        this.androidAutoPlay = androidAutoPlay;
    }

    public void setPendingIntent(PendingIntent intent) {
        // Notifications built before this call have no content intent, because buildNotification
        // reads contentIntent each time.
        contentIntent = intent;
        mMediaSession.setSessionActivity(intent);
    }

    public void setParams(Bundle extras) {
        mMediaSession.setExtras(extras);
    }

    public MediaSessionCompat.Token getMediaSessionToken() {
        return mMediaSession.getSessionToken();
    }

    public MediaSessionCompat getMediaSession() {
        return mMediaSession;
    }

    /**
     * The episodes the last voice search found; each queue id is the episode's place in the
     * current station's podcast list.
     */
    public List<QueueItem> getSearchResult() {
        return searchResult;
    }

    /**
     * A new song on air is published as it is announced.
     */
    @Override
    public void onModelFetched(String key, Object model) {
        // Only a PlayingSongsModel triggers a refresh; the key is not checked.
        if (model instanceof PlayingSongsModel) {
            callManageMetadata();
        }
    }

    /**
     * A failed fetch leaves the last published metadata in place.
     */
    @Override
    public void onModelFetchFailed(String key, Throwable error) {
    }

    private void setPlaybackState(int state, String error) {
        // These actions are offered in every state; seeking, fast forward and rewind are added
        // only when the service says it can seek.
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
        if (service.canSeek()) {
            actions |= PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_FAST_FORWARD
                    | PlaybackStateCompat.ACTION_REWIND;
        }
        // A negative position is published as PLAYBACK_POSITION_UNKNOWN; for example, -1 gives
        // unknown. The speed is 1 only while playing, so controllers extrapolate progress only
        // then.
        int position = service.getPosition();
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder().setActions(actions)
                .setState(state, position >= 0 ? position : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                        state == PlaybackStateCompat.STATE_PLAYING ? 1f : 0f);
        if (error != null) {
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error);
        }
        mMediaSession.setPlaybackState(builder.build());
    }

    private void startForeground(Notification notification) {
        // From API 29, the media playback foreground type is passed with the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            service.startForeground(NOTIFICATION_ID, notification);
        }
        serviceStartedForeground = true;
    }

    private Notification buildNotification(boolean playing) {
        // Title and subtitle come from the metadata the session already published; without any,
        // the title is the current station's name.
        MediaDescriptionCompat description = mMediaSession.getController().getMetadata() != null
                ? mMediaSession.getController().getMetadata().getDescription() : null;
        // Action order matters: previous is 0, play or pause is 1 and next is 2, the indexes
        // setShowActionsInCompactView uses. The delete intent sends ACTION_STOP, so swiping the
        // notification away stops playback.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.drawable.logo_station))
                .setColor(ContextCompat.getColor(service, R.color.accentDark))
                .setContentIntent(contentIntent)
                .setDeleteIntent(action(PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setSilent(true)
                .addAction(android.R.drawable.ic_media_previous, LocaleUtils.getInstance().getString(R.string.player_action_previous), action(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        LocaleUtils.getInstance().getString(playing ? R.string.player_action_pause : R.string.player_action_play), action(playing ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY))
                .addAction(android.R.drawable.ic_media_next, LocaleUtils.getInstance().getString(R.string.player_action_next), action(PlaybackStateCompat.ACTION_SKIP_TO_NEXT))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mMediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));
        if (description != null) {
            builder.setContentTitle(description.getTitle()).setContentText(description.getSubtitle());
        } else {
            builder.setContentTitle(SollavoDataStore.getInstance().getCurrentStationName());
        }
        return builder.build();
    }

    private PendingIntent action(long action) {
        // The pending intent delivers the matching media key through MediaButtonReceiver, so
        // notification buttons arrive at onMediaButtonEvent.
        return MediaButtonReceiver.buildMediaButtonPendingIntent(service, action);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Plays the show, or the current station live when there is none or it is live.
     */
    private void playShow(ShowModel show) {
        // This is the same live test as in callManageMetadata, so what plays matches what was
        // published.
        if (show == null || (show.isLive() && show.isEndless())) {
            PlaybackServiceHelper.playLive(service);
        } else {
            PlaybackServiceHelper.play(service, show);
            // after play, whose stop of what played before clears the played show
            PlaybackDataStore.getInstance().setPlayedShow(show);
        }
    }

    /**
     * Plays a station live, switching to it first when it is not the current one.
     */
    private void playStation(String stationId) {
        StationSwitcher switcher = StationSwitcher.getInstance(this);
        // The listener is set before the switch is asked for, so a switch that completes straight
        // away still starts live playback. When playSelectedStation returns false, no switched
        // callback is awaited and live starts here.
        switcher.setOnStationSwitchedListener(() -> PlaybackServiceHelper.playLive(service));
        if (!switcher.playSelectedStation(stationId)) {
            PlaybackServiceHelper.playLive(service);
        }
    }

    private static boolean contains(String text, String query) {
        // Matching ignores case with Locale.ROOT, so "morning" matches "The Morning Show"; null
        // text never matches, and the query must not be null.
        return text != null && text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    private class SessionCallback extends MediaSessionCompat.Callback {

        /**
         * Keys the service passed in from its own start intent are already handled there; only
         * keys the system sends straight to the session are acted on here.
         */
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            String sender = null;
            // getCurrentControllerInfo throws IllegalStateException when no caller is known; the
            // sender then stays null, TextUtils.equals is false and the key goes to super.
            try {
                sender = mMediaSession.getCurrentControllerInfo().getPackageName();
            } catch (IllegalStateException e) {
                Logger.logD("MediaSessionUtils: media button from an unknown sender");
            }
            return TextUtils.equals(service.getPackageName(), sender) || super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPlay() {
            // A paused player resumes. An idle one replays the chosen show, or goes live when none
            // was chosen. Any other state ignores play.
            if (service.getIsPaused()) {
                PlaybackServiceHelper.resume(service);
            } else if (PlaybackServiceHelper.isIdle()) {
                playShow(PlaybackDataStore.getInstance().getPlayedShow());
            }
        }

        @Override
        public void onPause() {
            PlaybackServiceHelper.pause(service);
        }

        @Override
        public void onStop() {
            PlaybackServiceHelper.stop(service);
        }

        /**
         * Live radio steps to the next station; an episode to the next one.
         */
        @Override
        public void onSkipToNext() {
            skip(1);
        }

        @Override
        public void onSkipToPrevious() {
            skip(-1);
        }

        private void skip(int step) {
            // Live steps through stations. The index is set to the current station before
            // switching, so a step of 1 or -1 is relative to it.
            if (PlaybackDataStore.getInstance().isPlayedShowLive()) {
                StationSwitcher switcher = StationSwitcher.getInstance(MediaSessionUtils.this);
                switcher.setOnStationSwitchedListener(() -> PlaybackServiceHelper.playLive(service));
                switcher.setStationIndex(SollavoDataStore.getInstance().getCurrentStationIndex());
                switcher.switchToStation(step);
            } else if (step > 0) {
                PlaybackServiceHelper.nextButtonPressed(service);
            } else {
                PlaybackServiceHelper.previousButtonPressed(service);
            }
        }

        @Override
        public void onSeekTo(long pos) {
            // The position is narrowed to int, the type setPosition takes.
            service.setPosition((int) pos);
        }

        @Override
        public void onFastForward() {
            // Fast forward and rewind use the same step of 30 with opposite signs.
            service.rewindsPlayback(30);
        }

        @Override
        public void onRewind() {
            service.rewindsPlayback(-30);
        }

        /**
         * A station's id plays it live; any other id is "station/index" of an episode the car
         * listed, looked up in that station's podcasts.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Marks the play as a car request, so a later onStop keeps the session active.
            androidAutoPlay = true;
            if (SollavoDataStore.getInstance().getStationIndex(mediaId) >= 0) {
                playStation(mediaId);
                return;
            }
            // Splitting at the last slash allows a slash in the station id; for example, "news/12"
            // looks up station "news" and episode index "12". An id with no slash finds no posts
            // and ends in the error state.
            int slash = mediaId.lastIndexOf('/');
            PostsModel posts = slash < 0 ? null : SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS,
                    "null", "null", mediaId.substring(0, slash), false);
            if (posts != null) {
                for (PostModel post : posts.getPosts()) {
                    // Indexes are compared as text against the part after the slash. Posts without
                    // a show are skipped, since they have nothing to play.
                    if (String.valueOf(post.getIndex()).equals(mediaId.substring(slash + 1)) && post.getShow() != null) {
                        playShow(post.getShow());
                        return;
                    }
                }
            }
            Logger.logD("MediaSessionUtils: nothing to play for media id " + mediaId);
            // Publishes ERROR, which carries the general error message and keeps the notification
            // with a play button.
            onStateChanged(PlayerWrapper.State.ERROR);
        }

        /**
         * An empty query plays the current station; a station's name plays that station; else the
         * current station's episodes whose titles hold the query are kept as the search result
         * and the first one is played.
         */
        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            androidAutoPlay = true;
            // Cleared before any branch, so a station match or an empty query leaves no stale
            // result.
            searchResult.clear();
            if (TextUtils.isEmpty(query)) {
                playShow(null);
                return;
            }
            // Stations are tried in list order; the first name that contains the query is played.
            for (StationInfo station : SollavoDataStore.getInstance().getStationsInfo()) {
                if (contains(station.getName(), query)) {
                    playStation(station.getId());
                    return;
                }
            }
            String stationId = SollavoDataStore.getInstance().getCurrentStationId();
            PostsModel posts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null", stationId, false);
            if (posts != null) {
                // The queue id is the post's position in this list, not post.getIndex(); the media
                // id uses post.getIndex(), in the format onPlayFromMediaId parses.
                for (int i = 0; i < posts.getPosts().size(); i++) {
                    PostModel post = posts.getPosts().get(i);
                    if (post.getShow() != null && contains(post.getTitle(), query)) {
                        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                .setMediaId(stationId + "/" + post.getIndex())
                                .setTitle(post.getTitle())
                                .setIconUri(Uri.parse(post.getImageUrl() != null ? post.getImageUrl() : ""))
                                .build();
                        searchResult.add(new QueueItem(description, i));
                    }
                }
            }
            // No match publishes ERROR. A non-empty result implies posts was not null, so the
            // lookup below is safe to run.
            if (searchResult.isEmpty()) {
                onStateChanged(PlayerWrapper.State.ERROR);
            } else {
                // The first match's queue id indexes back into the same posts list to fetch its
                // show.
                playShow(posts.getPosts().get((int) searchResult.get(0).getQueueId()).getShow());
            }
        }
    }
}
