/*
 * Lets rows be swiped away in one direction: right in left-to-right locales and left in
 * right-to-left ones. While a row moves, it paints an accent-colored background with a delete icon
 * behind it. When a swipe completes, the row's adapter position goes to the listener. Dragging to
 * reorder is off, and swiping as a whole can be turned off with setSwipeEnabled.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

  private Drawable deleteIcon;
  private final ColorDrawable background;

  public interface SwipeListener {

    void onDeleteItem(int position);
  }

  private boolean isSwipeEnabled = true;
  private SwipeToDeleteCallback.SwipeListener listener;

  public SwipeToDeleteCallback(Context context, SwipeToDeleteCallback.SwipeListener _listener) {

    // Passing 0 as the drag directions turns reordering off. The swipe direction is fixed here
    // from the locale at construction time.
    super(0, LocaleUtils.getInstance().isRtlLocale() ? ItemTouchHelper.LEFT : ItemTouchHelper.RIGHT);
    listener = _listener;

    background = new ColorDrawable(context.getResources().getColor(R.color.accent));

    deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete);
  }

  @Override
  public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    View itemView = viewHolder.itemView;

    // The icon is centered vertically, and the same margin insets it from the row edge. Example: a
    // 100 px row and a 24 px icon give a margin of 38, so the icon spans top + 38 to top + 62.
    int iconMargin = (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
    int iconTop = itemView.getTop() + iconMargin;
    int iconBottom = iconTop + deleteIcon.getIntrinsicHeight();

    if (dX > 0) {
      int iconLeft = itemView.getLeft() + iconMargin;
      int iconRight = iconLeft + deleteIcon.getIntrinsicWidth();
      deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

      // The background extends 20 px beyond the swiped distance. Example: dX = 50 paints from the
      // left edge to left + 70.
      background.setBounds(itemView.getLeft(), itemView.getTop(),
          itemView.getLeft() + ((int) dX) + 20,
          itemView.getBottom());
    } else if (dX < 0) {
      int iconLeft = itemView.getRight() - iconMargin - deleteIcon.getIntrinsicWidth();
      int iconRight = itemView.getRight() - iconMargin;
      deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

      // Mirrors the right-swipe case: with dX = -50, the background starts 70 px in from the right
      // edge.
      background.setBounds(itemView.getRight() + ((int) dX) - 20,
          itemView.getTop(), itemView.getRight(), itemView.getBottom());
    } else {
      // At rest, the background has empty bounds, so none of it is painted.
      background.setBounds(0, 0, 0, 0);
    }

    background.draw(c);
    deleteIcon.draw(c);

  }

  @Override
  public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
    return false;
  }

  @Override
  public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) if the adapter changed before
    // layout; that value goes to the listener unchecked.
    listener.onDeleteItem(viewHolder.getAdapterPosition());
  }

  @Override
  public boolean isItemViewSwipeEnabled() {
    // ItemTouchHelper checks this before starting a swipe, so setSwipeEnabled(false) stops new
    // swipes.
    return isSwipeEnabled;
  }

  public void setSwipeEnabled(boolean _isSwipeEnabled) {
    isSwipeEnabled = _isSwipeEnabled;
  }
}
