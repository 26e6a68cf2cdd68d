/*
 * Backs many list screens with one adapter. The page type chooses the row view and its holder, and
 * for FAVORITES pages the favorites type set through setFavoritesAdapterType decides between song
 * and show rows. onCreateViewHolder calls onCreateItemView with the same page type, so each holder
 * gets the view it expects. Binding passes each item together with a flag that is true only for
 * the last row. Removal keeps a one-step undo: removeItemAtPosition records the model and its
 * index, and undoRemove puts it back once.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.clockbyte.admobadapter.RecyclerViewAdapterBase;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.v2.view.FeedCardView;
import com.sollavo.v2.view.ShowCellView;
import com.sollavo.v2.view.ShowReminderCellView;
import com.sollavo.v2.view.SongCellView;
import com.sollavo.v2.view.VideoCellView;
import com.sollavo.v2.viewholder.FeedViewHolder;
import com.sollavo.v2.viewholder.GenericViewHolder;
import com.sollavo.v2.viewholder.ReminderViewHolder;
import com.sollavo.v2.viewholder.ShowsViewHolder;
import com.sollavo.v2.viewholder.SongsViewHolder;
import com.sollavo.v2.viewholder.VideosHolder;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class GenericListAdapter extends RecyclerViewAdapterBase {

  /**
   * Matches the leading run of characters before the first Latin letter or Hebrew letter (alef to
   * tav). For example, "12 Song" matches "12 ".
   */
  private static final String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z\u05d0-\u05ea]+";
  private static int REGULAR_TYPE = 1;
  /**
   * Checked only on SCHEDULE pages, where this view type inflates the section header instead of a
   * show cell.
   */
  private static int SECTION_TYPE = 0;
  public static int FAVORITE_TYPE_SHOW = 3;
  /**
   * Compared only with favoritesType. Any other value, including the default 0, gives show cells
   * on FAVORITES pages.
   */
  public static int FAVORITE_TYPE_SONG = 2;

  protected GenericListAdapter.GenericListListener listener;

  private Context context;
  private LayoutInflater inflater;
  private ArrayList<Model> items;
  private int resourceId;
  private PageModel.Type pageType;
  private PostsModel _videos;
  private int favoritesType;
  /**
   * Only the latest removal is remembered; a second removal replaces the first.
   */
  private int undoPosition;
  private Model undoModel;

  public GenericListAdapter(Context context, PageModel.Type pageType, GenericListAdapter.GenericListListener listener) {
    this(context, -1, null, pageType, listener);
  }

  /**
   * Requires items to be non-null. The constructors leave it null when given a null or empty list,
   * so setItems must be called first in that case.
   */
  public void clearItems() {
    items.clear();
    notifyDataSetChanged();
  }

  public GenericListAdapter(Context context, ArrayList<Model> elements, PageModel.Type pageType, GenericListAdapter.GenericListListener listener) {
    this(context, -1, elements, pageType, listener);
  }

  public GenericListAdapter(Context context, int resourceId, ArrayList<Model> elements, PageModel.Type pageType, GenericListAdapter.GenericListListener listener) {
    this.context = context;
    // Only a non-empty list is copied. A null or empty list leaves items null, and getItem and
    // getItemCount treat null as an empty list.
    if (elements != null && !elements.isEmpty())
      this.items = new ArrayList<>(elements);
    this.resourceId = resourceId;
    this.pageType = pageType;
    this.listener = listener;
    // The inflater is used only in the default branch of onCreateItemView, together with
    // resourceId. The two shorter constructors pass -1, so page types that reach that branch need
    // setItemResource first.
    this.inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

  }

  public void setPageType(PageModel.Type _page_type) {
    pageType = _page_type;
  }

  /**
   * Unlike the constructor, this keeps the caller's list itself, so later removals also change the
   * caller's list.
   */
  public void setItems(ArrayList<Model> _items) {
    items = _items;
    notifyDataSetChanged();
  }

  /**
   * Example: for [a, b, c], removeItemAtPosition(1) returns b and leaves [a, c]; undoRemove then
   * inserts b at index 1 again, giving [a, b, c].
   */
  public Model removeItemAtPosition(int position) {
    undoModel = items.remove(position);
    undoPosition = position;
    notifyDataSetChanged();
    return undoModel;
  }

  /**
   * Reinserts the remembered model at its old index. Returns null when there is no removal left to
   * undo.
   */
  public Model undoRemove() {
    // The model is read before the field is cleared, so the caller gets it back. A second call
    // finds null and returns null without changing anything.
    Model restored = undoModel;
    if (undoModel != null) {
      items.add(undoPosition, undoModel);
      undoModel = null;
      notifyDataSetChanged();
    }
    return restored;
  }

  @Override
  protected View onCreateItemView(ViewGroup parent, int viewType) {
    // PLAYLIST and ACTIVITY rows are built in code rather than inflated, so they get explicit
    // full-width, wrap-content layout params.
    switch (pageType) {
      case PODCAST:
      case PODCAST_PREMIUM:
      case VIDEOS:
      case RECENTSHOWS:
        return new VideoCellView(context);
      case PLAYLIST:
      case ACTIVITY:
        FeedCardView view = new FeedCardView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
      case FAVORITES:
        if (favoritesType == FAVORITE_TYPE_SONG)
          return new SongCellView(parent.getContext());
        else
          return new ShowCellView(parent.getContext());
      case SCHEDULE:
        if (viewType == SECTION_TYPE) {
          // The root of show_section_view must be a TextView for this cast to succeed.
          return (TextView) LayoutInflater.from(context).inflate(R.layout.show_section_view, parent, false);
        }
        return new ShowCellView(parent.getContext());
      case REMINDERS:
        return new ShowReminderCellView(context);
      default:
        return inflater.inflate(resourceId, parent, false);
    }

  }

  @Override
  @NonNull
  public GenericViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                              int viewType) {
    // These cases must stay in step with onCreateItemView. SCHEDULE and any unlisted type fall
    // through to a VideosHolder that wraps whichever view onCreateItemView built.
    switch (pageType) {
      case PODCAST:
      case PODCAST_PREMIUM:
      case VIDEOS:
      case RECENTSHOWS:
        return new VideosHolder(onCreateItemView(parent, viewType), listener);
      case ACTIVITY:
      case PLAYLIST:
        return new FeedViewHolder(onCreateItemView(parent, viewType), listener);
      case FAVORITES:
        if (favoritesType == FAVORITE_TYPE_SONG)
          return new SongsViewHolder(onCreateItemView(parent, viewType), listener);
        else
          return new ShowsViewHolder(onCreateItemView(parent, viewType), listener);
      case REMINDERS:
        return new ReminderViewHolder(onCreateItemView(parent, viewType), listener);
    }
    return new VideosHolder(onCreateItemView(parent, viewType), listener);
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void onBindView(@NonNull GenericViewHolder holder, int position) {
    // Only the last row is flagged; with 5 items, only position 4 gets true.
    boolean isFeatured = position == getItemCount() - 1;
    holder.onBindView(getItem(position), isFeatured);
  }

  @Override
  public long getItemId(int position) {
    // The id is the position itself, so ids shift whenever an item is removed or reinserted.
    return position;
  }

  @Override
  public int getItemViewType(int position) {
    return super.getItemViewType(position);
  }

  public int getFavoritesAdapterType() {
    return favoritesType;
  }

  public void setFavoritesAdapterType(int type){
    this.favoritesType = type;
  }

  public void setItemResource(int newResourceId) {
    this.resourceId = newResourceId;
  }

  @Override
  public Object getItem(int position) {
    // Returns null for a null or empty list; otherwise an out-of-range position throws from
    // ArrayList.get.
    if (items != null && !items.isEmpty()) {
      return items.get(position);
    } else {
      return null;
    }
  }

  @Override
  public int getItemCount() {
    return items != null ? items.size() : 0;
  }

  public interface GenericListListener {
    void onItemClick(Model item, int position);

    void onItemClick(Model item, View view, int position);

    void showToast(String text);

    void setPodcastsResult(String id);
  }

}
