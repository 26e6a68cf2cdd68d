/*
 * Shows the recent posts kept in preferences as a list that can be refreshed and searched, and
 * opens a tapped post in the matching player or page. Each resume and each pull-to-refresh that
 * finds a page model runs setVideos. It rebuilds _videos from the stored recent posts, keeping
 * only downloaded shows when there is no connection, then gives the adapter a copy. _videos stays
 * the full list while the adapter may show a filtered subset: onSearchShow filters from _videos,
 * and the clear filters button or a reload puts the full list back. The empty view follows
 * _videos, not the filtered adapter contents, and changes whenever setRefreshing runs.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.youtube.player.YouTubeIntents;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.PremiumPodcastsActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.FullPlayerUtils;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class RecentShowsFragment extends BaseFragment implements GenericListAdapter.GenericListListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Matches the run of leading characters that are neither Latin letters nor Hebrew letters
     * (alef to tav), such as digits, spaces or punctuation. Search strips this run, so a title
     * like "12. Night Talk" is compared as "Night Talk".
     */
    private static final String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z\u05d0-\u05ea]+";
    SearchView searchView;
    /**
     * Shows either the full _videos list or the current search results, and always receives a new
     * list rather than _videos itself.
     */
    protected GenericListAdapter videosAdapter;
    private RecyclerView videosList;
    View empty;
    SwipeRefreshLayout swipe;

    /**
     * Full list of posts from the last load. It is null until the first setVideos run, and each
     * reload replaces it or clears it.
     */
    private ArrayList<PostModel> _videos;
    private View mProgressBar;

    Button clearFilters;
    String filterType;

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.RECENTSHOWS;
    }

    @Override
    public RecyclerView getScrollView() {
        return videosList;
    }

    public RecentShowsFragment() {
    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.videos_fragment, container, false);
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        videosList = ((RecyclerView) view.findViewById(R.id.videosList));
        videosList.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter reports clicks back to this fragment through GenericListListener and is
        // given this page's type.
        videosAdapter = new GenericListAdapter(getContext(), getDrawerItemType(), this);
        videosList.setAdapter(videosAdapter);

        filterType = "";
        clearFilters = (Button) view.findViewById(R.id.clearFilters);
        clearFilters.setText(LocaleUtils.getInstance().getString(R.string.clear_filters_title));
        clearFilters.setOnClickListener(RecentShowsFragment.this);

        empty = view.findViewById(R.id.emptyView);
        ((TextView) empty).setText(LocaleUtils.getInstance().getString(((TextView) empty).getText()));
        swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipeToRefresh);

        swipe.setColorSchemeColors(ContextCompat.getColor
                (getContext(), R.color.accent));

        // A pull on the list calls onRefresh on this fragment.
        swipe.setOnRefreshListener(this);

        mProgressBar = view.findViewById(R.id.loadingProgressBar);
    }

    @Override
    public void onItemClick(Model model, int position) {

    }

    @Override
    public void onItemClick(Model model, View sharedView, int position) {
        AnalyticsHelper.recentShowsItemSelected(position);
        onPostClicked((PostModel) model, sharedView);
    }

    /**
     * A video stops audio playback first so the two never play together. It opens in the expanded
     * player when the YouTube app is installed and otherwise opens its click URL in a web view.
     * A premium post opens the premium list of its source, where the subscription is checked.
     * Every other post type opens the expanded player with autoplay on the post's show.
     */
    protected void onPostClicked(PostModel post, View sharedView) {
        if (post.getShow() != null && post.getShow().isPremium()) {
            ((PlayerBaseActivity) getActivity()).startActivity(PremiumPodcastsActivity.getPremiumIntent(getActivity(),
                    post.getTitle(), post.getSubtitle(), post.getImageUrl(), post.getSource(), "sub1"), null, true, false, false);
        }
        else if(post.getType() == PostModel.Type.VIDEO) {
            PlaybackServiceHelper.stop(getActivity().getApplicationContext());
            if(YouTubeIntents.isYouTubeInstalled(getActivity())) {
                Intent videoIntent = ExpandedPlayerActivity.getVideoIntent(getContext(), post.getClickURL(), post.getTitle(), post.getSummary(), false, false, false);
                ((PlayerBaseActivity) getActivity()).startActivity(videoIntent, null, true, false, false);
            }
            else {
                Intent webIntent = WebActivity.getWebActivityIntent(getActivity(), post.getClickURL(), null,
                        false, false, false);
                ((PlayerBaseActivity) getActivity()).startActivity(webIntent, null, true, false, false);
            }
        }
        else {
            Intent intent = new Intent(getActivity(), ExpandedPlayerActivity.class);
            // Autoplay is on, and the post is marked as neither a deep link nor usable as home.
            intent.putExtra("com.sollavo.activities.expanded.AUTOPLAY", true);
            intent.putExtra("com.sollavo.activities.expanded.FROMDEEPLINK", false);
                intent.putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false);
            intent.putExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY", post.getShow());
            intent.putExtra("continuousPlay", post.isContinuousPlay());
            // The player time is added only when the post carries a calendar; otherwise the extra
            // is absent.
            if (post.getCalendar() != null)
                intent.putExtra("com.sollavo.activities.expanded.ADD DATE", DateHelper.getPlayerTime(post.getCalendar()));
            intent.putExtra("source", getPageSourceValue());
            // The page source is stored as the last selected sources as well as passed in the
            // intent, before the player starts.
            PreferenceSettings.getInstance().setLastSelectedSources(getPageSourceValue());
            ((PlayerBaseActivity) getActivity()).startActivity(intent, null, true, false, false);
            // The push-up animation replaces the default transition for the activity just started.
            getActivity().overridePendingTransition(R.anim.push_up, R.anim.hold);
        }
    }

    @Override
    protected void retryMainModelRequest() {
        //dummy
    }

    @Override
    public void setParentSearchView(SearchView searchView) {

    }

    @Override
    public void notifiedModelFetched(String tag, Object rootModelResult) {

    }

    @Override
    public void notifiedModelFetchFailed(String tag, Throwable error) {

    }

    @Override
    public void refreshPage(ShowModel showModel, SongModel song, boolean resumeAfterClicked) {

    }

    @Override
    public void setPodcastsResult(String showJson) {

    }

    @Override
    public void onRefresh() {
        AnalyticsHelper.refreshContentEvent(this.getClass());
        // Videos reload only when client features exist and define a page for this type. Otherwise
        // the refresh indicator is stopped here.
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            PageModel mainModel = SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType());
            if (mainModel != null) {
                setVideos();
            } else {
                setRefreshing(false);
            }
        } else {
            setRefreshing(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logD("RecentShowsFragment onResume");
        // Every resume reloads from preferences, so the list matches the stored recent posts at
        // that moment.
        setVideos();
        AnalyticsHelper.reportClosePost();
    }

    private void setVideos() {
        Logger.logD("RecentShowsFragment SetVideos");
        // Offline, the existing _videos list is cleared and refilled rather than replaced.
        if (!ConnectionListener.getInstance().checkConnection()) {
            List<PostModel> videosFromPreferences = PreferenceSettings.getInstance().getRecentPosts();
            if (_videos == null) {
                _videos = new ArrayList<>();
            } else {
                _videos.clear();
            }
            // offline: keep only posts whose show has been downloaded
            for (PostModel post : videosFromPreferences) {
                // Posts without a show are dropped. The rest are kept only when the download
                // manager reports their show as downloaded.
                if (post.getShow() != null && ShowsDownloadManager.getInstance(getContext()).getStatus(post.getShow()) == ShowsDownloadManager.STATUS_DOWNLOADED) {
                    _videos.add(post);
                }
            }
        } else {
            // Online, every stored post is kept, copied into a new list.
            _videos = new ArrayList<>(PreferenceSettings.getInstance().getRecentPosts());
        }

        // With no posts the adapter is emptied, and the empty view and spinner change below.
        update();
        if (_videos != null && _videos.size() > 0) {
            if (isAdded() && getActivity() != null) {
                // An active query is applied again after the reload, because update() has just put
                // the full list back in the adapter.
                if (searchView != null && !TextUtils.isEmpty(searchView.getQuery().toString())) {
                    showSearch(searchView.getQuery().toString());
                }
                ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
                boolean isPlayerItemsAvailable = false;
                if (clientFeatures != null) {
                    isPlayerItemsAvailable = clientFeatures.isPlayerItemsAvailable();
                }
                // The player gets the full post list, not search results, and only when client
                // features exist and enable player items.
                if (isPlayerItemsAvailable) {
                    FullPlayerUtils.getInstance().setPosts(_videos);
                }
            }
            hideErrorContainer();
            mProgressBar.setVisibility(View.GONE);
        }
        mProgressBar.setVisibility(View.GONE);
        // This also sets the empty view for the new _videos and stops the swipe indicator started
        // by a pull.
        setRefreshing(false);
    }

    public void onSearchShow(String query) {
        Logger.logD("V adapter onSearchShow");
        if (_videos == null) {
            return;
        }
        if (_videos == null) {
            return;
        }
        // Example: with the query "talk", a post titled "#3 Late Talk" becomes "Late Talk" and
        // matches. A query longer than the stripped title is skipped without the contains check.
        ArrayList<PostModel> searchResults = new ArrayList<>();
        if (!TextUtils.isEmpty(query)) {
            for (PostModel video : _videos) {
                String preparedTitle = video.getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                try {
                    if (preparedTitle.length() >= query.length() && preparedTitle.toLowerCase().contains(query.toLowerCase())) {
                        searchResults.add(video);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // An empty or null query brings back every post.
            searchResults.addAll(_videos);
        }

        videosAdapter.setItems(new ArrayList<Model>(searchResults));
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(getContext(), LocaleUtils.getInstance().getString(R.string.voice_command_bad_request), Toast.LENGTH_LONG).show();
    }

    public void update() {
        onUpdated();
    }

    @Override
    public void searchProcessing(String query) {
        AnalyticsHelper.searchSearch("recentshows");
        doSearch(query);
    }

    protected void doSearch(String query) {
        showSearch(query);
    }

    void showSearch(String query) {
        onSearchShow(query);
    }

    public void onUpdated() {
        // Resets the adapter to the whole _videos list, which drops any search filter. Nothing
        // changes while _videos is null.
        setVideos(_videos);
    }

    void setVideos(ArrayList<PostModel> videos) {
        if (videos != null) {
            // A shallow clone is handed over, so changes the adapter makes to its list do not
            // reorder or shrink _videos.
            videosAdapter.setItems((ArrayList) videos.clone());
        }
    }

    void setRefreshing(boolean refreshing) {
        // Visibility follows _videos, so a search with no hits still leaves the empty view hidden.
        int emptyViewVisibility = _videos != null && _videos.size() > 0 ? View.GONE : View.VISIBLE;
        empty.setVisibility(emptyViewVisibility);
        swipe.setRefreshing(refreshing);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.clearFilters) {
            // Clearing filters shows the whole list again.
            onUpdated();
        }
    }
}
