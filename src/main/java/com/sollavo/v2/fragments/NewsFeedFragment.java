/*
 * Shows a feed of posts and, when the client features carry ad settings, places native ads between
 * them. setupCreatedView builds the views, reads any cached client features and calls setupAdapter
 * to pick the plain adapter or the ad wrapper. onResume registers for post notifications and
 * applies cached posts through setPosts, which fills the adapter and then opens a post whose click
 * URL matches the pending deep link. notifiedModelFetched sends fresh posts to setPosts and
 * applies client features the first time they arrive. mAdapter and adExistsInList are shared
 * state: whichever of setPosts or setupAdapter runs first creates the adapter, and adExistsInList
 * decides whether scroll positions must skip ads.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.adapter.FeedNativeAdsAdapter;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.decoration.ActivityItemDecoration;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

/**
 * Shows a list of posts from SollavoDataStore, optionally wrapped in a native-ads adapter. Data
 * arrives through notifications keyed by notification type + page source + filter, so every
 * register, unregister, resend and match must build the key the same way.
 */
public class NewsFeedFragment extends BaseFragment implements GenericListAdapter.GenericListListener {

    protected RecyclerView mRecyclerView;
    /**
     * Created once and then reused. The RecyclerView holds either this adapter directly or
     * adapterWrapper around it.
     */
    protected GenericListAdapter mAdapter;

    /**
     * The last posts model that was applied. It stays null until the data store supplies one, and
     * setPosts compares it with equals to skip a redundant reset.
     */
    private PostsModel mPosts;

    private ProgressBar mLoadingView;
    private SwipeRefreshLayout mPullToRefreshView;

    /**
     * Hidden when tapped, and whenever the list is scrolled back to the top.
     */
    private View mNewStoriesButton;

    private LinearLayoutManager mLayoutManager;

    /**
     * Built only when the client features carry an ads model, and always wraps mAdapter.
     */
    protected FeedNativeAdsAdapter adapterWrapper;

    /**
     * True by default. setupCreatedView sets it false for ACTIVITY lists before setupAdapter reads
     * it to choose between the small and the large native unit id.
     */
    boolean useLargeImage = true;
    /**
     * True only when the RecyclerView holds adapterWrapper. openNeededItem then shifts the target
     * position past the ads.
     */
    boolean adExistsInList;
    AdsModel adsModel;
    /**
     * Read from the data store in setupCreatedView. If it is still null there, the first
     * CLIENT_FEATURES notification fills it once.
     */
    ClientFeaturesModel featuresModel;

    /**
     * Finds the first post whose click URL equals searchDeep, opens it through onItemClick and
     * scrolls the list to it. Playlist lists never take this path.
     */
    private void openNeededItem() {
        if (this instanceof PlaylistFragment)
            return;

        try {
            if (mPosts != null && mPosts.getPosts().size() > 0) {
                // read once the posts are there: the read takes the deep link off the intent
                getUniquePayload();

                if (!TextUtils.isEmpty(searchDeep)) {
                    for (int i = 0; i < mPosts.getPosts().size(); i++) {
                        PostModel item = mPosts.getPosts().get(i);
                        if (TextUtils.equals(item.getClickURL(), searchDeep)) {
                            onItemClick(item, i);
                            final int position = i;
                            // The scroll is handed from a new thread back to the UI thread, so it
                            // runs after this call and onItemClick have returned.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // With ads, adapter positions include the ads inserted
                                            // before an item. For example, if the wrapper reports
                                            // 2 ads for position 7, the list scrolls to 9.
                                            if (!adExistsInList)
                                                callOnClick(position);
                                            else
                                                callOnClick(position + adapterWrapper.getAdCount(position));
                                        }
                                    });

                                }
                            }).start();

                            // Cleared after a match, so later setPosts calls do not open the same
                            // post again.
                            searchDeep = null;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is only printed, and the list stays as it is.
            e.printStackTrace();
        }
    }


    /**
     * A null model keeps the current list and shows the spinner. A model equal to the current one
     * does not reset the adapter. Before setupAdapter has run with features, the adapter is made
     * here, and setupAdapter attaches it later.
     */
    private void setPosts(@Nullable PostsModel posts) {
        // Only a new, non-equal model replaces the adapter items, which keeps a repeated cache
        // read from resetting the list.
        if (posts != null && !posts.equals(mPosts)) {
            Logger.logD("Setting posts");

            mPosts = posts;
            hideErrorContainer();
            if (mAdapter == null) {
                mAdapter = new GenericListAdapter(getContext(), getDrawerItemType(), this);
            }
            // The adapter gets a shallow copy of the list, so adding to or removing from the
            // model's list does not change the adapter items.
            mAdapter.setItems((ArrayList<Model>) mPosts.getPosts().clone());
        }

        if (posts != null)
            mLoadingView.setVisibility(View.GONE);
        else
            mLoadingView.setVisibility(View.VISIBLE);

        // Runs on every call, even with a null model. It does nothing until posts exist and
        // searchDeep is set.
        openNeededItem();
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.ACTIVITY;
    }

    /**
     * Does nothing until featuresModel is set. Without an ads model the plain adapter is attached.
     * Without an advanced native ad, ads are shown only if the matching unit id is non-null. For
     * example, with useLargeImage false and a null native unit id, the plain adapter is used.
     */
    private void setupAdapter() {
        if (featuresModel != null) {
            if (mAdapter == null) {
                mAdapter = new GenericListAdapter(getContext(), getDrawerItemType(), this);
            }
            boolean noAdsInList = true;
            adsModel = featuresModel.getFeatureAds();
            if (adsModel != null) {
                boolean hasAdvancedNativeAd = !TextUtils.isEmpty(adsModel.getAdvancedNativeAd());

                // The wrapper is built whenever an ads model exists, even if the plain adapter is
                // attached below.
                adapterWrapper = new FeedNativeAdsAdapter(useLargeImage, featuresModel);
                int adStart, adFrequency;
                // Playlist lists take their start position and frequency from the playlist
                // settings, and every other list takes them from the activity settings.
                if (this instanceof PlaylistFragment) {
                    adStart = adsModel.getPlaylistNativeStartPosition();
                    adFrequency = adsModel.getPlaylistNativeFrequency();
                } else {
                    adStart = adsModel.getActivityNativeStartPosition();
                    adFrequency = adsModel.getActivityNativeFrequency();
                }
                adapterWrapper.setNoOfDataBetweenAds(adFrequency);
                adapterWrapper.setAdStartPosition(adStart);

                adapterWrapper.setAdapter(mAdapter);
                
                if (!hasAdvancedNativeAd) {
                    if (!useLargeImage) {
                        noAdsInList = adsModel.getNativeUnitId() == null;
                    } else {
                        noAdsInList = adsModel.getNativeIdLarge() == null;
                    }
                } else {
                    // Advanced native ads may be requested only while the fragment is actually
                    // visible. setMenuVisibility updates this later.
                    adapterWrapper.setCanRequestAd(isActuallyVisible);
                    noAdsInList = false;
                }
            }

            // Sets the flag together with the adapter, so openNeededItem's position math matches
            // what is on screen.
            if (noAdsInList) {
                adExistsInList = false;
                mRecyclerView.setAdapter(mAdapter);
            } else {
                adExistsInList = true;
                mRecyclerView.setAdapter(adapterWrapper);
            }
        }
    }

    @Override
    protected void hideErrorContainer() {
        // Brings back the refresh view that showErrorMessage hides.
        mPullToRefreshView.setVisibility(View.VISIBLE);
        super.hideErrorContainer();
    }

    /**
     * First part of the notification key. It is followed by the page source and filter values, and
     * subclasses override it to get their own stream.
     */
    protected String getNotificationType() {
        return "NEWSFEED_POSTS_NOTIFICATION";
    }

    protected PostsModel.Type getContentType() {
        return PostsModel.Type.NEWSFEED;
    }

    @Override
    public void notifiedModelFetchFailed(String notificationType, Throwable error) {
        // An error is shown only when no posts are displayed, so a failed refresh keeps the
        // existing list.
        mPullToRefreshView.setRefreshing(false);

        if (mPosts == null || mPosts.getPosts() == null || mPosts.getPosts().size() == 0)
            showErrorMessage(isAdded() ? getResources().getString(R.string.connection_error_message) : "");
    }

    @Override
    public void notifiedModelFetched(String notificationType, Object data) {
        Logger.logD(TAG + "Posts? fetched - " + notificationType);
        // The key must be built the same way as in onResume, or fetched posts are ignored.
        if (notificationType.equals(getNotificationType() + getPageSourceValue() + getFilterValue())) {
            Logger.logD("Got posts - " + notificationType);
            setPosts((PostsModel) data);
            mPullToRefreshView.setRefreshing(false);

            // Resources are read only while attached. Otherwise an empty message is shown.
            if (mPosts == null || mPosts.getPosts() == null || mPosts.getPosts().size() == 0)
                showErrorMessage(getActivity() != null && isAdded() ? getResources().getString(R.string.generic_content_error_message) : "");
            else
                hideErrorContainer();
        } else if (notificationType.equals("CLIENT_FEATURES_NOTIFICATION")) {
            // Only the first features model is applied, so the adapter is not rebuilt on later
            // notifications.
            if (null == featuresModel) {
                Logger.logD(TAG + " ClientFeatures fetched");
                featuresModel = (ClientFeaturesModel) data;
                // Only set up the adapter while attached to an activity
                if (isAdded()) {
                    setupAdapter();
                }
            }
        }
    }

    @Override
    public void onItemClick(Model item, View sharedView, int position) {

    }

    @Override
    public void onItemClick(Model item, int position) {
        // An item that is not a PostModel throws ClassCastException here. Only a null item returns
        // early.
        PostModel post = (PostModel) item;
        if (post == null)
            return;

        String title = post.getTitle();
        if (title == null)
            title = post.getClickURL();

        // Songs open nothing and only report analytics. Videos first pause playback and pass false
        // as the last flag of the web intent, while other types pass true.
        boolean opensInWebActivity = post.getType() != PostModel.Type.SONG;
        boolean isYoutubeVideo = post.getType() == PostModel.Type.VIDEO;

        if (isYoutubeVideo) {
            PlaybackServiceHelper.pause(getActivity().getApplicationContext());
        }

        if (opensInWebActivity) {
            Intent intent = WebActivity.getWebActivityIntent(getActivity(), post.getClickURL(), title, false,
                    false, !isYoutubeVideo);

            ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
        }
        AnalyticsHelper.activityItemSelected(position);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Uses the same key as registerListener in onResume, so the listener is actually removed.
        SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue() + getFilterValue());
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh layout manager is set on every resume, replacing the one made in
        // setupCreatedView.
        mLayoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
                // Keep the list from scrolling to a child that requests focus
                return false;
            }
        };

        mRecyclerView.setLayoutManager(mLayoutManager);

        SollavoDataStore.getInstance().registerListener(this, getNotificationType() + getPageSourceValue() + getFilterValue());
        // The cached posts are read without forcing a fetch. A null result leaves the spinner
        // showing until a notification arrives.
        setPosts(SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), false));

        AnalyticsHelper.reportClosePost();

        Log.e("Testing","NewsFeedFragment. Opened tab is" + getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsHelper.reportClosePost();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Ad requests follow menu visibility, as a proxy for whether the page is showing.
        if (adapterWrapper != null) {
            adapterWrapper.setCanRequestAd(menuVisible);
        }
    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.newsfeed_fragment, container, false);
    }

    @Override
    protected void retryMainModelRequest() {
        // Asks the data store to resend under the same key that onResume registered.
        SollavoDataStore.getInstance().resend(getNotificationType() + getPageSourceValue() + getFilterValue());
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        mPullToRefreshView = (SwipeRefreshLayout) view.findViewById(R.id.newsFeedListViewRefresh);
        mPullToRefreshView.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.accent));
        mPullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Forces a fetch. The result comes back through notifiedModelFetched, which stops
                // the refresh spinner.
                SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), true);
                AnalyticsHelper.refreshContentEvent(NewsFeedFragment.class);
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.newsFeedListView);

        mLayoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
                // Keep the list from scrolling to a child that requests focus
                return false;
            }
        };

        mRecyclerView.setLayoutManager(mLayoutManager);

        // ACTIVITY lists get dividers and small ad images. This must run before setupAdapter,
        // which reads useLargeImage.
        if (getDrawerItemType() == PageModel.Type.ACTIVITY) {
            Drawable mDivider = ContextCompat.getDrawable(getContext(), R.drawable.drawer_divider);
            mRecyclerView.addItemDecoration(new ActivityItemDecoration(getContext(), ActivityItemDecoration.VERTICAL, mDivider));
            useLargeImage = false;
        }

        // Cached features let the adapter be chosen at once. Otherwise setupAdapter waits for the
        // features notification.
        featuresModel = SollavoDataStore.getInstance().getClientFeatures();
        setupAdapter();

        mLoadingView = (ProgressBar) view.findViewById(R.id.loadingProgressBar);

        mNewStoriesButton = view.findViewById(R.id.newsfeedNewStoriesButton);
        mNewStoriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecyclerView.smoothScrollToPosition(0);
                view.setVisibility(View.GONE);
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(-1) returns false once the list is at its top.
                if (!recyclerView.canScrollVertically(-1)) {
                    mNewStoriesButton.setVisibility(View.GONE);
                }
            }
        });

        setupProgressColor();
    }

    private void setupProgressColor() {
        PreferenceSettings preferences = PreferenceSettings.getInstance();
        // The spinner is tinted only in dark mode, and keeps its default color otherwise.
        if (preferences.isDarkMode()) {
            int color = ContextCompat.getColor(getActivity(), R.color.gray11);
            mLoadingView.getIndeterminateDrawable().setTint(color);
        }
    }

    @Override
    protected void showErrorMessage(String error) {
        // Hides the refresh view so the error container replaces the list.
        mPullToRefreshView.setVisibility(View.GONE);
        super.showErrorMessage(error);
    }

    @Override
    public void searchProcessing(String val) {
    }

    @Override
    public void setPodcastsResult(final String query) {
    }

    @Override
    public void setParentSearchView(SearchView mSearchView) {
    }

    @Override
    public void refreshPage(ShowModel currentShow, SongModel currentSong, boolean isHiddenLocal) {
    }

    @Override
    public void showToast(String message) {
    }

    /**
     * Scrolls to adapter position i after a 300 ms delay posted on the RecyclerView.
     */
    public void callOnClick(final int i) {
        mRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.scrollToPosition(i);
            }
        }, 300);
    }

    @Override
    public RecyclerView getScrollView() {
        // Returns the list for callers that need to scroll or inspect it.
        return mRecyclerView;
    }
}
