/*
 * Fills a VideoCellView row from a post or a filter model and reports taps to the listener with
 * the model last bound. As in the other holders, the tap handler is registered once and reads the
 * model field when the tap comes.
 */
package com.sollavo.v2.viewholder;

import android.view.View;

import com.sollavo.core.models.FilterListModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.view.VideoCellView;

/**
 * A VideoCellView row for a post or a filter; a tap reports the bound model.
 */
public class VideosHolder extends GenericViewHolder<Model> {

    private final GenericListAdapter.GenericListListener listener;
    private Model model;

    public VideosHolder(View itemView, GenericListAdapter.GenericListListener listener) {
        super(itemView);
        this.listener = listener;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VideosHolder.this.listener != null && model != null) {
                    VideosHolder.this.listener.onItemClick(model, v, getAdapterPosition());
                }
            }
        });
    }

    /**
     * Post-only entry point; it always binds as not featured.
     */
    public void onBindView(PostModel post) {
        onBindView(post, false);
    }

    /**
     * isFeatured is not used here. Any type other than the two handled is still stored and
     * reported on tap, but the cell is not reconfigured.
     */
    @Override
    public void onBindView(Model item, boolean isFeatured) {
        model = item;
        // Binding needs the item view to be a VideoCellView; any other view makes this cast throw.
        VideoCellView cell = (VideoCellView) itemView;
        if (item instanceof PostModel) {
            cell.configure((PostModel) item);
        } else if (item instanceof FilterListModel) {
            cell.configure((FilterListModel) item);
        }
    }
}
