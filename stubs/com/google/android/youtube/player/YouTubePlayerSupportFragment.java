// Stand-in for the YouTube Android Player API (never published to a package registry). A player
// with no picture: initialize() hands out a player that takes the videos the app cues, plays them
// on the clock for a nominal length (no video data can be had here) and reports loading, start,
// progress, pauses, seeks and the end to the app's listeners.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Shows only a black frame and never consults the YouTube app or service, unlike the real
 * fragment. Initialization fails only for an empty developer key, reported as
 * INVALID_APPLICATION_SIGNATURE; any other key succeeds and reuses the existing player.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    /** Length given to every video: the stand-in has no video data to take it from. */
    static final int NOMINAL_DURATION_MS = 3 * 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ClockPlayer player;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout screen = new FrameLayout(inflater.getContext());
        screen.setBackgroundColor(0xFF000000);
        return screen;
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(developerKey)) {
                    listener.onInitializationFailure(YouTubePlayerSupportFragment.this,
                            YouTubeInitializationResult.INVALID_APPLICATION_SIGNATURE);
                    return;
                }
                boolean restored = player != null;
                if (player == null) {
                    player = new ClockPlayer();
                }
                listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, player, restored);
            }
        });
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    private final class ClockPlayer implements YouTubePlayer {
        private PlaybackEventListener playbackListener;
        private PlayerStateChangeListener stateListener;
        private String videoId;
        private int positionMs;
        private long playingSince = -1;
        private boolean released;
        private final Runnable end = new Runnable() {
            @Override
            public void run() {
                positionMs = NOMINAL_DURATION_MS;
                playingSince = -1;
                if (stateListener != null) {
                    stateListener.onVideoEnded();
                }
            }
        };

        /**
         * Ignored: the style changes nothing here, while the real player changes its controls.
         */
        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void loadVideo(String id) {
            checkReleased();
            stopClock();
            videoId = id;
            positionMs = 0;
            // Loading, loaded and started are all reported within this call. The real player
            // reports them later, as the video actually loads and begins.
            if (stateListener != null) {
                stateListener.onLoading();
                stateListener.onLoaded(id);
            }
            play();
            if (stateListener != null) {
                stateListener.onVideoStarted();
            }
        }

        @Override
        public void loadPlaylist(String playlistId) {
            // The playlist id is played as a single video, unlike the real player, which loads the
            // list's videos in turn.
            loadVideo(playlistId);
        }

        @Override
        public void play() {
            checkReleased();
            if (videoId == null || playingSince >= 0) {
                return;
            }
            if (positionMs >= NOMINAL_DURATION_MS) {
                positionMs = 0;
            }
            playingSince = SystemClock.uptimeMillis();
            handler.postDelayed(end, NOMINAL_DURATION_MS - positionMs);
            if (playbackListener != null) {
                playbackListener.onPlaying();
            }
        }

        @Override
        public void pause() {
            checkReleased();
            if (playingSince < 0) {
                return;
            }
            stopClock();
            if (playbackListener != null) {
                playbackListener.onPaused();
            }
        }

        @Override
        public void seekToMillis(int milliseconds) {
            checkReleased();
            boolean playing = playingSince >= 0;
            stopClock();
            positionMs = Math.max(0, Math.min(milliseconds, NOMINAL_DURATION_MS));
            if (playbackListener != null) {
                playbackListener.onSeekTo(positionMs);
            }
            if (playing) {
                play();
            }
        }

        @Override
        public int getCurrentTimeMillis() {
            checkReleased();
            if (playingSince < 0) {
                return positionMs;
            }
            return (int) Math.min(NOMINAL_DURATION_MS, positionMs + SystemClock.uptimeMillis() - playingSince);
        }

        @Override
        public int getDurationMillis() {
            checkReleased();
            return videoId == null ? 0 : NOMINAL_DURATION_MS;
        }

        @Override
        public boolean isPlaying() {
            checkReleased();
            return playingSince >= 0;
        }

        @Override
        public void release() {
            if (released) {
                return;
            }
            stopClock();
            released = true;
            if (player == this) {
                player = null;
            }
        }

        private void stopClock() {
            positionMs = getCurrentTimeMillisUnchecked();
            playingSince = -1;
            handler.removeCallbacks(end);
        }

        private int getCurrentTimeMillisUnchecked() {
            return playingSince < 0 ? positionMs
                    : (int) Math.min(NOMINAL_DURATION_MS, positionMs + SystemClock.uptimeMillis() - playingSince);
        }

        private void checkReleased() {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
        }
    }
}
