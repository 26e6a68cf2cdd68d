/*
 * Hosts one VideosFragment in the collection layout. onCreate reuses the fragment the manager
 * already holds, or adds a new one, and then gives it the intent's source. The base classes reach
 * the page as the current fragment and through its scroll list.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.v2.fragments.BaseFragment;
import com.sollavo.v2.fragments.VideosFragment;
import com.bralevio.v2.rc.R;

/**
 * A collection of videos on its own screen (a private-collection tile): the videos page for the
 * intent's "source", under the intent's "title"; the extras are the page's arguments too.
 */
public class VideosActivity extends PlayerBaseActivity {
    /**
     * Null until onCreate finds or adds the page.
     */
    protected VideosFragment page;

    protected VideosFragment createPage() {
        return new VideosFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);
        // After recreation the fragment manager restores the page itself, so it is looked up first
        // and only added when absent; adding it again would stack a second page in the frame.
        page = (VideosFragment) getSupportFragmentManager().findFragmentById(R.id.collection_page);
        if (page == null) {
            page = createPage();
            page.setArguments(getIntent().getExtras());
            // commitNow attaches the page at once, so it is in place before the setters below run.
            getSupportFragmentManager().beginTransaction().add(R.id.collection_page, page).commitNow();
        }
        // Runs on every create, whether the page was restored or just added.
        page.setPageSourceValue(getIntent().getStringExtra("source"));
        // one source's collection lists its videos, not the categories
        page.setOnDemandCategorySupported(getIntent().getStringExtra("source") == null);
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        // Runs from within the base setContentView, so the title is set before the page is looked
        // up. A missing title shows as an empty toolbar title.
        setToolbarTitle(getIntent().getStringExtra("title"));
    }

    @Override
    public String getPageSourceValue() {
        String source = getIntent().getStringExtra("source");
        return source != null ? source : super.getPageSourceValue();
    }

    @Override
    protected BaseFragment getCurrentFragment() {
        return page;
    }

    @Override
    protected boolean shouldInflateMenu() {
        return true;
    }

    @Override
    protected RecyclerView getScrollView() {
        // Null if asked before onCreate has a page.
        return page != null ? page.getScrollView() : null;
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {
    }

    @Override
    protected void refreshPage(ShowModel activeShow, SongModel activeSong, boolean isLiveShow) {
    }

    @Override
    protected void notifiedModelFetched(String key, Object model) {
    }

    @Override
    protected void notifiedModelFetchFailed(String key, Throwable error) {
    }

    @Override
    protected void retryMainModelRequest() {
    }
}
