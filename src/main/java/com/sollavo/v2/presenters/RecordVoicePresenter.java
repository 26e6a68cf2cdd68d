/*
 * Runs a voice-recording screen: it records audio with a 30-second cap and a ticking timer, then
 * plays back, trims, uploads or discards the take, and asks for permissions and audio focus on the
 * way. The record button's current state, passed to handleRecordButtonClick, picks the handler,
 * and playRevertState and applyEditState hold the play/revert and edit/apply buttons, whose
 * captions are pushed to the RecordVoiceListener after each change. A RecordingHelper, made once
 * permissions are granted, owns capture, the visualizer and file conversion, while
 * RecordVoiceModel supplies paths and captions. The visualizer and both edit markers must be
 * attached before editing, and their pixel positions are turned into positions in the recorded
 * file. Trimmed playback runs on its own thread, and uploads run on another.
 */
package com.sollavo.v2.presenters;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.requests.FilesUploader;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.RecordVoiceActivity;
import com.sollavo.v2.models.mvp.RecordVoiceModel;
import com.sollavo.v2.view.visualizer.EditMarkerView;
import com.sollavo.v2.view.visualizer.RecordButton;
import com.sollavo.v2.view.visualizer.RecordingHelper;
import com.sollavo.v2.view.visualizer.VisualizerView;
import com.bralevio.v2.rc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Response;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;

/**
 * Serves two roles: it listens for audio focus changes and answers RecordVoiceModel callbacks that
 * cut the file or ask for a trim position.
 */
public class RecordVoicePresenter implements AudioManager.OnAudioFocusChangeListener, RecordVoiceModel.VoiceModelListener {

    private static final String TAG = "RecordVoicePresenter";
    /**
     * Request code handed to the listener with each permission request; handlePermissionsResponse
     * ignores results that carry any other code.
     */
    private static final int PERMISSION_REQUEST_CODE = 111222;

    /**
     * EDIT while the normal record screen shows; APPLY while the cut screen is open and the edit
     * button confirms the trim.
     */
    public enum ApplyEditState {
        EDIT,
        APPLY
    }


    /**
     * PLAY while the MediaPlayer is running, PAUSE while it is stopped, REVERT while the cut
     * screen is open and the button offers to undo the trim.
     */
    public enum PlayRevertState {
        PLAY,
        PAUSE,
        REVERT
    }

    private RecordingHelper recordingHelper;
    private RecordVoiceModel voiceModel;
    private RecordVoiceListener listener;
    private Runnable ticker;
    private TextInputEditText editText;

    private PlayRevertState playRevertState;
    private ApplyEditState applyEditState;
    private VisualizerView mVisualizerView;
    private boolean showRationale = false;
    private boolean shouldStopTimer = false;
    private Handler timeTicker;
    private long startRecordTime;
    private EditMarkerView leftSideCutter;
    private EditMarkerView rightSideCutter;
    /**
     * Marker positions in pixels: the *Start values are marker x at touch-down, the *Delta values
     * are marker x minus finger x, and the *Stop values are the current bounds used to compute
     * trim positions.
     */
    private float xLeftStart, xLeftDelta, xRightStart, xRightDelta, xLeftStop, xRightStop;
    private AudioTrack audioTrack;
    private MediaPlayer mediaPlayer;
    private boolean isPlayingRecord = false;
    /**
     * Written by the UI thread and read in the loop of the trimmed-playback thread, which stops at
     * the next buffer once it turns false.
     */
    private volatile boolean isPlayingCut = false;
    private Context context;
    /**
     * When false, a prepared player only refreshes the time text instead of starting playback.
     */
    private boolean autoplay = true;
    /**
     * Set on a transient focus loss so that a later AUDIOFOCUS_GAIN resumes recording; every
     * manual start or resume clears it.
     */
    private boolean shouldResumeRecording;

    /**
     * The listener stays null unless the context implements RecordVoiceListener, and most methods
     * here call it without a null check.
     */
    public RecordVoicePresenter(Context context) {
        voiceModel = new RecordVoiceModel(context, this);
        if (context instanceof RecordVoiceListener) {
            listener = (RecordVoiceListener) context;
        }
        this.context = context;
        playRevertState = PlayRevertState.PLAY;
        applyEditState = ApplyEditState.EDIT;
        // No-argument Handler, so timer ticks run on the looper of the thread that builds the
        // presenter.
        timeTicker = new Handler();
        shouldResumeRecording = false;
        initPlayer();
    }



    /**
     * When any denied permission needs a rationale, the rationale dialog shows instead of a
     * request; if nothing is denied and no rationale is due, nothing happens.
     */
    @TargetApi(23)
    public void askForPermissions(boolean checkRational) {
        List<String> permissions = getPermissionsToAskWithRationale(checkRational);
        if ((permissions.size() > 0) && !showRationale) {
            callPermissionsRequest(listToArray(permissions));
        } else if (showRationale) {
            showRationaleDialog();
        }
    }

    /**
     * Side 0 yields the trim start and any other value the trim end, both from the current marker
     * positions.
     */
    @Override
    public int askToCalculatePosition(int size, int side) {
        return side == 0 ? calculateStartPlayPosition(size) : calculateStopPlayPosition(size);
    }

    public void attachEditSelectors(EditMarkerView leftSideCutter, EditMarkerView rightSideCutter) {
        this.leftSideCutter = leftSideCutter;
        this.rightSideCutter = rightSideCutter;
    }

    /**
     * Below API 23 this is always true; from 23 on, write, read and record-audio must all be
     * granted.
     */
    @TargetApi(23)
    public boolean checkForPermissionsGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || !writePermissionDenied() && !readPermissionDenied() && !audioRecordPermissionDenied();
    }

    /**
     * Writes the trimmed audio next to the output path with a "_temp.pcm" suffix; an IOException
     * is only logged.
     */
    @Override
    public void cut() {
        try {
            recordingHelper.getCutWavAudio(voiceModel.getOutputFilePath() + "_temp.pcm");
        } catch (IOException e) {
            Logger.logE("RecordVoicePresenter: Cannot cut record.", e);
        }
    }

    /**
     * The helper is released, recorded files are removed and views are dropped only when a helper
     * exists; the player is released in every case.
     */
    public void destroy() {
        if (recordingHelper != null) {
            Logger.logD("RecordVoicePresenteronDestroy. Release recordSampler and set it null");
            recordingHelper.release();
            voiceModel.removeAllRecordedFiles();
            detachViews();
        }
        releasePlayer();
        recordingHelper = null;
    }

    /**
     * Button captions are refreshed at the end even when EDIT is ignored because a recording is
     * playing.
     */
    public void handleEditApplyButton() {
        AnalyticsHelper.shoutoutEditDoneClick(applyEditState);
        switch (applyEditState) {
            case EDIT:
                // Entering the cut screen is refused while the full recording plays, so the player
                // is not running during trimming.
                if (!isPlayingRecord) {
                    listener.showCutScreen();
                    listener.setButtonState(RecordButton.RecordState.PAUSED_EDIT);
                    playRevertState = PlayRevertState.REVERT;
                    applyEditState = ApplyEditState.APPLY;
                }
                break;
            case APPLY:
                if (playRevertState == PlayRevertState.PLAY) {
                    stopPlay();
                }
                // After the model applies the trim, the amplitude is redrawn from the ".wav" file,
                // which also prepares the player for the trimmed audio.
                voiceModel.applyFileChanges();
                displayRecordedAmplitude(true);
                listener.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
                playRevertState = PlayRevertState.PAUSE;
                applyEditState = ApplyEditState.EDIT;
                break;
            default:
                break;
        }
        listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState),
                voiceModel.getPlayRevertCaption(playRevertState));
        listener.applyEditCallback(voiceModel.getApplyEditSource(applyEditState),
                voiceModel.getApplyEditCaption(applyEditState), applyEditState == ApplyEditState.APPLY);
    }

    /**
     * In the cut screen the home button asks to cancel the trim; otherwise playback stops and the
     * user confirms deleting the take before the page closes.
     */
    public void handleHomeButtonClick() {
        switch (applyEditState) {
            case APPLY:
                cancelChanges();
                break;
            case EDIT:
                if (playRevertState == PlayRevertState.PLAY) {
                    stopPlay();
                }
                deleteRecordedFile();
                break;
        }
    }

    public void handlePermissionsResponse(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Ends true only when every result is granted; an empty result array leaves it false.
        boolean isGranted = false;
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            isGranted = false;
                            break;
                        }
                        isGranted = true;
                    }
                }
                // Recording starts right away once all permissions are granted, without another
                // button press.
                listener.permissionsGranted(isGranted);
                if (isGranted) {
                    initVoiceListener();
                    startRecord();
                }
                break;
        }
    }

    /**
     * PLAY stops playback, PAUSE grabs audio focus and re-prepares the player with autoplay so it
     * starts when ready, and REVERT opens the cancel-changes dialog.
     */
    public void handlePlayRevertButton() {
        AnalyticsHelper.shoutoutPlayRevertClick(playRevertState);
        switch (playRevertState) {
            case PLAY:
                playRevertState = PlayRevertState.PAUSE;
                stopPlay();
                listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState),
                        voiceModel.getPlayRevertCaption(playRevertState));

                break;
            case PAUSE:
                playRevertState = PlayRevertState.PLAY;
                requestAudioFocus();
                autoplay = true;
                preparePlayerToPlay();
                break;
            case REVERT:
                cancelChanges();
                break;
            default:
                break;
        }
    }

    /**
     * The case names the state the button is in when clicked, so PAUSED_EDIT starts trimmed
     * playback and PLAYING_EDIT stops it; any exception is logged so a click never crashes the
     * screen.
     */
    public void handleRecordButtonClick(RecordButton.RecordState curState) {
        AnalyticsHelper.shoutoutRecordClick(curState);
        try {
            switch (curState) {
                case INITIAL:
                    handleInitialState();
                    break;
                case RECORDING:
                    handleRecordingState();
                    break;
                case RECORD_PAUSED:
                    handleRecordPausedState();
                    break;
                case PLAYING_EDIT:
                    handlePlayingEdit();
                    break;
                case PAUSED_EDIT:
                    handlePauseEdit();
                    break;
                default:
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Oops, something happened, when record button was pressed", e);
        }
    }

    /**
     * Call startEditRecord first, since it sets the delta and the opposite marker's bound used
     * here.
     */
    public void moveEditRecord(EditMarkerView view, float rawX) {
        if (view == leftSideCutter) {
            // The left marker is clamped between 0 and one marker width left of xRightStop, so the
            // two markers cannot overlap.
            xLeftStop = rawX + xLeftDelta;
            if (xLeftStop < 0) {
                xLeftStop = 0;
            }
            if (xLeftStop > xRightStop - rightSideCutter.getWidth()) {
                xLeftStop = xRightStop - rightSideCutter.getWidth();
            }
            view.setX(xLeftStop);
            listener.updateAmplitudeSelector(xLeftStop, 1);
            mVisualizerView.setLeftOffset((int) xLeftStop);
        } else {
            // The right marker is clamped between one left-marker width past xLeftStop and one
            // marker width before the visualizer's right edge.
            xRightStop = rawX + xRightDelta;
            if (xRightStop < xLeftStop + leftSideCutter.getWidth()) {
                xRightStop = xLeftStop + leftSideCutter.getWidth();
            }
            if (xRightStop > mVisualizerView.getRight() - rightSideCutter.getWidth()) {
                xRightStop = mVisualizerView.getRight() - rightSideCutter.getWidth();
            }
            view.setX(xRightStop);
            // After a right drag xRightStop holds the marker's right edge (x plus width) rather
            // than its x, and that edge becomes the visualizer's right offset.
            xRightStop = xRightStop + rightSideCutter.getWidth();
            listener.updateAmplitudeSelector(xRightStop, 2);
            mVisualizerView.setRightOffset((int) xRightStop);
        }

    }

    /**
     * Transient losses pause recording but keep focus so it can resume on GAIN; a permanent loss
     * pauses and gives focus up. Either loss also pauses the edit playback and the full playback.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Logger.logD("RecordVoicePresenter" + "Audio focus changed. New focus is " +
                PlaybackService.audioFocusChangeToString(focusChange));
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (listener.getButtonState() == RecordButton.RecordState.RECORDING) {
                    // Must be set before handleRecordingState, which keeps focus only while this
                    // flag is true.
                    shouldResumeRecording = true;
                    handleRecordingState();
                } else if (listener.getButtonState() == RecordButton.RecordState.PLAYING_EDIT) {
                    handlePlayingEdit();
                }
                if (playRevertState == PlayRevertState.PLAY) {
                    playRevertState = PlayRevertState.PAUSE;
                    stopPlay();
                    listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState),
                            voiceModel.getPlayRevertCaption(playRevertState));
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (listener.getButtonState() == RecordButton.RecordState.RECORDING) {
                    shouldResumeRecording = false;
                    handleRecordingState();
                } else if (listener.getButtonState() == RecordButton.RecordState.PLAYING_EDIT) {
                    handlePlayingEdit();
                }
                if (playRevertState == PlayRevertState.PLAY) {
                    playRevertState = PlayRevertState.PAUSE;
                    stopPlay();
                    listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState),
                            voiceModel.getPlayRevertCaption(playRevertState));
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resumes only a recording that a transient loss paused, not one the user paused.
                if (listener.getButtonState() == RecordButton.RecordState.RECORD_PAUSED && shouldResumeRecording) {
                    handleRecordPausedState();
                }
                break;
        }
    }

    /**
     * The typed message is read from the editText field, which the click handler clears after
     * either button, and the dialog only shows while the activity is live.
     */
    public void openMessageDialog() {
        DialogInterface.OnClickListener messageClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        // The text field's content becomes the title of the uploaded record.
                        sendRecordToServer(editText.getText().toString());
                        AnalyticsHelper.shoutoutSendItemClick();
                        break;
                }
                hideKeyboard(editText);
                editText = null;
                dialog.dismiss();
            }
        };
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.send_recording,
                null, false);
        editText = dialogLayout.findViewById(R.id.message_to_send);
        TextInputLayout dialogHit = dialogLayout.findViewById(R.id.message_to_send_layout);
        dialogHit.setHint(voiceModel.getSendDialogTitle());
        if (editText.requestFocus()) {
            showKeyboard(editText);
        }
        TextView mCharacterCounter = dialogLayout.findViewById(R.id.characters_counter);
        // The counter starts at 0 of a 50-character limit, using the model's format string.
        mCharacterCounter.setText(String.format(Locale.getDefault(), voiceModel.getSendFormat(), 0, 50));
        handleEditTextEvent(editText, mCharacterCounter);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SimpleDialogTheme)
                .setView(dialogLayout)
                .setTitle(voiceModel.getTypeYourMessageCation())
                .setPositiveButton(voiceModel.getSendPositive(), messageClickListener)
                .setNegativeButton(voiceModel.getSendNegative(), messageClickListener);
        if (listener.isLiveActivity()) {
            builder.show();
        }
    }

    /**
     * Does nothing when no helper exists; a missing output file is logged and recording does not
     * start.
     */
    public void resumeRecording() {
        if (recordingHelper != null) {
            try {
                recordingHelper.initFile(true);
                recordingHelper.startRecording();
            } catch (FileNotFoundException e) {
                Logger.logE("RecordVoicePresenter: Could not resume recording." +
                        " cannot get file to write");
            }
        }

    }

    public void setRecordHint(TextView hintHolder, RecordButton.RecordState state) {
        // The view's tag must be one of RecordVoiceActivity's HEADER_TEXT, FOOTER_TEXT,
        // PLAY_REVERT_TEXT or EDIT_APPLY_TEXT. A null tag throws on unboxing, and other numbers
        // leave the text unchanged.
        switch (((Integer) hintHolder.getTag())) {
            case RecordVoiceActivity.HEADER_TEXT:
                hintHolder.setText(voiceModel.getStateCaptions(state).getHeaderCaption());
                break;
            case RecordVoiceActivity.FOOTER_TEXT:
                hintHolder.setText(voiceModel.getStateCaptions(state).getRecordButtonString());
                break;
            case RecordVoiceActivity.PLAY_REVERT_TEXT:
                // PLAY_REVERT_TEXT and EDIT_APPLY_TEXT only set text in INITIAL and leave it alone
                // in other states.
                if (state == RecordButton.RecordState.INITIAL) {
                    hintHolder.setText(voiceModel.getStateCaptions(state).getPlayRevertCaption());
                }
                break;
            case RecordVoiceActivity.EDIT_APPLY_TEXT:
                if (state == RecordButton.RecordState.INITIAL) {
                    hintHolder.setText(voiceModel.getStateCaptions(state).getEditApplyCaption());
                }
                break;
        }
    }

    /**
     * Only a positive button is offered; pressing it asks again with checkRational false, so every
     * denied permission is then requested directly.
     */
    public void showRationaleDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context,
                R.style.SimpleDialogTheme);
        alert.setTitle(voiceModel.getRationaleTitle());
        alert.setMessage(voiceModel.getRationaleMessage());
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    askForPermissions(false);
                }
                dialog.dismiss();
            }
        };
        alert.setPositiveButton(voiceModel.getPositiveTitle(), clickListener);
        if (listener != null && listener.isLiveActivity()) {
            alert.show();
        }
    }

    /**
     * Storing marker x minus finger x keeps the marker's offset under the finger: a marker at 100
     * touched at 120 gives delta -20, so a finger at 200 puts it at 180.
     */
    public void startEditRecord(EditMarkerView view, float rawX) {
        if (view == leftSideCutter) {
            xLeftStart = view.getX();
            xLeftDelta = xLeftStart - rawX;
            // Grabbing the left marker resets xRightStop to the right marker's x, its left edge.
            xRightStop = rightSideCutter.getX();
        } else {
            xRightStart = view.getX();
            xRightDelta = xRightStart - rawX;
            xLeftStop = leftSideCutter.getX();
        }
    }

    /**
     * Pauses an active recording and redraws its waveform, gives up audio focus and halts the
     * timer; the helper and the player are torn down only when the activity is finishing.
     */
    public void stop(boolean isActivityFinishing) {
        Log.d(TAG, "RecordVoiceActivity on Stop called. Record state is " + listener.getButtonState());
        if (recordingHelper != null) {
            if (listener.getButtonState() == RecordButton.RecordState.RECORDING) {
                Log.d(TAG, "In RECORDING state. Pause recording");
                pauseRecording();
                Log.d(TAG, "Display amplitude");
                displayRecordedAmplitude(false);
                Log.d(TAG, "Display amplitude - SUCCESS");
            }
            Log.d(TAG, "Abandon audio focus");
            abandonAudioFocus();
            Log.d(TAG, "Abandon audio focus- SUCCESS");
            shouldStopTimer = true;
            // While edit playback runs the last ticker callback stays queued, though
            // shouldStopTimer already blocks further recording ticks.
            if (listener.getButtonState() != RecordButton.RecordState.PLAYING_EDIT) {
                if (ticker != null) {
                    Log.d(TAG, "Remove timer's callback");
                    timeTicker.removeCallbacks(ticker);
                }

            }
            if (isActivityFinishing) {
                Log.d(TAG, "activity is finishing. Clear all objects.");
                releasePlayer();
                recordingHelper.detachVisualizer();
            }
        }

    }


    private void abandonAudioFocus() {
        getAudioManager().abandonAudioFocus(this);
    }


    private AudioManager getAudioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns a position in two-byte units, the unit playEditedFile counts in. For example, left
     * marker 250 px on a 1000 px view and a 200000-byte file give 25%, 50000 bytes, then 25000.
     */
    private int calculateStartPlayPosition(int maxByteSize) {
        if (xLeftStop > 0) {
            return Math.round(maxByteSize * (xLeftStop * 100 / (float) mVisualizerView.getWidth()) / 100f / 2f);
        } else {
            return 0;
        }
    }

    /**
     * Returns the end in two-byte units, or 0 when the right marker was never moved, which plays
     * to the end of the file.
     */
    private int calculateStopPlayPosition(int maxByteSize) {
        if (xRightStop > 0) {
            // Width left to the right of the selection. For example, width 1000, right marker x 800
            // and cutter width 50 give 150 px, which is 15%.
            int curVisualizerWidth = mVisualizerView.getWidth() - ((int) rightSideCutter.getX() + rightSideCutter.getWidth());
            // The percentage uses integer division before the float cast, so 155 of 1000 px still
            // counts as 15%. With 15% of 200000 bytes, 30000 is cut off and (200000 - 30000) / 2 =
            // 85000 is returned.
            int seekToInterval = Math.round((float) (curVisualizerWidth * 100 / mVisualizerView.getWidth()) * maxByteSize / 100f);
            // A non-positive remainder returns 0, which playEditedFile treats as no end limit.
            return seekToInterval <= 0 ? 0 : (maxByteSize - seekToInterval) / 2;
        }
        return 0;
    }

    /**
     * Below API 23 no request is made and handlePermissionsResponse is never reached.
     */
    private void callPermissionsRequest(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            listener.callPermissionsRequest(permissions, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Confirming redraws the untrimmed recording from the PCM file and returns to EDIT; cancelling
     * only dismisses the dialog.
     */
    private void cancelChanges() {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                    case AlertDialog.BUTTON_POSITIVE:
                        displayRecordedAmplitude(false);
                        applyEditState = ApplyEditState.EDIT;
                        listener.applyEditCallback(voiceModel.getApplyEditSource(applyEditState),
                                voiceModel.getApplyEditCaption(applyEditState), applyEditState == ApplyEditState.APPLY);
                        dialog.dismiss();
                        break;
                }
            }
        };
        AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(context,
                R.style.SimpleDialogTheme)
                .setTitle(voiceModel.cancelChangesMessage())
                .setPositiveButton(voiceModel.getDeletePositive(), clickListener)
                .setNegativeButton(voiceModel.getDeleteNegative(), clickListener);
        if (listener.isLiveActivity()) {
            deleteBuilder.show();
        }
    }

    private boolean checkPermissionDenied(String requiredPermission) {
        return ContextCompat.checkSelfPermission(context, requiredPermission) != PackageManager.PERMISSION_GRANTED;
    }


    /**
     * With no recorded file the page closes at once; otherwise confirmation clears the visualizer,
     * removes the files and closes.
     */
    private void deleteRecordedFile() {
        if (voiceModel.checkForAnyRecordExists()) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (which) {
                        case AlertDialog.BUTTON_POSITIVE:
                            mVisualizerView.clear();
                            voiceModel.removeAllRecordedFiles();
                            listener.closePage();
                            break;
                    }
                }
            };
            AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(context,
                    R.style.SimpleDialogTheme)
                    .setMessage(voiceModel.getDeleteMessage())
                    .setPositiveButton(voiceModel.getDeletePositive(), clickListener)
                    .setNegativeButton(voiceModel.getDeleteNegative(), clickListener);

            if (listener.isLiveActivity()) {
                deleteBuilder.show();
            }
        } else {
            listener.closePage();
        }
    }

    /**
     * Dropping these references means the visualizer must be attached again before another
     * recording session.
     */
    private void detachViews() {
        mVisualizerView = null;
        leftSideCutter = null;
        rightSideCutter = null;
    }

    /**
     * The correct flag picks the source: true redraws from ".wav" after a trim, false from the
     * model's PCM extension.
     */
    private void displayRecordedAmplitude(boolean correct) {
        listener.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
        playRevertState = PlayRevertState.PAUSE;

        listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState),
                voiceModel.getPlayRevertCaption(playRevertState));
        if (applyEditState == ApplyEditState.APPLY) {
            // The view is told to show the amplitude only while in the cut screen.
            listener.displayRecordAmplitude();
        }
        try {
            recordingHelper.generateWaveFromRecorded(correct ? ".wav" : voiceModel.getCorrectPCMExtension());
            // The player is prepared without autoplay, so a finished take shows its duration but
            // stays silent.
            autoplay = false;
            preparePlayerToPlay();
        } catch (IOException e) {
            Log.e(TAG, "Display amplitude error: ", e);
        }
        listener.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
    }

    /**
     * Each denied permission either raises showRationale, when checkRational is true and the
     * system asks for a rationale, or goes into the request list; it never does both.
     */
    private List<String> getPermissionsToAskWithRationale(boolean checkRational) {
        // Reset on each call so a rationale from an earlier check does not linger.
        showRationale = false;
        List<String> permissionsToAsk = new ArrayList<>();
        if (writePermissionDenied()) {
            if (shouldShowWriteExternalRationale() && checkRational) {
                showRationale = true;
            } else {
                permissionsToAsk.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        if (readPermissionDenied()) {
            if (shouldShowReadExternalRationale() && checkRational) {
                showRationale = true;
            } else {
                permissionsToAsk.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (audioRecordPermissionDenied()) {
            if (shouldShowRecordAudioRationale() && checkRational) {
                showRationale = true;
            } else {
                permissionsToAsk.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        return permissionsToAsk;
    }

    /**
     * Only the counter changes; the field's own input is not limited here.
     */
    private void handleEditTextEvent(TextInputEditText editText, final TextView characterCount) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Past 50 characters the counter stays at its last value.
                if (s.length() > 50 || s.length() < 0) return;
                characterCount.setText(String.format(Locale.getDefault(),
                        voiceModel.getSendFormat(), s.length(), 50));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void handleInitialState() {
        // Any other playback the listener controls is stopped before the microphone is used.
        stopStreamPlayback();
        if (checkForPermissionsGranted()) {
            listener.permissionsGranted(true);
            initVoiceListener();
            startRecord();
            Logger.logD(TAG + ":RecordButton.handleInitialState() - start recording");
        } else {
            askForPermissions(true);
        }
    }


    /**
     * Starts playing the trimmed section on a background thread and switches the button to
     * PLAYING_EDIT.
     */
    private void handlePauseEdit() {
        // Set before the thread starts so its read loop does not exit at the first buffer.
        isPlayingCut = true;
        listener.setButtonState(RecordButton.RecordState.PLAYING_EDIT);
        Thread playThread = new Thread(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                Logger.logD(TAG + ":RecordButton.handlePlayingEdit() - play edit");
                playEditedFile();
            }
        });
        playThread.start();
    }


    /**
     * Clearing the flag makes the playback thread leave its loop after the current buffer.
     */
    private void handlePlayingEdit() {
        isPlayingCut = false;
        listener.setButtonState(RecordButton.RecordState.PAUSED_EDIT);
        Logger.logD(TAG + ":RecordButton.handlePlayingEdit() - pause edit");
    }


    /**
     * Resumes into the same session: focus is taken again, the timer restarts, and the temporary
     * PCM of any earlier cut is removed.
     */
    private void handleRecordPausedState() {
        shouldResumeRecording = false;
        resumeRecording();
        requestAudioFocus();
        shouldStopTimer = false;
        startTimer(true, 1000);
        listener.setButtonState(RecordButton.RecordState.RECORDING);
        voiceModel.removeTempPCM();
        Logger.logD(TAG + ":RecordButton.handleRecordPausedState() - resume recording");
    }


    /**
     * Pauses capture, stops the timer and redraws the waveform. If no output record exists, the
     * files are cleared and the screen returns to its initial state.
     */
    private void handleRecordingState() {
        pauseRecording();
        // Focus is kept on a transient loss so that AUDIOFOCUS_GAIN can still arrive.
        if (!shouldResumeRecording) {
            abandonAudioFocus();
        }
        shouldStopTimer = true;
        if (ticker != null) {
            timeTicker.removeCallbacks(ticker);
        }
        displayRecordedAmplitude(false);
        if (recordingHelper.outputRecordExists()) {
            listener.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
        } else {
            voiceModel.removeAllRecordedFiles();
            restartRecording();
        }
        Logger.logD(TAG + ":RecordButton.handleRecordingState() - stop recording");
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    private void initPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        }
    }


    /**
     * Runs only once per helper. The visualizer must already be attached, because it is passed to
     * the helper here.
     */
    private void initVoiceListener() {
        if (recordingHelper == null) {
            Logger.logD(TAG + " initVoiceListener. init recordingSampler");
            recordingHelper = new RecordingHelper();
            if (recordingHelper.isInitialized()) {
                // The helper samples every 100 units of its own interval.
                recordingHelper.setSamplingInterval(100);
                recordingHelper.attachVisualizer(mVisualizerView);
                recordingHelper.setPath(voiceModel.getOutputFilePath());

                try {
                    recordingHelper.initFile(false);
                } catch (FileNotFoundException e) {
                    Logger.logE(TAG + ": Could not get file to write with path = " + voiceModel.getOutputFilePath(), e);
                }
            } else {
                Log.e(TAG, "Cannot start recording. " +
                        "Audio recorder isn't initialized");
                listener.showToast(LocaleUtils.getInstance().getString(R.string.shoutout_not_available), true);
            }
        }
    }

    /**
     * Copies in list order; an empty list gives an empty array.
     */
    private String[] listToArray(List<String> permissions) {
        String[] permissionsArray = new String[permissions.size()];
        for (int i = 0; i < permissions.size(); ++i) {
            permissionsArray[i] = permissions.get(i);
        }
        return permissionsArray;
    }

    /**
     * Safe to call before any helper exists; it then does nothing.
     */
    private void pauseRecording() {
        if (recordingHelper != null) {
            recordingHelper.stopRecording();
        }

    }
    // In this method calculate start and stop position of record, comparing with the position of
    // edit markers. By given size of buffer sequentially read incoming bytes from pcm file until
    // the end of the file is reached.

    private void playEditedFile() {
        // startPlay turns true once the read position passes the trim start, and stopPlay once it
        // passes a nonzero trim end.
        boolean startPlay = false;
        boolean stopPlay = false;
        int currentSeekPosition = 0;
        FileInputStream fis = null;
        AudioTrack track = null;
        try {
            // The minimum AudioTrack buffer for the helper's mono format sets both the track
            // buffer and the read size.
            int bufferSize = AudioTrack.getMinBufferSize(recordingHelper.getSamplerate(), AudioFormat.CHANNEL_OUT_MONO,
                    recordingHelper.getAudioEncoder());
            fis = new FileInputStream(voiceModel.getFile());
            // The file size in bytes is the total that both marker positions are scaled from.
            int maxByteSize = (int) fis.getChannel().size();
            int startSeek = calculateStartPlayPosition(maxByteSize);
            // The start rounds up and the end rounds down to even values, so they never fall
            // outside the marked range.
            startSeek = startSeek % 2 == 1 ? startSeek + 1 : startSeek;
            int stopSeek = calculateStopPlayPosition(maxByteSize);
            stopSeek = stopSeek % 2 == 1 ? stopSeek - 1 : stopSeek;
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, recordingHelper.getSamplerate(),
                    AudioFormat.CHANNEL_OUT_MONO, recordingHelper.getAudioEncoder(), bufferSize,
                    AudioTrack.MODE_STREAM);
            // The local copy is the one released in finally, even if the field changes later.
            track = audioTrack;
            audioTrack.play();
            byte[] temp = new byte[bufferSize];
            int bytesRead;
            while ((bytesRead = fis.read(temp)) != -1) {
                int sizeToPlay = bufferSize;
                int startBytePosition = 0;
                // Counts in two-byte units, adding a full buffer per read even on a short last
                // read. With a 4000-byte buffer it grows by 2000 each pass.
                currentSeekPosition += bufferSize / 2;
                if (currentSeekPosition >= startSeek && !startPlay) {
                    startPlay = true;
                    // Skips the part of this buffer before the start. With startSeek 25000 and a
                    // 4000-byte buffer, the 13th read reaches 26000, so 4000 - 1000 * 2 = 2000
                    // bytes are skipped and 2000 play.
                    startBytePosition = startSeek > 0 ? (bufferSize - ((currentSeekPosition - startSeek) * 2)) : 0;
                    sizeToPlay -= startBytePosition;
                }
                if (startPlay && stopSeek > 0 && currentSeekPosition >= stopSeek) {
                    // Cuts the buffer at the end. With stopSeek 85000 the read reaching 86000
                    // plays 4000 - 1000 * 2 = 2000 bytes, less any start skip in the same buffer,
                    // then stops.
                    sizeToPlay = bufferSize - (currentSeekPosition - stopSeek) * 2 - startBytePosition;
                    stopPlay = true;
                }
                if (startPlay)
                    audioTrack.write(temp, startBytePosition, Math.min(sizeToPlay, bytesRead - startBytePosition));
                if (stopPlay || !isPlayingCut)
                    break;
            }
            // Reached after the end mark, a manual stop or end of file; the button returns to
            // PAUSED_EDIT in each case.
            isPlayingCut = false;
            listener.setButtonState(RecordButton.RecordState.PAUSED_EDIT);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (track != null) {
                track.release();
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }

    }

    /**
     * Rounds milliseconds to whole seconds. For example, 7600 ms of 25000 ms gives 8 and 25, and
     * the seconds-below-10 branch shows "00:08 / 00:25".
     */
    private void playerPositionUpdater() {
        if (mediaPlayer != null) {
            String timeFormat = voiceModel.getTimeFormat();
            int seconds = Math.round((float) (mediaPlayer.getCurrentPosition()) / 1000);
            int totalSeconds = Math.round((float) (mediaPlayer.getDuration()) / 1000);
            // Takes over the model's format in these cases to pad single digits; when both values
            // are 10 or more the model's format is used.
            if (totalSeconds < 10) {
                timeFormat = "00:0%1$d / 00:0%2$d";
            } else {
                if (seconds < 10) {
                    timeFormat = "00:0%1$d / 00:%2$d";
                }
            }
            listener.updateTimeText(String.format(Locale.getDefault(), timeFormat, seconds, totalSeconds));
        }
    }

    /**
     * The old player is released and a new one is built each time, so its listeners and data
     * source always point at the current ".wav" file.
     */
    private void preparePlayerToPlay() {
        File file = new File(voiceModel.getOutputFilePath() + ".wav");
        if (file.exists() && file.canRead()) {
            releasePlayer();
            try {
                initPlayer();
                mediaPlayer.setDataSource(voiceModel.getOutputFilePath() + ".wav");
                mediaPlayer.prepareAsync();
                // The prepared listener decides whether playback starts, based on autoplay and
                // applyEditState.
                mediaPlayer.setOnPreparedListener(onPrepearedListener);
                mediaPlayer.setOnCompletionListener(onComplationListener);
            } catch (IOException e) {
                Logger.logE(TAG + ": preparePlayerToPlay(). Could not open recorded file", e);
            }
            return;
        }
        // With no readable ".wav", the player is left as it was.
        Logger.logE("Cannot read recorded file. File is not exists");
    }


    /**
     * Listeners are detached before release so no callback reaches the presenter from a released
     * player.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnPreparedListener(null);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Audio focus uses the music stream with exclusive transient gain, and its result is not
     * checked.
     */
    private void requestAudioFocus() {
        getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
    }


    /**
     * Clears the waveform, points the helper at the model's current output path and returns the
     * view to its initial state.
     */
    private void restartRecording() {
        if (recordingHelper != null) {
            mVisualizerView.clear();
            recordingHelper.setPath(voiceModel.getOutputFilePath());
            listener.revertToInitial();
        } else {
            Logger.logE("RecordVoicePresenter restartRecording. recordingHelper is null for some reason");
        }
    }

    /**
     * Conversion and upload run on a new thread. A conversion failure reports the upload as failed
     * without contacting the server.
     */
    private void sendRecordToServer(final String title) {
        listener.setButtonState(RecordButton.RecordState.UPLOADING);
        Thread sendFileThread = new Thread(new Runnable() {
            public void run() {
                try {
                    recordingHelper.wavToMp3(voiceModel.getOutputFilePath() + ".pcm");
                } catch (IOException e) {
                    Logger.logE(TAG + ": sendEditedFileToServer. Error convert Wav to Mp3");
                    listener.showToast(voiceModel.getUploadFailedMessage(), false);
                    listener.onFailedUpload();
                    return;
                }
                // On success the user sees a message, and after a 2-second pause the files are
                // removed and a new take can start.
                FilesUploader fileUploader = new FilesUploader(FilesUploader.Type.RECORD, new FilesUploader.OnResponseListener() {
                    @Override
                    public void onSuccess(Response response) {
                        listener.showToast(voiceModel.getUploadSuccessMessage(), false);
                        listener.onSuccessUpload();
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            Logger.logE(TAG + ":sendRecordToServer().  cannot sleep thread", e);

                        }
                        voiceModel.removeAllRecordedFiles();
                        restartRecording();
                    }

                    @Override
                    public void onFailure() {
                        listener.showToast(voiceModel.getUploadFailedMessage(), false);
                        listener.onFailedUpload();
                    }

                });
                // The ".mp3" made above is the file uploaded, with the typed message as its title.
                fileUploader.sendRecord(voiceModel.getOutputFilePath() + ".mp3", title);
            }
        });
        sendFileThread.start();

    }

    private void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Used for a fresh take: the file is set up again and the elapsed count starts from 0.
     */
    private void startRecord() {
        shouldResumeRecording = false;
        requestAudioFocus();
        try {
            // A failure to prepare the file is only printed, and recording is started anyway.
            recordingHelper.initFile(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        recordingHelper.startRecording();

        shouldStopTimer = false;
        startRecordTime = 0;
        startTimer(true, 1000);
    }

    /**
     * The ticker field keeps only the latest runnable, so removeCallbacks can cancel only that
     * one.
     */
    private void startTimer(final boolean isRecording, final int period) {
        ticker = new Runnable() {
            public void run() {
                if (isRecording) {
                    // Recording stops by itself once it passes 30 seconds
                    if (startRecordTime <= 30) {
                        if (!shouldStopTimer) {
                            // Seconds count only once the helper reports recorded bytes, so
                            // silence before the first bytes does not use up the limit.
                            if (recordingHelper.recordedBytesExists) {
                                startRecordTime++;
                                listener.updateTimeText(new SimpleDateFormat(voiceModel.getRecordTimeFormat(),
                                        Locale.getDefault()).format(new Date(startRecordTime * 1000)));
                            }
                            // The ticker reposts itself each second until shouldStopTimer is set.
                            timeTicker.postDelayed(this, 1000);
                        }
                    } else {
                        // Once the count passes 30, the next tick acts as a press on a recording
                        // button and pauses the take.
                        handleRecordButtonClick(RecordButton.RecordState.RECORDING);
                    }
                } else {
                    // In playback mode the time text refreshes at the given period for as long as
                    // isPlayingRecord is true.
                    if (isPlayingRecord) {
                        playerPositionUpdater();
                        timeTicker.postDelayed(this, period);
                    }
                }
            }
        };
        timeTicker.postDelayed(ticker, period);
    }

    /**
     * Gives up focus, clears the playing flag and frees the player; preparePlayerToPlay must run
     * again before the next playback.
     */
    private void stopPlay() {
        abandonAudioFocus();
        isPlayingRecord = false;
        releasePlayer();
    }

    private void stopStreamPlayback() {
        listener.stopPlayer();
    }

    private boolean audioRecordPermissionDenied() {
        return checkPermissionDenied(RECORD_AUDIO);
    }

    private boolean readPermissionDenied() {
        return checkPermissionDenied(READ_EXTERNAL_STORAGE);
    }

    @TargetApi(23)
    private boolean shouldShowReadExternalRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(listener.getViewActivity(),
                READ_EXTERNAL_STORAGE);
    }

    @TargetApi(23)
    private boolean shouldShowRecordAudioRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(listener.getViewActivity(),
                RECORD_AUDIO);
    }

    @TargetApi(23)
    private boolean shouldShowWriteExternalRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(listener.getViewActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private boolean writePermissionDenied() {
        return checkPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void attachVisualizer(VisualizerView visualizerView) {
        this.mVisualizerView = visualizerView;
    }

    public void translateTitle(MaterialButton mSendButton) {
        mSendButton.setText(voiceModel.getPostCaption());
    }

    /**
     * In the cut screen a prepared player stays silent. Otherwise, with autoplay, it updates the
     * button, starts the position ticker and plays, and the time text refreshes in both cases.
     */
    MediaPlayer.OnPreparedListener onPrepearedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mediaPlayer) {
            if (applyEditState != ApplyEditState.APPLY) {
                if (autoplay) {
                    listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState),
                            voiceModel.getPlayRevertCaption(playRevertState));
                    isPlayingRecord = true;
                    startTimer(false, 0);
                    mediaPlayer.start();
                }
                playerPositionUpdater();
            }
        }
    };
    /**
     * At the end of playback focus is released and the play/revert button returns to its PAUSE
     * look.
     */
    MediaPlayer.OnCompletionListener onComplationListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            abandonAudioFocus();
            playRevertState = PlayRevertState.PAUSE;
            listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState),
                    voiceModel.getPlayRevertCaption(playRevertState));
            isPlayingRecord = false;
        }
    };

    /**
     * Implemented by the context given to the constructor. Callbacks may come from the UI thread,
     * the trimmed-playback thread or the upload thread.
     */
    public interface RecordVoiceListener {
        void permissionsGranted(boolean result);

        /**
         * The resource id, caption and enabled flag for the edit/apply button come from the model
         * for the current applyEditState.
         */
        void applyEditCallback(int applyEmptyRes, String applyNoiseRes, boolean isEnable);

        void showCutScreen();

        void playRevertCallback(int playEditRes, String playCaption);

        void setButtonState(RecordButton.RecordState view);

        boolean isLiveActivity();

        void closePage();

        void showToast(String message, boolean show);

        void revertToInitial();

        void updateAmplitudeSelector(float xLeftStart, int position);

        void onSuccessUpload();

        void onFailedUpload();

        void updateTimeText(String updateTimeText);

        RecordButton.RecordState getButtonState();

        void displayRecordAmplitude();

        void stopPlayer();

        @TargetApi(23)
        void callPermissionsRequest(String[] permissions, int requestCode);

        /**
         * Needed for the rationale checks in ActivityCompat.shouldShowRequestPermissionRationale.
         */
        Activity getViewActivity();


    }
}
