/*
 * Reads a video's duration by preparing a short-lived MediaPlayer on a background thread. Then, on
 * the main thread, it shows the stored playback position as a whole-number percentage of that
 * duration through the listener, or hides the progress.
 */
package com.sollavo.v2.asynctasks;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import java.io.IOException;
import java.math.BigDecimal;

public class VideoCellPlayedAsync extends AsyncTask<String, Void, Integer> {

    private int position;
    private VideoAsyncListener listener;
    private boolean isShowFinished;

    public VideoCellPlayedAsync(int position, boolean isShowFinished, VideoAsyncListener listener) {
        this.position = position;
        this.listener = listener;
        this.isShowFinished = isShowFinished;
    }

    @Override
    protected Integer doInBackground(String[] strings) {
        int duration = 0;
        MediaPlayer mediaPlayer = null;
        try {
            // prepare runs synchronously here, so the call blocks until the source is loaded. On
            // an IOException the duration stays 0.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(listener.getExternalContext(), Uri.parse(strings[0]));
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (mediaPlayer != null) {
                // Releasing in finally frees the player even when setDataSource or prepare throws.
                mediaPlayer.release();
            }
        }
        return duration;
    }

    @Override
    protected void onPostExecute(Integer duration) {
        super.onPostExecute(duration);
        // played position as a percentage of the duration
        if (duration > 0 && position > 0) {
            // Position and duration are compared in the same units. For example, 45000 against
            // 120000 gives 37.5, which rounds half-up to 38.
            int calculatedProgress = (int) roundTo((float) position * 100 / duration, 0);
            listener.setCalculatedProgress(calculatedProgress);
            listener.setProgressVisibility(View.VISIBLE);
        } else if (!isShowFinished) {
            listener.setProgressVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds a BigDecimal from the float's exact value and rounds it half-up to decimalPoint
     * places. With 0 places, 37.5 becomes 38.0.
     */
    private float roundTo(float value, int decimalPoint) {
        BigDecimal bigDecimal = new BigDecimal(value);
        bigDecimal = bigDecimal.setScale(decimalPoint, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.floatValue();
    }

    public interface VideoAsyncListener {
        void setCalculatedProgress(int percent);

        void setProgressVisibility(int visibility);

        Context getExternalContext();
    }
}
