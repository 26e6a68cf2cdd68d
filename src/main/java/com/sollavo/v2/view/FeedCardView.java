/*
 * Fills a card view, inflated from a layout, with a post. configure sets the title, subtitle, date
 * and image, and hides the subtitle and image views when they have no text or URL. The four views
 * are looked up once in the constructor, so the layout has to provide all four ids before
 * configure can run.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.sollavo.core.models.PostModel;
import com.sollavo.core.utils.DateHelper;
import com.bralevio.v2.rc.R;

/**
 * A card of the news feed and the playlist: the post's image at its own ratio (16:9 when it
 * gives none), title, subtitle and date.
 */
public class FeedCardView extends CardView {

    private static final float DEFAULT_RATIO = 16f / 9;

    private final RatioImageView image;
    private final TextView title;
    private final TextView subtitle;
    private final TextView date;

    public FeedCardView(Context context) {
        this(context, null);
    }

    public FeedCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_feed_card, this);
        image = findViewById(R.id.feed_card_image);
        title = findViewById(R.id.feed_card_title);
        subtitle = findViewById(R.id.feed_card_subtitle);
        date = findViewById(R.id.feed_card_date);
    }

    public void configure(PostModel post) {
        title.setText(post.getTitle());
        // A post without a subtitle shows its summary instead; when both are empty, the subtitle
        // view is hidden on the next line.
        String subtitleText = TextUtils.isEmpty(post.getSubtitle()) ? post.getSummary() : post.getSubtitle();
        subtitle.setText(subtitleText);
        subtitle.setVisibility(TextUtils.isEmpty(subtitleText) ? GONE : VISIBLE);
        date.setText(DateHelper.getPlayerTime(post.getCalendar()));
        if (TextUtils.isEmpty(post.getImageUrl())) {
            image.setVisibility(GONE);
        } else {
            image.setVisibility(VISIBLE);
            // getImageRatio takes DEFAULT_RATIO (16/9, about 1.78) as the value to use when the
            // post gives none, and its result is narrowed to float.
            image.setImageRatio((float) post.getImageRatio(DEFAULT_RATIO));
            image.setImageURI(post.getImageUrl());
        }
    }
}
