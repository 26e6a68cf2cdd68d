// Stand-in for the YouTube Android Player API (never published to a package registry): the
// player interface with the members the app calls.
package com.google.android.youtube.player;

/** A player of YouTube videos and playlists. */
public interface YouTubePlayer {

    enum PlayerStyle { DEFAULT, MINIMAL, CHROMELESS }

    enum ErrorReason { NOT_PLAYABLE, NETWORK_ERROR, UNKNOWN }

    /** What made the player (the fragment). */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    void setPlayerStyle(PlayerStyle style);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void loadVideo(String videoId);

    void loadPlaylist(String playlistId);

    void play();

    void pause();

    void seekToMillis(int milliseconds);

    int getCurrentTimeMillis();

    int getDurationMillis();

    boolean isPlaying();

    void release();
}
