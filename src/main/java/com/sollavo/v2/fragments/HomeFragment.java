/*
 * Shows a station's home page in one of two layouts: a grid of feed tiles in a RecyclerView driven
 * by a home adapter, or a default layout with a hero show or song image, a blurred backdrop and a
 * rotating ad. The useDefault flag, read once in setupCreatedView, decides which layout every
 * later update touches. On resume the fragment pulls the cached feed, current show and playing
 * songs from the shared data store and registers for feed and tile notifications; onPause
 * unregisters them. Arriving models reach notifiedModelFetched, which routes each one by access
 * key into setFeed, the adapter's hero or the default page. Tile taps are dispatched by tile type
 * to show details, web pages, private collections, other apps or deep links, and deep links may
 * switch station and restart the tab activity.
 */
package com.sollavo.v2.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.youtube.player.YouTubeIntents;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.DrawerBaseActivity;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.KissTVActivity;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.PodcastsActivity;
import com.sollavo.v2.activities.PremiumPodcastsActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.VideosActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.adapter.home.HomeAdapter;
import com.sollavo.v2.adapter.home.HomeTilesAdapter;
import com.sollavo.v2.adapter.home.SectionHomeAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.decoration.HomeTilesDivider;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;
import com.sollavo.v2.utils.HeroAdSwitcher;
import com.sollavo.v2.utils.ImageUtils;
import com.sollavo.v2.view.HeroViewV2;
import com.sollavo.v2.view.NativeAdView;
import com.sollavo.v2.view.RatioImageView;
import com.sollavo.v2.view.TwitterTextView;
import com.sollavo.v2.view.hero.HeroView;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with the adapter as the tile click listener, so tile and hero taps come back to
 * onTileClick, onLongTileClick and onHeroClick.
 */
public class HomeFragment extends BaseFragment implements HomeTilesAdapter.OnItemClickListener {

    private static final String TAG = HomeFragment.class.getSimpleName();
    /**
     * Holds either a HomeAdapter or a SectionHomeAdapter, depending on whether the current feed
     * has sections; createAdapterIfNeeded replaces it when that changes, so other code must not
     * keep a reference to an older adapter.
     */
    private HomeTilesAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    /**
     * Created in setupCreatedView; onResume calls setSpanCount on it, so the view must already be
     * set up when onResume runs.
     */
    private GridLayoutManager manager;

    /**
     * Latest feed for this page source; null means the feed has not arrived yet, and setFeed then
     * shows the progress bar instead of the list.
     */
    private FeedModel _feedModel;

    /**
     * Written to the saved state bundle under STATE_DIDCHECKFORAUTOPLAY and restored in
     * setupCreatedView, so the value survives recreation of the fragment.
     */
    private boolean _didCheckForAutoPlay;
    public static final String STATE_DIDCHECKFORAUTOPLAY = "com.sollavo.v2.HomeFragment.STATE_DIDCHECKFORAUTOPLAY";

    private NativeAdView adView;
    /**
     * Created only by setupHeroAdSwitcher, when the default layout is used and an ad is available;
     * it stays null otherwise, so every caller checks it first.
     */
    private HeroAdSwitcher switcher;

    /**
     * Visible only in default-home mode; setupCreatedView toggles it from useDefault.
     */
    View defaultContainer;
    private ImageView imgBackground;
    private RatioImageView showImage;
    private TwitterTextView title;
    private TwitterTextView subtitle;
    TabsBaseActivity baseActivity;
    /**
     * Index of the PLAYLIST page among the pages, or -1 when there is none; displayShowDetails and
     * checkForPlayListItem set it, and the hero image click handler uses it to switch the view
     * pager.
     */
    int playListPosition = -1;
    /**
     * The last request built by updateDefaultHomePage; setBackgroundBlurImage fetches the same
     * request again from the pipeline, so the blurred backdrop matches the hero image.
     */
    ImageRequest imageRequest;
    /**
     * Set to true by getImageUrl whenever a current song is present; the hero image click handler
     * acts only while it is true.
     */
    private boolean isSongImage = false;
    /**
     * Collected inside the station switch callback: the first intent is the root tab activity that
     * clears the task, and any later ones are stacked on top of it by startActivities.
     */
    ArrayList<Intent> intentsList = new ArrayList<>();

    @Override
        public void onAttach(Context context) {
        // If a feed arrived before attachment, it is pushed into the adapter now that the fragment
        // has a context to build the adapter with.
        super.onAttach(context);
        Logger.logD("HomeFragment: On Attach");
        if(_feedModel != null) {
            Logger.logD("HomeFragment: Crate adapter and set feedModel ");
            createAdapterIfNeeded();
            mAdapter.setFeeds(_feedModel, true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The options menu is inflated only when the client features enable TV, so the action_tv
        // item exists only in that case.
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        if (features != null && features.isKissTVEnabled()) {
            inflater.inflate(R.menu.main, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logD("HOME_TEST: Destroy for:" + this);
        if (mAdapter != null) {
            mAdapter.removeObserver();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the TV action is handled here; every other menu item goes to the base class.
        switch (item.getItemId()) {
            case R.id.action_tv: {
                onLiveTvClick();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Stops audio playback before launching the TV activity so both don't play at once; nothing
     * happens when the client features or the TV URL are missing.
     */
    private void onLiveTvClick() {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        if (features != null) {
            String tvUrl = features.getTVURL();
            if (tvUrl != null) {
                PlaybackServiceHelper.stop(getActivity().getApplicationContext());
                KissTVActivity.startTVActivity(getActivity(), tvUrl, true, false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keys must match the ones registered in onResume; the feed key carries the page
        // source value, so each page instance listens only to its own feed.
        SollavoDataStore.getInstance().unregisterListeners(this, "FEED_REQUEST_NOTIFICATION" + getPageSourceValue(), "TILE_NOTIFICATION");
    }

    @Override
    public void onResume() {
        Logger.logD("HOME_TEST: onResume for:" + this);
        super.onResume();
        // Column count precedence: the station's own count overrides the page features count, and
        // the result is clamped to at least 1. For example, features 3 and station 0 give 3;
        // features 3 and station 2 give 2; features 0 and station 0 give 1.
        int numOfColumns = 1;
        PageFeatureModel features = SollavoDataStore.getInstance().getFeaturesModel();
        if (features != null) {
            numOfColumns = features.getNumOfColumns();
        }

        int numOfCols = getNumOfColumns();
        if (numOfCols > 0) {
            numOfColumns = numOfCols;
        }
        if (numOfColumns < 1) {
            numOfColumns = 1;
        }

        manager.setSpanCount(numOfColumns);
        // The cached feed may be null, in which case setFeed switches to the loading state until
        // the feed notification arrives.
        setFeed(SollavoDataStore.getInstance().getFeed(getPageSourceValue()));

        isOnDemandOnly = SollavoDataStore.getInstance().getClientFeatures() != null &&
                SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly();

        if (!isOnDemandOnly) {
            updateCurrentShow(SollavoDataStore.getInstance().getCurrentShow());
            updateHeroPlayingSong(SollavoDataStore.getInstance().getPlayingSongs());
        } else {
            // In on-demand-only mode the hero shows the show of the first podcast post; any
            // exception, such as a null posts model or an empty list, leaves newShow null, and
            // updateCurrentShow ignores null.
            ShowModel newShow = null;
            try {
                PostsModel postsModel = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS,
                        getPageSourceValue(), false);
                PostModel postModel = postsModel.getPosts().get(0);
                newShow = postModel.getShow();
            } catch (Exception e) {
                e.printStackTrace();
            }

            updateCurrentShow(newShow);
        }

        // Registration happens after the cached state has been applied, so any notification that
        // arrives later overrides it.
        SollavoDataStore.getInstance().registerListeners(this,
                "FEED_REQUEST_NOTIFICATION" + getPageSourceValue(), "TILE_NOTIFICATION");

        // Forces one more full rebind of the tiles half a second after resume; the Handler is
        // bound to the calling thread's looper, which here is the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }, 500);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored so that setupCreatedView can restore the flag when the fragment is recreated.
        outState.putBoolean(STATE_DIDCHECKFORAUTOPLAY, _didCheckForAutoPlay);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reports that the home tiles were closed and, in default mode, stops the ad switcher's
        // timer so it doesn't keep switching while the page is hidden.
        AnalyticsHelper.reportCloseHomeTile();
        if (useDefault && switcher != null) {
            switcher.clearTimer();
        }
    }

    @Override
    public void onTileClick(final TileModel tile, int position, View view) {
        AnalyticsHelper.reportOpenHomeTile(tile.getType(), position);
        switch (tile.getType()) {

            // Podcast, listen-again and stream tiles all open the expanded player through the tile
            // overload of displayShowDetails.
            case PODCAST:
            case LISTEN_AGAIN:
            case STREAM: {
                Log.d(TAG, "Listen_Again or Podcast or Stream tile clicked");
                displayShowDetails(tile, view);
                break;
            }
            case WEB: {
                // An empty click URL does nothing. INTERNAL opens the in-app web activity and
                // EXTERNAL hands off to a browser. Any other view type leaves the intent null, so
                // nothing is started.
                if (!TextUtils.isEmpty(tile.getClickUrl())) {
                    Intent intent = null;
                    switch (tile.getViewType()) {
                        case INTERNAL:
                            Log.e(TAG, "Web tile should be opened via internal web page.");
                            intent = WebActivity.getWebActivityIntent(getActivity(), tile.getClickUrl(), tile.getTitle(), false, false, true);
                            break;
                        case EXTERNAL:
                            Log.e(TAG, "Web tile should be opened via external web browser.");
                            intent = new Intent(Intent.ACTION_VIEW);
                            String clickUrl = tile.getClickUrl();
                            if (!clickUrl.startsWith("http://") && !clickUrl.startsWith("https://")) {
                                clickUrl = "http://" + clickUrl;
                            }
                            intent.setData(Uri.parse(clickUrl));
                            break;
                    }

                    if (intent != null) {
                        ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
                    }
                }
                else {
                    Log.e(TAG, "Web tile has empty click Url. Do not do anything");
                }
                break;
            }

            case PAGE_LINK: {
                Log.d(TAG, "PageLInk tile clicked");
                // The click URL is parsed as a deep link of the form station/page/model; see
                // openTileDeepLink.
                String pageLink = tile.getClickUrl();
                openTileDeepLink(pageLink);
                break;
            }

            case PRIVATE_COLLECTION: {
                // When the feed has sections, the tile opens the premium podcasts screen;
                // otherwise it opens the plain podcast or video collection for the tile's source.
                if (_feedModel == null || _feedModel.getSections() == null || _feedModel.getSections().size() <= 0) {
                    openPrivateCollection(tile);
                }
                else {
                    openPrivateCollectionForSection(tile);
                }
                break;
            }

            case LAUNCH_APP: {
                // Launches the installed app when the package manager has a launch intent for it.
                // Otherwise it opens the store listing through the market scheme, and if no
                // activity handles that scheme it falls back to the store web page.
                String app = tile.getPackageName();
                Logger.logD("LaunchApp: " + app);
                Intent intent;
                intent = getActivity().getPackageManager().getLaunchIntentForPackage(app);
                if (intent != null) {
                    startActivity(intent);
                }
                else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app)));
                    }
                }
                break;
            }

            default: {
                // Covers VIDEO tiles and any type not handled above; a tile with an empty click
                // URL does nothing.
                Log.d(TAG, "Unknown tile type clicked");
                final String open_url = tile.getClickUrl();
                if (!TextUtils.isEmpty(open_url)) {
                    final String pageTitle = tile.getTitle();
                    final String pageSummary = tile.getSummary();

                    boolean shouldOpenInAppBrowser = true;
                    // Video tiles stop audio playback first; if the YouTube app is installed, the
                    // video goes to the expanded player's video intent instead of the in-app
                    // browser.
                    if (tile.getType() == TileModel.Type.VIDEO) {
                        // test if youtube app is installed
                        Context context = getActivity().getApplicationContext();
                        PlaybackServiceHelper.stop(context);

                        shouldOpenInAppBrowser = !YouTubeIntents.isYouTubeInstalled(getActivity());
                    }
                    String finalUrl = open_url;
                    // Under one app configuration, URLs containing a specific host get the client
                    // id appended directly, with no separator added.
                    if(AppConfigDataStore.getInstance().isGalatzApp()) {
                        if (open_url.contains("app.roadio.io")) {
                            Logger.logD("HomeFragment: Enhanced Url for Roadio game. Galatz only");
                            finalUrl = finalUrl +
                                    SollavoDataStore.getInstance().getClientModel(false).getClientId();
                        }
                    }
                    if (shouldOpenInAppBrowser) {
                        Intent intent = null;
                        // The scheme checks are made on a lower-cased copy, so "MARKET:" matches
                        // too, while the original casing is passed on to the intent.
                        if (finalUrl.toLowerCase().startsWith("market:")) {
                            intent = openMarketApp(finalUrl, pageTitle);
                        } else if (finalUrl.toLowerCase().startsWith("whatsapp:")) {
                            intent = openWhatsApp(finalUrl, pageTitle);
                        } else {
                            // The last web-activity flag is false only for video tiles that end up
                            // in the in-app browser.
                            boolean saveColors = tile.getType() != TileModel.Type.VIDEO;
                            intent = WebActivity.getWebActivityIntent(getActivity(), finalUrl, pageTitle, false, false, saveColors);
                        }
                        ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
                    }
                    else {
                        // Reached only for video tiles when the YouTube app is installed; the URL,
                        // title and summary go to the expanded player's video intent.
                        Intent intent = ExpandedPlayerActivity.getVideoIntent(getActivity(), finalUrl, pageTitle, pageSummary, false, false, false);
                        ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
                    }
                }
            }
        }
    }

    @Override
    public void onLongTileClick(TileModel tile, int lineNumber, View view) {
        // Long presses are only reported to analytics; nothing else is opened.
        AnalyticsHelper.reportHomeTileLongPress(tile.getType(), lineNumber);
    }

    @Override
    public void searchProcessing(String text) {
        // Searching is delegated to the adapter and does nothing before the adapter exists.
        if (mAdapter != null) {
            mAdapter.search(text);
        }
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.HOME;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A null show is ignored, so the hero keeps the last show it had. If the adapter isn't built
     * yet, the show is also dropped, but createAdapterIfNeeded reads the current show again after
     * building.
     */
    private void updateCurrentShow(ShowModel show) {
        Log.d(TAG, "updateCurrentShow: " + (show != null ? show.getName() : null));
        if (show != null && mAdapter != null) {
            mAdapter.setCurrentShow(show);
        }
    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_fragment, container, false);
    }

    @Override
    public void setParentSearchView(SearchView searchView) {

    }

    /**
     * A null feed clears the adapter and shows the progress bar. A non-null feed fills either the
     * tile adapter or the default page, depending on useDefault, and then reveals the list.
     */
    private void setFeed(FeedModel model) {
        _feedModel = model;

        // Computed after _feedModel is assigned, because sectionExist reads the field; the search
        // menu item is shown only when the feed has sections.
        boolean isSectionHome = sectionExist();

        if (_feedModel == null) {
            if (mAdapter != null) {
                mAdapter.setFeeds(null, true);
            }
            mProgressBar.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            if (!useDefault) {
                createAdapterIfNeeded();
                if (mAdapter != null) {
                    mAdapter.setFeeds(_feedModel, true);
                }
            } else {
                Log.e(TAG, "HomeFragment.setFeed() Will be configured default Home page");
                setDefaultHomePage();
            }

            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
            if (mRecyclerView != null) {
                mRecyclerView.setVisibility(View.VISIBLE);
            } else {
                Logger.logD(TAG + ": recycler tiles list is NULL");
            }
        }

        if(parentActivity != null) {
            parentActivity.setSearchItemVisible(isSectionHome);
        }
    }

    /**
     * Builds a new adapter when there is none, or when its kind no longer matches the feed. For
     * example, a HomeAdapter followed by a feed with 2 sections is replaced by a
     * SectionHomeAdapter. While the fragment is not attached nothing is built.
     */
    private void createAdapterIfNeeded()
    {
        if (fragmentAttached) {
            Logger.logD("Fragment attached. Can create Adapter");
            boolean shouldBeSectionAdapter = sectionExist();
            boolean shouldCreateNewAdapter =  mAdapter == null;

            if (mAdapter != null)
            {
                boolean isSectionAdapter = mAdapter instanceof SectionHomeAdapter;
                if ((shouldBeSectionAdapter && !isSectionAdapter) || (!shouldBeSectionAdapter && isSectionAdapter)) {
                    shouldCreateNewAdapter = true;
                }
            }
            if (shouldCreateNewAdapter) {
                if (getActivity() != null) {
                    if (shouldBeSectionAdapter) {
                        mAdapter = new SectionHomeAdapter(getActivity(), getLifecycle());
                    } else {
                        mAdapter = new HomeAdapter(getActivity(), getLifecycle());
                    }

                    // A fresh adapter needs the click listener, the current ad permission and the
                    // current show again, because none of them carry over from the old one.
                    mAdapter.setOnItemClickListener(HomeFragment.this);
                    mAdapter.setAllowAdRequest(isActuallyVisible);
                    updateCurrentShow(SollavoDataStore.getInstance().getCurrentShow());
                }
            }

            // The adapter is attached to the list even when it was reused, so the list also gets
            // the adapter again after its view was rebuilt.
            if(mRecyclerView != null) {
                mRecyclerView.setAdapter(mAdapter);
            }
        }
        else {
            Logger.logD("Fragment is NOT attached. Wait with creating Adapter");
        }
    }

    /**
     * True only for a non-null feed with at least one section; this decides both the adapter kind
     * and whether the search item is visible.
     */
    private boolean sectionExist() {
        return _feedModel != null && _feedModel.getSections() != null && _feedModel.getSections().size() > 0;
    }

    /**
     * Must run before any view field is used; setupCreatedView calls it first.
     */
    private void initViews(View anchor) {
        Logger.logD("HOME_TEST: initViews for:" + this);
        mRecyclerView = anchor.findViewById(R.id.recyclerView);
        adView = anchor.findViewById(R.id.heroAd);
        mProgressBar = anchor.findViewById(R.id.loadingProgressBar);
        defaultContainer = anchor.findViewById(R.id.default_home_container);
        imgBackground = anchor.findViewById(R.id.blure_background_image);
        showImage = anchor.findViewById(R.id.default_hero_image);
        title = anchor.findViewById(R.id.default_station_name);
        subtitle = anchor.findViewById(R.id.default_station_summary);
    }

    /**
     * Asks the data store to send the feed and playing-songs requests again; the results arrive
     * through notifiedModelFetched as usual.
     */
    protected void retryMainModelRequest() {
        SollavoDataStore.getInstance().resend("FEED_REQUEST_NOTIFICATION" + getPageSourceValue());
        SollavoDataStore.getInstance().resend("PLAYING_SONGS_NOTIFICATION");
    }

    /**
     * Only a live stream's current song is shown in the hero; a null or non-live model clears the
     * hero song.
     */
    private void updateHeroPlayingSong(PlayingSongsModel playingSongs) {
        Log.d(TAG, "updateHeroPlayingSong");
        if (mAdapter != null) {
            if (playingSongs != null && playingSongs.getIsLive()) {
                Log.d(TAG, "updateHeroPlayingSong isLive");
                mAdapter.setPlayingSong(playingSongs.getCurrentSong());
            } else {
                mAdapter.setPlayingSong(null);
            }
        }
        else {
            Log.e(TAG, "adapter is null");
        }
    }

    /**
     * Convenience overload that always requests autoplay.
     */
    private void displayShowDetails(ShowModel show, View sharedView, String sharedLabel, boolean endless) {
        displayShowDetails(show, sharedView, sharedLabel, true, endless);
    }

    /**
     * The "hero" label takes the guarded path: it records the first PLAYLIST page's index, and
     * when such a page exists it opens the player only if the hero is not showing a song. For
     * example, with pages [HOME, PLAYLIST] the index becomes 1, and a HeroViewV2 showing a song
     * opens nothing. Nothing opens at all when the features or their pages are missing.
     */
    private void displayShowDetails(ShowModel show, View sharedView, String sharedLabel, boolean autoplay, boolean endless) {
        if (sharedLabel.equals("hero")) {
            PageFeatureModel model = SollavoDataStore.getInstance().getFeaturesModel();
            if (model != null && model.getPagesModel() != null) {
                List<PageModel> pageModels = model.getPagesModel().getPages();
                for (int i = 0; i < pageModels.size(); i++) {
                    if (pageModels.get(i).getType() == PageModel.Type.PLAYLIST) {
                        playListPosition = i;
                        break;
                    }
                }
                boolean shouldOpen = true;
                if (playListPosition != -1) {
                    if (sharedView instanceof HeroViewV2) {
                        shouldOpen = !((HeroViewV2) sharedView).getIsSongHero();
                    } else {
                        if (sharedView instanceof HeroView) {
                            shouldOpen = !((HeroView) sharedView).getIsSongHero();
                        }
                        else {
                            // A shared view that is neither hero type never opens the player once
                            // a playlist page exists.
                            shouldOpen = false;
                        }
                    }
                }
                if (shouldOpen) {
                    Intent intent = new Intent(getActivity(), ExpandedPlayerActivity.class);
                    // These extras are read by ExpandedPlayerActivity; CAN_BE_USED_AS_HOME is
                    // always false from this screen.
                    intent.putExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY", show);
                    intent.putExtra("com.sollavo.activities.expanded.AUTOPLAY", autoplay);
                    intent.putExtra("com.sollavo.activities.expanded.ENDLESS", endless);
                    intent.putExtra("com.sollavo.activities.expanded.SHAREDNAME", sharedLabel);
                    intent.putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), sharedView, sharedLabel);
                    Bundle bundle = options.toBundle();
                    ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
                    // Replaces the default transition of the launch just made with a slide-up
                    // animation over a held screen.
                    getActivity().overridePendingTransition(R.anim.push_up, R.anim.hold);
                }
            }
        }
        else {
            // Any label other than "hero" opens the expanded player without checking for a
            // playlist page.
            Intent intent = new Intent(getActivity(), ExpandedPlayerActivity.class);
            intent.putExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY", show);
            intent.putExtra("com.sollavo.activities.expanded.AUTOPLAY", autoplay);
            intent.putExtra("com.sollavo.activities.expanded.ENDLESS", endless);
            intent.putExtra("com.sollavo.activities.expanded.SHAREDNAME", sharedLabel);
            intent.putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), sharedView, sharedLabel);
            Bundle bundle = options.toBundle();
            ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
            getActivity().overridePendingTransition(R.anim.push_up, R.anim.hold);
        }
    }

    /**
     * Uses the tile's own show when it has one, or else builds one from the tile's title, image
     * URL and time. If that JSON construction fails, the error is logged and nothing opens.
     */
    private void displayShowDetails(TileModel tile, View sharedView) {
        ShowModel showModel = tile.getShow();
        if(showModel == null) {
            try {
                showModel = new ShowModel(tile.getTitle(), tile.getImageUrl(), tile.getTime());
            } catch (JSONException exception) {
                Logger.logE("Failed to create fallback show object", exception);
            }
        }

        if(showModel != null) {
            // findViewById returns the first home tile image in the fragment's hierarchy, and that
            // view is used as the transition anchor.
            View decorationView = getCreatedView().findViewById(R.id.home_tile_image);
            displayShowDetails(showModel, decorationView, "showImage", tile.isEndless());
        }
    }

    /**
     * Shows the generic error only when the model is null and either the feed or the playing songs
     * are still missing; any other arrival hides the error. A null model then stops here.
     */
    public void notifiedModelFetched(String accessKey, Object model) {

        if (model == null && (_feedModel == null || mPlayingSongs == null)) {
            String message = isAdded() ? LocaleUtils.getInstance().getString(R.string.generic_content_error_message) : "";
            showErrorMessage(message);
        }
        else {
            hideErrorContainer();
        }
        if (model == null) {
            return;
        }

        // The feed and posts keys carry this page's source value, so a notification for another
        // page's feed falls through to the switch and matches no case.
        String feedAccessKey = "FEED_REQUEST_NOTIFICATION" + getPageSourceValue();
        String postsAccessKey = "PODCAST_POSTS_NOTIFICATION" + getPageSourceValue();

        if (feedAccessKey.equals(accessKey)) {
            Log.e("Timing", "FeedModel came from notifiedModelFetched()");
            setFeed((FeedModel) model);
        }
        else if (postsAccessKey.equals(accessKey)) {
            Log.e("Timing", "PostsModel came from notifiedModelFetched()");
            PostsModel postsModel = (PostsModel) model;
            if (postsModel.getPosts().size() > 0) {
                updateCurrentShow(postsModel.getPosts().get(0).getShow());
            }
        }
        else {
            switch (accessKey) {
                // The hero is updated before mPlayingSongs is stored; setDefaultHomePage then
                // reads the new value to redraw the default layout.
                case "PLAYING_SONGS_NOTIFICATION":
                    PlayingSongsModel playingSongs = (PlayingSongsModel) model;
                    updateHeroPlayingSong(playingSongs);
                    this.mPlayingSongs = playingSongs;
                    if (useDefault) {
                        setDefaultHomePage();
                    }
                    break;

                case "TILE_NOTIFICATION":
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;

                // A new current show goes both to the adapter's hero and to the base class
                // handler.
                case "CURRENT_SHOW_NOTIFICATION":
                    ShowModel show = (ShowModel) model;
                    updateCurrentShow(show);
                    onNewCurrentShow(show);
                    break;
            }
        }
    }

    @Override
    public void notifiedModelFetchFailed(String accessKey, Throwable exception) {

        if (accessKey.equals("FEED_REQUEST_NOTIFICATION" + getPageSourceValue())) {
            if (_feedModel == null || _feedModel.getTiles().size() == 0) {
                String message = isAdded() ? LocaleUtils.getInstance().getString(R.string.connection_error_message) : "";
                showErrorMessage(message);
            }
        }
        else if (accessKey.equals("CURRENT_SHOW_NOTIFICATION")) {
            updateCurrentShow(null);
        }
    }

    /**
     * Only PODCAST and VIDEOS page types open anything. The tile's source is passed along and
     * saved as the last selected source, and the title falls back to the tile's derived title when
     * it is null.
     */
    private void openPrivateCollection(TileModel tile) {
        Log.d(TAG, "Private collection lite clicked. Tile name is " + tile.getTitle());

        Intent intent = null;
        if (tile.getPageType() == PageModel.Type.PODCAST) {
            intent = new Intent(getActivity(), PodcastsActivity.class);
        } else if (tile.getPageType() == PageModel.Type.VIDEOS) {
            intent = new Intent(getActivity(), VideosActivity.class);
        }

        if (intent != null) {
            if (tile.getSource() != null) {
                intent.putExtra("source", tile.getSource());
                PreferenceSettings.getInstance().setLastSelectedSources(tile.getSource());
                String pageTitle = tile.getTitle();
                if (pageTitle == null) {
                    pageTitle = tile.getTileTitle(getActivity());
                }
                intent.putExtra("title", pageTitle);
            }
            intent.putExtra("is_ondemand_supported", false);
            startActivity(intent);
        }
    }

    /**
     * Looks the station up by the current station id, or under "global_pages" in the full radio
     * app configuration. It returns 0 when nothing is found, which callers treat as no override.
     */
    private int getNumOfColumns() {
        int numCols = 0;
        String accessKey = SollavoDataStore.getInstance().getCurrentStationId();
        if(AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
            accessKey = PageFeatureModel.GLOBAL_PAGES_KEY;
        }
        PageFeatureModel model = SollavoDataStore.getInstance().getClientFeatures();
        if (model != null) {
            StationModel station = model.getStation(accessKey);
            if (station != null) {
                numCols = station.getNumOfColumns();
            }
        }
        return numCols;
    }

    /**
     * Passes the tile's title, subtitle, cover and source to the premium podcasts screen together
     * with a fixed SKU name.
     */
    private void openPrivateCollectionForSection(TileModel tile) {
        Intent intent = new Intent(getActivity(), PremiumPodcastsActivity.class);
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY, tile.getTitle());
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY, tile.getSubtitle());
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_IMAGE_KEY, tile.getCoverUrl());
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY, tile.getSource());
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY, "sub1");
        startActivity(intent);
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (switcher != null) {
            switcher.setup(visible);
        }
        if (useDefault) {
            adView.setAllowAdRequest(visible);
            if (!visible) {
                adView.setVisibility(View.GONE);
                showImage.setVisibility(View.VISIBLE);
            }
            else {
                adView.fetchAd();
            }
        }
        else {
            if (mAdapter != null) {
                mAdapter.setAllowAdRequest(visible);
            }
        }
    }

    @Override
    public void setupCreatedView(View rootView, Bundle savedInstanceState) {

        Logger.logD("HOME_TEST: setupCreatedView for:" + this);
        useDefault = SollavoDataStore.getInstance().getUseDefaultHome();
        initViews(rootView);
        defaultContainer.setVisibility(useDefault ? View.VISIBLE : View.GONE);
        Logger.logD(TAG + ": Set default how visibility to  - " +  (useDefault ? "VISIBLE" : "GONE") );
        // Restores the flag saved in onSaveInstanceState, defaulting to false on a first start.
        _didCheckForAutoPlay = savedInstanceState != null ?
                savedInstanceState.getBoolean(STATE_DIDCHECKFORAUTOPLAY, false) : false;

        // prepare adapter and render to the view if it exists
        int numOfColumns = 1;
        PageFeatureModel features = SollavoDataStore.getInstance().getFeaturesModel();
        if (features != null) {
            numOfColumns = features.getNumOfColumns();
        }
        int numOfCols = getNumOfColumns();
        if(numOfCols > 0) {
            numOfColumns = numOfCols;
        }

        if (numOfColumns < 1) {
            numOfColumns = 1;
        }

        manager = new GridLayoutManager(getActivity(), numOfColumns);

        // Header rows span the full width and every other row takes one column. For example, with
        // 3 columns a header uses 3 spans and a tile uses 1. The lookup reads mAdapter at layout
        // time.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (mAdapter.isHeader(position)) ? manager.getSpanCount() : 1;
            }
        });
        mRecyclerView.setLayoutManager(manager);

        if (mAdapter != null) {
            mRecyclerView.setAdapter(mAdapter);
        }
        boolean useTileMargin = (features != null && features.getUseTileMargin());
        // With tile margins the divider decoration gets the span count and the list gets a white
        // background; a single column without margins uses the screen background instead.
        if (useTileMargin) {
            mRecyclerView.addItemDecoration(new HomeTilesDivider(getActivity(), manager.getSpanCount()));
            mRecyclerView.setBackgroundColor(getResources().getColor(R.color.white));
        } else if (numOfColumns == 1) {
            mRecyclerView.setBackgroundColor(getResources().getColor(R.color.screen_bg));
        }
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                // parallax effect for the hero image
                View topChild = rv.getChildAt(0);
                if (topChild instanceof HeroViewV2) {
                    ImageView imageView = ((HeroViewV2) topChild).getImageView();
                    imageView.setTranslationY(-topChild.getTop() / 2f);
                }
            }
        });

        StationInfo station = SollavoDataStore.getInstance().getCurrentStationInfo();
        if(station != null && !TextUtils.isEmpty(station.getName())) {
            setToolbarTitle(station.getName());
        }

        // The ad switcher needs adView from initViews and useDefault, so it is set up only after
        // both.
        setupHeroAdSwitcher();
        setupProgressColor();
    }

    private void setupProgressColor() {
        // In dark mode the loading spinner is tinted with a light gray so it stays visible.
        if(PreferenceSettings.getInstance().isDarkMode()){
            int color = ContextCompat.getColor(getActivity(), R.color.gray11);
            mProgressBar.getIndeterminateDrawable().setTint(color);
        }
    }


    @Override
    protected void hideErrorContainer() {
        try {
            super.hideErrorContainer();
            if(!useDefault) {
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        }
        catch (NullPointerException e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    protected void showErrorMessage(String errorMessage) {
        // The error message replaces the list, so the list is hidden until hideErrorContainer
        // runs.
        super.showErrorMessage(errorMessage);
        mRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void refreshPage(ShowModel mostLikely, SongModel currentSong, boolean isLive) {
        if (useDefault) {
            setDefaultHomePage(mostLikely, currentSong, isLive);
        }
    }

    /**
     * Always sets the ad permission; an ad is fetched only when showing is requested and the
     * client features carry an ads model.
     */
    private void setupSimpleHomeAd(boolean show) {
        if (adView != null) {
            adView.setAllowAdRequest(show);
            if (show) {
                ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
                if (clientFeatures != null) {
                    AdsModel ads = clientFeatures.getFeatureAds();
                    if (ads != null) {
                        adView.attachAdsModel(ads);
                        adView.fetchAd();
                    }
                }
            }
        }
    }

    private void setupHeroAdSwitcher() {
        // Only built when the default layout is used and an ad is available. The listener posts to
        // the main looper, so the visibility changes run on the UI thread whichever thread calls
        // onSwitch.
        if (useDefault && adView.isAdAvailable()) {
            switcher = new HeroAdSwitcher(getActivity(), new HeroAdSwitcher.HeroAdSwitchListener() {
                @Override
                public void onSwitch(final HeroAdSwitcher.TopContainerType type) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            switch (type) {
                                // HEROVIEW makes the ad visible and hides the show image; AD does
                                // the reverse.
                                case HEROVIEW:
                                    adView.setVisibility(View.VISIBLE);
                                    showImage.setVisibility(View.INVISIBLE);
                                    break;
                                case AD:
                                    adView.setVisibility(View.GONE);
                                    showImage.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }
                    });
                }
            });

            // The initial ad permission follows whether the fragment is actually visible at setup
            // time.
            setupSimpleHomeAd(isActuallyVisible);
        }
    }

    /**
     * Prefers the show being played, falling back to the live show. liveNow holds only when that
     * show is the live show, the show itself is live and the playing songs are live. For example,
     * an on-demand episode that differs from mLiveShow gives liveNow false, so the title comes
     * from the show and not the song.
     */
    protected void setDefaultHomePage() {
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        if (show == null) {
            show = mLiveShow;
        }
        boolean liveNow = show != null && show.equals(mLiveShow) && show.isLive();
        SongModel song = null;
        if (mPlayingSongs != null) {
            song = mPlayingSongs.getCurrentSong();
            liveNow = liveNow && mPlayingSongs.getIsLive();
        }
        updateDefaultHomePage(show, song, liveNow);
    }

    /**
     * Overload used by refreshPage with values the caller has already worked out.
     */
    protected void setDefaultHomePage(ShowModel show, SongModel song, boolean isLive) {
        updateDefaultHomePage(show, song, isLive);
    }

    /**
     * Does nothing once the fragment is detached. The title and subtitle come from the live song
     * or the show, and the image falls back to the station logo path when the URL is empty or
     * invalid.
     */
    private void updateDefaultHomePage(ShowModel show, SongModel song, boolean isLive) {
        if (!isAdded()) return;
        if(title != null) {
            title.setText(getTitle(show, song, isLive));
        }
        if(subtitle != null) {
            subtitle.setText(getSubtitle(song, show, isLive));
        }

        String imgUrl = getImageUrl(show, song, isLive);
        Uri uriData;
        // A URL that is not a valid http, https or file-style URL, or an empty one, falls back to
        // the station logo, which is built as a path-only Uri.
        if (TextUtils.isEmpty(imgUrl) || !URLUtil.isValidUrl(imgUrl)) {
            StationInfo stationInfo = SollavoDataStore.getInstance().getCurrentStationInfo();
            String stationUrl = stationInfo != null ? stationInfo.getLogoUrl() : null;
            uriData = new Uri.Builder().encodedPath(stationUrl).build();
        } else {
            uriData = Uri.parse(imgUrl);
        }

        imageRequest = ImageRequestBuilder.newBuilderWithSource(uriData).build();
        // The blurred backdrop is refreshed both when the final image is set and when loading
        // fails; in the failure case the placeholder is blurred.
        BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo info, @Nullable Animatable animatable) {
                if (info == null) {
                    return;
                }
                setBackgroundBlurImage();
            }

            @Override
            public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                Log.d(TAG, "Intermediate image received");
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                setBackgroundBlurImage();
            }
        };

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(listener)
                .setAutoPlayAnimations(true)
                .setImageRequest(imageRequest)
                .build();
        if(isAdded()) {
            GenericDraweeHierarchy hierarchy  = new GenericDraweeHierarchyBuilder(getActivity().getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .setFailureImage(R.drawable.album_cover_placeholder)
                    .build();
            showImage.setHierarchy(hierarchy);
        }
        showImage.setController(controller);
        // Tapping the hero switches to the playlist tab only for a song image, when a playlist tab
        // exists, and unless playback is running a show that is not live.
        showImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSongImage) {
                    if (checkForPlayListItem()) {
                        boolean shouldGoToPlayList = true;
                        ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
                        PlaybackService playbackService = PlaybackService.getInstance();
                        if (playbackService != null && playbackService.isPlaying()) {
                            if (playedShow == null || !playedShow.isLive()) {
                                shouldGoToPlayList = false;
                            }
                        }
                        // Combines both conditions: playing a non-live or unknown show blocks the
                        // jump, and so does a missing playlist tab.
                        shouldGoToPlayList = shouldGoToPlayList & playListPosition != -1;
                        if (shouldGoToPlayList) {
                            baseActivity.getViewPager().setCurrentItem(playListPosition);
                        }
                    }
                }
            }
        });
    }

    /**
     * Falls back to the station name when there is no show.
     */
    private String getShowTitle(ShowModel show) {
        if (show != null) {
            return show.getName();
        } else {
            return SollavoDataStore.getInstance().getCurrentStationName();
        }
    }

    /**
     * Fallback order: summary, then description, then show name; with no show, the station name is
     * used.
     */
    private String getShowSubtitle(ShowModel show) {
        if (show != null) {
            if (!TextUtils.isEmpty(show.getSummary())) {
                return show.getSummary();
            } else if (!TextUtils.isEmpty(show.getDescription())) {
                return show.getDescription();
            } else {
                return show.getName();
            }
        } else {
            return SollavoDataStore.getInstance().getCurrentStationName();
        }
    }

    /**
     * The song title is used only when live and non-empty; otherwise the show title is used. For
     * example, live with an empty song title gives the show name.
     */
    private String getTitle(ShowModel show, SongModel currentSong, boolean isLive) {
        String title = null;
        if (isLive && currentSong != null) {
            title = currentSong.getTitle();
        }

        return TextUtils.isEmpty(title) ? getShowTitle(show) : title;
    }

    /**
     * Mirrors getTitle: the song's artist is used when live, and the show's subtitle chain
     * otherwise.
     */
    private String getSubtitle(SongModel currentSong, ShowModel show, boolean isLive) {
        String subtitle = null;
        if (isLive && currentSong != null) {
            subtitle = currentSong.getArtist();
        }

        return TextUtils.isEmpty(subtitle) ? getShowSubtitle(show) : subtitle;
    }

    /**
     * The song image is picked whenever a song exists, but the show image replaces it when the
     * stream isn't live or the song has no image. For example, a song with an image, isLive false
     * and a show present gives the show image, while isSongImage stays true.
     */
    private String getImageUrl(ShowModel show, SongModel currentSong, boolean isLive) {
        String imageUrl = null;
        isSongImage = false;
        if (currentSong != null) {
            imageUrl = currentSong.getImageUrl();
            isSongImage = true;
        }

        if (imageUrl == null || !isLive) {
            if (show != null) {
                imageUrl = show.getImageUrl();
            }
        }
        return imageUrl;
    }

    /**
     * Fetches the decoded image again for the same request. getResult returns null when nothing is
     * available yet, and then the placeholder drawable is blurred instead.
     */
    private void setBackgroundBlurImage() {
        try {
            if (isAdded() && imageRequest != null) {
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(imageRequest, getActivity().getApplicationContext());
                final CloseableReference<CloseableImage> imageResult = dataSource.getResult();
                try {
                if(imageResult == null){
                    ImageUtils imageUtils = new ImageUtils(getActivity());
                    Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.album_cover_placeholder);
                    Bitmap backgroundBitmap = imageUtils.getBlurredBackground(bitmap, 40, 30);
                    ImageUtils.setBackground(imgBackground, backgroundBitmap);
                }
                else {
                    Bitmap imageBitmap = imageResult.get() instanceof CloseableBitmap ? ((CloseableBitmap) imageResult.get()).getUnderlyingBitmap() : null;

                    if(imageBitmap != null && getActivity() != null) {
                        // Blurs an immutable copy, so the pipeline's own bitmap is not handed to
                        // the image utilities.
                        Bitmap bitmap = imageBitmap.copy(imageBitmap.getConfig(), false);
                        ImageUtils imageUtils = new ImageUtils(getActivity());
                        Bitmap backgroundBitmap = imageUtils.getBlurredBackground(bitmap, 40, 30);
                        try {
                            ImageUtils.setBackground(imgBackground, backgroundBitmap);
                        } catch (Exception ex) {
                            Log.e(TAG, "Cannot set blur background with error: ", ex);
                        }
                    }
                }
                } finally {
                    CloseableReference.closeSafely(imageResult);
                    dataSource.close();
                }
            }
        } catch (IllegalStateException e) {
            Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ");
            e.printStackTrace();
        }
    }

    private Intent openMarketApp(String url, String title) {
        Uri webaddress = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webaddress);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
            String newUrl = url.replace("market://", "https://play.google.com/store/apps/");
            intent = WebActivity.getWebActivityIntent(getActivity(), newUrl, title, false, false, false);
        }
        return intent;
    }

    /**
     * Same fallback as openMarketApp: when nothing handles the messaging scheme, its prefix is
     * rewritten to the matching https endpoint and opened in the web activity.
     */
    private Intent openWhatsApp(String url, String title) {
        Uri webaddress = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webaddress);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            String newUrl = url.replace("whatsapp://", "https://api.whatsapp.com/");
            intent = WebActivity.getWebActivityIntent(getActivity(), newUrl, title, false, false, false);
        }
        return intent;
    }

    @Override
    public RecyclerView getScrollView() {
        return mRecyclerView;
    }

    /**
     * Resets playListPosition, then caches the hosting TabsBaseActivity in baseActivity, which the
     * hero click handler needs. It returns true at the first PLAYLIST tab, and false when there is
     * none or the host is not a tabs activity.
     */
    private boolean checkForPlayListItem() {
        playListPosition = -1;
        if (getActivity() != null) {
            if (getActivity() instanceof TabsBaseActivity) {
                baseActivity = (TabsBaseActivity) getActivity();
                List<PageModel> pageModels =  baseActivity.getTabsMenuAdapter().getPages();
                for (int i = 0; i < pageModels.size(); i++) {
                    if (pageModels.get(i).getType() == PageModel.Type.PLAYLIST) {
                        playListPosition = i;
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Clears the image caches, sets the new station, stops playback and restarts the client from
     * INITIAL. Once the client reports LOADED and the fragment is still added, it builds the
     * restart intents, records the station and starts the new task.
     */
    private void changeStation(String stationId, PageModel.Type type, boolean isSimpleLink, String clickUrl, String neededPage) {
        try {
            Fresco.getImagePipeline().clearCaches();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        ImageUtils.clearLists();
        SollavoDataStore.getInstance().setCurrentStation(stationId);
        PlaybackServiceHelper.stop(getContext(), true, true);
        SollavoDataStore.getInstance().setIsStationSwitching(true);
        SollavoClient client = SollavoClient.INSTANCE;
        client.setState(SollavoClient.ClientState.INITIAL);
        client.start(new SollavoClient.StateListener() {
            @Override
            public void stateChanged(SollavoClient client) {
                if (client.getState() == SollavoClient.ClientState.LOADED) {
                    if(isAdded()) {
                        PageFeatureModel pageFeatureModel = SollavoDataStore.getInstance().getPageFeatures();
                        if (pageFeatureModel != null) {
                            PageModel neededPageModel = null;
                            // An empty station id uses the top-level page model; otherwise the
                            // page is looked up in the "global_pages" station, falling back to the
                            // top-level model when that station is missing.
                            if (TextUtils.isEmpty(stationId)) {
                                neededPageModel = pageFeatureModel.getPageModel(type);
                            } else {
                                StationModel model = pageFeatureModel.getStation(PageFeatureModel.GLOBAL_PAGES_KEY);
                                if (model != null) {
                                    neededPageModel = model.getPagesModel().getPage(type);
                                } else {
                                    Log.e(TAG, "Cannot switch to station " + stationId + ". Station not found");
                                    neededPageModel = pageFeatureModel.getPageModel(type);
                                }
                            }

                            boolean isSidePageNeeded = false;

                            if (neededPageModel != null) {
                                isSidePageNeeded = neededPageModel.isItSidePage();
                            }


                            // The first intent clears the old task and becomes the root. A simple
                            // link asks it to autoplay; a side page is stacked as a second
                            // activity, and otherwise the page to open and, for non-simple links,
                            // the click URL ride on the root intent.
                            intentsList.add(new Intent(getActivity(), TabsBaseActivity.class));
                            intentsList.get(0).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            if (isSimpleLink) {
                                intentsList.get(0).putExtra("com.sollavo.KissBaseActivity.AUTOPLAY", true);
                            }
                            if (isSidePageNeeded) {
                                intentsList.add(new Intent(getActivity(), type.getActivityClass()));
                            } else {
                                intentsList.get(0).putExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN", neededPage);
                                if (!isSimpleLink) {
                                    intentsList.get(0).putExtra("clickurl", clickUrl);
                                }
                            }
                        }
                        // Records the switched station from the "global_pages" station's fields in
                        // the recent list, as the last opened station and in the data store. A
                        // non-empty WLS turns the default home off; an empty one turns it on. Any
                        // failure is logged and the intents are still started.
                        try {
                            Log.e(TAG, "Station switching. Station id -  " + stationId);
                            JSONObject stationObject = new JSONObject();

                            StationModel model = pageFeatureModel.getStation(PageFeatureModel.GLOBAL_PAGES_KEY);

                            stationObject.put("ID", stationId);
                            stationObject.put("type", "station");
                            stationObject.put("Name", model.getStationName());
                            stationObject.put("Description", model.getStationStrapline());
                            stationObject.put("stationIconURL", model.getStationLogoUrl());
                            stationObject.put("WLS", model.getStationWLS());
                            stationObject.put("ShareLink", model.getStationShareLink());
                            ListStationModel listStationModel = new ListStationModel(stationObject);
                            PreferenceSettings.getInstance().writeRecentList(listStationModel);
                            PreferenceSettings.getInstance().writeStation("lastOpenedStation", listStationModel);
                            SollavoDataStore.getInstance().setListStationModel(listStationModel);
                            if (!TextUtils.isEmpty(model.getStationWLS())) {
                                SollavoDataStore.getInstance().setUseDefaultHome(false);
                                SollavoDataStore.getInstance().setIsOurApp(true);
                                AnalyticsHelper.reportStationChanged(listStationModel.getName());
                            } else {
                                SollavoDataStore.getInstance().setUseDefaultHome(true);
                                SollavoDataStore.getInstance().setIsOurApp(false);
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }

                        // The intents are started as one back stack: the first is the root of the
                        // new task and each later one sits on top of it.
                        if (intentsList.size() > 0) {
                            Intent[] intents = new Intent[intentsList.size()];
                            for (int i = 0; i < intentsList.size(); i++) {
                                intents[i] = intentsList.get(i);
                            }
                            getActivity().startActivities(intents);
                        }
                    }
                }
            }
        }, true);
    }

    /**
     * Parses deep links. "5" is station 5 as a simple link; "5/k/m" is station 5, page key k and
     * model m, not simple; "k" alone is a first-level page, simple; "k/m" is page k with model m.
     * Only a non-negative leading number counts as a station.
     */
    private void openTileDeepLink(String clickUrl) {
        String firstLevelLink = "";
        int stationId = -1;
        boolean openFirstLevel = false;
        boolean openSecondtLevel = false;
        boolean isSimpleLink = false;
        String stationParam = "";
        String pageParam = "";
        String modelParam = "";
        if (!TextUtils.isEmpty(clickUrl)) {
            if (!clickUrl.contains("/")) {
                openFirstLevel = true;
                isSimpleLink = true;
                firstLevelLink = clickUrl;
                try {
                    // A non-numeric value makes parseInt throw; the exception is logged and
                    // stationId stays -1, so the link is treated as a page key.
                    stationId = Integer.parseInt(firstLevelLink);
                    stationParam = clickUrl;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // A bare station number opens a second level with no page key; the page type then
                // falls back to HOME below.
                openSecondtLevel = stationId > -1;
            }
            else {
                int firstIndex = clickUrl.indexOf('/');
                openFirstLevel = true;
                try {
                    stationParam = clickUrl.substring(0, firstIndex);
                    stationId = Integer.parseInt(stationParam);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (stationId > -1) {
                    openSecondtLevel = true;
                    // Without a second slash, everything after the first slash is the page key,
                    // and the link is simple because there is no model part.
                    int secondIndex = clickUrl.indexOf('/', firstIndex + 1);
                    if (secondIndex != -1) {
                        pageParam = clickUrl.substring(firstIndex + 1, secondIndex);
                        modelParam = clickUrl.substring(secondIndex + 1);
                    }
                    else {
                        pageParam = clickUrl.substring(firstIndex + 1);
                    }
                    firstLevelLink = pageParam;
                    isSimpleLink = TextUtils.isEmpty(modelParam);
                } else {
                    openSecondtLevel = false;
                    pageParam = clickUrl.substring(0, firstIndex);
                    modelParam = clickUrl.substring(firstIndex + 1);
                    firstLevelLink = pageParam;
                    isSimpleLink = TextUtils.isEmpty(modelParam);
                }
            }
            // An unknown page key with a station id falls back to HOME; an unknown key without a
            // station does nothing.
            PageModel.Type pageType = PageModel.Type.fromKey(firstLevelLink);
            if (pageType == null && stationId > -1) {
                pageType = PageModel.Type.HOME;
            }
            if (pageType != null) {
                if (openFirstLevel) {
                    // Same-station links: tab pages select each matching tab, first storing a
                    // non-simple link's model on the activity intent as "clickurl" so the tab can
                    // read it. Side pages other than "web" select the first matching drawer page
                    // and close the drawer.
                    if (!openSecondtLevel) {
                        PageFeatureModel pageFeatureModel = SollavoDataStore.getInstance().getClientFeatures();
                        if (pageFeatureModel != null) {
                            if (pageFeatureModel.getPageModel(pageType) != null) {
                                boolean isSidePageNeeded = pageFeatureModel.getPageModel(pageType).isItSidePage();
                                if (!isSidePageNeeded) {
                                    List<PageModel> models = ((TabsBaseActivity) getActivity()).getTabsMenuAdapter().getPages();
                                    for (int i = 0; i < models.size(); i++) {
                                        if (models.get(i).getType() == pageType) {
                                            if (!isSimpleLink) {
                                                Intent intent = getActivity().getIntent();
                                                intent.putExtra("clickurl", modelParam);
                                                getActivity().setIntent(intent);
                                            }
                                            ((TabsBaseActivity) getActivity()).selectNeededTab(i);
                                        }
                                    }
                                } else {
                                    if (!firstLevelLink.equals("web")) {
                                        List<PageModel> models = ((TabsBaseActivity) getActivity()).getDrawerAdapter().getPages();
                                        for (int i = 0; i < models.size(); i++) {
                                            if (models.get(i).getType() == pageType) {
                                                ((DrawerBaseActivity) getActivity()).onPageSelect(i, 1);
                                                ((DrawerBaseActivity) getActivity()).onDrawerClosed(null);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Outside the full radio app, the task is rebuilt at once: a matching
                        // station in the station list is switched first, then the root tab intent,
                        // plus a side page if needed, is started. The full radio app instead
                        // switches asynchronously through the client reload.
                        if (!AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
                            List<Intent> intents = new ArrayList<>();
                            PageFeatureModel pageFeatureModel = SollavoDataStore.getInstance().getClientFeatures();
                            if (pageFeatureModel != null) {
                                PageModel pageModel = null;
                                if (TextUtils.isEmpty(stationParam)) {
                                    pageModel = pageFeatureModel.getPageModel(pageType);
                                } else {
                                    if (pageFeatureModel.getStation(stationParam) != null &&
                                            pageFeatureModel.getStation(stationParam).getPagesModel() != null) {
                                        pageModel = pageFeatureModel.getStation(stationParam).getPagesModel().getPage(pageType);
                                    }
                                }


                                // The root intent clears the old task so the rebuilt stack
                                // replaces it; the selected tab and, for non-simple links, the
                                // model are passed as extras.
                                intents.add(new Intent(getActivity(), TabsBaseActivity.class));
                                intents.get(0).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                if (isSimpleLink) {
                                    intents.get(0).putExtra("com.sollavo.KissBaseActivity.AUTOPLAY", true);
                                }
                                if (pageModel != null) {
                                    if (pageModel.isItSidePage()) {
                                        intents.add(new Intent(getActivity(), pageType.getActivityClass()));
                                    } else {
                                        intents.get(0).putExtra("com.sollavo.kiss.TabsBaseActivity.SELECTED_TAB", firstLevelLink);
                                        if (!isSimpleLink) {
                                            intents.get(0).putExtra("clickurl", modelParam);
                                        }
                                    }
                                }
                            }

                            // The station is switched before startActivities, so the new task
                            // starts with the new station already set.
                            for (StationInfo stationInfo : SollavoDataStore.getInstance().getStationsInfo()) {
                                if (stationInfo.getId().equals(stationParam)) {
                                    // Need to change station
                                    changeStation(stationInfo);
                                    break;
                                }
                            }

                            Intent[] neededIntents = new Intent[intents.size()];
                            for (int i = 0; i < intents.size(); i++) {
                                neededIntents[i] = intents.get(i);
                            }
                            getActivity().startActivities(neededIntents);
                        } else {
                            changeStation(stationParam, pageType, isSimpleLink, modelParam, firstLevelLink);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onNewCurrentShow(ShowModel newShow) {
        super.onNewCurrentShow(newShow);
    }

    /**
     * Switches without reloading the client: it sets the station and its logo, reports the change,
     * stops playback and flags the drawer activity that the station changed.
     */
    private void changeStation(StationInfo stationInfo) {
        SollavoDataStore.getInstance().setCurrentStation(stationInfo.getId());
        AppConfigDataStore.getInstance().setStationLogoUrl(stationInfo.getLogoUrl());
        AnalyticsHelper.reportStationChanged(stationInfo.getName());
        PlaybackServiceHelper.stop(getContext(), true, true);
        ((DrawerBaseActivity)getActivity()).setStationSwitched(true);
    }

    @Override
    public void onHeroClick(ShowModel show, View sharedView) {
        if (show != null && sharedView != null) {
            displayShowDetails(show, sharedView, "hero", false);
        }
    }
}
