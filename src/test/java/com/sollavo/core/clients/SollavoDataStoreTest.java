/*
 * Checks that SollavoDataStore getters fetch in the background and announce each result to
 * listeners, under a key made of a base name followed by the call's arguments. It also checks that
 * switching station clears the cached current show and fetches it again. Recorder collects the
 * announcements per key, and the tests poll it with await until the expected keys arrive.
 */
package com.sollavo.core.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.utils.DateHelper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SollavoDataStoreTest extends StandInTest {

    /** Keeps what each key announced. */
    static class Recorder implements DataStore.ModelsListener {
        /**
         * Keeps only the last model announced per key.
         */
        final Map<String, Object> fetched = new HashMap<>();
        /**
         * Keeps only the last error announced per key.
         */
        final Map<String, Throwable> failed = new HashMap<>();

        @Override
        public void onModelFetched(String key, Object model) {
            fetched.put(key, model);
        }

        @Override
        public void onModelFetchFailed(String key, Throwable error) {
            failed.put(key, error);
        }
    }

    @Test
    public void gettersAnnounceUnderTheKeysTheScreensListenFor() throws Exception {
        startClient(false);
        SollavoDataStore store = SollavoDataStore.getInstance();
        final Recorder recorder = new Recorder();
        // Keys are built by string concatenation. For example, "FEED_REQUEST_NOTIFICATION" + null
        // gives "FEED_REQUEST_NOTIFICATIONnull", and the talk key is the base followed by "null"
        // and "talk", matching getPosts(PODCASTS, "null", "talk", false).
        final String feedKey = "FEED_REQUEST_NOTIFICATION" + null, showsKey = "SHOWS_NOTIFICATION" + null,
                podcastsKey = "PODCAST_POSTS_NOTIFICATION" + "null" + "null", talkKey = "PODCAST_POSTS_NOTIFICATION" + "null" + "talk";
        // Registered before any getter runs, so no announcement is missed.
        store.registerListeners(recorder, "CURRENT_SHOW_NOTIFICATION", "PLAYING_SONGS_NOTIFICATION", feedKey,
                "TILE_NOTIFICATION", showsKey, podcastsKey, talkKey, "VIDEO_POSTS_NOTIFICATION" + "null" + "null");

        // Nothing is cached yet, so the getter returns null and starts a fetch that is announced
        // later.
        assertNull(store.getCurrentShow());
        store.getPlayingSongs();
        store.getFeed(null);
        store.getShows(false, null);
        store.getPosts(PostsModel.Type.PODCASTS, "null", false);
        store.getPosts(PostsModel.Type.PODCASTS, "null", "talk", false);
        store.getPosts(PostsModel.Type.VIDEOS, "null", false);
        // One announcement for each of the eight registered keys.
        await(() -> recorder.fetched.size() == 8);
        assertTrue(recorder.failed.isEmpty());

        ShowModel show = (ShowModel) recorder.fetched.get("CURRENT_SHOW_NOTIFICATION");
        assertTrue(show.isLive() && show.isEndless());
        assertEquals(DateHelper.Tense.ONGOING, show.getTense());
        // Once announced, the getter returns the cached show.
        assertEquals(show, store.getCurrentShow());
        assertTrue(((PlayingSongsModel) recorder.fetched.get("PLAYING_SONGS_NOTIFICATION")).getCurrentSong().getTitle() != null);

        FeedModel feed = (FeedModel) recorder.fetched.get(feedKey);
        assertEquals(TileModel.Type.STREAM, feed.getTiles().get(0).getType());
        assertEquals(FeedModel.HeroType.SHOW, feed.getHeroType());
        assertEquals("More", feed.getSections().get(1).getTitle());
        // The tiles are reloaded one by one into their places.
        await(() -> ((TileModel) recorder.fetched.get("TILE_NOTIFICATION")) != null);
        assertEquals(show.getName(), feed.getTiles().get(0).getShow().getName());

        ShowsModel shows = (ShowsModel) recorder.fetched.get(showsKey);
        assertTrue(shows.getAllShows().contains(show));

        PostsModel all = (PostsModel) recorder.fetched.get(podcastsKey);
        PostsModel talk = (PostsModel) recorder.fetched.get(talkKey);
        // Six podcast posts in all, three of which have the source "talk".
        assertEquals(6, all.getPosts().size());
        assertEquals(3, talk.getPosts().size());
        for (PostModel post : talk.getPosts()) {
            assertEquals("talk", post.getSource());
        }
        assertEquals(3, all.getFilters().size());
        // The three filters include one reset entry; without it, two remain.
        assertEquals(2, all.getFiltersWithoutReset().size());
        assertEquals(PostModel.Type.VIDEO, ((PostsModel) recorder.fetched.get("VIDEO_POSTS_NOTIFICATION" + "null" + "null")).getPosts().get(0).getType());
    }

    @Test
    public void switchingStationDropsTheOldStationsContent() throws Exception {
        startClient(false);
        SollavoDataStore store = SollavoDataStore.getInstance();
        final Recorder recorder = new Recorder();
        store.registerListener(recorder, "CURRENT_SHOW_NOTIFICATION");
        store.getCurrentShow();
        await(() -> recorder.fetched.containsKey("CURRENT_SHOW_NOTIFICATION"));

        recorder.fetched.clear();
        // Switching station drops the cached show, so the getter returns null until the new fetch
        // for s3 arrives.
        store.setCurrentStation("s3");
        assertNull(store.getCurrentShow());
        await(() -> recorder.fetched.containsKey("CURRENT_SHOW_NOTIFICATION"));
        assertEquals("Jazz All Day", store.getCurrentShow().getName());
        assertEquals("Jazz Lane", store.getCurrentStationName());

        // resend asks again for what the key was last loaded with.
        recorder.fetched.clear();
        // The listener sees a second announcement only because resend fetches again.
        store.resend("CURRENT_SHOW_NOTIFICATION");
        await(() -> recorder.fetched.containsKey("CURRENT_SHOW_NOTIFICATION"));
    }
}
