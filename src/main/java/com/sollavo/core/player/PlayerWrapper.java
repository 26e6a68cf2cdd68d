package com.sollavo.core.player;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;

/**
 * Base class for a concrete player. It owns the current state and reports changes to a single
 * listener.
 */
public abstract class PlayerWrapper {
    protected final Context _context;
    ShowModel latestShow;
    String _streamUrl;
    boolean internetGone = false;
    private StateListener _stateListener;
    private AudioManager _audioManager;
    /**
     * The state of the player
     */
    State _currentState = State.IDLE;

    /**
     * Constructor to create the player
     */
    public PlayerWrapper(Context ctx) {
        _context = ctx;
    }

    /**
     * Lazily fetched from _context, which must be non-null on first use.
     */
    protected AudioManager getAudioManager() {
        if (null == _audioManager) {
            _audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        }
        return _audioManager;
    }

    /**
     * This is the step count of the music stream, not a percentage. Example: 15 steps means index
     * 15 is full volume.
     */
    protected int getMaxVolume() {
        return getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Get the current state of this player
     */
    public State getState() {
        return _currentState;
    }

    protected void setState(final State state) {
        setState(state, null);
    }

    /**
     * Set the current state of the player and notify the listeners
     */
    protected void setState(final State state, String errorString) {
        // Logged on every call, even when the state does not change.
        Logger.logD("Player [" + _currentState + "] --> [" + state + "]");
        // A repeated state is not reported. A second ERROR with a new errorString is never
        // delivered.
        if (_currentState != state) {
            _currentState = state;
            if (_currentState == State.STOPPED || _currentState == State.IDLE || _currentState == State.PAUSED) {
                Log.d("PlayerWrapper", "state changed to " + _currentState);
            }
            if (null != _stateListener) {
                // Called synchronously on the caller's thread after _currentState is updated, so
                // getState() inside the callback returns the new state.
                _stateListener.onStateChanged(this, state, errorString);
            }
        }
    }

    /**
     * Reset the player to a default state again.
     */
    public abstract void reset();

    /**
     * Set the playing speed
     */
    public abstract void setPlayingSpeed(float speedRatio, float pitchRatio);

    /**
     * Prepare the player to start playback
     *
     * @param playWhenReady true to start playing as soon as the media is ready
     */
    public abstract void prepareAsync(boolean playWhenReady);

    /**
     * Prepare the player to start playback
     */
    public abstract void prepareAsync();

    /**
     * Drop all data
     */
    public abstract void release();

    public abstract int getBufferedPosition();

    /**
     * Set the data source for this player to play.
     */
    public abstract void setDataSource(String streamUrl);

    /**
     * Set the data source for this player to play.
     */
    public abstract void changePlayedUrl(String streamUrl);

    /**
     * Start playing
     */
    public abstract void start();

    /**
     * Set the volume for both channels
     *
     * @param percent A value between /0.00/ and /1.00/
     */
    public abstract void setVolume(float percent, boolean mutedDueAttention);

    public abstract int getPosition();

    public abstract void setPosition(int positionMillis);

    public abstract void seekTo(int positionMillis);

    public abstract int getDuration();

    public abstract void pause();

    public abstract void stop();

    public abstract void forcedStop();

    public abstract String getDataSource();

    public abstract boolean isPlaying();

    public abstract float getVolume();

    /**
     * Only one listener is kept. A new one replaces the old, and null stops notifications.
     */
    public void setStateListener(StateListener listener) {
        _stateListener = listener;
    }

    public abstract boolean isSeekEnabled();

    public abstract int rewinds(float seconds);

    /**
     * Returns null until a subclass assigns latestShow.
     */
    public ShowModel getPlayedShow() {
        return latestShow;
    }

    public abstract void bufferingOnLooseConnection();

    public abstract void connectionBack();

    public abstract void setInternetLost(boolean status);

    /**
     * setState() enforces no transition order. Any state may follow any other.
     */
    public enum State {
        IDLE,
        ERROR,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        STOPPED,
        PLAYBACK_COMPLETE,
        PAUSED,
        REDIRECT,
    }

    public interface StateListener {
        void onStateChanged(PlayerWrapper wrapper, State newState, String errorString);
    }
}
