/*
 * Keeps the full player's posts and shows in a process-wide instance and builds list adapters over
 * the posts. For the live player, setupList clears the listener and posts and returns null. For
 * other types it stores the listener and type and returns a new adapter filled with a shallow copy
 * of the current posts. setPosts must come before setupList for the adapter to show any items.
 */
package com.sollavo.v2.utils;

import android.content.Context;

import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.view.MiniPlayerView;

import java.util.ArrayList;
import java.util.Objects;

public class FullPlayerUtils {

    private static FullPlayerUtils instance;
    private GenericListAdapter.GenericListListener listener;
    private ArrayList<PostModel> posts;
    private ArrayList<ShowModel> shows;

    private MiniPlayerView.PlayerType playerType;

    private GenericListAdapter adapter;

    public static FullPlayerUtils getInstance() {
        if (instance == null) instance = new FullPlayerUtils();
        return instance;
    }

    private FullPlayerUtils(){
    }

    public GenericListAdapter setupList(Context context,
            GenericListAdapter.GenericListListener listener,
                                        MiniPlayerView.PlayerType playerType) {

        // For the live player the posts are cleared as well, so getPosts returns null until
        // setPosts is called again.
        if (playerType == MiniPlayerView.PlayerType.LIVEPLAYER) {
            this.listener = null;
            posts = null;
            return null;
        } else {
            setListener(listener);
            setPlayerType(playerType);
            return getAdapter(context);
        }

    }

    /**
     * requireNonNull fails only when setupList was given a null listener, because setupList stores
     * the listener just before this call.
     */
    private GenericListAdapter getAdapter(Context context) {
        Objects.requireNonNull(this.listener,
                "Listener cannot be null. Set OnPostsClickListener first");
        // Every call creates a new adapter; it is not kept once it is returned.
        GenericListAdapter created = new GenericListAdapter(context, -1, null, PageModel.Type.VIDEOS, this.listener);
        // The field points at the new adapter only while onUpdated reads it, and is cleared
        // straight after.
        this.adapter = created;
        this.onUpdated(posts);
        this.adapter = null;
        return created;
    }

    /**
     * The posts list is cloned, giving a new list with the same PostModel objects, so later
     * changes to the stored list do not reach the adapter. When posts is null the adapter keeps
     * its initial items.
     */
    private void onUpdated(ArrayList<PostModel> posts) {
        if (posts != null) {
            this.adapter.setItems((ArrayList) posts.clone());

        }
    }

    private void setPlayerType(MiniPlayerView.PlayerType podcast) {
        this.playerType = podcast;
    }

    public ArrayList<PostModel> getPosts() {
        return posts;
    }

    public ArrayList<ShowModel> getShows() {
        return shows;
    }

    public void setListener(GenericListAdapter.GenericListListener listener) {
        this.listener = listener;
    }

    public void setPosts(ArrayList<PostModel> posts) {
        this.posts = posts;
    }

    public void setShows(ArrayList<ShowModel> shows) {
        this.shows = shows;
    }
}
