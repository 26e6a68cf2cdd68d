/*
 * Drives the app's activities under Robolectric from the launcher onward, using await and open
 * inherited from StandInTest. launch resolves the launcher entry, builds SplashActivity and takes
 * the TabsBaseActivity it leads to. openTab selects a tab by index and waits for its list to fill.
 * texts collects visible text recursively, and row finds a list child by one of its texts. The
 * tests then tap rows and check the activity that opens, the player's state and the premium lock.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.sollavo.core.clients.StandInTest;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.section.SectionModel;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.bralevio.v2.rc.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The app from its launcher against the backend stand-in: the main screen with the station's
 * tabs, a tab's list, and the full player opened from that list.
 */
public class MainScreenTest extends StandInTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    /** The launcher activity, then the screen it opens once the configuration is loaded. */
    private TabsBaseActivity launch() throws Exception {
        // The launcher intent is limited to the app's own package, so only its manifest entry can
        // match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        // The manifest's launcher activity must be SplashActivity.
        assertEquals(SplashActivity.class.getName(), launcher.activityInfo.name);
        Robolectric.buildActivity(SplashActivity.class, main).setup();
        return (TabsBaseActivity) open(TabsBaseActivity.class);
    }

    /**
     * Depth-first: a view's own text comes before its children's. Only shown TextViews with
     * non-empty text are added, and isShown is false under any hidden ancestor, so hidden subtrees
     * add nothing.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void theLauncherOpensTheMainScreenWithTheStationsTabs() throws Exception {
        TabsBaseActivity tabs = launch();

        TabLayout tabLayout = tabs.findViewById(R.id.tabsLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            titles.add(tabLayout.getTabAt(i).getText().toString());
        }
        assertEquals(List.of("Home", "Schedule", "Podcasts", "Videos", "News", "Favorites", "Premium", "Reminders"), titles);
        // the station's name, in its chooser (the stand-in has three stations)
        assertEquals("Harbour FM", ((TextView) tabs.findViewById(R.id.station_spinner_name)).getText().toString());
        assertTrue(tabs.findViewById(R.id.station_spinner).isShown());
    }

    @Test
    public void anInterstitialThatFailedToLoadIsNotShown() throws Exception {
        // The static AdsManager instance is nulled before launch, so this test's screen builds a
        // fresh one.
        Field instance = AdsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        TabsBaseActivity tabs = launch();
        // the stand-in's ads never fill
        shadowOf(Looper.getMainLooper()).idle();
        // showInterstitial must report false when no interstitial was loaded.
        assertFalse(AdsManager.getInstance(app).showInterstitial(tabs, false));
    }

    @Test
    public void aHomeSectionComesBackFromItsParcelAndOneWithoutTypesHoldsNoTile() throws Exception {
        // The types are given as one comma-separated string.
        SectionModel section = new SectionModel(new JSONObject("{\"order\": 2, \"title\": \"More\", \"types\": \"podcast,story\"}"));
        Parcel parcel = Parcel.obtain();
        section.writeToParcel(parcel, 0);
        // Rewinds the parcel so it is read back from the start.
        parcel.setDataPosition(0);
        SectionModel back = SectionModel.CREATOR.createFromParcel(parcel);
        assertEquals("More", back.getTitle());
        assertEquals(2, back.getOrder());
        assertEquals(section.getSupportedTypes(), back.getSupportedTypes());

        // A section without a types key must yield an empty list.
        assertTrue(new SectionModel(new JSONObject("{\"title\": \"Empty\"}")).getSupportedTypes().isEmpty());
    }

    /** The main screen with its schedule tab open and its list filled. */
    private RecyclerView openSchedule(TabsBaseActivity tabs) throws Exception {
        // Index 1 is Schedule in the tab order the launcher test checks.
        return openTab(tabs, 1);
    }

    private RecyclerView openTab(TabsBaseActivity tabs, int tab) throws Exception {
        tabs.selectNeededTab(tab);
        // Waits until the tab's scroll view exists and has laid out at least one row.
        await(() -> tabs.getScrollView() != null && tabs.getScrollView().getChildCount() > 0);
        return tabs.getScrollView();
    }

    /** A premium screen opened by a tap, for the Masterclass list. */
    private PremiumPodcastsActivity openMasterclass() throws Exception {
        PremiumPodcastsActivity premium = (PremiumPodcastsActivity) open(PremiumPodcastsActivity.class);
        // The opened premium screen must be for the "masterclass" list.
        assertEquals("masterclass", premium.getIntent().getStringExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY));
        return premium;
    }

    /** The row of the list whose texts include text. */
    private static View row(RecyclerView list, String text) {
        // Only rows currently laid out are children of the RecyclerView, so rows off screen are
        // not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), new ArrayList<>()).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void aTabShowsItsList() throws Exception {
        RecyclerView schedule = openSchedule(launch());

        // the stand-in's daily shows, from the one on air at this hour on
        List<String> shown = texts(schedule, new ArrayList<>());
        // At least one of the known show names must appear.
        assertTrue(shown.toString(), shown.stream().anyMatch(SHOWS::contains));
    }

    private static final List<String> SHOWS = List.of("Wake Up Harbour", "Weekend Brunch", "Midday Mix", "Drive Home", "Night Shift");

    @Test
    public void aShowOfTheListOpensTheFullPlayer() throws Exception {
        RecyclerView schedule = openSchedule(launch());

        // the show on air, the list's first
        String onAir = texts(schedule, new ArrayList<>()).stream().filter(SHOWS::contains).findFirst().get();
        // The first known show name in the list is treated as the show on air.
        row(schedule, onAir).performClick();
        Activity player = open(ExpandedPlayerActivity.class);

        // The show reaches the player as a parcelable extra.
        ShowModel show = player.getIntent().getParcelableExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY");
        assertEquals(onAir, show.getName());
        // Runs pending main-looper work, so a screen that closes itself would already be
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isFinishing());
        assertTrue(((PlayerBaseActivity) player).getMiniPlayerView().isShown());
    }

    @Test
    public void aNewsItemOpensItsPost() throws Exception {
        // Index 4 is the News tab.
        row(openTab(launch(), 4), "Festival line-up announced").performClick();

        Activity page = open(WebActivity.class);
        // The post opens in the web view, checked by the last URL it loaded.
        String url = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/images/n1.png"));
    }

    /** With the YouTube app (the stand-in), a tapped video plays in the full player; opened again, it goes on where it was left. */
    @Test
    public void aVideoPlaysInThePlayerAndKeepsItsPosition() throws Exception {
        // Installs a package named com.google.android.youtube in the shadow package manager before
        // launch.
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        shadowOf(app.getPackageManager()).installPackage(youtube);
        // Index 3 is the Videos tab.
        RecyclerView videos = openTab(launch(), 3);
        long[] positions = new long[2];
        // The same row is opened twice. Each time the started activity is built by hand, the clock
        // runs 20 s, the seek bar's progress is read and the player is taken through pause, stop
        // and destroy.
        for (int i = 0; i < 2; i++) {
            row(videos, "Mira Vale on her new record").performClick();
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
            ActivityController<ExpandedPlayerActivity> player = Robolectric.buildActivity(ExpandedPlayerActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup();
            // Moves the looper clock 20 s in one step, well past the 15 000 ms threshold below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            positions[i] = ((SeekBar) player.get().getMiniPlayerView().findViewById(R.id.mini_player_seek)).getProgress();
            player.pause().stop().destroy();
        }
        // For example, a first reading of 19 000 needs a second of at least 34 000, which shows
        // the second playback went on from the first instead of restarting.
        assertTrue(positions[0] + " " + positions[1], positions[0] >= 15_000 && positions[1] >= positions[0] + 15_000);
    }

    @Test
    public void thePremiumTabListsItsCategories() throws Exception {
        TabsBaseActivity tabs = launch();

        // Index 6 is the Premium tab.
        assertTrue(row(openTab(tabs, 6), "Masterclass").isShown());
        // The current fragment's error view must be hidden.
        assertFalse(tabs.getCurrentFragment().getCreatedView().findViewById(R.id.errorContainer).isShown());
    }

    /** Billing answers unpaid here: no list plays a premium episode, each leads to the subscribe sheet. */
    @Test
    public void aPremiumEpisodeStaysLockedFromEveryListThatShowsIt() throws Exception {
        RecyclerView categories = openTab(launch(), 6);
        // The list's first item is kept as the category used in the voice search results below.
        Model category = (Model) ((GenericListAdapter) categories.getAdapter()).getItem(0);
        row(categories, "Masterclass").performClick();
        PremiumPodcastsActivity premium = openMasterclass();
        RecyclerView episodes = premium.findViewById(R.id.premium_collection_list);
        // The Masterclass list is expected to hold exactly two rows.
        await(() -> episodes.getChildCount() == 2);
        row(episodes, "Masterclass: Mixing").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap must expand the subscription sheet.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(premium.findViewById(R.id.bottomPremiumSubscription)).getState());
        // The tap must not start any activity.
        assertNull(shadowOf(app).peekNextStartedActivity());

        // the voice search's results: an episode and a category open the premium list
        PostModel episode = (PostModel) premium.premiumListAdapter.getItem(1);
        // A new mutable list holds the category and the episode as the recognized posts.
        SpeechToTextUtil.getInstance().setRecognizedPosts(new ArrayList<>(List.of(category, episode)));
        RecyclerView found = Robolectric.buildActivity(PodcastsResultActivity.class).setup().get().findViewById(R.id.podcasts_result_list);
        // Each tap on a result must open the Masterclass premium list, as openMasterclass asserts.
        row(found, episode.getTitle()).performClick();
        openMasterclass();
        row(found, "Masterclass").performClick();
        openMasterclass();

        // the recent list (the episode played while subscribed)
        PreferenceSettings.getInstance().writePostToRecentList(episode);
        // The episode is written to the recent list first, so the recent screen shows it.
        RecentShowsActivity recent = Robolectric.buildActivity(RecentShowsActivity.class).setup().get();
        // Waits until the recent screen's list has laid out at least one row.
        await(() -> recent.getScrollView().getChildCount() > 0);
        row(recent.getScrollView(), episode.getTitle()).performClick();
        // The recent list's tap must also lead to the premium list.
        openMasterclass();
    }
}
