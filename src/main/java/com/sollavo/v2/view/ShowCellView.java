package com.sollavo.v2.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.asynctasks.VideoCellPlayedAsync;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * A list row for a show: image, name, start time, and how much of it was already listened to.
 */
public class ShowCellView extends LinearLayout implements VideoCellPlayedAsync.VideoAsyncListener {

    protected SimpleDraweeView image;
    protected TextView title;
    protected TextView subtitle;
    protected ProgressBar progress;

    public ShowCellView(Context context) {
        this(context, null);
    }

    public ShowCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_cell, this);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        image = findViewById(R.id.cell_image);
        title = findViewById(R.id.cell_title);
        subtitle = findViewById(R.id.cell_subtitle);
        progress = findViewById(R.id.cell_progress);
    }

    /**
     * The name, or the summary for a show without one; the start time as hours and minutes.
     */
    public void configure(ShowModel show) {
        setTexts(TextUtils.isEmpty(show.getName()) ? show.getSummary() : show.getName(), startTime(show));
        setImage(show.getImageUrl());
        progress.setVisibility(INVISIBLE);
    }

    /**
     * Shows the listened part of a playable show as a share of its duration, which is read from
     * the stream; a show that was never played shows none.
     */
    public void showListenedProgress(boolean playable, String streamUrl) {
        int position = playable ? PreferenceSettings.getInstance().getShowPosition(streamUrl) : 0;
        if (position > 0) {
            new VideoCellPlayedAsync(position, false, this).execute(streamUrl);
        } else {
            setProgressVisibility(INVISIBLE);
        }
    }

    protected void setTexts(CharSequence titleText, CharSequence subtitleText) {
        title.setText(titleText);
        subtitle.setText(subtitleText);
        subtitle.setVisibility(TextUtils.isEmpty(subtitleText) ? GONE : VISIBLE);
    }

    protected void setImage(String imageUrl) {
        image.setImageURI(TextUtils.isEmpty(imageUrl) ? null : imageUrl);
    }

    private static String startTime(ShowModel show) {
        try {
            Calendar start = DateHelper.calendar(show.getStartTime());
            return DateFormat.getTimeInstance(DateFormat.SHORT, LocaleUtils.getInstance().getLocale()).format(start.getTime());
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void setCalculatedProgress(int percent) {
        progress.setProgress(percent);
    }

    @Override
    public void setProgressVisibility(int visibility) {
        progress.setVisibility(visibility);
    }

    @Override
    public Context getExternalContext() {
        return getContext();
    }
}
