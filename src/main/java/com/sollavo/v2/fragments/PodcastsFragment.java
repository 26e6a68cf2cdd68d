/*
 * Podcast version of VideosFragment. It supplies its own notification type, content type and
 * drawer type, and decides where taps lead. A post opens the premium podcasts screen when
 * isOndemandCategory() holds. Otherwise it opens the expanded player with autoplay, show, date and
 * source extras, after recording the source and the post in PreferenceSettings. A category tap
 * opens the premium screen only when the client features enable on-demand categories. Search runs
 * only while the fragment is actually visible.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.FilterListModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PremiumPodcastsActivity;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;
import com.bralevio.v2.rc.R;

public class PodcastsFragment extends VideosFragment {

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
        return PageModel.Type.PODCAST;
    }

    @Override
    protected String getNotificationType() {
        // This prefix, followed by page source and filter, forms the key under which this page's
        // posts are registered and matched.
        return "PODCAST_POSTS_NOTIFICATION";
    }

    @Override
    protected PostsModel.Type getContentType() {
        return PostsModel.Type.PODCASTS;
    }

    @Override
    protected void onPostClicked(PostModel post, View sharedView, int position) {
        AnalyticsHelper.ondemandItemSelected(position);
        Log.d(TAG, "User pressed on post show. Selected Post name is " + post.getTitle());
        Intent expandedPlayerActivityIntent;

        // In on-demand categories, posts open their premium list with title, subtitle, image and
        // source, instead of starting playback.
        if (isOndemandCategory()) {
            expandedPlayerActivityIntent = new Intent(getActivity(), PremiumPodcastsActivity.class);
            expandedPlayerActivityIntent.putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY,
                    post.getTitle());
            expandedPlayerActivityIntent.putExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY,
                    post.getSubtitle());
            expandedPlayerActivityIntent.putExtra(PremiumPodcastPresenter.PREMIUM_IMAGE_KEY,
                    post.getImageUrl());
            expandedPlayerActivityIntent.putExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY,
                    post.getSource());
            // Falls back to "sub1" only when the fragment has no arguments. Arguments without a
            // skuName yield null.
            expandedPlayerActivityIntent.putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY,
                    (getArguments() != null) ? getArguments().
                            getString("skuName") : "sub1");
        } else {
            expandedPlayerActivityIntent = new Intent(getActivity(), ExpandedPlayerActivity.class);
            expandedPlayerActivityIntent.putExtra("com.sollavo.activities.expanded.AUTOPLAY", true);
            // Tells the player whether this open came from a deep link, judged by a non-empty
            // searchDeep.
            expandedPlayerActivityIntent.putExtra("com.sollavo.activities.expanded.FROMDEEPLINK", !TextUtils.isEmpty(searchDeep));
            expandedPlayerActivityIntent.putExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY", post.getShow());
            expandedPlayerActivityIntent.putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false);
            // The date extra is added only when the post has a calendar.
            if (post.getCalendar() != null) {
                expandedPlayerActivityIntent.putExtra("com.sollavo.activities.expanded.ADD DATE", DateHelper.getPlayerTime(post.getCalendar()));
            }
            expandedPlayerActivityIntent.putExtra("continuousPlay", post.isContinuousPlay());
            expandedPlayerActivityIntent.putExtra("source", getPageSourceValue());

            // Last source and recent posts are recorded only on the player path, not for premium
            // lists.
            PreferenceSettings.getInstance().setLastSelectedSources(getPageSourceValue());
            PreferenceSettings.getInstance().writePostToRecentList(post);
        }

        // The switch type is set for both paths before the screen starts.
        PreferenceSettings.getInstance().setSwitchType(ShowSwitcherAsync.SwitchType.PODCASTS);
        parent.startActivity(expandedPlayerActivityIntent, null, true, false, false);
        // Must follow startActivity so the push-up animation applies to the new screen.
        parent.overridePendingTransition(R.anim.push_up, R.anim.hold);
    }

    @Override
    protected void onFilterClicked(FilterListModel filter, View view, int position) {
        PageFeatureModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
        // Without client features or on-demand categories, a category tap does nothing.
        if (clientFeaturesModel != null && clientFeaturesModel.isOnDemandCategories()) {
            Intent premiumActivityIntent = new Intent(getActivity(), PremiumPodcastsActivity.class);
            premiumActivityIntent.putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY,
                    filter.getFilterShowName());
            premiumActivityIntent.putExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY,
                    filter.getDescription());
            premiumActivityIntent.putExtra(PremiumPodcastPresenter.PREMIUM_IMAGE_KEY,
                    filter.getImageUrl());
            premiumActivityIntent.putExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY,
                    filter.getFilterType());
            premiumActivityIntent.putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY,
                    (getArguments() != null) ? getArguments().
                            getString("skuName") : "sub1");

            parent.startActivity(premiumActivityIntent, null, true, false, false);
            parent.overridePendingTransition(R.anim.push_up, R.anim.hold);
        }
    }

    @Override
    public void searchProcessing(String val) {
        // Search runs only while this page is actually visible, so hidden pages ignore queries.
        if (isActuallyVisible) {
            AnalyticsHelper.searchSearch("ondemand");
            doSearch(val);
        }
    }
}
