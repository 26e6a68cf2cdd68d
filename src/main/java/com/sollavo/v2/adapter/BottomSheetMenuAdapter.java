/*
 * Shows a list of Android MenuItem objects as rows in a bottom sheet and reports which row was
 * tapped. onCreateViewHolder inflates a row and gives its holder the listener, and the holder
 * installs one click handler for the life of the view. onBindViewHolder fills the title, icon and
 * check mark and stores the MenuItem as the row's tag. The click handler reads that tag, so it
 * always reports the item most recently bound to that recycled view.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class BottomSheetMenuAdapter extends RecyclerView.Adapter<BottomSheetMenuAdapter.MenuItemViewHolder> {

    private final BottomMenuListener clickListener;
    private final LayoutInflater itemInflater;
    private final ArrayList<MenuItem> menuList;

    public interface BottomMenuListener {
        void BottomOptionItemSelected(MenuItem optionItem);
    }

    public BottomSheetMenuAdapter(Context context, ArrayList<MenuItem> items, BottomMenuListener listener) {
        clickListener = listener;
        // Rows come from the adapter's own list, so later changes to the caller's list don't alter
        // the shown rows; a null items argument fails at addAll.
        menuList = new ArrayList<>();
        menuList.addAll(items);
        itemInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuItemViewHolder holder, int position) {
        MenuItem item = menuList.get(position);
        holder.onBindView(item);
    }

    @NonNull
    @Override
    public MenuItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = itemInflater.inflate(R.layout.bottom_menu_item_layout, parent, false);
        return new MenuItemViewHolder(clickListener, view);
    }

    @Override
    public int getItemCount() {
        return menuList.size();
    }

    static class MenuItemViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageView icon;
        ImageView checkIcon;

        MenuItemViewHolder(BottomMenuListener listener, @NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.menuItemTitle);
            icon = itemView.findViewById(R.id.menuItemIcon);
            checkIcon = itemView.findViewById(R.id.menuItemCheck);
            // Set once per view rather than in onBindView; the item is read from the tag at click
            // time, so a recycled view reports its current item, not the one it was created for.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.BottomOptionItemSelected((MenuItem) v.getTag());
                }
            });
        }

        void onBindView(MenuItem item) {
            // The title goes through LocaleUtils instead of being set directly from
            // item.getTitle().
            title.setText(LocaleUtils.getInstance().getString(item.getTitle()));
            icon.setImageDrawable(item.getIcon());
            // GONE rather than INVISIBLE, so unchecked rows leave no gap where the check mark
            // would be.
            checkIcon.setVisibility(item.isChecked() ? View.VISIBLE : View.GONE);
            // Must run on every bind because the click handler installed in the constructor reads
            // this tag.
            itemView.setTag(item);
        }
    }
}
