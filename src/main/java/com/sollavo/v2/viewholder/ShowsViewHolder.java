/*
 * Binds a ShowModel into the row's ShowCellView and, on tap, passes the bound show, the tapped
 * view and the adapter position to the list listener.
 */
package com.sollavo.v2.viewholder;

import android.view.View;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.view.ShowCellView;

/**
 * A ShowCellView row (favourite shows); a tap reports the show.
 */
public class ShowsViewHolder extends GenericViewHolder<Model> {

    private final GenericListAdapter.GenericListListener listener;
    private ShowModel show;

    public ShowsViewHolder(View itemView, GenericListAdapter.GenericListListener listener) {
        super(itemView);
        this.listener = listener;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the first bind or without a listener are ignored.
                if (ShowsViewHolder.this.listener != null && show != null) {
                    ShowsViewHolder.this.listener.onItemClick(show, v, getAdapterPosition());
                }
            }
        });
    }

    @Override
    public void onBindView(Model item, boolean isFeatured) {
        // The item must be a ShowModel and the row a ShowCellView, or the casts throw.
        show = (ShowModel) item;
        ((ShowCellView) itemView).configure(show);
    }
}
