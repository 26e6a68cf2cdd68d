package com.sollavo.v2.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.v2.view.ShowCellView;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

/**
 * A list of sections, each a header row followed by its items as show cells. Positions run over
 * headers and items together: with sections [a, b] and [c], a header is at 0 and 3, a at 1, b at
 * 2 and c at 4. Subclasses fill the header of section i and the cell of each item.
 */
public abstract class SectionsListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int SECTION_TYPE = 0;
    private static final int ITEM_TYPE = 1;

    private final Activity activity;
    private ArrayList<ArrayList<Object>> sections = new ArrayList<>();

    public SectionsListViewAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setSections(ArrayList<ArrayList<Object>> sections) {
        this.sections = sections;
        notifyDataSetChanged();
    }

    public abstract void getItemView(Object item, ShowCellView view, int position);

    public abstract void getSectionView(int sectionIndex, TextView header);

    @Override
    public int getItemCount() {
        int count = 0;
        for (ArrayList<Object> section : sections) {
            count += section.size() + 1;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? SECTION_TYPE : ITEM_TYPE;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = viewType == SECTION_TYPE
                ? LayoutInflater.from(activity).inflate(R.layout.show_section_view, parent, false)
                : new ShowCellView(activity);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int[] place = locate(position);
        if (place[1] < 0) {
            getSectionView(place[0], (TextView) holder.itemView);
        } else {
            getItemView(sections.get(place[0]).get(place[1]), (ShowCellView) holder.itemView, position);
        }
    }

    /**
     * {section, index in the section}, the index being -1 for the section's header.
     */
    private int[] locate(int position) {
        int start = 0;
        for (int section = 0; section < sections.size(); section++) {
            int size = sections.get(section).size();
            if (position <= start + size) {
                return new int[]{section, position - start - 1};
            }
            start += size + 1;
        }
        throw new IndexOutOfBoundsException("No row at " + position + " of " + getItemCount());
    }
}
