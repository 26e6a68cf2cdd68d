/*
 * Keeps the recent search queries through the platform's suggestions provider.
 */
package com.sollavo.v2.utils;

import android.content.SearchRecentSuggestionsProvider;

//handle history
public class RecentQueriesProvider extends SearchRecentSuggestionsProvider {
    /**
     * Removes any ".debug" from the base string, then appends the class name.
     */
    public final static String AUTHORITY= "com.bralevio.wls_7150402635.rc".replace(".debug", "") + ".RecentQueriesProvider";
    /**
     * DATABASE_MODE_QUERIES stores only the query text, with no second line.
     */
    public final static int MODE=DATABASE_MODE_QUERIES;

    public RecentQueriesProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
