/*
 * Plays the video stream URL that startTVActivity puts in the intent, in a VideoView with the
 * system media controller. The same extras decide whether the screen may rotate and whether the
 * toolbar menu is inflated. A spinner shows until the stream is prepared, a player error shows the
 * connection error, and retry loads the URL again. The playback position is kept from onStop to
 * onStart, and the player is released in onDestroy.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

/**
 * The station's live TV: plays the stream the client features give, with the system media
 * controls; the radio was stopped by the caller.
 */
public class KissTVActivity extends TrackableActivity {
    private static final String TV_URL_KEY = "com.sollavo.activities.tv.URL";
    private static final String ALLOW_LANDSCAPE_KEY = "com.sollavo.activities.tv.ALLOW_LANDSCAPE";
    private static final String SHOW_MENU_BUTTON_KEY = "com.sollavo.activities.tv.SHOW_MENU_BUTTON";

    private VideoView videoView;
    /**
     * Milliseconds played when the screen last stopped; it is 0 on first start, so seekTo(0)
     * begins from the start.
     */
    private int position;

    /**
     * The flags are those of the other video screens: whether the picture may turn to landscape
     * and whether the toolbar shows the "more" menu.
     */
    public static void startTVActivity(Activity activity, String tvUrl, boolean allowsLandscape, boolean showMenuButton) {
        Intent intent = new Intent(activity, KissTVActivity.class);
        intent.putExtra(TV_URL_KEY, tvUrl);
        intent.putExtra(ALLOW_LANDSCAPE_KEY, allowsLandscape);
        intent.putExtra(SHOW_MENU_BUTTON_KEY, showMenuButton);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra the value is false and the screen stays in portrait; SENSOR lets the
        // device's rotation turn the picture.
        setRequestedOrientation(getIntent().getBooleanExtra(ALLOW_LANDSCAPE_KEY, false)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_tv);
        final ProgressBar loading = findViewById(R.id.tv_loading);
        videoView = findViewById(R.id.tv_video);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                loading.setVisibility(View.GONE);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                showErrorMessage(LocaleUtils.getInstance().getString(R.string.connection_error_message));
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own and does not report completion.
                return true;
            }
        });
        // Loading starts here, but playback is started only in onStart, which runs after onCreate.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(TV_URL_KEY)));
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(LocaleUtils.getInstance().getString(R.string.tv_page_title));
    }

    @Override
    protected boolean shouldInflateMenu() {
        return getIntent().getBooleanExtra(SHOW_MENU_BUTTON_KEY, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The position is restored before start so a screen coming back from the background goes
        // on where it stopped.
        videoView.seekTo(position);
        videoView.start();
    }

    @Override
    protected void onStop() {
        // The position is read before the pause and before super.onStop so it holds where the
        // video was when the screen left.
        position = videoView.getCurrentPosition();
        videoView.pause();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        videoView.stopPlayback();
        super.onDestroy();
    }

    @Override
    protected void retryMainModelRequest() {
        hideErrorContainer();
        // The URI is set again and started, which loads the stream from the start; the kept
        // position is not used here.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(TV_URL_KEY)));
        videoView.start();
    }

    @Override
    protected RecyclerView getScrollView() {
        return null;
    }
}
