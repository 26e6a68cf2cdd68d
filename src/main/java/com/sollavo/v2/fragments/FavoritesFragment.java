/*
 * Shows the user's liked songs and liked shows as up to two swipeable pages, each a RecyclerView
 * backed by a GenericListAdapter, with tabs only when both kinds are enabled by the feature model.
 * The pager adapter builds its pages once, in its constructor, from the feature flags. onResume
 * then loads the liked lists from FavoritesManager into the fragment's _shows/_songs copies and
 * into the matching page adapters. In edit mode, swiping a row away unlikes it, drops it from both
 * the page adapter and the backing list, and offers a Snackbar undo that re-likes it and reinserts
 * it at the same position. Tapping a show opens the expanded player.
 */
package com.sollavo.v2.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.youtube.player.YouTubeIntents;
import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.Rating;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.DrawerBaseActivity;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.adapter.SwipeToDeleteCallback;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends BaseFragment {
    /**
     * Backing lists of the liked shows and songs as last handed to setShows/setSongs. Their
     * indexes line up with the rows of the page adapters, so swipe removal and undo use the same
     * position in both. They are null until onResume has loaded them, and
     * notifyAdaptersDataChanged and configureFavoritesTabs treat null as empty.
     */
    private ArrayList<ShowModel> _shows;
    private ArrayList<SongModel> _songs;
    /**
     * Edit mode flag. Only setEditing changes it, and it decides whether rows can be swiped away
     * and which of the done/edit menu items is shown.
     */
    private boolean _isEditing;
    private MyPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    TabLayout tabLayout;
    /**
     * Copies of the feature flags for favorite shows and songs. setShows and setSongs ignore their
     * input while the matching flag is false, and configureFavoritesTabs shows tabs only when both
     * are true.
     */
    boolean favShows, favSongs;
    /**
     * Latest Snackbar offering undo for a swiped-away row; each new removal replaces it.
     */
    Snackbar undo;

    /**
     * Pager adapter whose pages are built up front and kept: instantiateItem only attaches the
     * stored page view and destroyItem only detaches it, so each page's list and swipe state
     * survive paging back and forth.
     */
    private class MyPagerAdapter extends PagerAdapter {
        /**
         * One pager page: its inflated view, the list adapter shown in it, the swipe callback and
         * touch helper wired to its RecyclerView, and the tab title.
         */
        private class Item {
            GenericListAdapter adapter;
            View view;
            SwipeToDeleteCallback swipeListener;
            ItemTouchHelper touchHelper;
            String title;

            public Item(View view, String title, GenericListAdapter adapter) {
                this.view = view;
                this.title = title;
                this.adapter = adapter;
                setupView();
            }

            /**
             * Attaches swipe-to-delete to the page's list. The row is first taken out of the list
             * adapter, and the model it returns is then unliked and removed from the backing list
             * at the same position. The undo action asks the adapter for the last removed model
             * and puts it back at that position.
             */
            private void setupItemTouchHelper(Context context, RecyclerView view, GenericListAdapter adapter) {
                swipeListener = new SwipeToDeleteCallback(context, new SwipeToDeleteCallback.SwipeListener() {
                    @Override
                    public void onDeleteItem(int position) {
                        Logger.logD(TAG + ": ItemTouchHelper.OnDeleteItem() at position " + String.valueOf(position) + "has been called");
                        removeItemFromFavorites(adapter.removeItemAtPosition(position), position);
                        String removeMessage = LocaleUtils.getInstance().getString(R.string.item_removed_string);
                        undo = Snackbar.make(view, removeMessage, Snackbar.LENGTH_LONG);
                        String actionMessage = LocaleUtils.getInstance().getString(R.string.undo_string);
                        undo.setAction(actionMessage, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                undoRemoveItem(adapter.undoRemove(), position);
                            }
                        });
                        undo.show();
                    }
                });
                // Swiping starts disabled; setEdit turns it on for every page when edit mode is
                // entered.
                swipeListener.setSwipeEnabled(false);

                touchHelper = new ItemTouchHelper(swipeListener);
                touchHelper.attachToRecyclerView(view);
            }

            /**
             * Wires the page's RecyclerView to its adapter and swipe handling, and sets the
             * localized text shown while the page has no favorites.
             */
            private void setupView() {
                RecyclerView favoriteList = view.findViewById(R.id.listView);
                favoriteList.setLayoutManager(new LinearLayoutManager(getContext()));
                favoriteList.setAdapter(adapter);
                setupItemTouchHelper(getActivity(), favoriteList, adapter);
                TextView emptyView = view.findViewById(R.id.emptyView);
                emptyView.setText(LocaleUtils.getInstance().getString(emptyView.getContext(), R.string.no_favorites_message));
            }
        }

        final List<Item> items = new ArrayList<>();

        /**
         * Builds the pages from the feature model: a songs page if favorite songs are enabled,
         * then a shows page if favorite shows are enabled. In an RTL locale with both enabled, the
         * shows page is put first, so the order is shows, songs; otherwise it is songs, shows.
         * When only one kind is enabled, its page sits at index 0.
         */
        MyPagerAdapter() {
            if (SollavoDataStore.getInstance().getFeaturesModel() != null && SollavoDataStore.getInstance().getFeaturesModel().isFavoriteSongsEnabled()) {
                GenericListAdapter songsAdapter = new GenericListAdapter(getActivity(), PageModel.Type.FAVORITES, new GenericListAdapter.GenericListListener() {
                    @Override
                    public void setPodcastsResult(String text) {

                    }

                    @Override
                    public void onItemClick(Model model, int position) {

                    }

                    // Song rows only report the selection to analytics; nothing is opened.
                    @Override
                    public void onItemClick(Model model, View view, int position) {
                        AnalyticsHelper.favoritesSongItemSelected(position);
                    }

                    @Override
                    public void showToast(String string) {

                    }
                });
                songsAdapter.setFavoritesAdapterType(GenericListAdapter.FAVORITE_TYPE_SONG);
                items.add(generateItem(songsAdapter, LocaleUtils.getInstance().getString(getString(R.string.favorites_songs_button))));
            }
            if (SollavoDataStore.getInstance().getFeaturesModel() != null && SollavoDataStore.getInstance().getFeaturesModel().isFavoriteShowsEnabled()) {
                GenericListAdapter showsAdapter = new GenericListAdapter(getActivity(), PageModel.Type.FAVORITES, new GenericListAdapter.GenericListListener() {
                    @Override
                    public void setPodcastsResult(String text) {
                    }

                    @Override
                    public void onItemClick(Model model, View view, int position) {
                        AnalyticsHelper.favoritesShowItemSelected(position);
                        // A null model is skipped; otherwise the show opens in the expanded
                        // player.
                        ShowModel showModel = (ShowModel) model;
                        if (showModel != null) {
                            openExpandedPlayer(showModel);
                        }
                    }

                    @Override
                    public void onItemClick(Model model, int position) {

                    }

                    @Override
                    public void showToast(String string) {
                    }
                });
                showsAdapter.setFavoritesAdapterType(GenericListAdapter.FAVORITE_TYPE_SHOW);
                Item item = generateItem(showsAdapter, LocaleUtils.getInstance().getString(getString(R.string.favorites_shows_button)));
                if (LocaleUtils.getInstance().isRtlLocale() && !items.isEmpty()) {
                    items.add(0, item);
                } else {
                    items.add(item);
                }
            }
        }

        /**
         * Unlikes the removed model through FavoritesManager, shows a toast and drops the model
         * from the matching backing list. Shows or songs is decided from the adapter of the page
         * currently shown in the pager.
         */
        private void removeItemFromFavorites(Model model, int position) {
            if (mPagerAdapter.getAdapter(mViewPager.getCurrentItem()).getFavoritesAdapterType() == GenericListAdapter.FAVORITE_TYPE_SHOW) {
                ShowModel showModel = (ShowModel) model;
                if (showModel != null) {
                    FavoritesManager.getInstance().manage(showModel, Rating.UNLIKE);
                    String msg = LocaleUtils.getInstance().getString(getContext(), R.string.toast_favorite_removed);
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    _shows.remove(position);
                }
            } else {
                SongModel songModel = (SongModel) model;
                if (songModel != null) {
                    FavoritesManager.getInstance().manage(songModel, Rating.UNLIKE);
                    String msg = LocaleUtils.getInstance().getString(getContext(), R.string.toast_favorite_removed);
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    _songs.remove(position);
                }
            }
        }

        /**
         * Reverses removeItemFromFavorites: re-likes the model and inserts it back into the
         * backing list at its old position, choosing shows or songs from the model's own type.
         * A null model changes nothing.
         */
        private void undoRemoveItem(Model model, int position) {
            if (model instanceof ShowModel) {
                ShowModel showModel = (ShowModel) model;
                if (showModel != null) {
                    FavoritesManager.getInstance().manage(showModel, Rating.LIKE);
                    _shows.add(position, showModel);
                }
            } else {
                SongModel songModel = (SongModel) model;
                if (songModel != null) {
                    FavoritesManager.getInstance().manage(songModel, Rating.LIKE);
                    _songs.add(position, songModel);
                }
            }
        }

        private Item generateItem(GenericListAdapter adapter, String title) {
            // Inflated against mViewPager for its layout params but not attached; instantiateItem
            // adds it to the container later. mViewPager must already be assigned when the
            // constructor runs, as setupCreatedView ensures.
            View pageView = LayoutInflater.from(getActivity()).inflate(R.layout.favorites_list, mViewPager, false);
            return new Item(pageView, title, adapter);
        }

        public GenericListAdapter getAdapter(int position) {
            return items.get(position).adapter;
        }

        /**
         * Returns the first page adapter of the given favorites type, or null when that kind's
         * page was not created because its feature is disabled.
         */
        public GenericListAdapter getAdapterWithFavoritesType(int type) {
            for (Item item : items) {
                if (item.adapter.getFavoritesAdapterType() == type) {
                    return item.adapter;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Refreshes every page and shows its empty view when the backing list of its kind is null
         * or has no entries. Any page that is not of song type is judged by the shows list.
         */
        public void notifyAdaptersDataChanged() {
            for (Item item : items) {
                boolean isEmpty;
                if (item.adapter.getFavoritesAdapterType() == GenericListAdapter.FAVORITE_TYPE_SONG) {
                    isEmpty = _songs == null || _songs.size() <= 0;
                } else {
                    isEmpty = _shows == null || _shows.size() <= 0;
                }
                item.view.findViewById(R.id.emptyView).setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                item.adapter.notifyDataSetChanged();
            }
        }

        public void setEdit(boolean isEdit) {
            for (Item item : items) {
                item.swipeListener.setSwipeEnabled(isEdit);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items.get(position).title;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = items.get(position).view;
            container.addView(view);
            return view;
        }
    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favorites_fragment, container, false);
        return view;
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        // Stores edit mode as on in preferences, so a later refreshAdapter restores it as on.
        PreferenceSettings.getInstance().setFavoritesInEditMode(true);
        mViewPager = view.findViewById(R.id.pager);
        // The adapter must exist before setEditing(true) is called, otherwise the swipe callbacks
        // would not be reached. Because _isEditing starts false, the first call goes through and
        // enables swiping on every page.
        mPagerAdapter = new MyPagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);

        setEditing(true);

        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        // Without a feature model yet, getFeaturesModel(true) is called and the flags and tabs are
        // left to notifiedModelFetched; otherwise the flags are read now.
        if (SollavoDataStore.getInstance().getFeaturesModel() == null) {
            SollavoDataStore.getInstance().getFeaturesModel(true);
        } else {
            favShows = SollavoDataStore.getInstance().getFeaturesModel().isFavoriteShowsEnabled();
            favSongs = SollavoDataStore.getInstance().getFeaturesModel().isFavoriteSongsEnabled();
            configureFavoritesTabs();
        }
    }

    @Override
    protected void retryMainModelRequest() {
    }

    @Override
    public void notifiedModelFetched(String tag, Object o) {
        // Either notification carries a PageFeatureModel. The flags are refreshed from it, and the
        // tabs are reconfigured only while the fragment is added to its activity. The pages
        // themselves are not rebuilt.
        if ("CLIENT_PAGES_NOTIFICATION".equals(tag) || "CLIENT_FEATURES_NOTIFICATION".equals(tag)) {
            PageFeatureModel model = (PageFeatureModel) o;
            favShows = model.isFavoriteShowsEnabled();
            favSongs = model.isFavoriteSongsEnabled();
            if (isAdded()) {
                configureFavoritesTabs();
            }
        }
    }

    @Override
    public void notifiedModelFetchFailed(String tag, Throwable cause) {
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.FAVORITES;
    }

    @Override
    public void setParentSearchView(SearchView searchView) {
    }

    @Override
    public void searchProcessing(String text) {
    }

    /**
     * Ignores a call that repeats the current state; otherwise it records the state and switches
     * swiping on every page. Before the pager adapter exists, only the flag is stored.
     */
    private void setEditing(boolean isEditing) {
        if (_isEditing != isEditing) {
            _isEditing = isEditing;
            if (mPagerAdapter != null) {
                mPagerAdapter.setEdit(isEditing);
            }
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_done, menu);
        // Exactly one of done and edit is visible: done while editing, edit otherwise.
        menu.findItem(R.id.action_done).setVisible(_isEditing);
        menu.findItem(R.id.action_edit).setVisible(!_isEditing);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                // Leaving edit mode also hands the current backing show list back to the show page
                // adapter as a fresh copy.
                setEditing(false);
                setShows(_shows);
                return true;
            case R.id.action_edit:
                setEditing(true);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public RecyclerView getScrollView() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads both liked lists from FavoritesManager each time the fragment resumes, then
        // refreshes the pages and their empty views. setShows and setSongs call into mPagerAdapter
        // whenever their flag is set.
        setShows(FavoritesManager.getInstance().getLikedShows());
        setSongs(FavoritesManager.getInstance().getLikedSongs());
        if (null != mPagerAdapter)
            mPagerAdapter.notifyAdaptersDataChanged();
    }

    @Override
    public void refreshAdapter() {
        super.refreshAdapter();
        // Restores edit mode from the preference that setupCreatedView sets to true.
        setEditing(PreferenceSettings.getInstance().getFavoritesInEditMode());
    }

    @Override
    public void refreshPage(ShowModel showModel, SongModel songModel, boolean firstLaunch) {

    }

    /**
     * Keeps the list as the backing copy only while favorite shows are enabled. The show page
     * adapter gets a new ArrayList of the same models, so _shows and the adapter's list are
     * changed separately afterwards. A null list is stored but not pushed to the adapter.
     */
    private void setShows(ArrayList<ShowModel> shows) {
        if (favShows) {
            _shows = shows;

            if ((shows != null) && (mPagerAdapter.getAdapterWithFavoritesType(GenericListAdapter.FAVORITE_TYPE_SHOW) != null)) {
                mPagerAdapter.getAdapterWithFavoritesType(GenericListAdapter.FAVORITE_TYPE_SHOW).setItems(new ArrayList<Model>(shows));
            }
        }
    }

    /**
     * Works the same way as setShows, but for songs and gated by favSongs.
     */
    private void setSongs(ArrayList<SongModel> songs) {
        if (favSongs) {
            _songs = songs;

            if ((songs != null) && (mPagerAdapter.getAdapterWithFavoritesType(GenericListAdapter.FAVORITE_TYPE_SONG) != null)) {
                mPagerAdapter.getAdapterWithFavoritesType(GenericListAdapter.FAVORITE_TYPE_SONG).setItems(new ArrayList<Model>(songs));
            }
        }
    }

    /**
     * Chooses whether the expanded player should try to play at once. For an endless live show,
     * while some show is current, it autoplays only when the two stream URLs are equal. In every
     * other case it autoplays whenever the show has a non-empty stream URL. The same value is
     * passed as the playable flag, the activity is told it cannot serve as home, and the switch
     * type is recorded as favorites before the activity starts.
     */
    private void openExpandedPlayer(ShowModel model) {
        boolean tryAutoplay;
        ShowModel currentShow = SollavoDataStore.getInstance().getCurrentShow();
        if ((currentShow != null) && model.isEndless() && model.isLive()) {
            tryAutoplay = TextUtils.equals(currentShow.getStreamUrl(), model.getStreamUrl()) && model.isLive();
        } else {
            tryAutoplay = !TextUtils.isEmpty(model.getStreamUrl());
        }

        Intent intent = new Intent(getActivity(), ExpandedPlayerActivity.class);
        intent.putExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY", model);
        intent.putExtra("com.sollavo.activities.expanded.AUTOPLAY", tryAutoplay);
        intent.putExtra("com.sollavo.activities.expanded.ISPLAYABLE", tryAutoplay);
        intent.putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false);
        PreferenceSettings.getInstance().setSwitchType(ShowSwitcherAsync.SwitchType.FAVORITES);

        getActivity().startActivity(intent);
    }

    private void openVideoPage(SongModel model) {
        PlaybackServiceHelper.stop(getActivity().getApplicationContext());
        if (getActivity() instanceof DrawerBaseActivity) {
            DrawerBaseActivity drawerBaseActivity = (DrawerBaseActivity) getActivity();
            Intent videoIntent;
            if (YouTubeIntents.isYouTubeInstalled(getActivity()) && !TextUtils.isEmpty(model.getVideoID())) {
                videoIntent = ExpandedPlayerActivity.getVideoIntent(drawerBaseActivity, model.getVideoID(), model.getTitle(), "", false, false, false);
            } else {
                videoIntent = WebActivity.getWebActivityIntent(drawerBaseActivity, model.getClickURL(), null, false, false, false);
            }

            drawerBaseActivity.startActivity(videoIntent, null, true, false, false);
        }
    }

    /**
     * With both kinds enabled, the tabs follow the pager and the start page is picked from the
     * backing lists; with only one kind, the tab strip is hidden. In LTR, index 1 is the shows
     * page, chosen when there are no songs but some shows. In RTL, index 1 is the songs page, so
     * it is chosen in every other case. Null lists count as empty.
     */
    private void configureFavoritesTabs() {
        if (favShows && favSongs) {
            tabLayout.setupWithViewPager(mViewPager);
            if (LocaleUtils.getInstance().isRtlLocale()) {
                // Stay on the shows tab only when there are shows but no songs
                if ((_songs != null && _songs.size() > 0) || !(_shows != null && _shows.size() > 0)) {
                    mViewPager.setCurrentItem(1);
                }
            } else {
                if (!(_songs != null && _songs.size() > 0) && (_shows != null && _shows.size() > 0)) {
                    mViewPager.setCurrentItem(1);
                }
            }
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }
}
