/*
 * Shows a station's name and logo in a horizontal strip cell and reports taps to the listener with
 * the bound model and the adapter position. The constructor registers the tap handler once. That
 * handler reads the model field at tap time, so each rebind changes what a later tap reports. A
 * tap before the first bind, or with no listener, does nothing.
 */
package com.sollavo.v2.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.bralevio.v2.rc.R;

/**
 * One station of a browse row's horizontal strip: logo and name; a tap reports the station.
 */
public class StationHolder extends RecyclerView.ViewHolder {

    private final GenericListAdapter.GenericListListener listener;
    private final SimpleDraweeView logo;
    private final TextView name;
    /**
     * Null until onBindView runs, and replaced on every bind, including by models that are not
     * stations.
     */
    private Model model;

    public StationHolder(View itemView, GenericListAdapter.GenericListListener listener) {
        super(itemView);
        this.listener = listener;
        logo = itemView.findViewById(R.id.station_scroll_image);
        name = itemView.findViewById(R.id.station_scroll_name);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks are needed: a recycled cell may be tapped before any bind, and a
                // null listener simply drops the tap.
                if (StationHolder.this.listener != null && model != null) {
                    StationHolder.this.listener.onItemClick(model, v, getAdapterPosition());
                }
            }
        });
    }

    public void onBindView(Model model) {
        this.model = model;
        // A model of another type still becomes the reported model, but the views are left
        // untouched, so a recycled cell keeps the previous station's name and logo.
        if (model instanceof ListStationModel) {
            ListStationModel station = (ListStationModel) model;
            name.setText(station.getName());
            logo.setImageURI(station.getStationLogo());
        }
    }
}
