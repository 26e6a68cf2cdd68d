/*
 * Shows a single message with one confirming button as a dialog fragment. onCreateDialog inflates
 * the layout, wires and translates the button, then fills the message from the fragment arguments.
 * Whichever way the dialog closes, by the button or by cancelling, the listener registered through
 * the setter is told once.
 */
package com.sollavo.v2.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

public class MessageDialog extends DialogFragment implements View.OnClickListener{

    public static final String MESSAGE_KEY = "dialog_message";

    onFinishMessageDialogListener listener;
    //==============PARAMETERS=============================
    Button positiveButton;
    TextView dialogMessage;

    private void initControls(View dialogView) {
        dialogMessage = (TextView)dialogView.findViewById(R.id.message_dialog_message);
        positiveButton = (Button) dialogView.findViewById(R.id.message_dialog_positive);
        positiveButton.setOnClickListener(this);
        // Must run after the button is found, since it rewrites the button's inflated label.
        getLocalisation();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null)
            listener.onFinishedMessageDialog();
    }

    @Override
    public void onClick(View v) {
        if (listener != null){
            listener.onFinishedMessageDialog();
        }
        // Dismissing here does not trigger onCancel, so a button tap notifies the listener only
        // through this path.
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(),R.style.SimpleDialogTheme);

        View dialogView = View.inflate(getActivity(), R.layout.message_dialog, null);
        initControls(dialogView);

        // Without arguments the layout's default message text stays in place.
        if (getArguments()!= null){
            String message = getArguments().getString(MESSAGE_KEY);
            dialogMessage.setText(message);
        }

        dialogBuilder.setView(dialogView);
        return dialogBuilder.create();
    }

//=========================LOCALISATION===============================================================
    private void getLocalisation(){
        // The label from the layout is passed to LocaleUtils as the lookup key and replaced by its
        // result.
        positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
    }

//=========================INTERFACE==================================================================
    public interface onFinishMessageDialogListener{
        public void onFinishedMessageDialog();
    }

    public void setOnFinishMessageDialogListener(onFinishMessageDialogListener l){
        listener = l;
    }

}
