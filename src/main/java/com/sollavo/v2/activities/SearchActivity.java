/*
 * Runs a search either from the launching ACTION_SEARCH intent or from the toolbar SearchView.
 * Each query is trimmed, saved to recent suggestions and turned into a free-text parameter string
 * that opens BrowseActivity. The activity then finishes itself. A tab-page value from the incoming
 * intent is passed on unchanged.
 */
package com.sollavo.v2.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.utils.RecentQueriesProvider;
import com.bralevio.v2.rc.R;

/**
 * Searchable activity that forwards the submitted query to {@link BrowseActivity}.
 */

public class SearchActivity extends TrackableActivity {
    /**
     * Read from the launching intent in onCreate and copied unchanged into the BrowseActivity
     * intent; it is null when the extra is absent.
     */
    String paramsForTabs;

    @Override
    protected RecyclerView getScrollView() {
        return null; // no need on this page
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Intent intent = getIntent();
        paramsForTabs = intent.getStringExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN");

        // Only ACTION_SEARCH launches search at once; other launches wait for input in the
        // SearchView.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            doSearch(query);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchItem = menu.findItem(R.id.search_menu_item);

        MenuItem moreItem = menu.findItem(R.id.moreMenuItem);
        moreItem.setVisible(false);

        // Same menu item as searchItem, looked up again to get its SearchView.
        SearchView searchView = (SearchView) menu.findItem(R.id.search_menu_item).getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Query refinement lets a suggestion row fill the text field instead of submitting at
        // once.
        searchView.setQueryRefinementEnabled(true);
        searchView.setIconifiedByDefault(true);

        // The view is iconified by default, but expanding the item right away opens the field on
        // arrival.
        searchItem.expandActionView();

        String searchHint = LocaleUtils.getInstance().getString(getResources().getString(R.string.search_hint));
        searchView.setQueryHint(searchHint);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                doSearch(query);
                // Returning true marks the submit as handled, so the SearchView does not also send
                // its own search intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return true;
    }

    private void doSearch(String query) {
        query = query.trim();
        new SearchRecentSuggestions(this, RecentQueriesProvider.AUTHORITY, RecentQueriesProvider.MODE).saveRecentQuery(query, null);
        // Each $ is doubled because $ separates fields in the parameter string. For example, "a$b"
        // becomes "a$$b", giving "$FreeTextSearch$Text=a$$b$".
        query = query.replaceAll("\\$", "\\$\\$"); //in case search term has $ character - double it
        String params = "$FreeTextSearch$Text=" + query + "$";
        Intent intent = new Intent(SearchActivity.this, BrowseActivity.class);
        intent.putExtra("genericID", params);
        intent.putExtra("main_browse_activity", false);
        intent.putExtra("search_activity", true);
        intent.putExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN", this.paramsForTabs);
        startActivity(intent);
        // Finishing removes this activity, so going back from the results skips it.
        finish();
    }


    @Override
    protected boolean shouldInflateMenu() {
        return true;
    }

}
