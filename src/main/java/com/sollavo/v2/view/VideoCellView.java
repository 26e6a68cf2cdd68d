package com.sollavo.v2.view;

import android.content.Context;
import android.text.TextUtils;

import com.sollavo.core.models.FilterListModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.utils.DateHelper;

/**
 * A row of the videos, podcasts and recent shows lists: a post (title, date or subtitle, and
 * listened part of its show) or a filter of the list (show name and description).
 */
public class VideoCellView extends ShowCellView {

    public VideoCellView(Context context) {
        super(context);
    }

    public void configure(PostModel post) {
        String date = DateHelper.getPlayerTime(post.getCalendar());
        setTexts(post.getTitle(), TextUtils.isEmpty(date) ? post.getSubtitle() : date);
        setImage(post.getImageUrl());
        if (post.getShow() != null) {
            String streamUrl = post.getShow().getStreamUrl();
            showListenedProgress(!TextUtils.isEmpty(streamUrl), streamUrl);
        } else {
            setProgressVisibility(INVISIBLE);
        }
    }

    public void configure(FilterListModel filter) {
        setTexts(filter.getFilterShowName(), filter.getDescription());
        setImage(filter.getImageUrl());
        setProgressVisibility(INVISIBLE);
    }
}
