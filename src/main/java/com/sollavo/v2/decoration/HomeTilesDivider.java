package com.sollavo.v2.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;

/**
 * Even gaps between the home tiles of a grid: the same space at both outer edges and between
 * columns, and below every tile. Rows that span the whole width (hero, headers) get none.
 */
public class HomeTilesDivider extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final int spanCount;

    public HomeTilesDivider(Context context, int spanCount) {
        this.spacing = context.getResources().getDimensionPixelSize(R.dimen.home_tile_padding);
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (!(view.getLayoutParams() instanceof GridLayoutManager.LayoutParams)) {
            return;
        }
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        if (params.getSpanSize() >= spanCount) {
            return;
        }
        int column = params.getSpanIndex();
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;
        outRect.bottom = spacing;
    }
}
