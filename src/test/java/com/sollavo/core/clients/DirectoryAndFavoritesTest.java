/*
 * Exercises the station directory, search, likes and favourites through real activities that
 * Robolectric runs against the BackendStandIn server started by StandInTest. Each test first loads
 * the client with startClient. It then sends requests through Answer or builds activities, and
 * polls with await, because server answers arrive on other threads. Within a test, the favourites
 * checks share the FavoritesManager singleton; resetApp nulls that singleton, so anything still
 * there afterwards was read back from storage. Two private helpers fake a swipe gesture and read
 * the My stations pager back as one flat list of titles and station names.
 */
package com.sollavo.core.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.ListModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.Rating;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.requests.CurrentShowRequest;
import com.sollavo.core.requests.GenericListRequest;
import com.sollavo.core.requests.PlayingSongsRequest;
import com.sollavo.v2.activities.BrowseActivity;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.SearchActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.adapter.BrowseListAdapterV2;
import com.sollavo.v2.adapter.FeedNativeAdsAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.RecentQueriesProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DirectoryAndFavoritesTest extends StandInTest {

    @Test
    public void aDirectorySearchReturnsOnlyTheMatchingStations() throws Exception {
        // The query is sent with spaces around it; the suggestion checked below is "harb", so the
        // stored query is expected to be trimmed.
        startClient(false);
        // the search page hands the query on to the directory, and keeps it for its suggestions
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " harb ");
        Robolectric.buildActivity(SearchActivity.class, search).setup();
        // SearchActivity starts another screen and does not list the results itself. The genericID
        // extra of that started intent is the list id the search built, and it is sent back to the
        // server as a list request.
        String list = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity().getStringExtra("genericID");
        // Answer.send returns only after onSuccess or onFailure. On failure the model is null, and
        // the test then fails with a null dereference rather than a clear assertion.
        GenericListModel found = (GenericListModel) new Answer().send(new GenericListRequest(list)).model;
        assertEquals(1, found.getListItems().size());
        ListStationModel station = (ListStationModel) found.getListItems().get(0);
        assertEquals("s1", station.getStationID());
        assertEquals("Harbour FM", station.getName());
        Uri suggestions = Uri.parse("content://" + RecentQueriesProvider.AUTHORITY + "/suggestions");
        // The suggestion is written asynchronously, so the provider is queried again on each poll
        // until the first row's "query" column holds "harb". The try-with-resources closes each
        // cursor before the next poll.
        await(() -> {
            try (Cursor c = ApplicationProvider.getApplicationContext().getContentResolver().query(suggestions, null, null, null, null)) {
                return c.moveToFirst() && c.getString(c.getColumnIndex("query")).equals("harb");
            }
        });

        // The "StationRoot" list is the directory's top level. Every item is cast to ListModel, so
        // a station among them would fail the test here with a ClassCastException.
        GenericListModel root = (GenericListModel) new Answer().send(new GenericListRequest("StationRoot")).model;
        List<String> lists = new ArrayList<>();
        for (Model item : root.getListItems()) {
            lists.add(((ListModel) item).getListID());
        }
        assertEquals(List.of("all", "pop", "news", "jazz"), lists);
        // The list is kept as its JSON and read back the same (the browse cache does so).
        assertEquals(root, new GenericListModel(new JSONObject(root.toString())));
    }

    @Test
    public void aLikeIsKept() throws Exception {
        startClient(false);
        final ShowModel show = (ShowModel) new Answer().send(new CurrentShowRequest("s1")).model;
        assertEquals(Rating.IDLE, show.getLikeStatus());
        // The state callback is ignored. setFavModel comes first so that the like is applied to
        // this show.
        LikeDislikeManager likes = new LikeDislikeManager((state, withMessage) -> { });
        likes.setFavModel(show);
        likes.changeLikeState(Rating.LIKE);
        assertEquals(Rating.LIKE, likes.getMState());

        // Kept on the device: a fresh copy of the show, read after the app started anew, is liked.
        resetApp();
        assertEquals(List.of(show), FavoritesManager.getInstance().getLikedShows());
        // A new ShowModel parsed from the old one's JSON still reads LIKE, so the status follows
        // the show's data rather than the object that was liked.
        assertEquals(Rating.LIKE, new ShowModel(new JSONObject(show.toString())).getLikeStatus());

        // Liking again takes it back out.
        likes.changeLikeState(Rating.LIKE);
        assertEquals(Rating.UNLIKE, likes.getMState());
        assertTrue(FavoritesManager.getInstance().getLikedShows().isEmpty());
    }

    @Test
    public void theFullPlayersStarKeepsTheStationInMyStations() throws Exception {
        // The full radio build: its full_radio_app is true (this build links false), and the
        // stand-in answers that build with its global pages (the player as home, My stations).
        Field fullRadio = AppConfigDataStore.class.getDeclaredField("fullSollavoRadioApp");
        // The private field is written on the current AppConfigDataStore singleton. resetApp nulls
        // that singleton before the next test, so the true value does not carry over even though
        // only the property is cleared in finally.
        fullRadio.setAccessible(true);
        fullRadio.set(AppConfigDataStore.getInstance(), true);
        System.setProperty("full.radio.app", "true");
        try {
            // The field and the property are both set before the client loads, so the load sees
            // the full build.
            startClient(false);
            // a station chosen in the directory plays, with the full player as home
            ListStationModel harbour = (ListStationModel) ((GenericListModel) new Answer().send(new GenericListRequest("all")).model).getListItems().get(0);
            // The click starts TabsBaseActivity, which starts ExpandedPlayerActivity in turn. Each
            // open call consumes the next started intent and checks its class, so any other order
            // fails the test.
            Robolectric.buildActivity(BrowseActivity.class).setup().get().onStationClickListener(harbour);
            open(TabsBaseActivity.class);
            ExpandedPlayerActivity player = (ExpandedPlayerActivity) open(ExpandedPlayerActivity.class);
            View star = player.findViewById(R.id.favoriteStationActions);
            // The star's parent becomes visible only once the player has its data; clicking before
            // then would not be tested.
            await(() -> ((View) star.getParent()).getVisibility() == View.VISIBLE);

            star.performClick();
            // myStations lists each page title followed by its stations. After the first click the
            // result is Favourites with Harbour FM, then Recent with Harbour FM, the station
            // played above.
            assertEquals(List.of("Favourites", "Harbour FM", "Recent", "Harbour FM"), myStations());
            star.performClick();
            // The second click takes the station out, and the Favourites page goes with it,
            // leaving Recent alone.
            assertEquals(List.of("Recent", "Harbour FM"), myStations());
        } finally {
            System.clearProperty("full.radio.app");
        }
    }

    @Test
    public void aSongSwipedOffTheFavoritesComesBackOnUndoFromTheShowsTab() throws Exception {
        startClient(false);
        ShowModel show = (ShowModel) new Answer().send(new CurrentShowRequest("s1")).model;
        SongModel song = ((PlayingSongsModel) new Answer().send(new PlayingSongsRequest()).model).getCurrentSong();
        // Both items are liked directly, before the tabs are built, so the favourites page finds
        // them when it loads.
        FavoritesManager.getInstance().manage(show, Rating.LIKE);
        FavoritesManager.getInstance().manage(song, Rating.LIKE);
        TabsBaseActivity tabs = Robolectric.buildActivity(TabsBaseActivity.class).setup().get();
        await(() -> tabs.getTabsMenuAdapter() != null);
        // Index 5 is FAVORITES in the tab order that SollavoClientTest asserts: HOME 0, SCHEDULE
        // 1, PODCAST 2, VIDEOS 3, ACTIVITY 4, FAVORITES 5.
        tabs.selectNeededTab(5);
        // The favourites pager holds two pages. Child 0 holds the songs list, and tab 1 below is
        // the shows tab.
        await(() -> tabs.findViewById(R.id.pager) != null && ((ViewPager) tabs.findViewById(R.id.pager)).getChildCount() == 2);
        RecyclerView songs = ((ViewPager) tabs.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.listView);
        // One row, for the one liked song.
        await(() -> songs.getChildCount() == 1);

        // the song's row is swiped away (edit mode is on), then Undo is tapped on the shows tab
        swipe(songs, songs.getChildAt(0));
        // The removal is applied after the looper runs the swipe's work, so the test waits for it.
        await(() -> FavoritesManager.getInstance().getLikedSongs().isEmpty());
        ((TabLayout) tabs.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // The snackbar is looked up on the activity, so it is expected to still be shown after the
        // tab switch. Undo restores the song, leaves the liked show as it was, and refills the
        // songs adapter to one row.
        tabs.findViewById(R.id.snackbar_action).performClick();
        assertEquals(List.of(song), FavoritesManager.getInstance().getLikedSongs());
        assertEquals(List.of(show), FavoritesManager.getInstance().getLikedShows());
        assertEquals(1, songs.getAdapter().getItemCount());
    }

    @Test
    public void theDirectoryOnTopFollowsEachPageAskedOfIt() throws Exception {
        startClient(false);
        // the drawer's Recent stations, asked of My stations
        ActivityController<BrowseActivity> browse = Robolectric.buildActivity(BrowseActivity.class,
                new Intent().putExtra("is_my_stations_page", true)).setup();
        // newIntent delivers to the same activity instance, so the list view found next stays
        // valid for the later page.
        browse.newIntent(new Intent().putExtra("recent_stations_page", true));
        RecyclerView list = browse.get().findViewById(R.id.genericListView);
        // Compared with the stored recent list, whatever its length.
        assertEquals(PreferenceSettings.getInstance().readRecentList().size(), list.getAdapter().getItemCount());

        // a list of the directory asked of the same page: its stations, under its title
        browse.newIntent(new Intent().putExtra("genericID", "pop").putExtra("list_title", "Pop")
                .putExtra(BrowseActivity.MAIN_BROWSE_ACTIVITY, false));
        // Waits until the "pop" fetch has filled the same list with station rows.
        await(() -> list.getAdapter().getItemCount() > 0 && ((BrowseListAdapterV2) list.getAdapter()).getItem(0) instanceof ListStationModel);
        // The "pop" list holds one station.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Harbour FM", ((ListStationModel) ((BrowseListAdapterV2) list.getAdapter()).getItem(0)).getName());
        // The title comes from the list_title extra.
        assertEquals("Pop", browse.get().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void theDirectorysAdsGoOnItsMainPageOnly() throws Exception {
        startClient(false);
        // The flag is written into the ClientFeaturesModel the store already holds, so this must
        // run after startClient.
        Field adInBrowse = ClientFeaturesModel.class.getDeclaredField("adInBrowse");
        adInBrowse.setAccessible(true);
        adInBrowse.set(SollavoDataStore.getInstance().getClientFeatures(), true);
        BrowseActivity main = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        // The main page, with no extras, wraps its list in FeedNativeAdsAdapter.
        assertTrue(((RecyclerView) main.findViewById(R.id.genericListView)).getAdapter() instanceof FeedNativeAdsAdapter);
        BrowseActivity nested = Robolectric.buildActivity(BrowseActivity.class, new Intent().putExtra("genericID", "pop")
                .putExtra(BrowseActivity.MAIN_BROWSE_ACTIVITY, false)).setup().get();
        // A nested list, with MAIN_BROWSE_ACTIVITY false, keeps the plain BrowseListAdapterV2.
        assertTrue(((RecyclerView) nested.findViewById(R.id.genericListView)).getAdapter() instanceof BrowseListAdapterV2);
    }

    /** A finger drawn across the row to the list's end, as a swipe. */
    private static void swipe(RecyclerView list, View row) {
        // The vertical centre of the row. getTop is measured within the list, which is the
        // coordinate space the list's touch events use.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The finger goes down at x 0, the left edge of the row.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves, 20 ms apart, each a tenth of the width further right. On a 1080-pixel
            // list, step 5 is at x 540 at down + 100 ms.
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * step, MotionEvent.ACTION_MOVE, list.getWidth() * step / 10f, y, 0));
        }
        // The finger lifts at the full width at down + 220 ms, 20 ms after the last move at 200
        // ms.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        // Advances the main looper's clock by one second so that queued work for the swipe, such
        // as its animation, runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** My stations as the drawer opens it: each page's title and the stations it lists. */
    private static List<String> myStations() {
        // A new BrowseActivity is built on each call, so the pages reflect the favourites as they
        // are now.
        ViewPager pages = Robolectric.buildActivity(BrowseActivity.class, new Intent().putExtra("is_my_stations_page", true))
                .setup().get().findViewById(R.id.tabMyStations);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < pages.getAdapter().getCount(); i++) {
            shown.add(pages.getAdapter().getPageTitle(i).toString());
            // Assumes the pager's children are attached in page order, one per page.
            RecyclerView list = pages.getChildAt(i).findViewById(R.id.listView);
            for (int row = 0; row < list.getAdapter().getItemCount(); row++) {
                // Every row must be a ListStationModel, or the cast fails.
                shown.add(((ListStationModel) ((BrowseListAdapterV2) list.getAdapter()).getItem(row)).getName());
            }
        }
        return shown;
    }
}
