/*
 * Lists at most the first ten stations in a RecyclerView. Every row is a StationHolder built from
 * browse_scroll_item, and all rows share one click listener.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.Model;
import com.sollavo.v2.viewholder.StationHolder;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class ExpandedStationAdapter extends RecyclerView.Adapter {

  private GenericListAdapter.GenericListListener clickListener;
  Context context;
  public List<Model> stationsModels;

  public ExpandedStationAdapter(Context context, List<Model> data, GenericListAdapter.GenericListListener listener) {
    // The list is copied, so later changes to the caller's list do not change what is shown or the
    // item count.
    stationsModels = new ArrayList<>(data);
    clickListener = listener;
    this.context = context;
  }

  @Override
  public int getItemCount() {

    // Caps the count at ten. For example, 7 stations give 7, 10 give 10 and 15 give 10, so
    // positions past 9 are never bound.
    if (stationsModels.size() < 11) {
      return stationsModels.size();
    } else return 10;
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.browse_scroll_item, parent, false);
    return new StationHolder(view, clickListener);
  }

  /**
   * The cast holds because onCreateViewHolder returns only StationHolder instances.
   */
  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    ((StationHolder) holder).onBindView(stationsModels.get(position));
  }
}
