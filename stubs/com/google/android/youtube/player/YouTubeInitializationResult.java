// Stand-in for the YouTube Android Player API: why a player could not be made.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS, INVALID_APPLICATION_SIGNATURE, SERVICE_MISSING, INTERNAL_ERROR
}
