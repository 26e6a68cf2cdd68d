/*
 * Manages the on-disk files of one voice recording and supplies the localized captions, icons and
 * format strings that a recording screen shows. The files handled here share one base path, a
 * timestamped name in an app-private folder, and differ only by suffix: ".wav", ".pcm",
 * "_temp.pcm", ".mp3", plus a transient ".temp" used while trimming. Trimming runs through
 * applyFileChanges. It asks the listener for start and stop positions, writes the kept bytes to
 * ".temp", copies them into both PCM files and then calls the listener's cut. The caption and icon
 * getters are stateless lookups keyed by presenter or button states.
 */
package com.sollavo.v2.models.mvp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.presenters.RecordVoicePresenter;
import com.sollavo.v2.view.visualizer.RecordButton;
import com.bralevio.v2.rc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordVoiceModel {
    private static final String TAG = "RecordVoiceModel";
    /**
     * START and STOP are passed as the type argument of askToCalculatePosition to request the
     * start or the end of the range to keep.
     */
    public static final int START = 0;
    public static final int STOP = 1;

    private Context context;
    /**
     * Base path without extension; every file name here appends a suffix to it.
     */
    private String outputFile;
    private VoiceModelListener listener;

    public RecordVoiceModel(Context context, VoiceModelListener listener) {
        this.context = context;
        this.listener = listener;
        // The path is fixed at construction, so each instance addresses one recording, and a new
        // instance gets a new millisecond-based name.
        outputFile = generatePath();
    }

    /**
     * Reads the whole ".temp" file into a buffer sized from its channel size and writes those
     * bytes to both "_temp.pcm" and ".pcm", so after a trim both PCM names hold the trimmed data;
     * it must run after ".temp" has been written and closed.
     */
    private void copyTempFiles() throws IOException {
        FileInputStream fis = new FileInputStream(new File(getOutputFilePath() + ".temp"));

        File temp = new File(getOutputFilePath() + "_temp.pcm");
        if (temp.exists()) {
            temp.delete();
        }

        FileOutputStream fot = new FileOutputStream(new File(getOutputFilePath() + "_temp.pcm"));
        FileOutputStream fo = new FileOutputStream(new File(getOutputFilePath() + ".pcm"));
        byte[] buf = new byte[(int) fis.getChannel().size()];
        int read = fis.read(buf);
        fot.write(buf, 0, read);
        fo.write(buf, 0, read);

        fot.flush();
        fo.flush();
        fot.close();
        fis.close();
        fo.close();
    }

    /**
     * Deletes each known output suffix except the transient ".temp"; results are only logged, so a
     * missing file is not treated as an error.
     */
    public void removeAllRecordedFiles() {
        boolean deleted;
        deleted = new File(getOutputFilePath() + ".wav").delete();
        Log.d(TAG, ": deleting .wav result = " + deleted);
        deleted = new File(getOutputFilePath() + ".pcm").delete();
        Log.d(TAG, ": deleting .pcm result = " + deleted);
        deleted = new File(getOutputFilePath() + "_temp.pcm").delete();
        Log.d(TAG, ": deleting _temp.pcm result = " + deleted);
        deleted = new File(getOutputFilePath() + ".mp3").delete();
        Log.d(TAG, ": deleting .mp3 result = " + deleted);
    }

    /**
     * Once "_temp.pcm" is gone, getFile and getCorrectPCMExtension fall back to ".pcm".
     */
    public void removeTempPCM() {
        new File(getOutputFilePath() + "_temp.pcm").delete();
    }

    /**
     * Builds "<filesDir>/<packageName>/<currentTimeMillis>" with no extension; for example a clock
     * of 12345 gives a name ending in "/12345". The mkdirs result is not checked.
     */
    private String generatePath() {
        String path = context.getFilesDir().getPath();
        File dir = new File(path + "/" + context.getPackageName());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + "/" + System.currentTimeMillis();
    }

    /**
     * Prefers the edited "_temp.pcm" over the raw ".pcm", and returns the ".pcm" File even when it
     * does not exist, so a caller opening it can get FileNotFoundException.
     */
    public File getFile() {
        File file = new File(getOutputFilePath() + "_temp.pcm");
        if (!file.exists()) {
            file = new File(getOutputFilePath() + ".pcm");
        }
        return file;
    }

    /**
     * Checks ".wav", ".pcm", "_temp.pcm" and ".mp3" in that order and stops at the first one
     * found; ".temp" is not considered.
     */
    public boolean checkForAnyRecordExists() {
        boolean exists = new File(getOutputFilePath() + ".wav").exists();
        if (!exists) {
            exists = new File(getOutputFilePath() + ".pcm").exists();
        }
        if (!exists) {
            exists = new File(getOutputFilePath() + "_temp.pcm").exists();
        }
        if (!exists) {
            exists = new File(getOutputFilePath() + ".mp3").exists();
        }
        return exists;
    }

    // Copies the selected range of the current PCM recording into a temp file,
    // then replaces the recording files with the trimmed data.
    public void applyFileChanges() {
        try {
            // Reads the edited PCM if it exists, else the raw one, so a second trim works on the
            // result of the first.
            FileInputStream fis = new FileInputStream(getFile());
            File temp = new File(getOutputFilePath() + ".temp");
            FileOutputStream fo = new FileOutputStream(temp);

            // Size in bytes, cast to int, handed to the listener so it can map its positions onto
            // the file.
            int available = (int) fis.getChannel().size();
            // The listener's position is doubled to get a byte offset into the file.
            int startSize = listener.askToCalculatePosition(available, START);
            startSize = startSize * 2;
            if (startSize % 2 == 1) {
                startSize++;
            }
            // An end of 0 or less means no end limit, and the loop copies to the end of the file.
            int endSize = listener.askToCalculatePosition(available, STOP);
            endSize = endSize * 2;
            if (endSize % 2 == 1) {
                endSize--;
            }
            // The file is read in 5120-byte chunks.
            int step = 5 * 1024;
            byte[] b = new byte[step];
            boolean startFound = false;
            boolean skipFound = false;
            int pos = 0;
            // pos is the byte count after this chunk. For
            // example, with a step of 5120 and a start of 6000, the second chunk (pos 10240) gives
            // offs 880 and writes 4240 bytes.
            int read;
            while ((read = fis.read(b)) != -1) {
                pos += read;
                int offs = 0;
                int size = read;
                // On the first chunk that reaches startSize, offs skips the bytes before the
                // start; a start of 0 copies from the first byte.
                if (pos >= startSize && !startFound) {
                    if (startSize > 0) {
                        offs = read - (pos - startSize);
                    }
                    size = read - offs;
                    startFound = true;
                }
                // Example: with a step of 5120, an endSize of 8000 and a start of 0, the second
                // chunk (pos 10240) gives size 5120 - 2240 - 0 = 2880, so writing stops exactly at
                // byte 8000. If the computed size is negative, the rest of the chunk after offs is
                // written instead.
                if (startFound && endSize > 0 && pos >= endSize) {
                    size = read - (pos - endSize) - offs;
                    if (size < 0) {
                        size = read - offs;
                    }
                    skipFound = true;
                }
                if (startFound) {
                    fo.write(b, offs, size);
                }
                // The loop stops once the end chunk has been written, which drops the remaining
                // bytes.
                if (skipFound) {
                    break;
                }
            }
            fis.close();
            fo.flush();
            fo.close();
            // The order matters: ".temp" is closed before it is copied, and cut runs only after
            // both PCM files hold the trimmed data.
            copyTempFiles();
            listener.cut();
            // ".temp" is removed only on success; an IOException anywhere above leaves it and any
            // partly written files in place.
            temp.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * askToCalculatePosition receives the file size in bytes and START or STOP, and returns a
     * position that applyFileChanges doubles into a byte offset; cut is called after a successful
     * trim.
     */
    public interface VoiceModelListener {
        int askToCalculatePosition(int available, int type);

        void cut();
    }

    /**
     * The path is regenerated only if empty; since the constructor sets it, this normally returns
     * the constructor's value.
     */
    public String getOutputFilePath() {
        if (TextUtils.isEmpty(outputFile)) {
            outputFile = generatePath();
        }
        return outputFile;
    }

    /**
     * Any state other than APPLY, including null, gets the edit caption.
     */
    public String getApplyEditCaption(RecordVoicePresenter.ApplyEditState state) {
        return state == RecordVoicePresenter.ApplyEditState.APPLY
                ? LocaleUtils.getInstance().getString(R.string.action_apply_editing)
                : LocaleUtils.getInstance().getString(R.string.caption_edit);
    }

    public String cancelChangesMessage() {
        return LocaleUtils.getInstance().getString(R.string.caption_cancel_editing);
    }

    public String getDeleteMessage() {
        return LocaleUtils.getInstance().getString(R.string.message_delete_record);
    }

    public String getPostCaption() {
        return LocaleUtils.getInstance().getString(R.string.caption_tap_to_post);
    }

    public String getDeletePositive() {
        return LocaleUtils.getInstance().getString(R.string.dialog_positive_button);
    }

    public String getDeleteNegative() {
        return LocaleUtils.getInstance().getString(R.string.dialog_negative_button);
    }

    /**
     * Returns the suffix of the file getFile would pick, so callers can rebuild the same path.
     */
    public String getCorrectPCMExtension() {
        File temp = new File(getOutputFilePath() + "_temp.pcm");
        return temp.exists() ? "_temp.pcm" : ".pcm";
    }

    /**
     * Only INITIAL sets all four captions; the other states leave the play/revert and edit/apply
     * captions null. A null state throws NullPointerException from the switch.
     */
    public Captions getStateCaptions(RecordButton.RecordState state) {
        Captions captions = new Captions();
        switch (state) {
            case INITIAL:
                captions.setRecordButtonString(LocaleUtils.getInstance().getString(R.string.caption_tap_to_start));
                captions.setHeaderCaption(LocaleUtils.getInstance().getString(R.string.caption_record_time));
                captions.setPlayRevertCaption(LocaleUtils.getInstance().getString(R.string.caption_play));
                captions.setEditApplyCaption(LocaleUtils.getInstance().getString(R.string.caption_edit));
                break;
            case RECORD_PAUSED:
                captions.setRecordButtonString(LocaleUtils.getInstance().getString(R.string.caption_tap_to_resume));
                captions.setHeaderCaption(LocaleUtils.getInstance().getString(R.string.caption_recorded));
                break;
            case RECORDING:
                captions.setRecordButtonString(LocaleUtils.getInstance().getString(R.string.caption_tap_to_pause));
                captions.setHeaderCaption(LocaleUtils.getInstance().getString(R.string.caption_recording));
                break;
            case PLAYING_EDIT:
                captions.setRecordButtonString(LocaleUtils.getInstance().getString(R.string.caption_tap_to_pause_playback));
                captions.setHeaderCaption(LocaleUtils.getInstance().getString(R.string.caption_editing));
                break;
            case PAUSED_EDIT:
                captions.setRecordButtonString(LocaleUtils.getInstance().getString(R.string.caption_tap_to_play));
                captions.setHeaderCaption(LocaleUtils.getInstance().getString(R.string.caption_editing));
                break;
        }
        return captions;
    }

    /**
     * As a non-static inner class, each instance keeps a reference to its model; it holds four
     * caption strings, and any caption not set stays null.
     */
    public class Captions {
        private String recordButtonString;
        private String headerCaption;
        private String playRevertCaption;
        private String editApplyCaption;

        public Captions() {
        }

        public void setRecordButtonString(String recordButtonString) {
            this.recordButtonString = recordButtonString;
        }

        public void setHeaderCaption(String headerCaption) {
            this.headerCaption = headerCaption;
        }

        public void setPlayRevertCaption(String playRevertCaption) {
            this.playRevertCaption = playRevertCaption;
        }

        public void setEditApplyCaption(String editApplyCaption) {
            this.editApplyCaption = editApplyCaption;
        }

        public String getRecordButtonString() {
            return recordButtonString;
        }

        public String getHeaderCaption() {
            return headerCaption;
        }

        public String getPlayRevertCaption() {
            return playRevertCaption;
        }

        public String getEditApplyCaption() {
            return editApplyCaption;
        }

    }

    /**
     * The default branch shares PAUSE, so any state other than PLAY and REVERT gets the play icon;
     * PLAY shows the pause icon.
     */
    public int getPlayRevertSource(RecordVoicePresenter.PlayRevertState state) {
        switch (state) {
            case PLAY:
                return R.drawable.ic_pause_tool;
            case PAUSE:
            default:
                return R.drawable.ic_play_tool;
            case REVERT:
                return R.drawable.ic_cancel_editting;
        }
    }

    public int getApplyEditSource(RecordVoicePresenter.ApplyEditState state) {
        return state == RecordVoicePresenter.ApplyEditState.APPLY
                ? R.drawable.ic_apply_editing
                : R.drawable.ic_edit_tool;
    }

    /**
     * Here the default branch shares PLAY, so an unlisted state gets the pause caption, the
     * opposite fallback from getPlayRevertSource.
     */
    public String getPlayRevertCaption(RecordVoicePresenter.PlayRevertState state) {
        switch (state) {
            case PLAY:
            default:
                return LocaleUtils.getInstance().getString(R.string.caption_pause);
            case PAUSE:
                return LocaleUtils.getInstance().getString(R.string.caption_play);
            case REVERT:
                return LocaleUtils.getInstance().getString(R.string.action_cancel_editing);
        }
    }


    /**
     * The minutes field is hard-coded as "00", so only seconds vary.
     */
    public String getRecordTimeFormat() {
        return "00:ss";
    }

    /**
     * Example: formatting with 7 and 30 gives "00:7 / 00:30", since %d adds no zero padding.
     */
    public String getTimeFormat() {
        return "00:%1$d / 00:%2$d";
    }

    public String getSendDialogTitle() {
        return LocaleUtils.getInstance().getString(R.string.name_file_to_post);
    }

    public String getTypeYourMessageCation() {
        return LocaleUtils.getInstance().getString(R.string.type_your_message_here);
    }

    public String getSendPositive() {
        return LocaleUtils.getInstance().getString(R.string.send_dialog_positive_title);
    }

    public String getSendNegative() {
        return LocaleUtils.getInstance().getString(R.string.button_cancel_alarm_title);
    }

    public String getPositiveTitle() {
        return LocaleUtils.getInstance().getString(R.string.rationale_dialog_positive_button);
    }

    public String getRationaleTitle() {
        return LocaleUtils.getInstance().getString(R.string.not_all_permissions_granted_title);
    }

    public String getRationaleMessage() {
        return LocaleUtils.getInstance().getString(R.string.not_all_permissions_granted_message);
    }

    /**
     * Example: formatting with 3 and 10 gives "3 / 10".
     */
    public String getSendFormat() {
        return "%1$d / %2$d";
    }

    public String getUploadSuccessMessage() {
        return LocaleUtils.getInstance().getString(R.string.uploader_success_response);
    }

    public String getUploadFailedMessage() {
        return LocaleUtils.getInstance().getString(R.string.uploader_failure_response);
    }

}
