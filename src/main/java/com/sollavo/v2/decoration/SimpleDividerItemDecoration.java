/*
 * Draws a divider under each row of a vertical RecyclerView, using the app's list_divider drawable
 * when it resolves.
 */
package com.sollavo.v2.decoration;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.bralevio.v2.rc.R;

/**
 * A thin line under every row of a vertical list.
 */
public class SimpleDividerItemDecoration extends DividerItemDecoration {

    public SimpleDividerItemDecoration(Context context) {
        super(context, VERTICAL);
        Drawable divider = ContextCompat.getDrawable(context, R.drawable.list_divider);
        // If the drawable cannot be loaded, DividerItemDecoration keeps its default divider from
        // the theme.
        if (divider != null) {
            setDrawable(divider);
        }
    }
}
