/*
 * Binds a ShowReminderModel into the row's ShowReminderCellView and, on tap, passes the bound
 * reminder, the tapped view and the adapter position to the list listener.
 */
package com.sollavo.v2.viewholder;

import android.view.View;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.view.ShowReminderCellView;

/**
 * A ShowReminderCellView row of the reminders page; a tap reports the reminder.
 */
public class ReminderViewHolder extends GenericViewHolder<Model> {

    private final GenericListAdapter.GenericListListener listener;
    private ShowReminderModel reminder;

    public ReminderViewHolder(View itemView, GenericListAdapter.GenericListListener listener) {
        super(itemView);
        this.listener = listener;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the first bind or without a listener are ignored.
                if (ReminderViewHolder.this.listener != null && reminder != null) {
                    ReminderViewHolder.this.listener.onItemClick(reminder, v, getAdapterPosition());
                }
            }
        });
    }

    @Override
    public void onBindView(Model item, boolean isFeatured) {
        // The item must be a ShowReminderModel and the row a ShowReminderCellView, or the casts
        // throw.
        reminder = (ShowReminderModel) item;
        ((ShowReminderCellView) itemView).configure(reminder);
    }
}
