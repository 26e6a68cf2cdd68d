/*
 * Premium podcast version of VideosFragment. It uses its own notification type, content type and
 * drawer type, so its posts come through a separate data-store stream. Both post taps and category
 * taps open the premium podcasts screen with title, description, image, source and an SKU name.
 * The SKU name comes from the "skuName" argument, with "sub1" used when there are no arguments.
 * Search runs only while the page is actually visible.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.sollavo.core.models.FilterListModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.PremiumPodcastsActivity;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;
import com.bralevio.v2.rc.R;

public class PodcastsPremiumFragment extends VideosFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Left empty, so show or song changes do not redraw this page.
     */
    @Override
    public void refreshPage(ShowModel currentShow, SongModel currentSong, boolean isHiddenLocal) {
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.PODCAST_PREMIUM;
    }

    @Override
    protected String getNotificationType() {
        // This prefix, followed by page source and filter, forms the key under which premium posts
        // are registered and matched.
        return "PODCAST_PREMIUM_POSTS_NOTIFICATION";
    }

    @Override
    protected PostsModel.Type getContentType() {
        return PostsModel.Type.PODCASTS_PREMIUM;
    }

    @Override
    protected void onPostClicked(PostModel post, View sharedView, int position) {
        AnalyticsHelper.ondemandItemSelected(position);
        Log.d(TAG, "User pressed on premium post. Selected Post name is " + post.getTitle());
        // Every post opens the premium screen. Unlike PodcastsFragment there is no player path and
        // no preferences are written.
        Intent expandedPlayerActivityIntent = new Intent(getActivity(), PremiumPodcastsActivity.class);
        expandedPlayerActivityIntent.putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY,
                        post.getTitle());
        expandedPlayerActivityIntent.putExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY,
                        post.getSubtitle());
        expandedPlayerActivityIntent.putExtra(PremiumPodcastPresenter.PREMIUM_IMAGE_KEY,
                        post.getImageUrl());
        expandedPlayerActivityIntent.putExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY,
                        post.getSource());

        // The date extra is added only when the post has a calendar.
        if (post.getCalendar() != null) {
            expandedPlayerActivityIntent.putExtra("com.sollavo.activities.expanded.ADD DATE", DateHelper.getPlayerTime(post.getCalendar()));
        }
        // Arguments without a skuName yield null, and only missing arguments give "sub1".
        expandedPlayerActivityIntent.putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY,
                        (getArguments() != null) ? getArguments().
                                getString("skuName") : "sub1");
        parent.startActivity(expandedPlayerActivityIntent, null, true, false, false);
        parent.overridePendingTransition(R.anim.push_up, R.anim.hold);
    }

    /**
     * A category opens the premium list of its source, as in PodcastsFragment.
     */
    @Override
    protected void onFilterClicked(FilterListModel filter, View view, int position) {
        // Unlike PodcastsFragment, no client-features check is made first, so every category tap
        // opens the premium screen.
        parent.startActivity(PremiumPodcastsActivity.getPremiumIntent(getActivity(), filter.getFilterShowName(),
                filter.getDescription(), filter.getImageUrl(), filter.getFilterType(),
                getArguments() != null ? getArguments().getString("skuName") : "sub1"), null, true, false, false);
        parent.overridePendingTransition(R.anim.push_up, R.anim.hold);
    }

    @Override
    public void searchProcessing(String val) {
        // Hidden pages ignore search, and only a visible one reports analytics and runs doSearch.
        if (isActuallyVisible) {
            AnalyticsHelper.searchSearch("ondemand");
            doSearch(val);
        }
    }
}
