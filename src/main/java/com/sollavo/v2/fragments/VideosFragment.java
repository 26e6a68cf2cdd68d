/*
 * Shows a list of video posts that a shared data store loads and pushes back to this fragment,
 * with filtering, text and voice search, and an offline fallback. Each request and listener
 * registration uses a key built from the notification prefix, the page source and either the
 * default filter value or the chosen filterType. onResume registers under the current key and asks
 * for posts. The store then calls notifiedModelFetched, which passes the posts through setVideos,
 * update and setPosts into the adapter. The shared state is _videos, filterType and
 * selectedFilterPosition. acceptFilter, the clear button and retryMainModelRequest change them,
 * moving the listener registration from one key to the other.
 */
package com.sollavo.v2.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.youtube.player.YouTubeIntents;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FilterListModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.FullPlayerUtils;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses can override getContentType, getNotificationType and getDrawerItemType. Those values
 * go into every data store key, request and page-model lookup below, so overriding them points one
 * instance at different content.
 */
public class VideosFragment extends BaseFragment implements GenericListAdapter.GenericListListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Matches the run of leading characters that are neither ASCII letters nor Hebrew letters
     * (U+05D0 to U+05EA), so that titles are compared from their first letter. For example, "12)
     * Morning Show" is searched as "Morning Show".
     */
    private static final String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z\u05d0-\u05ea]+";
    
    /**
     * Set in onAttach only when the host is a PlayerBaseActivity and cleared in onDetach. Post
     * clicks and voice results do nothing while it is null.
     */
    protected PlayerBaseActivity parent;
    /**
     * The model currently on screen. It is null until the first data arrives, replaced by
     * setVideos and setPosts, and rebuilt from recent posts in offline mode.
     */
    private PostsModel _videos;

    private RecyclerView videosList;
    private GenericListAdapter videosAdapter;
    private SwipeRefreshLayout swipe;
    private ProgressBar mProgressBar;
    private Button clearFilters;

    /**
     * Index into _videos.getFilters() of the filter picked in acceptFilter. The base class reads
     * it through getSelectedPosition, and the clear and retry paths reset it to 0.
     */
    private int selectedFilterPosition;
    /**
     * An empty value means no filter is active and the default key built with getFilterValue() is
     * used. Otherwise the key ends with this value. update also treats the literal text "null" as
     * no filter when deciding whether to show the clear button.
     */
    private String filterType;
    private SearchView searchView;
    /**
     * True between onAttach and onDetach.
     */
    private boolean isAtatchedToParent;
    
    /**
     * Becomes false when a filtered fetch returns no posts. retryMainModelRequest then drops the
     * filter instead of retrying it.
     */
    private boolean isFilterdFound;
    /**
     * Gates isOndemandCategory together with the client feature flag. While category mode is on,
     * the list and both searches work on filter entries instead of posts.
     */
    private boolean isOnDemandCategorySupported = true;

            
    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.videos_fragment, container, false);
    }

    @Override
    public void setupCreatedView(View view, Bundle bundle) {
        videosList = view.findViewById(R.id.videosList);
        videosList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The fragment itself is the adapter's listener, so row taps arrive in onItemClick.
        videosAdapter = new GenericListAdapter(getContext(), getDrawerItemType(), this);
        videosList.setAdapter(videosAdapter);
        // Starts unfiltered, so the first onResume registers and requests under the default key.
        filterType = "";
        clearFilters = view.findViewById(R.id.clearFilters);
        clearFilters.setOnClickListener(this);
        view.findViewById(R.id.emptyView);

        swipe = view.findViewById(R.id.swipeToRefresh);
        swipe.setColorSchemeColors(ContextCompat.getColor(this.getContext(), R.color.accent));
        swipe.setOnRefreshListener(this);

        mProgressBar =  view.findViewById(R.id.loadingProgressBar);
        // Must run after mProgressBar is assigned, because it tints that bar's drawable in dark
        // mode.
        setupProgressColor();

    }

    @Override
    public void onStart() {
        super.onStart();
        // The text is read through LocaleUtils on every start, so a change of language is picked
        // up when the fragment becomes visible again.
        clearFilters.setText(LocaleUtils.getInstance().getString(R.string.empty_filter));
    }

    private void searchForShow(ArrayList<String> request){
        onShowSearch(request);
    }

    /**
     * Only scrolls the list to the position. It does not trigger a click.
     */
    private void callOnClick(final int position){
        videosList.scrollToPosition(position);
    }

    /**
     * Opens the post whose click URL equals searchDeep, then scrolls to it. It handles only the
     * first match, and clears searchDeep so later data deliveries do not open the post again.
     */
    private void openNeededItem(){
        getUniquePayload();
        if (_videos != null && _videos.getPosts().size() > 0 && !TextUtils.isEmpty(searchDeep)){
            for (int i = 0; i < _videos.getPosts().size(); i++) {
                final PostModel item = _videos.getPosts().get(i);
                if (TextUtils.equals(item.getClickURL(), searchDeep)) {
                    onPostClicked(item, i);
                    final int listPosition = i;
                    // The scroll is posted to the UI thread from a worker thread, so it runs as a
                    // later UI message. openNeededItem is called from setVideos before update()
                    // fills the adapter.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callOnClick(listPosition);
                                }
                            });
                        }
                    });
                    thread.start();
                    searchDeep = null;
                    break;
                }
            }
        }
    }

    /**
     * Applies only to podcast content in on-demand-only mode. It scrolls to the first post whose
     * show has the same stream URL as the last played show. With no last played show, the list is
     * left where it is.
     */
    private void scrollToCorrectShow(){
        if (parent != null && isOnDemandOnly && getContentType() == PostsModel.Type.PODCASTS){
            PodcastOnlyModel lastShow =  PreferenceSettings.getInstance().getLastPlayedShow();
            ShowModel nowPlayedShow = lastShow != null ? lastShow.getPlayedShow() : null;
            if (nowPlayedShow != null) {
                for (int i = 0; i < _videos.getPosts().size(); i++) {
                    if (_videos.getPosts().get(i).getShow().getStreamUrl().equals(nowPlayedShow.getStreamUrl())) {
                        callOnClick(i);
                        return;
                    }
                }
            }
        }
    }

    private void setupBottomPlaylist(){
        // Runs only while the fragment is actually visible and data exists. It hands the posts to
        // the full player only when the client features allow player items.
        if (isActuallyVisible && _videos != null){
            setFilterIconVisibility(_videos.getFilters() != null && _videos.getFilters().size() > 0);
            ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();

            boolean isUseShowsInPlayer = clientFeatures != null && clientFeatures.isPlayerItemsAvailable();

            if (isUseShowsInPlayer){
                FullPlayerUtils.getInstance().setPosts(_videos.getPosts());
            }
            else{
                Logger.logD("Bottom sheet not available");
            }
        }
    }

    private void setupProgressColor(){
        if (PreferenceSettings.getInstance().isDarkMode()) {
            int color = ContextCompat.getColor(getActivity(), R.color.gray11);
            mProgressBar.getIndeterminateDrawable().setTint(color);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        setupBottomPlaylist();
        if (this instanceof PodcastsFragment && menuVisible && this.isAdded()){
            setFilterIconVisibility(_videos != null && _videos.getFilters() != null && _videos.getFilters().size() > 0);
        }
    }
    
    @Override
    protected int getSelectedPosition() {
        return selectedFilterPosition;
    }


    @Override
    public void onResume() {
        super.onResume();
        Logger.logD("VideosFragment onResume");
        // Registering the listener before calling getPosts means a fetch that completes later
        // still reaches notifiedModelFetched. setVideos ignores a null result apart from its
        // offline and refresh handling.
        if (!TextUtils.isEmpty(filterType)) {
            SollavoDataStore.getInstance().registerListener(this, getNotificationType() + getPageSourceValue() + filterType);
            setVideos(SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), filterType, false));
        } else {
            SollavoDataStore.getInstance().registerListener(this, getNotificationType() + getPageSourceValue() + getFilterValue());
            setVideos(SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), false));
        }
        AnalyticsHelper.reportClosePost();
    }

    @Override
    public void onPause() {
        Logger.logD("VideosFragment onPause()");
        super.onPause();
        // The default key is always unregistered. The filtered key is unregistered only when a
        // filter is set, which mirrors the two ways onResume and acceptFilter can register.
        SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue() + getFilterValue());
        if (!TextUtils.isEmpty(filterType)) {
            SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue() + filterType);
        }
    }

    /**
     * A null model is ignored. In category mode the adapter gets the filter entries, taken without
     * the reset entry, instead of the posts. Either list is passed as an ArrayList shallow copy,
     * so the adapter does not hold the model's own list.
     */
    public void setPosts(PostsModel model) {
        if (model == null) {
            return;
        }
        _videos = model;
        if (isOndemandCategory() && model.getFilters() != null) {
            videosAdapter.setItems((ArrayList<Model>)  model.getFiltersWithoutReset().clone());
        } else {
            videosAdapter.setItems((ArrayList<Model>) model.getPosts().clone());
        }
    }

    protected PostsModel.Type getContentType() {
        return PostsModel.Type.VIDEOS;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAtatchedToParent = false;
        this.parent = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlayerBaseActivity) {
            this.parent = (PlayerBaseActivity) context;
        }
        isAtatchedToParent = true;
    }

    /**
     * Refreshes the adapter from _videos through onUpdated and setPosts. The clear-filters button
     * shows only while a real filter value is set.
     */
    public void update() {
        onUpdated(_videos);
        if (!TextUtils.isEmpty(filterType) && !filterType.equals("null")){
            clearFilters.setVisibility(View.VISIBLE);
        }else{
            clearFilters.setVisibility(View.GONE);
        }

    }

    @Override
    public void onItemClick(Model item, int position) {

    }

    @Override
    public void onItemClick(Model m, View view, int position) {
        if (m instanceof PostModel) {
            onPostClicked((PostModel) m, view, position);
        } else {
            onFilterClicked((FilterListModel) m, view, position);
        }
    }

    protected void onFilterClicked(FilterListModel filter, View v, int position) {
    }


    /**
     * Used by openNeededItem, which has no row view to pass.
     */
    protected void onPostClicked(PostModel item, int position) {
        onPostClicked(item, null, position);
    }

    /**
     * Does nothing without a parent activity. Otherwise it stops current playback, records the
     * post in the recent list (which offline mode reads later), and opens the click URL. The URL
     * goes to the expanded video player when the YouTube app is installed and to WebActivity when
     * it is not.
     */
    protected void onPostClicked(PostModel item, View v, int position) {
        if (parent == null) {
            return;
        }
        AnalyticsHelper.videosItemSelected(position);

        // stop the player
        PlaybackServiceHelper.stop(parent);

        PreferenceSettings.getInstance().writePostToRecentList(item);

        Log.d(TAG, "User pressed on post show(Video). Selected Post name is " + item.getTitle());

        if (YouTubeIntents.isYouTubeInstalled(getActivity())) {
            Intent intent = ExpandedPlayerActivity.getVideoIntent(getActivity(), item.getClickURL(), item.getTitle(),
                    item.getSummary(), false, false, false);
            parent.startActivity(intent, null, true, false, false);
        } else {
            Intent intent = WebActivity.getWebActivityIntent(getActivity(), item.getClickURL(), null, false, false, false);
            parent.startActivity(intent, null, true, false, false);
        }
    }

    @Override
    public void refreshPage(final ShowModel nowOnAir, SongModel nowPlaying, boolean force) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

            // Shows progress and empties the list while unfiltered data loads.
            // reRegisterDefaultListener must run before filterType is reset, because it reads
            // filterType to know which filtered key to unregister.
            case R.id.clearFilters:
                mProgressBar.setVisibility(View.VISIBLE);
                clearData();
                selectedFilterPosition = 0;

                hideErrorContainer();

                reRegisterDefaultListener();

                filterType = "";

                view.setVisibility(View.GONE);

                // Requests posts for the source of the page model matched by drawer type and page
                // source. If client features or the page model is missing, only the cleared list
                // and the progress bar remain.
                if (SollavoDataStore.getInstance().getClientFeatures() != null) {
                    PageModel pageModel = SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType(), getPageSourceValue());
                    if (pageModel != null) {
                        setVideos(SollavoDataStore.getInstance().getPosts(getContentType(), pageModel.getSource(), true));
                    }
                }
                break;
        }
    }

    public void clearData(){
        videosAdapter.clearItems();
    }

    /**
     * The position is stored even when it is out of range, but only a valid index changes the
     * filter. For example, with filters [A, B] and which = 1, the old filtered key is
     * unregistered, filterType becomes B's type, the default key is swapped for the key ending in
     * B's type, and posts for B are requested.
     */
    @Override
    protected void acceptFilter(int which) {
        if (_videos != null) {
            selectedFilterPosition = which;
            ArrayList<FilterListModel> filter = _videos.getFilters();
            if (filter != null && which < filter.size()) {
                if (!TextUtils.isEmpty(filterType)){
                    SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue() + filterType);
                }

                filterType = filter.get(which).getFilterType();

                // An empty filter type from the list leaves the registration unchanged after the
                // old filtered key has been removed.
                if (!TextUtils.isEmpty(filterType)) {

                    hideErrorContainer();

                    clearFilters();
                    SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue() + getFilterValue());
                    SollavoDataStore.getInstance().registerListener(this, getNotificationType() + getPageSourceValue() + filterType);

                    setVideos(SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), filterType, false));
                }
            }
        }else{
            selectedFilterPosition = 0;
        }
    }

    /**
     * Empties the list and shows progress while filtered data loads.
     */
    public void clearFilters(){
        clearData();
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Returns early when the fragment is not added or has no activity. Data that differs from
     * _videos, by equals, goes through the full path: deep link, adapter update, reapplying the
     * search query, scrolling to the last show, and hiding error and progress. Data equal to the
     * current model skips the deep link and the search.
     */
    protected void setVideos(PostsModel data) {
        Logger.logD("V SetVideos");

        if (!isAdded()) return;
        if (getActivity() == null) return;
        if (data != null) {
            if (!data.equals(_videos)) {
                _videos = data;
                if (_videos.getPosts() != null) {

                    openNeededItem();

                    update();

                    // Re-reads the parent's search view so that a query already typed filters the
                    // new posts immediately.
                    searchView = parent.getSearchViewFoFragments();

                    if (searchView != null && !TextUtils.isEmpty(searchView.getQuery().toString())){
                        showSearch(searchView.getQuery().toString());
                    }

                    scrollToCorrectShow();

                    hideErrorContainer();

                    mProgressBar.setVisibility(View.GONE);
                }
            } else if (data.equals(_videos)) {

                scrollToCorrectShow();

                hideErrorContainer();

                mProgressBar.setVisibility(View.GONE);

                update();
            }
            setupBottomPlaylist();
        }

        // offline mode
       if (!ConnectionListener.getInstance().checkConnection()){
           // Creates an empty model when nothing has loaded, so the offline list can still be
           // built.
           if (_videos == null){
               _videos = new PostsModel();
           }
           _videos.clearPosts();
           //get managed and recentList
           Set<ShowModel> managed = ShowsDownloadManager.getInstance(getActivity()).getManaged();
           List<PostModel> recentList = PreferenceSettings.getInstance().getRecentPosts();
           //keep the recent posts whose show is among the managed downloads
           for (ShowModel show : managed){
               for (PostModel post: recentList){
                   if (post.getShow() != null && post.getShow().getStreamUrl().equals(show.getStreamUrl())){
                       _videos.addPost(post);
                   }
               }
           }

            hideErrorContainer();

            mProgressBar.setVisibility(View.GONE);

            update();
       }
        // Reached on every path after the two early returns, so the swipe spinner always stops
        // once data is handled.
        setRefreshing(false);
        // Replays pending speech results each time data arrives, so a voice request made before
        // loading is served once posts exist.
        searchForRequestedShow(SpeechToTextUtil.getInstance().getRecognitionResults());
    }

    private void setRefreshing(boolean refreshing) {
        swipe.setRefreshing(refreshing);
    }

    /**
     * True only when client features exist, they enable on-demand categories, and this fragment
     * supports them.
     */
    boolean isOndemandCategory(){
        PageFeatureModel features = SollavoDataStore.getInstance().getClientFeatures();
        return features != null && features.isOnDemandCategories() && isOnDemandCategorySupported();
    }

    /**
     * Its three methods have the same signatures as onSearchShow, onShowSearch and onUpdated in
     * this class.
     */
    public interface Updatable {

        void onSearchShow(String title);

        void onShowSearch(ArrayList<String> results);

        void onUpdated(PostsModel adapterData);
    }

    public void onUpdated(PostsModel adapterData) {
        setPosts(adapterData);
    }

    @Override
    public void notifiedModelFetched(String key, Object data) {
        Logger.logD("V modelFetched");
        if ((getNotificationType() + getPageSourceValue() + getFilterValue()).equals(key) || (getNotificationType() + getPageSourceValue() + filterType).equals(key)) {

            setVideos((PostsModel) data);
            isFilterdFound = true;
            setRefreshing(false);

            // An empty result gets a generic message, or a filter-specific message with a
            // clear-filters title when a filter is active. In the filtered case, isFilterdFound
            // becomes false so that a retry drops the filter. If the fragment is not added, both
            // strings stay empty.
            if (_videos == null || _videos.getPosts() == null || _videos.getPosts().size() == 0){

                String errorMessage = "";
                String clearFilter = "";
                if (isAdded()) {
                    errorMessage = getResources().getString(R.string.generic_content_error_message);

                    if (!TextUtils.isEmpty(filterType)){
                        errorMessage = LocaleUtils.getInstance().getString(R.string.shows_not_found_by_filter);
                        clearFilter = LocaleUtils.getInstance().getString(R.string.clear_filters_title);
                        isFilterdFound = false;

                        hideClearFilterButton();
                    }
                }

                showErrorMessage(errorMessage, clearFilter);
            }
        }
    }

    private void hideClearFilterButton() {
        clearFilters.setVisibility(View.GONE);
    }

    @Override
    public void notifiedModelFetchFailed(String key, Throwable error) {
        Logger.logD("V modelFetchFailed");

        setRefreshing(false);
        isFilterdFound = true;

        if (_videos == null || _videos.getPosts() == null || _videos.getPosts().size() == 0){

            String errorMessage = "";

            if (isAdded() && parent != null) {
                errorMessage = parent.getResources().getString(R.string.connection_error_message);
            }

            showErrorMessage(errorMessage);
        }
    }

    /**
     * First part of every data store key built in this class.
     */
    protected String getNotificationType() {
        return "VIDEO_POSTS_NOTIFICATION";
    }

    @Override
    protected void retryMainModelRequest() {
        if (!isFilterdFound) {
            reRegisterDefaultListener();
            filterType = "";
            selectedFilterPosition = 0;
        }

        if (TextUtils.isEmpty(filterType)) {
            SollavoDataStore.getInstance().resend(getNotificationType() + getPageSourceValue() + getFilterValue());
        } else {
            SollavoDataStore.getInstance().resend(getNotificationType() + getPageSourceValue() + filterType);
        }
    }

    @Override
    public void setParentSearchView(SearchView parentSearchView) {
        this.searchView = parentSearchView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.searching_menu, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    protected void doSearch(String string){
        showSearch(string);
    }

    protected void searchShows(ArrayList<String> showList) {
        searchForShow(showList);
    }

    private void showSearch(String title){
        onSearchShow(title);
    }

    @Override
    public void searchProcessing(String string){
        if (isActuallyVisible){
            AnalyticsHelper.searchSearch("videos");
            doSearch(string);
        }
    }

    @Override
    public void searchForRequestedShow(ArrayList<String> requestedShows){
        if (isActuallyVisible){
            searchShows(requestedShows);
        }
    }

    /**
     * @param requestedShows all things, user had said
     */
    public void onShowSearch(ArrayList<String> requestedShows){
        Logger.logD( "V adapter onSearchShow");

        // Null or empty input is ignored, and the pending recognition results are then left in
        // place.
        if (requestedShows != null && !requestedShows.isEmpty()) {
            if (_videos == null) {
                return;
            }

            ArrayList<Model> itemsToSearch = null;

            // Searches filter entries in category mode and posts otherwise, the same choice
            // setPosts makes.
            if (isOndemandCategory() && _videos.getFilters() != null) {
                itemsToSearch = (ArrayList<Model>) _videos.getFiltersWithoutReset().clone();
            } else {
                itemsToSearch = (ArrayList<Model>) _videos.getPosts().clone();
            }

            if (itemsToSearch == null) {
                return;
            }

            Map<String, ArrayList<Model>> postsByRequest = new HashMap<>();
            ArrayList<Model> postsByUnmatched = new ArrayList<>();
            boolean isNeedToSearch = false;

            //search showcase by each word
            for (String communiqueString: requestedShows) {
                // Commands that are not playable, and live-play commands, add nothing to the map.
                if (!SpeechToTextUtil.getInstance().isPlayableCommand(communiqueString)){
                    continue;
                }

                String trimmedCommand = SpeechToTextUtil.getInstance().getTrimmedCommand(communiqueString);

                if (SpeechToTextUtil.getInstance().isPlayLiveCommand(trimmedCommand)){
                    continue;
                }

                ArrayList<Model> sortedList = new ArrayList<>();
                String[] wordsByRequest = trimmedCommand.split("\\s+");
                //maybe redundant, but for extra safety
                if (wordsByRequest.length == 0){
                    wordsByRequest = new String[] {trimmedCommand};
                }
                if (!TextUtils.isEmpty(trimmedCommand)) {
                    for (Model model : itemsToSearch) {
                        String showName = model instanceof PostModel ? ((PostModel) model).getTitle() : ((FilterListModel) model).getFilterShowName() ;
                        String trimmedTitle = showName;

                        //remove the special character from the beginning of each any title
                        trimmedTitle = trimmedTitle.replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");

                        try {
                            // A title strictly longer than the command that contains it, ignoring
                            // case, is an exact hit. A title of equal length falls through to the
                            // word check, which still marks it exact when every word occurs in it.
                            if (trimmedTitle.length() > trimmedCommand.length() && trimmedTitle.toLowerCase().contains(trimmedCommand.toLowerCase())) {
                                sortedList.add(model);
                                continue;
                            }

                            // Counts the words found in the title, then turns that into a count of
                            // missing words. For example, 3 words with 2 found gives 1 missing; (1
                            // * 100) / 3 is 33 in integer arithmetic, so 33.0. Because there are
                            // fewer than 4 words and only one is missing, the title becomes a near
                            // match. With 5 words and 2 missing, the figure is 40, so there is no
                            // match.
                            int unmatched = 0;
                            for (String word: wordsByRequest) {
                                if (trimmedTitle.toLowerCase().contains(word.toLowerCase())){
                                    unmatched++;
                                }
                            }

                            unmatched = wordsByRequest.length - unmatched;
                            boolean isByMatch = unmatched == 0;

                            double unmatchedPercentage = (unmatched * 100) / wordsByRequest.length;
                            //search for maybe
                            boolean isByUnmatch = (wordsByRequest.length < 4 && unmatched == 1) || unmatchedPercentage <= 30;
                            if (isByMatch) {
                                sortedList.add(model);
                            } else if (isByUnmatch && !postsByUnmatched.contains(model)) {
                                postsByUnmatched.add(model);
                            }
                        }catch (Exception e){
                            // A failure for one item is printed and the search moves on to the
                            // next item.
                            e.printStackTrace();
                        }

                    }
                }else{
                    // An empty command maps to the full list. That list can never win below,
                    // because entries with an empty command are skipped there.
                    sortedList =  itemsToSearch;
                }

                // Keyed by trimmed command, so repeated commands overwrite one another.
                postsByRequest.put(trimmedCommand, sortedList);
                isNeedToSearch = true;
            }

            if (isNeedToSearch) {

                /*show list to show in result*/
                ArrayList<Model> posts = new ArrayList<>();
                /*size of the smallest non-empty result found so far*/
                int mostFoundedShows = Integer.MAX_VALUE;

                String messageToShow = LocaleUtils.getInstance().getString(R.string.voice_command_recognition_result);
                if (postsByRequest.size() > 0) {
                    // Picks the smallest non-empty exact list among commands that are not empty,
                    // treating the fewest candidates as the most specific. For example, 5 hits for
                    // "news" and 1 hit for "news today" selects the single hit. On equal sizes,
                    // the entry that comes first in HashMap order wins.
                    for (Map.Entry<String, ArrayList<Model>> entry : postsByRequest.entrySet()) {
                        if (entry != null && !TextUtils.isEmpty(entry.getKey()) && entry.getValue().size() != 0){
                            if (mostFoundedShows > entry.getValue().size()) {
                                mostFoundedShows = entry.getValue().size();
                                posts = entry.getValue();
                                messageToShow = entry.getKey();
                            }
                        }
                    }
                }

                // Cleared so that the next setVideos does not replay these results.
                SpeechToTextUtil.getInstance().clearRecognitionResults();

                // Several hits go to SpeechToTextUtil and are shown titled with the command. A
                // single hit is clicked directly with a null view and position 0. With no exact
                // hits, the near matches are shown under the "most suitable" title. Otherwise a
                // toast is shown.
                if (posts.size() > 1){
                    SpeechToTextUtil.getInstance().setRecognizedPosts(posts);
                    setPodcastsResult(messageToShow);
                } else if (posts.size() > 0){
                    onItemClick(posts.get(0), null, 0);
                } else if (postsByUnmatched.size() > 0){
                    SpeechToTextUtil.getInstance().setRecognizedPosts(postsByUnmatched);
                    setPodcastsResult(LocaleUtils.getInstance().getString(R.string.voice_command_most_suitable_result));
                } else{
                    showToast(LocaleUtils.getInstance().getString(R.string.voice_command_bad_request));
                }
            }
        }
    }

    /**
     * @param requestedShows the search query
     */
    public void onSearchShow(String requestedShows){
        // Filters the adapter to items whose cleaned title contains the query, ignoring case, and
        // is at least as long as it. An empty query restores the full list. The adapter gets a new
        // list, so _videos is not changed and update() shows everything again.
        Logger.logD( "V adapter onSearchShow");

        if (_videos == null) {
            return;
        }

        ArrayList<Model> itemsToSearch = null;

        ArrayList<Model> posts = new ArrayList<>();

        if (isOndemandCategory() && _videos.getFilters() != null) {
            itemsToSearch = (ArrayList<Model>) _videos.getFiltersWithoutReset().clone();
        } else {
            itemsToSearch = (ArrayList<Model>) _videos.getPosts().clone();
        }

        if (itemsToSearch == null) {
            return;
        }

        //search showcase for each word
        if (!TextUtils.isEmpty(requestedShows)) {
            for (Model model : itemsToSearch) {
                String showName = model instanceof PostModel ? ((PostModel) model).getTitle() : ((FilterListModel) model).getFilterShowName() ;
                String trimmedTitle = showName;

                //remove the special character from the beginning of each any title
                trimmedTitle = trimmedTitle.replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");

                try {
                    if (trimmedTitle.length() >= requestedShows.length() && trimmedTitle.toLowerCase().contains(requestedShows.toLowerCase())) {
                    posts.add(model);
                }
                } catch (Exception e){
                e.printStackTrace();
            }
        }
        }else{
            posts.addAll(itemsToSearch);
        }

        videosAdapter.setItems(new ArrayList<Model>(posts));
    }

    /**
     * Shows the "bad request" voice command message in a {@link Toast}.
     */
    @Override
    public void showToast(final String text) {
        // The text argument is not used.
        Toast.makeText(getContext(), LocaleUtils.getInstance().getString(R.string.voice_command_bad_request), Toast.LENGTH_LONG).show();
    }

    @Override
    public void setPodcastsResult(String item) {
        // Does nothing without a parent activity.
        if (parent != null) parent.startPodcastsResult(item);
    }

    @Override
    public void generateFilterList() {
        super.generateFilterList();

        // Builds the dialog from the filters of the currently loaded model. It is shown only when
        // a dialog was built and GcmRegisterUtils.checkForLiveActivity passes for the host
        // activity.
        Dialog builder = getFilterDialog(_videos.getFilters());

        if (builder != null && GcmRegisterUtils.checkForLiveActivity((AppCompatActivity) getActivity())) {
            builder.show();
        }
    }

    public void reRegisterDefaultListener() {
        // Does not change filterType. Callers reset it afterwards, and they must call this first,
        // while filterType still names the filtered key to drop.
        if (!TextUtils.isEmpty(filterType)){
            SollavoDataStore.getInstance().unregisterListener(this, getNotificationType() + getPageSourceValue() + filterType);
        }

        SollavoDataStore.getInstance().registerListener(this, getNotificationType() + getPageSourceValue() + getFilterValue());
    }

    @Override
    public void onRefresh() {
        AnalyticsHelper.refreshContentEvent(getClass());
        // Without a features model, only the spinner is stopped. Otherwise posts for the current
        // filter are requested, and setVideos stops the spinner.
        if (SollavoDataStore.getInstance().getFeaturesModel() != null) {
            if (!TextUtils.isEmpty(filterType)) {
                setVideos(SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), filterType, false));
            } else {
                setVideos(SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), false));
            }
        } else {
            setRefreshing(false);
        }
    }

    @Override
    public RecyclerView getScrollView() {
        // Returns the list so that callers outside this class can scroll it.
        return videosList;
    }

    public boolean isOnDemandCategorySupported() {
        return isOnDemandCategorySupported;
    }

    /**
     * Takes effect at the next setPosts or search, which check isOndemandCategory on each call.
     */
    public void setOnDemandCategorySupported(boolean canHasOnDemand) {
        isOnDemandCategorySupported = canHasOnDemand;
    }

    @Override
    protected void showErrorMessage(String errorMessage) {
        super.showErrorMessage(errorMessage);
    }

    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        // Used both to create the adapter and to look up the page model when filters are cleared.
        return PageModel.Type.VIDEOS;
    }
}
