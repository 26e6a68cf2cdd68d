/*
 * Builds a sleep-timer picker as a plain helper that owns an AlertDialog rather than a fragment.
 * The constructor inflates the layout once and sets up an hours picker and a picker of fractions
 * of an hour; start() wraps that view in a new dialog and shows it, stop() closes it. The positive
 * button converts both picker values to milliseconds for onTimeSelected, while the negative button
 * and cancelling call onCancel.
 */
package com.sollavo.v2.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SleepTimerDialog implements View.OnClickListener{

    Context context;
    private int minutesDivider;
    private static final int MAX_HOURS = 6;
    private static final int NUM_MINUTES = 6;
    private NumberPicker npHours;
    private NumberPicker npMinutes;
    private Button positiveButton;
    private Button negativeButton;
    private View dialogView;
    private TextView dialogSubtitle;
    private TextView dialogTitle;
    private AlertDialog dialog;

    private OnTimeSelectedListener listener;

    public SleepTimerDialog(Context context, OnTimeSelectedListener listener) {
        // Defaults to up to six hours and six steps per hour, so each minute step is ten minutes.
        this(context, listener, MAX_HOURS, NUM_MINUTES);
    }

    public SleepTimerDialog(Context context, OnTimeSelectedListener listener, int maxHours, int minutesDivider) {
        View dialogView = View.inflate(context, R.layout.dialog_sleep_timer, null);
        this.context = context;
        this.dialogView = dialogView;
        this.minutesDivider = minutesDivider;
        this.listener = listener;

        initControls(dialogView);
        // hour picker setup
        npHours.setMinValue(0);
        npHours.setMaxValue(maxHours);
        // NumberPicker maps displayed labels by value minus minimum; with a minimum of 0 the label
        // at index i belongs to value i.
        final String[] displayedHours = new String[maxHours + 1];
        for (int i = 0; i <= maxHours; i++) {
            displayedHours[i] = String.format("%2d", i);
        }
        npHours.setDisplayedValues(displayedHours);
        npHours.setValue(0);

        // minute picker setup
        npMinutes.setMinValue(1);
        npMinutes.setMaxValue(minutesDivider);
        // Labels show the step number rather than minutes: with the default divider the values 1
        // to 6 stand for 10 to 60 minutes.
        String[] displayedMinutes = new String[minutesDivider];
        for (int i = 0; i < minutesDivider; i++) {
            displayedMinutes[i] = String.format(Locale.getDefault(), "%2d", i + 1);
        }
        npMinutes.setDisplayedValues(displayedMinutes);
        // Starts at a quarter of the steps by integer division; with the default of six that is
        // step 1, or ten minutes.
        npMinutes.setValue(minutesDivider / 4);
    }

    private void getLocalisation() {
        dialogSubtitle.setText(LocaleUtils.getInstance().getString(dialogSubtitle.getText()));
        dialogTitle.setText(LocaleUtils.getInstance().getString(dialogTitle.getText()));
        positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
        negativeButton.setText(LocaleUtils.getInstance().getString(negativeButton.getText()));
    }

    private void initControls(View dialogView) {

        npHours = (NumberPicker)dialogView.findViewById(R.id.npHours);
        npMinutes = (NumberPicker)dialogView.findViewById(R.id.npMinutes);

        positiveButton = (Button) dialogView.findViewById(R.id.time_dialog_positive);
        positiveButton.setOnClickListener(this);

        negativeButton = (Button) dialogView.findViewById(R.id.time_dialog_negative);
        negativeButton.setOnClickListener(this);

        dialogTitle = (TextView) dialogView.findViewById(R.id.repeat_dialog_title);
        dialogSubtitle = (TextView) dialogView.findViewById(R.id.repeat_dialog_subtitle);

        getLocalisation();
    }

    private long parseTime(int hours, int numOfMinutes) {
        // Each step lasts 60 / minutesDivider whole minutes. For example 1 hour and step 3 with a
        // divider of 6 gives 3600000 + 30 * 60000 = 5400000 ms; a divider that does not divide 60,
        // such as 7, truncates each step to 8 minutes.
        return TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(numOfMinutes * (60 / minutesDivider));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.time_dialog_positive:
                if (listener != null){
                    long timeInMillis = parseTime(npHours.getValue(), npMinutes.getValue());
                    listener.onTimeSelected(timeInMillis);
                }
                break;
            case R.id.time_dialog_negative:
                if (listener != null){
                    listener.onCancel();
                }
                break;
        }
        // dialog is created in start(), which must have run before any button can be clicked;
        // dismissing does not fire the cancel listener, so onCancel is not reported twice.
        dialog.dismiss();
    }


    public void setHoursValue(int value) {
        npHours.setValue(value);
    }

    /**
     * Takes a step number from 1 to minutesDivider, not a count of minutes.
     */
    public void setMinutesValue(int value) {
        npMinutes.setValue(value);
    }

    /**
     * The given text is run through LocaleUtils like the layout labels before being shown.
     */
    public void setDialogSubtitle(String dialogText) {
        dialogSubtitle.setText(LocaleUtils.getInstance().getString(dialogText));
    }

    public void setDialogSubtitle(int resID) {
        dialogSubtitle.setText(LocaleUtils.getInstance().getString(resID));
    }

    public void setDialogTitle(String dialogTitle){
        this.dialogTitle.setText(LocaleUtils.getInstance().getString(dialogTitle));
    }

    public void setDialogTitle(int resID) {
        dialogTitle.setText(LocaleUtils.getInstance().getString(resID));
    }

    public interface OnTimeSelectedListener{
        void onTimeSelected(long millis);
        void onCancel();
    }

    public void start() {
        // A view can have only one parent, so a second start() must detach it from the previous
        // dialog before setView reuses it.
        if (dialogView.getParent() instanceof ViewGroup) {
            ((ViewGroup) dialogView.getParent()).removeView(dialogView);
        }
        dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null){
                            listener.onCancel();
                        }
                    }
                })
                .create();
        // When the context is not an activity that is still running, showing may throw, so the
        // attempt is wrapped and any failure is only printed.
        if(context instanceof Activity && !((Activity)context).isFinishing()) {
            dialog.show();
        }else{
            try {
                dialog.show();
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void stop(){
        // Does nothing before start() or once the dialog is already hidden.
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

}
