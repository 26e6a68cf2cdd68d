/*
 * Feeds a RecyclerView of video posts from a PostsModel, keeping the full model in _videos and the
 * rows actually shown in _sortedVideos. onUpdated replaces both and shows every post, while
 * onSearchShow narrows the shown rows to posts whose titles contain a typed query. onShowSearch
 * instead takes voice recognition candidates and scores each post title against each playable
 * command. Through the listener and SpeechToTextUtil, it then opens a single match, publishes a
 * captioned result list, or shows a toast, without changing the shown rows. Titles are compared
 * after leading non-letter characters are stripped.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.fragments.VideosFragment;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.sollavo.v2.view.VideoCellView;
import com.sollavo.v2.viewholder.VideosHolder;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideosListAdapter extends RecyclerView.Adapter<VideosHolder> implements VideosFragment.Updatable {

    /**
     * Matches the leading run of characters that are neither ASCII letters nor in the given
     * Unicode range, so "12. Morning" becomes "Morning" once it is removed.
     */
    private static final String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z\u05d0-\u05ea]+";
    private final String TAG = getClass().getSimpleName();
    private Context _context;
    private PostsModel _videos;
    /**
     * Rows actually displayed: a copy or filtered subset of the model's posts, null until the
     * first setVideos.
     */
    private ArrayList<PostModel> _sortedVideos;
    private GenericListAdapter.GenericListListener listener;

    public VideosListAdapter(Context context, GenericListAdapter.GenericListListener listener) {
        // Kept as the application context because it is only used to build cell views.
        this._context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Only the shown rows are emptied; _videos stays, so a later empty query brings every post
     * back.
     */
    public void clearData(){
        _sortedVideos.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return _sortedVideos != null ? _sortedVideos.size():0;
    }

    @Override
    public void onSearchShow(String query) {
        Logger.logD("V adapter onSearchShow");
        if (_videos == null) {
            return;
        }

        ArrayList<PostModel> posts = _videos.getPosts();

        if (posts == null) {
            return;
        }

        ArrayList<PostModel> result = new ArrayList<>();
        // A title matches when, without case, it contains the query. An empty query shows every
        // post again.
        if (!TextUtils.isEmpty(query)) {
            for (PostModel post : posts) {
                String title = post.getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                try {
                    // Matching ignores case, so the query "News" matches the title "Evening news".
                    if (title.toLowerCase().contains(query.toLowerCase())) {
                        result.add(post);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else    result=new ArrayList<>(posts);

        // The result is always a new list, so filtering never alters the model's own post list.
        _sortedVideos = result;
        notifyDataSetChanged();
    }

    @Override
    public void onShowSearch(ArrayList<String> query) {
        Logger.logD("V adapter onSearchShow");
        if (query == null || query.isEmpty()) {
            return;
        }

        if (_videos == null) {
            return;
        }

        ArrayList<PostModel> posts = _videos.getPosts();
        ArrayList<Model> result;

        if (posts == null) {
            return;
        }

        boolean isAnyResult = false;
        Map<String, ArrayList<Model>> coincidenceMap = new HashMap<>();
        ArrayList<Model> mostSuitableResult = new ArrayList<>();
        // Each candidate phrase is matched separately, and its exact matches are stored under the
        // trimmed phrase; near matches from all phrases pool in mostSuitableResult without
        // duplicates.
        for (String cmd : query) {
            // Non-playable candidates and live-play commands add no entry and leave isAnyResult
            // unset.
            if (!(SpeechToTextUtil.getInstance().isPlayableCommand(cmd))) {
                continue;
            } else
                cmd = SpeechToTextUtil.getInstance().getTrimmedCommand(cmd);

            if (SpeechToTextUtil.getInstance().isPlayLiveCommand(cmd)) {
                continue;
            }
            result = new ArrayList<>();
            int nonCoincidenceCounter = 0;

            String[] keys = cmd.split("\\s+");
            if(keys.length == 0) keys = new String[]{cmd};


            if (!TextUtils.isEmpty(cmd)) {
                for (PostModel post : posts) {
                    String title = post.getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                    try {
                        // A title strictly longer than the whole phrase that contains it is an
                        // exact match; any other title is scored word by word.
                        if (title.length() > cmd.length() && title.toLowerCase().contains(cmd.toLowerCase())) {
                            result.add(post);
                        } else
                        {
                            nonCoincidenceCounter = 0;
                            for (String key : keys) {
                                if (!(title.toLowerCase().contains(key.toLowerCase()))) {
                                    nonCoincidenceCounter += 1;
                                }
                            }

                            // Three words with one missing give 1*100/3 = 33 in int arithmetic,
                            // which is over 30 but allowed because fewer than four words miss
                            // exactly one; four words with one missing give 25 and pass, and five
                            // words with two missing give 40 and are rejected.
                            boolean isFullyMatched = (nonCoincidenceCounter == 0);
                            double unmatchedRate = nonCoincidenceCounter * 100 / keys.length;
                            boolean isRatedMatched = (unmatchedRate <= 30 || (keys.length < 4 && nonCoincidenceCounter == 1));



                            // A title containing every word counts as exact even when the whole
                            // phrase does not appear in it.
                            if (isFullyMatched) {
                                result.add(post);
                            }
                            else
                            if ((isRatedMatched) && (!mostSuitableResult.contains(post)))
                            {
                                mostSuitableResult.add(post);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else result = (ArrayList<Model>) posts.clone();

            // A repeated trimmed phrase overwrites its earlier entry, and an empty phrase is
            // stored but skipped by the selection below.
            coincidenceMap.put(cmd, result);
            isAnyResult = true;
        }

        if (isAnyResult) {
            ArrayList<Model> videos = new ArrayList<>();
            // Picks the smallest non-empty result list of a non-empty phrase, and the caption becomes
            // its phrase. When two lists tie, HashMap iteration order decides which one wins.
            int maxCoincidence = Integer.MAX_VALUE;
            String caption = LocaleUtils.getInstance().getString(R.string.voice_command_recognition_result);

            if (coincidenceMap.size() > 0) {
                for (Map.Entry<String, ArrayList<Model>> entry : coincidenceMap.entrySet()) {
                    if (entry != null && !TextUtils.isEmpty(entry.getKey()) && entry.getValue().size() != 0 && maxCoincidence > entry.getValue().size()) {
                        videos = entry.getValue();
                        maxCoincidence = videos.size();
                        caption = entry.getKey();
                    }
                }
            }

            // Earlier recognized posts are cleared before any new ones are stored.
            SpeechToTextUtil.getInstance().clearRecognitionResults();

            // Several exact matches become a result list captioned with their phrase, and exactly
            // one is opened at once. With no exact match, the pooled near matches are offered;
            // with nothing at all, a toast reports the failure.
            if (videos.size() > 1) {
                SpeechToTextUtil.getInstance().setRecognizedPosts(videos);
                if (listener != null) {
                    listener.setPodcastsResult(caption);
                }
            } else if (videos.size() > 0) {
                listener.onItemClick(videos.get(0), null,0);
                return;
            } else if (mostSuitableResult.size() > 0) {
                SpeechToTextUtil.getInstance().setRecognizedPosts(mostSuitableResult);
                if (listener != null)
                    listener.setPodcastsResult(LocaleUtils.getInstance().getString(R.string.voice_command_most_suitable_result));
            } else {
                listener.showToast(LocaleUtils.getInstance().getString(R.string.voice_command_bad_request));
            }
        }
    }

    @Override
    public void onUpdated(PostsModel model) {
        setVideos(model);
        notifyDataSetChanged();
    }

    void setVideos(PostsModel videos) {
        // A null model is ignored, and the current rows stay as they are.
        if (videos != null) {
            this._videos = videos;
            // Cloned, so search filtering replaces only the adapter's list and never the model's.
            _sortedVideos = (ArrayList<PostModel>) videos.getPosts().clone();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull VideosHolder holder, int position) {
        holder.onBindView(_sortedVideos.get(position));
    }

    @NonNull
    @Override
    public VideosHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each holder gets its own freshly built cell view.
        return new VideosHolder(getView(),listener);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView() {
        return new VideoCellView(_context);
    }


    public interface OnPostClickListener {

        void postClicked(PostModel post, View view);

        void setPodcastsResult(String caption);

        void showToast(String message);



    }
}
