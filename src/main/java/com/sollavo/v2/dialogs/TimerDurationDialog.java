package com.sollavo.v2.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

/**
 * The sleep timer's duration choices (15 to 120 minutes, or custom) as radio buttons. The
 * argument "timer_duration" holds the id of the current choice; picking one reports its id and
 * closes the dialog.
 */
public class TimerDurationDialog extends DialogFragment {

    private static final String TIMER_DURATION_KEY = "timer_duration";

    private OnGetItemListener listener;

    public void setListener(OnGetItemListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = View.inflate(getContext(), R.layout.dialog_timer_duration, null);
        TextView title = dialogView.findViewById(R.id.timer_duration_dialog_title);
        title.setText(LocaleUtils.getInstance().getString(title.getText()));

        RadioGroup choices = dialogView.findViewById(R.id.timer_duration_choices);
        if (getArguments() != null) {
            choices.check(getArguments().getInt(TIMER_DURATION_KEY));
        }
        // A click rather than a check change, so choosing the current one again (custom) works.
        View.OnClickListener onChoice = new View.OnClickListener() {
            @Override
            public void onClick(View choice) {
                if (listener != null) {
                    listener.onGetItem(choice.getId());
                }
                dismiss();
            }
        };
        for (int i = 0; i < choices.getChildCount(); i++) {
            RadioButton choice = (RadioButton) choices.getChildAt(i);
            choice.setText(LocaleUtils.getInstance().getString(choice.getText()));
            choice.setOnClickListener(onChoice);
        }

        return new AlertDialog.Builder(requireContext(), R.style.SimpleDialogTheme)
                .setView(dialogView)
                .create();
    }

    public interface OnGetItemListener {
        void onGetItem(int id);
    }
}
