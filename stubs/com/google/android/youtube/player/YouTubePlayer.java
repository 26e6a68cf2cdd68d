/*
 * Stand-in for the YouTube Android Player API (never published to a registry): the player's
 * interface, as far as the app's classes built so far use it. The player itself comes with the
 * video screen.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    int getCurrentTimeMillis();

    int getDurationMillis();

    void seekToMillis(int milliseconds);
}
