/*
 * Shows the recent-shows list inside the player screen and lets the user filter it from a search
 * field in the toolbar. onCreate sets the layout and adds a RecentShowsFragment, which then
 * supplies the scroll view and the floating-page flag. The toolbar SearchView passes every text
 * change and every submit to the fragment's searchProcessing. The toolbar title comes from the
 * RECENTSHOWS page model in the client features and is applied once the content view is set. The
 * other base-class callbacks are left empty.
 */
package com.sollavo.v2.activities;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.fragments.RecentShowsFragment;
import com.bralevio.v2.rc.R;

public class RecentShowsActivity extends PlayerBaseActivity {
    RecentShowsFragment recentShowsFragment;
    SearchView searchView;
    private MenuItem tabSearchItem;

    /**
     * Delegates to the fragment, so it relies on onCreate having already created
     * recentShowsFragment.
     */
    protected @Override RecyclerView getScrollView() {
        return recentShowsFragment.getScrollView();
    }

    @Override
    protected void notifiedModelFetched(String eventType, Object event) {

    }

    @Override
    protected void notifiedModelFetchFailed(String eventType, Throwable event) {

    }

    @Override
    protected void retryMainModelRequest() {

    }

    @Override
    protected void refreshPage(ShowModel activeShow, SongModel activeSong, boolean resetDownloadingState) {

    }

    /**
     * Returns 0 instead of a real resource id, so this page supplies no navigation resource.
     */
    @Override
    protected int getNavigationResId() {
        return 0;
    }

    /**
     * Looks up the RECENTSHOWS page model for the current page source and asks it for its title.
     * If the features, the page model or the title lookup hits a null, the exception is caught and
     * logged, and the empty string is returned.
     */
    protected String getToolbarTitle() {
        String title = "";
        try {
            title = SollavoDataStore.getInstance().getClientFeatures().getPageModel(PageModel.Type.RECENTSHOWS, getPageSourceValue()).getTitle(this);

        } catch (NullPointerException e) {
            Logger.logE("DrawerBaseActivity: getToolbarTitle - null pointer exception");
        }

        return title;
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {

    }

    @Override
    protected boolean shouldInflateMenu() {
        return true;
    }

    @Override
    protected boolean isFloatingPage() {
        // The null check covers calls that arrive before onCreate has created the fragment; until
        // then the page counts as not floating.
        return recentShowsFragment != null && recentShowsFragment.isFloatingPage();
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        // The title is applied after the base class has handled the content view, using the lookup
        // in getToolbarTitle.
        setToolbarTitle(getToolbarTitle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_recent_shows);

        recentShowsFragment = new RecentShowsFragment();
        // commitAllowingStateLoss lets the add go through even after instance state has been
        // saved, accepting that the transaction may not be restored.
        getSupportFragmentManager().beginTransaction().add(R.id.recent_shows_fragment, recentShowsFragment).commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // shouldInflateMenu returns true in this class, so this early exit is only taken if a
        // subclass overrides it.
        if (!shouldInflateMenu()) return true;

        //-----------------------------------------------------------------
        //  We need to hide 'More' in this menu.
        //-----------------------------------------------------------------
        MenuItem moreMenuItem = menu.findItem(R.id.moreMenuItem);
        // Uses findItem's result directly, so the menu inflated by super must contain
        // moreMenuItem.
        moreMenuItem.setVisible(false);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        tabSearchItem = menu.findItem(R.id.search_menu_item);
        searchView = (SearchView) tabSearchItem.getActionView();
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());

        // getSearchableInfo returns null when the activity has no searchable configuration; the
        // view is then left without one, and filtering still works through the listener below.
        if (searchableInfo != null) {
            searchView.setSearchableInfo(searchableInfo);
        }

        // Keeps the search field expanded instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false);
        String searchHint = LocaleUtils.getInstance().getString(getResources().getString(R.string.search_hint));
        searchView.setQueryHint(searchHint);

        // In right-to-left locales the query text is aligned to the right.
        if (LocaleUtils.getInstance().isRtlLocale())
            searchView.setGravity(Gravity.RIGHT);

        // Submit and every text change both run the same fragment filtering, so the list updates
        // as the user types. Returning false leaves the SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                recentShowsFragment.searchProcessing(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                recentShowsFragment.searchProcessing(newText);
                return false;
            }
        });
        return true;
    }

}
