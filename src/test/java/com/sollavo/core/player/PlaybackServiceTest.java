/*
 * Runs PlaybackService under Robolectric against a BackendStandIn server and drives it the way the
 * app does: through PlaybackServiceHelper, through app screens, through a MediaBrowserCompat
 * client, and through the framework media session callback. setUp starts the server, resets the
 * app singletons, waits for the configuration to load, then registers a receiver that records
 * every state broadcast into broadcasts before it creates the service. tearDown destroys the
 * service and stops the server. Every test waits in run, which delivers the intents queued for the
 * service, advances the main looper clock and fails with the broadcast history on timeout.
 * Assertions read the broadcast sequence through last() and read service fields by reflection.
 */
package com.sollavo.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;
import com.bralevio.v2.rc.R;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.RecentShowsActivity;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.triton.TritonRequestHelper;
import com.sollavo.v2.utils.ServerLogHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

/**
 * The playback service as the app drives it: PlaybackServiceHelper's intents reach the service,
 * which plays the backend stand-in's streams with ExoPlayer and broadcasts its state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class PlaybackServiceTest {

    /**
     * Replaced on each call to start, so a test that restarts with other data points the app at
     * the new server, and tearDown stops whichever server is current.
     */
    private BackendStandIn server;
    private Context context;
    /**
     * Only onCreate has run on it; onStartCommand is reached solely when run forwards an intent
     * that the app started for the service.
     */
    private ServiceController<PlaybackService> service;
    /**
     * Incremented for each forwarded intent, so every startCommand call gets a new, increasing id.
     */
    private int startId;
    /** Every state broadcast, with the error flag, in order. */
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * Restored in tearDown, so a crash handler installed during a test does not outlive it.
     */
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() throws Exception {
        // the listening sessions' SDK, started by an episode, puts in a crash handler that ends the process
        handler = Thread.getDefaultUncaughtExceptionHandler();
        context = ApplicationProvider.getApplicationContext();
        // Resolved against the working directory of the test run.
        start(new File("stubs/backend/data.json"));
        // Registered on the application context before the service is created, so the very first
        // state change is already recorded.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Object state = intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY);
                if (state != null) {
                    // The entry is the state's string plus "!" when the error flag is set. For
                    // example, ERROR with the flag becomes "ERROR!" and without it stays "ERROR",
                    // which lets the retry test tell the two apart.
                    broadcasts.add(state + (intent.getBooleanExtra(PlaybackService.PLAYBACK_ERROR_KEY, false) ? "!" : ""));
                }
            }
        }, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED));
        service = Robolectric.buildService(PlaybackService.class).create();
    }

    /** Starts the stand-in with the data and loads the app's configuration from it, afresh. */
    private void start(File data) throws Exception {
        // Each start gets a fresh temporary uploads directory.
        server = BackendStandIn.start(0, data, Files.createTempDirectory("uploads").toFile());
        // All three properties point at this server's base URL; they are set before the singletons
        // are reset and the client is restarted below.
        System.setProperty("sollavo.server.url", server.baseUrl());
        System.setProperty("sollavo.triton.url", server.baseUrl());
        System.setProperty("sollavo.probe.url", server.baseUrl() + "/images/probe.png");
        // For each listed class, the static field named instance is nulled by reflection, which
        // drops state left by an earlier test or an earlier start. A class without such a field
        // makes getDeclaredField throw and fails setUp.
        for (Class<?> type : new Class<?>[]{SollavoDataStore.class, PlaybackDataStore.class, AppConfigDataStore.class,
                FavoritesManager.class, RegistrationManager.class, RemindersManager.class, ShowsDownloadManager.class,
                PreferenceSettings.class, LocaleUtils.class, ServerLogHelper.class, TritonRequestHelper.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Clears the helper's remembered last action, which is static and would otherwise carry
        // over between tests.
        PlaybackServiceHelper.setLastAction(null);
        // Puts the client back to INITIAL so that start loads the configuration again rather than
        // finding it already loaded.
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
        // A one-element array, because the callback lambda can only capture an effectively final
        // local; the callback flips it.
        final boolean[] loaded = {false};
        SollavoClient.INSTANCE.start(client -> loaded[0] = true, true);
        // run pumps the main looper while it waits, so callbacks posted there can complete within
        // the 10 s.
        run(() -> loaded[0], 10_000);
    }

    @After
    public void tearDown() {
        // The service is destroyed while the server is still up.
        service.destroy();
        server.stop();
        System.clearProperty("sollavo.server.url");
        // Reinstates the handler saved in setUp, replacing any handler an SDK set during the test.
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void tritonsAnswerIsPlayedOnlyForTheStationWithItsMount() throws Exception {
        // the configuration asked Triton for the station's mount
        run(() -> !TritonRequestHelper.getInstance().getStream().isEmpty(), 10_000);
        // The live stream needs a current show, so the test waits for the schedule before playing.
        currentShow();

        PlaybackServiceHelper.playLive(context);
        run(() -> last().equals("PLAYING"), 10_000);
        // The private playerWrapper field is read by reflection to get the URL actually handed to
        // the player.
        Field player = PlaybackService.class.getDeclaredField("playerWrapper");
        player.setAccessible(true);
        String played = ((PlayerWrapper) player.get(service.get())).getDataSource();
        // Only the prefix is fixed, because the query goes on after "app:" with a value the test
        // does not set.
        assertTrue(played, played.startsWith(server.baseUrl() + "/stream/s1?lsid=app:"));

        // Jazz Lane has no mount: its own stream
        SollavoDataStore.getInstance().setCurrentStation("s3");
        // After the station changes, the test waits again for that station's current show.
        currentShow();
        PlaybackServiceHelper.playLive(context);
        // from marks where this play's broadcasts begin; otherwise the PLAYING recorded for the
        // first station would satisfy the wait immediately.
        int from = broadcasts.size();
        run(() -> broadcasts.subList(from, broadcasts.size()).contains("PLAYING"), 10_000);
        // An exact match, with no query, shows that Triton's answer was not applied to this
        // station.
        assertEquals(server.baseUrl() + "/stream/s3", ((PlayerWrapper) player.get(service.get())).getDataSource());
    }

    @Test
    public void carPlaysAnEpisodeOfTheStationItBrowses() throws Exception {
        // the car binds as a media browser and opens the first and the second station's On Demand lists
        ComponentName name = new ComponentName(context, PlaybackService.class);
        // The shadow answers any bindService for this component with the binder that onBind
        // returns for the browser-service intent, so the browser connects to the service running
        // in this process.
        shadowOf((Application) context).setComponentNameAndServiceForBindService(name,
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // No root hints are passed.
        MediaBrowserCompat browser = new MediaBrowserCompat(context, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // connect is asynchronous; run pumps the looper until the connection callback has run.
        run(browser::isConnected, 5_000);
        Map<String, List<MediaBrowserCompat.MediaItem>> lists = new HashMap<>();
        for (String station : List.of("s1", "s2")) {
            // The station's own list is subscribed to with an empty callback, so its children are
            // ignored.
            browser.subscribe(station, new MediaBrowserCompat.SubscriptionCallback() {
            });
            // The parent id is the station id with "On_Demand" appended, for example
            // "s2On_Demand", and the loaded children are stored under that id.
            browser.subscribe(station + "On_Demand", new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                    lists.put(parentId, children);
                }
            });
        }
        // An empty list counts as not loaded, so the wait ends only when both stations' lists hold
        // items.
        run(() -> lists.values().stream().filter(list -> !list.isEmpty()).count() == 2, 10_000);
        // The first item of s2's list is the episode the car later plays.
        List<MediaBrowserCompat.MediaItem> episodes = lists.get("s2On_Demand");
        assertEquals("Northwind Weekly", episodes.get(0).getDescription().getTitle().toString());
        // premium episodes are not offered where no subscription is checked
        assertTrue(lists.get("s1On_Demand").stream().noneMatch(item -> item.getDescription().getTitle().toString().startsWith("Masterclass")));

        // it plays the station live (the app switches to it), then the episode
        carPlays("s2");
        // Playing a station's id switches the app's current station, so the wait checks both the
        // switch and PLAYING.
        run(() -> "s2".equals(SollavoDataStore.getInstance().getCurrentStationId()) && last().equals("PLAYING"), 10_000);
        // The episode's media id goes through the same session callback as the station id did.
        carPlays(episodes.get(0).getMediaId());
        // The wait needs a played show that is not live, so PLAYING from the live stream alone
        // does not satisfy it.
        run(() -> PlaybackDataStore.getInstance().getPlayedShow() != null && !PlaybackDataStore.getInstance().isPlayedShowLive()
                && last().equals("PLAYING"), 10_000);
        assertEquals(server.baseUrl() + "/episodes/p7.mp3", PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl());
    }

    @Test
    public void aStoppedEpisodeEndsWithItsShowAndPosition() throws Exception {
        ShowModel episode = episode(0);
        // The show becomes the played one before play, in the same order the player screen uses.
        PlaybackDataStore.getInstance().setPlayedShow(episode);
        PlaybackServiceHelper.play(context, episode, "talk");
        // The episode plays for at least 3 s, so the position reported on stop cannot be zero.
        run(() -> last().equals("PLAYING") && PlaybackServiceHelper.getPosition() >= 3000, 10_000);

        PlaybackServiceHelper.stop(context);
        // Stopping returns the state to INITIAL; the wait also covers the onEnd event reaching the
        // server, which arrives on its own thread.
        run(() -> last().equals("INITIAL") && onEnd() != null, 5_000);
        JsonObject args = onEnd().getAsJsonObject("args");
        assertEquals(episode.getShowID(), args.get("show").getAsString());
        // The position is checked as at least 3000 rather than an exact value, because playback
        // keeps going until stop takes effect.
        assertTrue(args.toString(), args.get("position").getAsInt() >= 3000);
    }

    /** The stand-in's "talk" podcast episode at index i, once the list is loaded. */
    private ShowModel episode(int i) throws InterruptedException {
        // Waits until the "talk" podcast list has been fetched; getPosts returns null until then.
        run(() -> SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "talk", false) != null, 10_000);
        // get(i) throws if the list has fewer than i + 1 posts.
        return SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "talk", false).getPosts().get(i).getShow();
    }

    @Test
    public void anEpisodeChosenWhileLiveResumesFromItsSavedPosition() throws Exception {
        ShowModel episode = episode(0);
        // Stores 14 000 ms as the saved position for the episode's stream URL.
        PreferenceSettings.getInstance().saveShowPosition(episode.getStreamUrl(), 14_000, 20_000);
        currentShow();
        PlaybackServiceHelper.playLive(context);
        run(() -> last().equals("PLAYING"), 10_000);

        // a screen plays the episode (the full player does so): the live stream stops first
        Robolectric.buildActivity(RecentShowsActivity.class).setup().get().play(episode, false, null);
        // Only broadcasts after the screen's play count, so the live stream's PLAYING cannot end
        // the wait.
        int from = broadcasts.size();
        run(() -> broadcasts.subList(from, broadcasts.size()).contains("PLAYING"), 10_000);
        assertEquals(episode, PlaybackDataStore.getInstance().getPlayedShow());
        // A position of at least 14 000 shows the episode resumed at the saved point rather than
        // at 0.
        assertTrue(String.valueOf(PlaybackServiceHelper.getPosition()), PlaybackServiceHelper.getPosition() >= 14_000);
    }

    @Test
    public void theFullPlayerLikesThePlayedEpisodeNotTheLiveSong() throws Exception {
        // Waits for the live song list, so that a song exists that the like could wrongly go to.
        run(() -> SollavoDataStore.getInstance().getPlayingSongs() != null, 10_000);
        ShowModel episode = episode(1);
        currentShow();
        PlaybackServiceHelper.playLive(context);
        run(() -> last().equals("PLAYING"), 10_000);

        // The activity gets the episode and the autoplay flag in its intent, the way a list opens
        // the full player.
        Activity player = Robolectric.buildActivity(ExpandedPlayerActivity.class, new Intent(context, ExpandedPlayerActivity.class)
                .putExtra("com.sollavo.activities.expanded.AUTOPLAY", true)
                .putExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY", episode)).setup().get();
        int from = broadcasts.size();
        run(() -> broadcasts.subList(from, broadcasts.size()).contains("PLAYING"), 10_000);
        // The click goes to the full player's like action while the episode is playing.
        player.findViewById(R.id.likeAction).performClick();
        // The liked shows must hold exactly the episode, and the liked songs must stay empty.
        assertEquals(List.of(episode), FavoritesManager.getInstance().getLikedShows());
        assertTrue(FavoritesManager.getInstance().getLikedSongs().isEmpty());
    }

    @Test
    public void aBackwardJumpHoldsWhenThePlayerReloads() throws Exception {
        ShowModel episode = episode(0);
        PreferenceSettings.getInstance().saveShowPosition(episode.getStreamUrl(), 14_000, 20_000);
        PlaybackDataStore.getInstance().setPlayedShow(episode);
        PlaybackServiceHelper.play(context, episode, "talk");
        // Waits until playback has resumed past the saved 14 000 ms.
        run(() -> last().equals("PLAYING") && PlaybackServiceHelper.getPosition() >= 14_000, 10_000);

        // From a position of about 14 000 to 16 000 ms, a 30 s jump back lands at or near 0, which
        // is what the assertion below expects.
        Robolectric.buildActivity(RecentShowsActivity.class).setup().get().onBackwardTapped30();
        // The wait's only condition is time: 2 s of wall clock while run keeps pumping the looper,
        // so any reload of the player happens before the check.
        long until = System.currentTimeMillis() + 2_000;
        run(() -> System.currentTimeMillis() > until, 5_000);
        // Still under 5 000 ms after those 2 s means the jump was not undone by a reload.
        assertTrue(String.valueOf(PlaybackServiceHelper.getPosition()), PlaybackServiceHelper.getPosition() < 5_000);
    }

    @Test
    public void anUnservedEpisodeLeavesPlaybackFailedOnTheMiniPlayer() throws Exception {
        // A show built only from JSON, whose stream URL is under the server's /episodes path and
        // is expected to end in ERROR.
        ShowModel lost = new ShowModel(new JSONObject().put("name", "Lost episode").put("summary", "Never recorded")
                .put("streamUrl", server.baseUrl() + "/episodes/lost"));
        RecentShowsActivity screen = Robolectric.buildActivity(RecentShowsActivity.class).setup().get();
        screen.play(lost, false, null);
        // The clock moves 40 ms for each 10 ms of real time, so ExoPlayer's retry delays pass four
        // times faster than real time.
        run(() -> last().equals("ERROR"), 15_000, 40);
        // Lets the main looper run the mini player's update after the ERROR broadcast, before its
        // text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Playback failed", ((TextView) screen.getMiniPlayerView().findViewById(R.id.mini_player_subtitle)).getText().toString());
    }

    @Test
    public void playNowPlaysThePrerollThenThePlayedEpisode() throws Exception {
        // The third "talk" episode becomes the played show before the preroll starts.
        ShowModel episode = episode(2);
        currentShow();
        PlaybackDataStore.getInstance().setPlayedShow(episode);

        // The preroll model carries only an audio URL on the server.
        Robolectric.buildActivity(RecentShowsActivity.class).setup().get()
                .playNow(new PrerollModel(new JSONObject().put("audioUrl", server.baseUrl() + "/episodes/preroll.mp3")));
        // isPlayingPreroll is read from the running service, so the wait ends on the preroll's
        // PLAYING and not on some other stream's.
        run(() -> service.get().isPlayingPreroll() && last().equals("PLAYING"), 10_000);
        // the episode follows the preroll (the live stream did)
        assertEquals(episode, PlaybackDataStore.getInstance().getPlayedShow());
    }

    @Test
    public void playNowWhileLiveKeepsTheLiveShowThroughThePreroll() throws Exception {
        // The live show is kept so it can be compared with the played show after the preroll
        // starts.
        ShowModel live = currentShow();
        PlaybackServiceHelper.playLive(context);
        run(() -> last().equals("PLAYING"), 10_000);

        Robolectric.buildActivity(RecentShowsActivity.class).setup().get()
                .playNow(new PrerollModel(new JSONObject().put("audioUrl", server.baseUrl() + "/episodes/preroll.mp3")));
        run(() -> service.get().isPlayingPreroll() && last().equals("PLAYING"), 10_000);
        // the running player's stop doesn't leave the live stream without its show
        assertEquals(live, PlaybackDataStore.getInstance().getPlayedShow());
    }

    /**
     * The car's choice as the system hands it to the app's media session (Robolectric's media
     * controllers don't pass their transport controls on).
     */
    private void carPlays(String mediaId) throws Exception {
        // Walks by reflection from the service's mMediaSessionUtils to the framework MediaSession
        // that backs its compat session.
        Field utils = PlaybackService.class.getDeclaredField("mMediaSessionUtils");
        utils.setAccessible(true);
        MediaSession session = (MediaSession) ((MediaSessionUtils) utils.get(service.get())).getMediaSession().getMediaSession();
        // mCbStub is the framework session's binder callback. Calling onPlayFromMediaId on it
        // enters the session as a call from outside would, with this process's pid and uid, the
        // given package name and null extras.
        Field stub = MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        ((ISessionCallback) stub.get(session)).onPlayFromMediaId("com.google.android.projection.gearhead",
                Process.myPid(), Process.myUid(), mediaId, null);
    }

    /** The last onEnd the stand-in got. */
    private JsonObject onEnd() {
        // Scans every event in order and keeps the latest onEnd, so it returns null when there is
        // none. An event without an "event" field makes get return null and throws.
        JsonObject last = null;
        for (JsonObject event : server.events()) {
            if (event.get("event").getAsString().equals("onEnd")) {
                last = event;
            }
        }
        return last;
    }

    @Test
    public void liveStreamPlaysPausesAndStops() throws Exception {
        ShowModel live = currentShow();

        PlaybackServiceHelper.playLive(context);
        run(() -> last().equals("PLAYING"), 10_000);
        // The stream URLs are compared rather than the shows themselves.
        assertEquals(live.getStreamUrl(), PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl());
        assertTrue(PlaybackServiceHelper.isPlaying());

        PlaybackServiceHelper.pause(context);
        run(() -> last().equals("PAUSED"), 5_000);

        PlaybackServiceHelper.stop(context);
        run(() -> last().equals("INITIAL"), 5_000);
        // The helper's static state must agree with the last broadcast.
        assertEquals(PlaybackService.PlaybackState.INITIAL, PlaybackServiceHelper.getPlaybackState());
    }

    @Test
    public void unpluggedHeadphonesPausePlayback() throws Exception {
        currentShow();
        PlaybackServiceHelper.playLive(context);
        run(() -> last().equals("PLAYING"), 10_000);

        // Sends the platform's becoming-noisy broadcast on the app context, the one the system
        // sends when audio output leaves the headphones.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        run(() -> last().equals("PAUSED"), 5_000);
    }

    @Test
    public void episodeResumesFromItsPositionAndTheNextFollows() throws Exception {
        // The switch type is set to PODCASTS before playing; with it, the test expects the next
        // episode to follow.
        PreferenceSettings.getInstance().setSwitchType(ShowSwitcherAsync.SwitchType.PODCASTS);
        // Episodes 0 and 1 of the same list; the second is the one expected to follow.
        ShowModel episode = episode(0), next = episode(1);
        // where an earlier listening stopped
        PreferenceSettings.getInstance().saveShowPosition(episode.getStreamUrl(), 14_000, 20_000);
        // the positions the media session publishes as playing, per stream
        List<String> playing = new ArrayList<>();
        // The controller is attached to the service's session token. Its callback records
        // "streamUrl@position" for every STATE_PLAYING, for example the episode's URL followed by
        // "@14000".
        MediaControllerCompat controller = new MediaControllerCompat(context, service.get().getSessionToken());
        controller.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    playing.add(PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl() + "@" + state.getPosition());
                }
            }
        });

        // as the player screen does: the show becomes the played one, then it is played
        PlaybackDataStore.getInstance().setPlayedShow(episode);
        PlaybackServiceHelper.play(context, episode, "talk");
        // Waits up to 20 s until the played show is the next episode and it is playing.
        run(() -> PlaybackDataStore.getInstance().getPlayedShow() != null
                && next.getStreamUrl().equals(PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl())
                && last().equals("PLAYING"), 20_000);
        // The first PLAYING entry must carry exactly 14000, so the session reported the saved
        // point before any time elapsed.
        assertTrue(playing.toString(), playing.get(0).equals(episode.getStreamUrl() + "@14000"));
        // The next episode must have been published as playing from position 0.
        assertTrue(playing.toString(), playing.contains(next.getStreamUrl() + "@0"));
    }

    @Test
    public void failingStreamIsRetriedThenEndsInError() throws Exception {
        // a stream of its own (Triton's are asked for anew on every failure): Triton off
        server.stop();
        // A temporary copy of the data with Triton turned off. replace needs the exact text with
        // that spacing; if it does not match, the copy is unchanged.
        Path data = Files.createTempFile("data", ".json");
        Files.writeString(data, Files.readString(Path.of("stubs/backend/data.json"))
                .replace("\"tritonSupported\": true", "\"tritonSupported\": false"));
        // start resets the singletons and reloads the configuration from the copy, while the
        // receiver and service from setUp stay in place.
        start(data.toFile());
        currentShow();
        PlaybackServiceHelper.playLive(context);
        run(() -> last().equals("PLAYING"), 10_000);

        // Stopping the server makes the playing stream fail.
        server.stop();
        // The first flagged error ("ERROR!") marks the start of retrying.
        run(() -> broadcasts.contains("ERROR!"), 15_000, 40);
        // indexOf finds the earliest "ERROR!", so every later broadcast belongs to the retry
        // sequence.
        int retryStart = broadcasts.indexOf("ERROR!");
        // The final, unflagged ERROR ends the sequence; 40 ms steps speed up the retry delays.
        run(() -> last().equals("ERROR"), 30_000, 40);
        // two retries, each resetting the player (reported as paused) and loading again, then a
        // plain error
        List<String> retrying = broadcasts.subList(retryStart, broadcasts.size());
        // Exactly two PAUSED broadcasts, one for each reset, must follow the first flagged error.
        assertEquals(broadcasts.toString(), 2, retrying.stream().filter("PAUSED"::equals).count());
        // No PLAYING may appear once retrying has begun.
        assertTrue(broadcasts.toString(), retrying.stream().noneMatch("PLAYING"::equals));
    }

    private ShowModel currentShow() throws InterruptedException {
        // The current show may still be loading, so the test waits for it before reading it.
        run(() -> SollavoDataStore.getInstance().getCurrentShow() != null, 10_000);
        ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
        assertNotNull(show);
        return show;
    }

    private String last() {
        // Returns "" when nothing has been broadcast, so the equals checks in the waits never see
        // null.
        return broadcasts.isEmpty() ? "" : broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Lets the app run until done holds: the service gets the intents started for it, the main
     * looper runs, and the clock moves on about as fast as real time (ExoPlayer and the stand-in
     * work on their own threads, and the audio plays in real time).
     */
    private void run(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // The default step of 10 ms equals the sleep below, so the looper clock keeps pace with
        // real time.
        run(done, timeoutMs, 10);
    }

    /**
     * As run, with the clock moved on by stepMs for every 10 ms of real time (ExoPlayer's own load
     * retries wait on the clock).
     */
    private void run(BooleanSupplier done, long timeoutMs, int stepMs) throws InterruptedException {
        // The deadline is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                ShowModel played = PlaybackDataStore.getInstance().getPlayedShow();
                fail("timed out; broadcasts " + broadcasts + ", played " + (played == null ? null : played.getStreamUrl()));
            }
            // Takes the next queued startService intent off the shadow application's queue.
            Intent started = shadowOf((Application) context).getNextStartedService();
            if (started != null && service != null) {
                // Each queued intent is delivered through onStartCommand with flags 0 and a new
                // start id. continue drains the whole queue before the clock moves on.
                service.withIntent(started).startCommand(0, ++startId);
                continue;
            }
            // Advances the paused main looper's clock by stepMs and runs the tasks that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            // The real sleep gives ExoPlayer's and the server's threads time to work; with it, the
            // clock moves stepMs per 10 ms of wall time.
            Thread.sleep(10);
        }
    }
}
