/*
 * Shows the posts held by SpeechToTextUtil's singleton in a vertical list and routes each tap by
 * the kind of item. A FilterListModel opens VideosActivity when the cached VIDEOS posts list
 * contains it, otherwise the premium list. A PostModel with a premium show opens the premium list,
 * a video opens the YouTube player or a web page, and any other post opens ExpandedPlayerActivity
 * with autoplay. Only posts that reach a player are written to the recent list. The playback and
 * model-fetch callbacks inherited from PlayerBaseActivity are left empty.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.youtube.player.YouTubeIntents;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.FilterListModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.bralevio.v2.rc.R;

/**
 * The shows a voice search found (SpeechToTextUtil's recognised posts) under the recognised words
 * ("title"); a tap plays the episode in the full player, or opens the video. A video category
 * opens its videos; a premium episode, and a podcast category, open the premium list of their
 * source, where the subscription is checked.
 */
public class PodcastsResultActivity extends PlayerBaseActivity implements GenericListAdapter.GenericListListener {
    /**
     * Set in onCreate and handed back by getScrollView.
     */
    private RecyclerView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_podcasts_result);
        list = findViewById(R.id.podcasts_result_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets this activity both as context and as listener, so taps on the rows
        // arrive in onItemClick below.
        list.setAdapter(new GenericListAdapter(this, SpeechToTextUtil.getInstance().getRecognizedPosts(),
                PageModel.Type.PODCAST, this));
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(getIntent().getStringExtra("title"));
    }

    @Override
    public void onItemClick(Model item, int position) {
        // Delegates with a null view; the three-argument form never reads the view.
        onItemClick(item, null, position);
    }

    @Override
    public void onItemClick(Model item, View view, int position) {
        if (item instanceof FilterListModel) {
            FilterListModel filter = (FilterListModel) item;
            // The cached VIDEOS posts decide the route: a filter found among their filters (by
            // equals) counts as a video category.
            PostsModel videos = SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, "null", false);
            if (videos != null && videos.getFilters() != null && videos.getFilters().contains(filter)) {
                // The filter type becomes the "source" extra and its show name the "title" extra
                // of the videos screen.
                startActivity(new Intent(this, VideosActivity.class).putExtra("source", filter.getFilterType())
                        .putExtra("title", filter.getFilterShowName()), null, true, false, false);
                return;
            }
            // Reached when no video posts are cached, they have no filters, or the filter is not
            // among them.
            startActivity(PremiumPodcastsActivity.getPremiumIntent(this, filter.getFilterShowName(), filter.getDescription(),
                    filter.getImageUrl(), filter.getFilterType(), "sub1"), null, true, false, false);
            return;
        }
        // Anything that is not a FilterListModel must be a PostModel here, or the cast throws.
        PostModel post = (PostModel) item;
        Intent intent;
        // Checked before the post type, so a premium video also goes to the premium list, and this
        // early return skips the recent-list write.
        if (post.getShow() != null && post.getShow().isPremium()) {
            startActivity(PremiumPodcastsActivity.getPremiumIntent(this, post.getTitle(), post.getSubtitle(), post.getImageUrl(),
                    post.getSource(), "sub1"), null, true, false, false);
            return;
        }
        if (post.getType() == PostModel.Type.VIDEO) {
            // Without the YouTube app installed, the video's click URL opens in the in-app web
            // page instead.
            intent = YouTubeIntents.isYouTubeInstalled(this)
                    ? ExpandedPlayerActivity.getVideoIntent(this, post.getClickURL(), post.getTitle(), post.getSummary(), false, false, false)
                    : WebActivity.getWebActivityIntent(this, post.getClickURL(), post.getTitle(), false, false, false);
        } else {
            // The post's show, continuous-play flag and source travel as extras so the full player
            // can start playing at once.
            intent = new Intent(this, ExpandedPlayerActivity.class);
            intent.putExtra("com.sollavo.activities.expanded.AUTOPLAY", true);
            intent.putExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY", post.getShow());
            intent.putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false);
            intent.putExtra("continuousPlay", post.isContinuousPlay());
            intent.putExtra("source", post.getSource());
        }
        // Written before the screen starts, for both videos and audio episodes.
        PreferenceSettings.getInstance().writePostToRecentList(post);
        startActivity(intent, null, true, false, false);
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setPodcastsResult(String id) {
        // Forwards the id to the inherited startPodcastsResult.
        startPodcastsResult(id);
    }

    @Override
    protected RecyclerView getScrollView() {
        return list;
    }

    /**
     * This screen reacts to none of the playback or model-fetch callbacks, so these overrides stay
     * empty.
     */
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
