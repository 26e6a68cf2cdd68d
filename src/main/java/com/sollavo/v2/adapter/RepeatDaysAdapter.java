package com.sollavo.v2.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import com.sollavo.v2.common.PreferenceSettings;

import java.util.ArrayList;

/**
 * The weekday rows of the alarm's repeat dialog. Row i is Calendar day i + 1; the days the alarm
 * repeats on are ticked when their rows first appear, and later binds keep what the user changed.
 */
public class RepeatDaysAdapter extends ArrayAdapter<String> {

    public interface onSelectDayListener {
        void setChecked(int position, boolean checked);
    }

    private final ArrayList<Integer> repeatDays;
    private final SparseBooleanArray shownRows = new SparseBooleanArray();
    private onSelectDayListener selectListener;

    public RepeatDaysAdapter(Context context, int resource, String[] days) {
        super(context, resource, days);
        repeatDays = PreferenceSettings.getInstance().getRepeatAlarmDays();
    }

    public void setSelectListener(onSelectDayListener selectListener) {
        this.selectListener = selectListener;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (selectListener != null && !shownRows.get(position)) {
            shownRows.put(position, true);
            selectListener.setChecked(position, repeatDays.contains(position + 1));
        }
        return view;
    }
}
