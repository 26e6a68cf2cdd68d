package com.sollavo.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.test.core.app.ApplicationProvider;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.ServerLogHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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

    private BackendStandIn server;
    private Context context;
    private ServiceController<PlaybackService> service;
    private int startId;
    /** Every state broadcast, with the error flag, in order. */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = BackendStandIn.start(0, new File("stubs/backend/data.json"), Files.createTempDirectory("uploads").toFile());
        System.setProperty("sollavo.server.url", server.baseUrl());
        for (Class<?> type : new Class<?>[]{SollavoDataStore.class, PlaybackDataStore.class, AppConfigDataStore.class,
                FavoritesManager.class, RegistrationManager.class, RemindersManager.class, ShowsDownloadManager.class,
                PreferenceSettings.class, LocaleUtils.class, ServerLogHelper.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        PlaybackServiceHelper.setLastAction(null);
        SollavoClient.INSTANCE.setState(SollavoClient.ClientState.INITIAL);
        context = ApplicationProvider.getApplicationContext();
        final boolean[] loaded = {false};
        SollavoClient.INSTANCE.start(client -> loaded[0] = true, true);
        run(() -> loaded[0], 10_000);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Object state = intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY);
                if (state != null) {
                    broadcasts.add(state + (intent.getBooleanExtra(PlaybackService.PLAYBACK_ERROR_KEY, false) ? "!" : ""));
                }
            }
        }, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED));
        service = Robolectric.buildService(PlaybackService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
        System.clearProperty("sollavo.server.url");
    }

    @Test
    public void liveStreamPlaysPausesAndStops() throws Exception {
        ShowModel live = currentShow();

        PlaybackServiceHelper.playLive(context);
        run(() -> last().equals("PLAYING"), 10_000);
        assertEquals(live.getStreamUrl(), PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl());
        assertTrue(PlaybackServiceHelper.isPlaying());

        PlaybackServiceHelper.pause(context);
        run(() -> last().equals("PAUSED"), 5_000);

        PlaybackServiceHelper.stop(context);
        run(() -> last().equals("INITIAL"), 5_000);
        assertEquals(PlaybackService.PlaybackState.INITIAL, PlaybackServiceHelper.getPlaybackState());
    }

    @Test
    public void unpluggedHeadphonesPausePlayback() throws Exception {
        currentShow();
        PlaybackServiceHelper.playLive(context);
        run(() -> last().equals("PLAYING"), 10_000);

        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        run(() -> last().equals("PAUSED"), 5_000);
    }

    @Test
    public void episodeResumesFromItsPositionAndTheNextFollows() throws Exception {
        PreferenceSettings.getInstance().setSwitchType(ShowSwitcherAsync.SwitchType.PODCASTS);
        run(() -> SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "talk", false) != null, 10_000);
        List<PostModel> posts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "talk", false).getPosts();
        ShowModel episode = posts.get(0).getShow(), next = posts.get(1).getShow();
        // where an earlier listening stopped
        PreferenceSettings.getInstance().saveShowPosition(episode.getStreamUrl(), 14_000, 20_000);
        // the positions the media session publishes as playing, per stream
        List<String> playing = new ArrayList<>();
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
        run(() -> PlaybackDataStore.getInstance().getPlayedShow() != null
                && next.getStreamUrl().equals(PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl())
                && last().equals("PLAYING"), 20_000);
        assertTrue(playing.toString(), playing.get(0).equals(episode.getStreamUrl() + "@14000"));
        assertTrue(playing.toString(), playing.contains(next.getStreamUrl() + "@0"));
    }

    @Test
    public void failingStreamIsRetriedThenEndsInError() throws Exception {
        currentShow();
        PlaybackServiceHelper.playLive(context);
        run(() -> last().equals("PLAYING"), 10_000);

        server.stop();
        run(() -> broadcasts.contains("ERROR!"), 15_000, 40);
        int retryStart = broadcasts.indexOf("ERROR!");
        run(() -> last().equals("ERROR"), 30_000, 40);
        // two retries, each resetting the player (reported as paused) and loading again, then a
        // plain error
        List<String> retrying = broadcasts.subList(retryStart, broadcasts.size());
        assertEquals(broadcasts.toString(), 2, retrying.stream().filter("PAUSED"::equals).count());
        assertTrue(broadcasts.toString(), retrying.stream().noneMatch("PLAYING"::equals));
    }

    private ShowModel currentShow() throws InterruptedException {
        run(() -> SollavoDataStore.getInstance().getCurrentShow() != null, 10_000);
        ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
        assertNotNull(show);
        return show;
    }

    private String last() {
        return broadcasts.isEmpty() ? "" : broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Lets the app run until done holds: the service gets the intents started for it, the main
     * looper runs, and the clock moves on about as fast as real time (ExoPlayer and the stand-in
     * work on their own threads, and the audio plays in real time).
     */
    private void run(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        run(done, timeoutMs, 10);
    }

    /**
     * As run, with the clock moved on by stepMs for every 10 ms of real time (ExoPlayer's own load
     * retries wait on the clock).
     */
    private void run(BooleanSupplier done, long timeoutMs, int stepMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; broadcasts " + broadcasts);
            }
            Intent started = shadowOf((Application) context).getNextStartedService();
            if (started != null && service != null) {
                service.withIntent(started).startCommand(0, ++startId);
                continue;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            Thread.sleep(10);
        }
    }
}
