/*
 * Binds a SongModel into the row's SongCellView and, on tap, passes the bound song, the tapped
 * view and the adapter position to the list listener.
 */
package com.sollavo.v2.viewholder;

import android.view.View;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.SongModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.view.SongCellView;

/**
 * A SongCellView row (favourite songs); a tap reports the song.
 */
public class SongsViewHolder extends GenericViewHolder<Model> {

    private final GenericListAdapter.GenericListListener listener;
    private SongModel song;

    public SongsViewHolder(View itemView, GenericListAdapter.GenericListListener listener) {
        super(itemView);
        this.listener = listener;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the first bind or without a listener are ignored.
                if (SongsViewHolder.this.listener != null && song != null) {
                    SongsViewHolder.this.listener.onItemClick(song, v, getAdapterPosition());
                }
            }
        });
    }

    @Override
    public void onBindView(Model item, boolean isFeatured) {
        // The item must be a SongModel and the row a SongCellView, or the casts throw.
        song = (SongModel) item;
        ((SongCellView) itemView).configure(song);
    }
}
