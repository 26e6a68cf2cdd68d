/*
 * Lets the user pick several weekdays from a multiple-choice list and hands the picks back as
 * 1-based day numbers. onAttach keeps the context and, when the host is AlarmSettingsActivity,
 * uses it as the listener; onCreate builds the localized day names; onCreateDialog then needs both
 * to build the list. The adapter reports taps through setChecked, which mirrors them into the
 * list's checked state that the positive button later reads.
 */
package com.sollavo.v2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.AlarmSettingsActivity;
import com.sollavo.v2.adapter.RepeatDaysAdapter;
import com.bralevio.v2.rc.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

public class RepeatDialog extends DialogFragment implements RepeatDaysAdapter.onSelectDayListener, View.OnClickListener {

    OnRepeatDaysListener listener;
    private Context context;
    //===========PARAMETERS===========================
    Button positiveButton,negativeButton;
    ListView holder;
    String[] days;
    TextView dialogTitle;

    private void getLocalisation(){
        dialogTitle.setText(LocaleUtils.getInstance().getString(dialogTitle.getText()));
        positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
        negativeButton.setText(LocaleUtils.getInstance().getString(negativeButton.getText()));
    }

    private void initControls(View dialogView) {
        positiveButton = (Button) dialogView.findViewById(R.id.repeat_dialog_positive);
        positiveButton.setOnClickListener(this);

        negativeButton = (Button) dialogView.findViewById(R.id.repeat_dialog_negative);
        negativeButton.setOnClickListener(this);

        holder = (ListView)dialogView.findViewById(R.id.days_repeat_holder);
        // Multiple choice mode makes the list track checked positions so getCheckedItemPositions
        // has data to return.
        holder.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        dialogTitle = (TextView)dialogView.findViewById(R.id.repeat_dialog_title);
        getLocalisation();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof AlarmSettingsActivity){
            listener = (AlarmSettingsActivity)context;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.repeat_dialog_positive:
                SparseBooleanArray checked = holder.getCheckedItemPositions();
                // The sparse array can also hold unchecked positions, so its size is only a
                // capacity hint.
                ArrayList<Integer> selectedItems = new ArrayList<Integer>(checked.size());
                for (int i = 0; i < checked.size(); i++) {
                    int key = checked.keyAt(i);
                    boolean value = checked.get(key);
                    if (value) {
                        // Positions start at Sunday, so adding one yields the Calendar day
                        // constant: position 0 gives 1 for Sunday, position 2 gives 3 for Tuesday.
                        selectedItems.add(key+1);
                    }
                }
                listener.onGetDays(selectedItems);
                break;
            case R.id.repeat_dialog_negative:
                // Cancel only closes the dialog; the listener is not called.
                break;
            default:
                break;
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DateFormatSymbols symbols = new DateFormatSymbols(LocaleUtils.getInstance().getLocale());
        String [] dayOfWeekNames = symbols.getWeekdays();
        days = new String[7];
        // getWeekdays is indexed by Calendar constants starting at 1, so copying from index 1
        // gives seven names from Sunday to Saturday.
        System.arraycopy(dayOfWeekNames, 1, days, 0, 7);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context,R.style.SimpleDialogTheme);

        View dialogView = View.inflate(context, R.layout.repeat_dialog, null);
        initControls(dialogView);

        RepeatDaysAdapter adapter = new RepeatDaysAdapter(context,R.layout.simple_list_item_multiple_choice,days);
        adapter.setSelectListener(this);
        holder.setAdapter(adapter);

        dialogBuilder.setView(dialogView);
        return dialogBuilder.create();
    }

    @Override
    public void setChecked(int position, boolean checked){
        // Keeps the list's checked state in step with the adapter, since the positive button reads
        // selections from the list.
        holder.setItemChecked(position, checked);
    }

    public interface OnRepeatDaysListener{
        public void onGetDays(ArrayList<Integer> list);
    }

    /**
     * Whichever of this setter and onAttach runs last decides the listener.
     */
    public void setDaysListener(OnRepeatDaysListener repeatDaysListener){
        listener = repeatDaysListener;
    }

}
