/*
 * Turns each text given to the view into a spannable with link spans for web addresses, @names and
 * #tags, and sets a link movement method only when at least one link was found, so taps on plain
 * text aren't taken as link taps. When formatting is suppressed or the text is empty, the text is
 * set as is and any movement method is removed.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text with tappable links: web addresses, @mentions (the Twitter profile) and #hashtags (the
 * Twitter search), unless formatting is suppressed, as for tiles that open on any tap.
 */
public class TwitterTextView extends AppCompatTextView {

    private static final Pattern MENTION = Pattern.compile("@(\\w+)");
    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");
    private static final Linkify.TransformFilter NAME_ONLY = new Linkify.TransformFilter() {
        @Override
        public String transformUrl(Matcher match, String url) {
            return match.group(1);
        }
    };

    private boolean suppressFormatting;

    public TwitterTextView(Context context) {
        super(context);
    }

    public TwitterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isSuppressFormatting() {
        return suppressFormatting;
    }

    /**
     * Applies to the texts set from now on.
     */
    public void setSuppressFormatting(boolean suppressFormatting) {
        this.suppressFormatting = suppressFormatting;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (suppressFormatting || TextUtils.isEmpty(text)) {
            super.setText(text, type);
            // A view that held linked text keeps its link movement method until it is removed
            // here, so plain text set later doesn't handle taps as links.
            if (getMovementMethod() != null) {
                setMovementMethod(null);
            }
            return;
        }
        SpannableString linked = new SpannableString(text);
        boolean hasLinks = Linkify.addLinks(linked, Linkify.WEB_URLS);
        hasLinks |= Linkify.addLinks(linked, MENTION, "https://twitter.com/", null, NAME_ONLY);
        hasLinks |= Linkify.addLinks(linked, HASHTAG, "https://twitter.com/hashtag/", null, NAME_ONLY);
        super.setText(linked, BufferType.SPANNABLE);
        setMovementMethod(hasLinks ? LinkMovementMethod.getInstance() : null);
    }
}
