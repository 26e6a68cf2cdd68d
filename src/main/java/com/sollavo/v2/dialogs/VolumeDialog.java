/*
 * Lets the user choose an alarm volume on a seek bar spanning the music stream's volume steps.
 * onAttach keeps the context and takes AlarmSettingsActivity as listener; onCreateDialog reads the
 * stream maximum and sets the bar's range and starting position. On confirm the raw step is saved
 * to preferences and the listener gets it as a percentage.
 */
package com.sollavo.v2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.AlarmSettingsActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

public class VolumeDialog extends DialogFragment implements View.OnClickListener{

    public static final String PERCENT = "percent";
    private Context context;
    onSaveVolumeListener listener;
    //===================PARAMETRS======================================================
    Button positiveButton,negativeButton;
    int maxVolume;
    SeekBar sBar;
    TextView dialogTitle;

    private void getLocalisation(){
        positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
        negativeButton.setText(LocaleUtils.getInstance().getString(negativeButton.getText()));
        dialogTitle.setText(LocaleUtils.getInstance().getString(dialogTitle.getText()));
    }

    private void initControls(View dialogView) {
        positiveButton = (Button) dialogView.findViewById(R.id.volume_dialog_positive);
        positiveButton.setOnClickListener(this);

        negativeButton = (Button) dialogView.findViewById(R.id.volume_dialog_negative);
        negativeButton.setOnClickListener(this);

        sBar = (SeekBar)dialogView.findViewById(R.id.volumeSeekBar);

        dialogTitle = (TextView)dialogView.findViewById(R.id.volume_dialog_title);
        getLocalisation();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onCreateDialog depends on this context for the builder, layout and audio service.
        this.context = context;
        if (context instanceof AlarmSettingsActivity){
            listener = (AlarmSettingsActivity)context;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.volume_dialog_positive:
                // Stores the raw step, not the percentage.
                PreferenceSettings.getInstance().writeAlarmVolume(sBar.getProgress());
                // Reports a truncated percentage: step 10 of a maximum of 15 gives 1000 / 15 = 66.
                listener.OnGetVolume(volumeToPercent(sBar.getProgress(), maxVolume));
                break;
            case R.id.volume_dialog_negative:
                // Cancel closes without saving or notifying.
                break;
            default:
                break;
        }
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        View dialogView = View.inflate(context, R.layout.dialog_volume_control, null);
        initControls(dialogView);

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // maxVolume is set here before any click can use it as the divisor in volumeToPercent.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        sBar.setMax(maxVolume);
        if (getArguments()!= null){
            int newVolumePercent = getArguments().getInt(PERCENT);
            // The argument is used as the bar position as is; ProgressBar clamps it to the range 0
            // to maxVolume.
            sBar.setProgress(newVolumePercent);
        }

        dialogBuilder.setView(dialogView);
        return dialogBuilder.create();
    }

    private int percentToVolume(int percent, int maxVolume){
        // Scales a percentage to a step with integer math, never returning 0: 5 percent of 15
        // gives 75 / 100 = 0, which becomes 1.
        int volume = percent*maxVolume/100;
        return volume == 0 ? 1 : volume;
    }

    private int volumeToPercent(int volume, int maxVolume){
        return volume*100/maxVolume;
    }

    public interface onSaveVolumeListener{
        public void OnGetVolume(int volume);
    }

    /**
     * Whichever of this setter and onAttach runs last decides the listener.
     */
    public void setVolumeListener(onSaveVolumeListener l){
        listener = l;
    }

}
