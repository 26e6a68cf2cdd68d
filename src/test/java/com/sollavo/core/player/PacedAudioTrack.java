package com.sollavo.core.player;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack counts every written frame as played at once, so ExoPlayer would run
 * through a stream as fast as it loads. This one plays at its sample rate in real time, as a
 * device does (ExoPlayer reads the time between two head positions from System.nanoTime).
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    private long playedMs;
    private long playingSince = -1;

    @Override
    @Implementation
    protected void play() {
        super.play();
        if (playingSince < 0) {
            playingSince = now();
        }
    }

    @Implementation
    protected void pause() {
        if (playingSince >= 0) {
            playedMs += now() - playingSince;
            playingSince = -1;
        }
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        playedMs = 0;
        playingSince = playingSince < 0 ? -1 : now();
    }

    private static long now() {
        return System.nanoTime() / 1_000_000;
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        long ms = playedMs + (playingSince < 0 ? 0 : now() - playingSince);
        return (int) Math.min(super.getPlaybackHeadPosition(), ms * track.getSampleRate() / 1000);
    }
}
