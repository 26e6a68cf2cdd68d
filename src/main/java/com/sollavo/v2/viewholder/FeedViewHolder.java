/*
 * Binds a news feed or playlist post into the row's FeedCardView and, on tap, hands the bound post
 * and its adapter position to the list listener.
 */
package com.sollavo.v2.viewholder;

import android.view.View;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.view.FeedCardView;

/**
 * A FeedCardView row of the news feed and the playlist; a tap reports the post.
 */
public class FeedViewHolder extends GenericViewHolder<Model> {

    private final GenericListAdapter.GenericListListener listener;
    private PostModel post;

    public FeedViewHolder(View itemView, GenericListAdapter.GenericListListener listener) {
        super(itemView);
        this.listener = listener;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the first bind, or with no listener, does nothing.
                if (FeedViewHolder.this.listener != null && post != null) {
                    FeedViewHolder.this.listener.onItemClick(post, getAdapterPosition());
                }
            }
        });
    }

    @Override
    public void onBindView(Model item, boolean isFeatured) {
        // The item must be a PostModel and the row view a FeedCardView, or the casts throw.
        post = (PostModel) item;
        ((FeedCardView) itemView).configure(post);
    }
}
