/*
 * Shows a schedule of shows as a list grouped by day, with pull-to-refresh, search and opening of
 * a show named by a deep link. Data comes either from the cached result that onResume asks
 * SollavoDataStore for, or from a SHOWS_NOTIFICATION callback matching this page's source value.
 * Both go through setShows, which sorts the shows by start time, may reverse them, stores them in
 * mShows and has the inner adapter rebuild its day sections. The adapter and the fragment share
 * mShows, mShowsModel and mOngoingIndex: the adapter sets the scroll target while building
 * sections and the fragment scrolls to it. Tapping a row opens the expanded player for that show.
 */
package com.sollavo.v2.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.adapter.SectionsListViewAdapter;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.view.ShowCellView;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The host activity must be a TabsBaseActivity, for the search view lookup in setShows, and a
 * PlayerBaseActivity, for the adapter's player launch, because both are reached by casting
 * getActivity().
 */
public class ScheduleFragment extends BaseFragment {

    private static final String TAG = ScheduleFragment.class.getSimpleName();

    /**
     * Matches the run of leading characters that are neither ASCII letters nor Hebrew letters alef
     * to tav, so that search compares names from their first letter.
     */
    private static final String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z\\u05d0-\\u05ea]+";

    /**
     * The list currently on screen, in display order; it is replaced wholesale by setShows and by
     * every search, and read by the adapter and adapterPositionOf.
     */
    private final List<ShowModel> mShows = new ArrayList<>();
    private RecyclerView mListView;
    /**
     * Adapter position, counting day header rows, to scroll to; onShowsUpdated resets it and
     * always leaves it at zero or more.
     */
    private int mOngoingIndex = -1;
    /**
     * Last model applied by setShows; it is used to skip unchanged updates and is the unfiltered
     * source that every search starts from.
     */
    private ShowsModel mShowsModel;
    private ShowsListAdapter mShowsListAdapter;
    private SwipeRefreshLayout mPullToRefreshView;
    /**
     * Set by setParentSearchView and replaced in setShows by the host activity's search view,
     * whose current query is reapplied after new data arrives.
     */
    SearchView searchView;

    /**
     * Opens the show whose link equals searchDeep and scrolls the list to it; it does nothing
     * while mShows is empty, so the link waits for a later setShows.
     */
    private void openNeededItem() {
        // read once the shows are there: the read takes the deep link off the intent
        if (mShows != null && mShows.size() > 0) getUniquePayload();
        String clickUrl;

        if (mShows != null && mShows.size() > 0 && !TextUtils.isEmpty(searchDeep)) {
            for (int i = 0; i < mShows.size(); i++) {
                ShowModel showModel = mShows.get(i);

                // When isGalatzApp returns true, the deep link is compared with the show ID rather
                // than the click URL.
                if (!AppConfigDataStore.getInstance().isGalatzApp()) {
                    clickUrl = showModel.getClickURL();
                } else {
                    clickUrl = showModel.getShowID();
                }

                if (clickUrl.equals(searchDeep)) {
                    // The match's index in mShows is converted to an adapter position because the
                    // list also holds one header row per day.
                    final int position = adapterPositionOf(i);
                    mShowsListAdapter.openShow(showModel);
                    // The scroll is handed back to the UI thread from a new thread, so it is
                    // queued behind the work already running there, including starting the player.
                    new Thread(new Runnable() {
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    mShowsListAdapter.callOnClick(position);
                                }
                            });
                        }
                    }).start();
                    // Cleared only after openShow, so the player intent is marked as coming from a
                    // deep link, and so a later setShows does not open the same show again.
                    searchDeep = null;
                    break;
                }
            }
        }
    }

    // Maps an index in mShows to the flat adapter position, counting one header row per day
    // section the same way onShowsUpdated does.
    private int adapterPositionOf(int showIndex) {
        // Example: with shows on day 10, day 10 and day 11, the rows are header, show 0, show 1,
        // header, show 2, so index 2 maps to position 4.
        int lastDay = -1;
        int index = 0;
        for (int i = 0; i < mShows.size(); i++) {
            try {
                int day = DateHelper.iso8601.getCalendar(mShows.get(i).getStartTime()).get(Calendar.DAY_OF_YEAR);
                if (day != lastDay) {
                    lastDay = day;
                    index++;
                }
                if (i == showIndex) {
                    return index;
                }
                index++;
            } catch (Exception e) {
                // Shows with an unparsable date have no row of their own.
            }
        }
        // Reached when the show at showIndex has no parsable date, or the index is outside the
        // list; the plain index is then used as is.
        return showIndex;
    }

    /**
     * Must run on the UI thread, since it changes views; the callers are onResume and a runnable
     * posted by notifiedModelFetched.
     */
    private void setShows(ShowsModel showsModel) {
        // Any pull-to-refresh spinner stops on every result, whether or not the data changed.
        mPullToRefreshView.setRefreshing(false);

        // A null model means nothing is loaded yet, and an equal model needs no rebuild; either
        // way only the visibility is updated and the pending deep link is retried.
        if (showsModel == null || showsModel.equals(mShowsModel)) {
            ProgressBar pb = getCreatedView().findViewById(R.id.loadingProgressBar);

            if (PreferenceSettings.getInstance().isDarkMode()) {
                int white = ContextCompat.getColor(getContext(), R.color.gray11);
                pb.getIndeterminateDrawable().setTint(white);
            }
            // Null shows the loading bar in place of the list.
            if (showsModel == null) {
                mPullToRefreshView.setVisibility(View.GONE);
                pb.setVisibility(View.VISIBLE);
            } else {
                mPullToRefreshView.setVisibility(View.VISIBLE);
                pb.setVisibility(View.GONE);
            }

            if (mShowsListAdapter != null) {
                mShowsListAdapter.notifyDataSetChanged();
            }

            openNeededItem();
            return;
        }

        // Recorded before the adapter is created, so the first-load scroll further down happens
        // only once per adapter.
        final boolean adapterCreated = (mShowsListAdapter == null);
        if (adapterCreated) {
            mShowsListAdapter = new ShowsListAdapter(getActivity());
            mShowsListAdapter.setHasStableIds(true);
            mListView.setAdapter(mShowsListAdapter);
        }

        mShowsModel = showsModel;

        // Sorting and reversing act on this new list, not on the list that getAllShows returned.
        ArrayList<ShowModel> shows = new ArrayList<ShowModel>(showsModel.getAllShows());
        sortList(shows);
        //check for is reversed
        if (SollavoDataStore.getInstance().getClientFeatures().isReversed()) {
            Collections.reverse(shows);
        }
        mShows.clear();
        mShows.addAll(shows);

        // Sections must be rebuilt from the new mShows before the adapter is told to redraw.
        mShowsListAdapter.onShowsUpdated();
        mShowsListAdapter.notifyDataSetChanged();
        hideErrorContainer();

        if (isAdded() && getActivity() != null) {
            searchView = ((TabsBaseActivity) getActivity()).getSearchViewFoFragments();
            // A query typed before the data arrived is applied again, so the new list stays
            // filtered.
            if (searchView != null && !TextUtils.isEmpty(searchView.getQuery().toString()) && mShowsListAdapter != null) {
                mShowsListAdapter.onSearch(searchView.getQuery().toString());
            }
        }

        // Only the first load scrolls to the ongoing show; later refreshes keep the user's scroll
        // position.
        if (adapterCreated && mOngoingIndex != -1) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayoutManager) mListView.getLayoutManager()).scrollToPositionWithOffset(mOngoingIndex, 0);
                }
            });
        }

        // Same visibility handling as the unchanged branch; mShowsModel is non-null here, so the
        // list is shown and the loading bar hidden.
        ProgressBar pb = getCreatedView().findViewById(R.id.loadingProgressBar);
        if (PreferenceSettings.getInstance().isDarkMode()) {
            int white = ContextCompat.getColor(getContext(), R.color.gray11);
            pb.getIndeterminateDrawable().setTint(white);
        }
        if (mShowsModel == null) {
            mPullToRefreshView.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);
        } else {
            mPullToRefreshView.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
        }

        if (mShowsListAdapter != null) {
            mShowsListAdapter.notifyDataSetChanged();
        }
        openNeededItem();
    }

    /**
     * Sorts in place by start time, with null times first.
     */
    private void sortList(List<ShowModel> list) {
        if (list == null || list.isEmpty()) {
            Logger.logD(TAG + "sortList(). List is empty. Cannot continue");
            return;
        }

        Logger.logD(TAG + "sortList(). Start sorting the list");
        Collections.sort(list, (a, b) -> {
            String time1 = a.getStartTime();
            String time2 = b.getStartTime();

            // Two null times compare equal and one null sorts before any time, so the order stays
            // consistent and Collections.sort does not throw.
            if (time1 == null && time2 == null) {
                return 0;
            }

            if (time1 == null) {
                return -1;
            }

            if (time2 == null) {
                return +1;
            }

            int result;
            try {
                result = DateHelper.iso8601.getCalendar(time1).compareTo(DateHelper.iso8601.getCalendar(time2));
            } catch (Exception e) {
                // Fall back to plain string order when a date can't be parsed
                Logger.logE(TAG + ": comparator failed");
                // When a time cannot be parsed the raw strings are compared; ISO 8601 strings in
                // the same format and zone still sort in time order this way.
                result = time1.compareTo(time2);
            }
            return result;
        });
    }

    /**
     * The list is shown again when the base class clears its error.
     */
    protected void hideErrorContainer() {
        super.hideErrorContainer();
        mPullToRefreshView.setVisibility(View.VISIBLE);
    }

    /**
     * A failed fetch shows the connection error only when no shows are displayed; otherwise the
     * list already on screen stays.
     */
    public void notifiedModelFetchFailed(String notificationName, Throwable error) {
        mPullToRefreshView.setRefreshing(false);

        if (mShows.isEmpty()) {
            Logger.logI("ShowsActivity: notifiedModelFetchFailed: Model failed and nothing to show");
            // getResources needs an attached fragment, so an empty message is used when detached.
            showErrorMessage(isAdded() ? getResources().getString(R.string.connection_error_message) : "");
        }
    }

    /**
     * Only the shows notification for this page's source is handled, and only while the fragment
     * is attached; the work is posted to the UI thread because setShows touches views.
     */
    public void notifiedModelFetched(String notificationName, final Object model) {
        if (("SHOWS_NOTIFICATION" + getPageSourceValue()).equals(notificationName) && isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    setShows((ShowsModel) model);
                    // A model that arrived but holds no shows leaves mShows empty and gets the
                    // generic content error.
                    if (mShows.isEmpty()) {
                        Logger.logI("ShowsActivity: notifiedModelFetched: Shows model is empty");
                        String errorMessage = isAdded() ? getResources().getString(R.string.generic_content_error_message) : "";
                        showErrorMessage(errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Builds day sections from mShows for SectionsListViewAdapter, which lays out one header row
     * before each section.
     */
    private class ShowsListAdapter extends SectionsListViewAdapter {
        private Activity _context;
        /**
         * Header titles kept in the same order as the sections passed to setSections, one per day.
         */
        private ArrayList<String> _sectionNames;

        public ShowsListAdapter(Activity context) {
            super(context);
            _context = context;
            _sectionNames = new ArrayList<String>();
        }

        /**
         * Starts the expanded player for the show, with autoplay and playability both taken from
         * canBePlayed.
         */
        private void openScheduledShow(ShowModel showModel, boolean canBePlayed) {
            Intent intent = new Intent(_context, ExpandedPlayerActivity.class);

            intent.putExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY", showModel);
            intent.putExtra("com.sollavo.activities.expanded.AUTOPLAY", canBePlayed);
            intent.putExtra("com.sollavo.activities.expanded.ISPLAYABLE", canBePlayed);
            // True only while a deep link is pending; openNeededItem clears searchDeep after this
            // call, so deep-link opens get true.
            intent.putExtra("com.sollavo.activities.expanded.FROMDEEPLINK", !TextUtils.isEmpty(searchDeep));
            intent.putExtra("com.sollavo.activities.expanded.AUTOOPENPLAYER", true);
            intent.putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false);

            PreferenceSettings.getInstance().setSwitchType(ShowSwitcherAsync.SwitchType.SHOWS);
            // A show that cannot be played is still recorded as the played show in
            // PlaybackDataStore.
            if (!canBePlayed) {
                PlaybackDataStore.getInstance().setPlayedShow(showModel);
            }

            // The five-argument startActivity belongs to PlayerBaseActivity, so the host must be
            // one.
            PlayerBaseActivity parentActivity = (PlayerBaseActivity) getActivity();
            parentActivity.startActivity(intent, null,
                    true, false, false);
            getActivity().overridePendingTransition(R.anim.push_up, R.anim.hold);
        }

        /**
         * Fills a show row, and its tap opens the player and reports the row position to
         * analytics.
         */
        @Override
        public void getItemView(Object currentItem, final ShowCellView view, final int position) {
            final ShowModel showModel = (ShowModel) currentItem;

            if (showModel == null) {
                return;
            }

            view.configure(showModel);
            view.showListenedProgress(!TextUtils.isEmpty(showModel.getStreamUrl()), showModel.getStreamUrl());
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (showModel != null) {
                        Log.d(TAG, "On scheduled show clicked. Show name is " + showModel.getName() + ". Is playable - " + !TextUtils.isEmpty(showModel.getStreamUrl()));
                        // Playability here only checks that the stream URL is not null, while the
                        // progress display above also needs it to be non-empty, so an empty URL
                        // opens as playable without progress.
                        openScheduledShow(showModel, showModel.getStreamUrl() != null);
                        AnalyticsHelper.scheduleItemSelected(position);
                    }
                }
            });
        }

        /**
         * The argument is used as an index into _sectionNames; a negative value leaves the header
         * text unchanged.
         */
        @Override
        public void getSectionView(int positionInSection, TextView item) {
            if (positionInSection >= 0) {
                String sectionTitle = _sectionNames.get(positionInSection);

                if (!TextUtils.isEmpty(sectionTitle)) {
                    item.setText(sectionTitle.toUpperCase());
                }
            }
        }

        /**
         * Filters from mShowsModel's full list each time, not from the current mShows, so a
         * shorter or changed query widens the results again; an empty query restores every show.
         */
        public void onSearch(String searchFor) {
            if (mShowsModel != null && mShowsModel.getAllShows() != null) {
                ArrayList<ShowModel> list = new ArrayList<>(mShowsModel.getAllShows());
                ArrayList<ShowModel> filteredList = new ArrayList<>();

                if (!TextUtils.isEmpty(searchFor)) {
                    for (ShowModel show : list) {
                        // A show with no name is matched by its summary, and both have leading
                        // non-letter characters stripped first.
                        String showName = TextUtils.isEmpty(show.getName()) ?
                                (TextUtils.isEmpty(show.getSummary()) ? "" : show.getSummary().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "")) :
                                show.getName().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                        try {
                            // Case-insensitive substring test; the length check only skips names
                            // that are too short to contain the query.
                            if (showName.length() >= searchFor.length() && showName.toLowerCase().contains(searchFor.toLowerCase())) {
                                filteredList.add(show);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    list = filteredList;
                }

                // Same sort and reversal as setShows, so filtered results keep the schedule order.
                sortList(list);
                //check for is reversed
                if (SollavoDataStore.getInstance().getClientFeatures().isReversed()) {
                    Collections.reverse(list);
                }

                mShows.clear();
                mShows.addAll(list);

                onShowsUpdated();
                notifyDataSetChanged();

                // The list jumps back to the ongoing show only when the search is cleared.
                if (TextUtils.isEmpty(searchFor) && mOngoingIndex != -1) {
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.scrollToPosition(mOngoingIndex);
                        }
                    });
                }
            }
        }

        /**
         * Groups mShows into runs of the same day of year, names each run with DateHelper.dayName
         * and finds the position to scroll to, counting one header row before each run.
         */
        public void onShowsUpdated() {
            _sectionNames.clear();
            mOngoingIndex = -1;

            ArrayList<ArrayList<Object>> sections = new ArrayList<ArrayList<Object>>();
            getString(R.string.today);

            int lastDayOfTheYear = -1;
            int index = 0;
            int thisIndex = 0;
            ArrayList<Object> showsForDate = null;

            for (ShowModel show : mShows) {
                String dateString = show.getStartTime();
                Log.d(TAG, "star time: " + dateString);
                Log.d(TAG, "show: " + show.getName());
                // Starts at the previous day, so a date that fails to parse leaves the day
                // tracking unchanged in the catch block.
                int currentDayOfTheYear = lastDayOfTheYear;
                try {
                    Calendar calendar = DateHelper.iso8601.getCalendar(dateString);
                    currentDayOfTheYear = calendar.get(Calendar.DAY_OF_YEAR);
                    Log.d(TAG, "day of year: " + currentDayOfTheYear);
                    // Each change of day closes the current section and opens a new one; mShows is
                    // sorted, so each day forms one run unless the order is reversed across a year
                    // boundary.
                    if (lastDayOfTheYear != currentDayOfTheYear) {
                        if (showsForDate != null) {
                            sections.add(showsForDate);
                        }
                        showsForDate = new ArrayList<Object>();

                        String prefix = DateHelper.dayName(_context, dateString, true);
                        Log.d(TAG, "day name: " + prefix);
                        _sectionNames.add(prefix);
                        lastDayOfTheYear = currentDayOfTheYear;
                        index++;
                    }

                    if (showsForDate != null) {
                        showsForDate.add(show);
                    }

                    // Example for the next branch: header at 0, a PAST show at 1 and a FUTURE show
                    // at 2; at the FUTURE show index is 2 and one name is stored, so mShows.get(0)
                    // is checked and, being PAST, makes 2 the target when nothing is ongoing.
                    if (show.getTense() == DateHelper.Tense.ONGOING) {
                        mOngoingIndex = index;
                    } else if (index - _sectionNames.size() > 0 && show.getTense() == DateHelper.Tense.FUTURE
                            && mShows.get(index - 1 - _sectionNames.size()).getTense() == DateHelper.Tense.PAST) {
                        mOngoingIndex = index;
                    }

                    // With no ongoing show or gap, the fallback is the last of today's shows; it
                    // is skipped when the list is reversed.
                    if (DateHelper.isToday(dateString) && !SollavoDataStore.getInstance().getClientFeatures().isReversed()) {
                        thisIndex = index;
                    }

                    index++;
                } catch (Exception e) {
                    Logger.logE("Failed to parse show date", e);
                    // The show is skipped and gets no row.
                    lastDayOfTheYear = currentDayOfTheYear;
                }
            }

            // Without an ongoing show or a past-to-future gap, the target is today's row, or 0
            // when no show is today.
            if (mOngoingIndex < 0) {
                mOngoingIndex = thisIndex;
            }

            // The last open section is never closed inside the loop, so it is added here.
            if (showsForDate != null && showsForDate.size() > 0) {
                sections.add(showsForDate);
            }

            setSections(sections);
        }

        /**
         * Only scrolls to the position; it performs no click.
         */
        public void callOnClick(final int index) {
            mListView.scrollToPosition(index);
        }

        /**
         * Used for deep links; the same playability test as a row tap.
         */
        public void openShow(ShowModel showModel) {
            openScheduledShow(showModel, showModel.getStreamUrl() != null);
        }
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.SCHEDULE;
    }

    /**
     * Wires pull-to-refresh and the list; the list gets a LinearLayoutManager, which setShows
     * relies on when it casts for the scroll offset.
     */
    @Override
    public void setupCreatedView(View createdView, Bundle savedInstanceState) {
        mPullToRefreshView = (SwipeRefreshLayout) createdView.findViewById(R.id.showsListViewSwipe);
        int accent = ContextCompat.getColor(getContext(), R.color.accent);
        mPullToRefreshView.setColorSchemeColors(accent);
        mPullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                AnalyticsHelper.refreshContentEvent(ScheduleFragment.class);
                // Forces a new fetch; the result comes back through notifiedModelFetched or
                // notifiedModelFetchFailed.
                SollavoDataStore.getInstance().getShows(true, getPageSourceValue());
            }
        });

        mListView = createdView.findViewById(R.id.showsListView);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /**
     * The list is hidden whenever an error message is shown; hideErrorContainer shows it again.
     */
    @Override
    protected void showErrorMessage(String message) {
        mPullToRefreshView.setVisibility(View.GONE);
        super.showErrorMessage(message);
    }

    /**
     * Asks the data store to send the shows notification for this page again, which goes to
     * notifiedModelFetched while registered.
     */
    @Override
    protected void retryMainModelRequest() {
        SollavoDataStore.getInstance().resend("SHOWS_NOTIFICATION" + getPageSourceValue());
    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.schedule_fragment, container, false);
        return contentView;
    }

    /**
     * Results stop coming while paused; onResume catches up by reading the cached shows.
     */
    @Override
    public void onPause() {
        super.onPause();
        SollavoDataStore.getInstance().unregisterListener(this, "SHOWS_NOTIFICATION" + getPageSourceValue());
    }

    /**
     * Registers first and then applies the cached shows, so a result arriving after the read still
     * comes through the listener.
     */
    @Override
    public void onResume() {
        super.onResume();
        SollavoDataStore.getInstance().registerListener(this, "SHOWS_NOTIFICATION" + getPageSourceValue());

        setShows(SollavoDataStore.getInstance().getShows(false, getPageSourceValue()));

        if (mListView.getAdapter() != null) {
            mListView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Searches only while this page is the visible one and attached; before the adapter exists,
     * the query is applied later by setShows.
     */
    @Override
    public void searchProcessing(String searchFor) {
        if (isActuallyVisible) {
            if(!isAdded()){
                return;
            }
            AnalyticsHelper.searchSearch("scheduled");
            if (mShowsListAdapter != null) {
                mShowsListAdapter.onSearch(searchFor);
            }
        }
    }

    @Override
    public void setParentSearchView(SearchView searchView) {
        this.searchView = searchView;
    }

    /**
     * Adds the search menu, then lets the base class add its own items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.searching_menu, menu);

        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.search_menu_item);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Playback changes leave the schedule list as it is.
     */
    @Override
    public void refreshPage(ShowModel activeShow, SongModel activeSong, boolean isPlaying) {
    }

    /**
     * Gives the base class the list as this page's scroll view.
     */
    @Override
    public RecyclerView getScrollView() {
        return mListView;
    }
}
