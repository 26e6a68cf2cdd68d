package com.sollavo.core.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.v2.common.PreferenceSettings;

/**
 * Pauses playback when the audio is about to come out of the speaker (headphones unplugged),
 * unless the settings ask to keep playing.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())
                && !PreferenceSettings.getInstance().shouldPlayOnHeadsetUnplugged()
                && (PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering())) {
            Logger.logD("MusicIntentReceiver: audio becoming noisy. Pause playback");
            PlaybackServiceHelper.pause(context);
        }
    }
}
