package com.sollavo.v2.view;

import android.content.Context;

import com.sollavo.core.models.SongModel;

/**
 * A row of the favourite songs: cover, title and artist.
 */
public class SongCellView extends ShowCellView {

    public SongCellView(Context context) {
        super(context);
    }

    public void configure(SongModel song) {
        setTexts(song.getTitle(), song.getArtist());
        setImage(song.getImageUrl());
        setProgressVisibility(GONE);
    }
}
