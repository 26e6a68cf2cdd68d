package com.sollavo.core.player;

import android.media.AudioManager;

import androidx.media.AudioAttributesCompat;
import androidx.media.AudioFocusRequestCompat;
import androidx.media.AudioManagerCompat;

/**
 * Audio focus for the playback service, through the compat request that suits every API level:
 * built once when the service is created, with the service as the focus listener.
 */
class CompatFroyo {

    private static AudioFocusRequestCompat focusRequest;

    /**
     * Needs the service instance set: it receives the focus changes.
     */
    static void createAudioFocus() {
        focusRequest = new AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributesCompat.Builder()
                        .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                        .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                        .build())
                .setOnAudioFocusChangeListener(PlaybackService.getInstance())
                .build();
    }

    static int requestAudioFocus(AudioManager audioManager) {
        return AudioManagerCompat.requestAudioFocus(audioManager, focusRequest);
    }

    static void abandonAudioFocus(AudioManager audioManager) {
        if (focusRequest != null) {
            AudioManagerCompat.abandonAudioFocusRequest(audioManager, focusRequest);
        }
    }
}
