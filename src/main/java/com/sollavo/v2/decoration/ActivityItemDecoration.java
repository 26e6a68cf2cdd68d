/*
 * Draws list dividers with a caller-supplied drawable on top of the framework divider decoration,
 * but reports no bottom offset, so no extra space is reserved below items for the divider.
 */
package com.sollavo.v2.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

public class ActivityItemDecoration extends DividerItemDecoration {

    private Drawable mDivider;
    protected int mSpacing;

	private boolean mUseViewPadding = true;

	public ActivityItemDecoration(Context context, int orientation, Drawable divider) {
        super(context, orientation);
        setDivider(divider);
    }

    /**
     * Sets the {@link Drawable} for this divider.
     *
     * @param divider Drawable for drawing the divider. Must not be null.
     */
    public void setDivider(Drawable divider) {
        mDivider = divider;
        // Caches the drawable's intrinsic height; a drawable without one reports -1.
        mSpacing = mDivider.getIntrinsicHeight();
        super.setDrawable(divider);
    }

    /**
     * Does not call super, so the divider height is never added as item spacing.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = 0;
    }

    public void setUseViewPadding(boolean usePadding){
        mUseViewPadding = usePadding;
    }

}
