/*
 * Builds the player bar from a layout and keeps it in step with what the owning screen tells it.
 * Control taps go to the PlayerCallback, and each handler does nothing while no callback is set.
 * The setters only change the views and the state that the controls read. For shows and videos, a
 * main-thread Handler runs progressTick every second while the view is attached; it reads position
 * and duration either from the joined YouTube player or from PlaybackServiceHelper. The jump
 * buttons use the same Handler for their press-and-hold scan, and volumeMonitoring registers a
 * receiver so the volume bar follows the service.
 */
package com.sollavo.v2.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.youtube.player.YouTubePlayer;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

/**
 * The player bar: station, what is playing, and the controls. Taps go to the PlayerCallback (the
 * screen); the bar shows the playback state it is given. Shows and videos (not the live player)
 * also get a seek bar and 30-second jumps; holding a jump button scans through the show. A
 * joined YouTube player is what the seek bar follows in the video player.
 */
public class MiniPlayerView extends LinearLayout {

    public enum PlayerType {
        LIVEPLAYER, POSTPLAYER, VIDEOPLAYER
    }

    /**
     * What the bar's controls ask of the screen.
     */
    public interface PlayerCallback {
        void onPlayTapped();

        void onPauseTapped();

        void onStopTapped();

        void onForwardTapped();

        void onBackwardTapped();

        void onForwardTapped30();

        void onBackwardTapped30();

        /** Moves playback by the given seconds (negative: back) while a jump button is held. */
        void rewinds(float seconds);

        void onPlayerImagePressed();

        void gameUrlCLicked();
    }

    /**
     * All in milliseconds except SCAN_SECONDS. A jump button held for HOLD_MS starts scanning, and
     * the scan then repeats every HOLD_MS. For example, a button held 1.6 s scans at 0.5, 1.0 and
     * 1.5 s: three calls of 10 seconds each.
     */
    private static final long TICK_MS = 1000;
    private static final long HOLD_MS = 500;
    private static final float SCAN_SECONDS = 10f;

    /**
     * The progress tick and the scan runnables share this Handler, so
     * removeCallbacksAndMessages(null) stops both of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SimpleDraweeView logo;
    private final TextView stationName;
    private final TextView title;
    private final TextView subtitle;
    private final TextView playPause;
    private final ProgressBar loading;
    private final View stop;
    private final View previous;
    private final View next;
    private final View backward30;
    private final View forward30;
    private final View game;
    private final View seekRow;
    private final SeekBar seekBar;
    private final TextView position;
    private final TextView duration;
    private final SeekBar volume;

    private PlayerCallback playerCallback;
    private PlayerType playerType = PlayerType.LIVEPLAYER;
    private PlaybackService.PlaybackState playbackState = PlaybackService.PlaybackState.INITIAL;
    private YouTubePlayer youTubePlayer;
    /**
     * False for a scheduled show that can't be played yet; setPlaybackState then hides the play
     * button and the spinner.
     */
    private boolean playable = true;
    /**
     * Set once the hold delay has fired, so that letting go afterwards does not also jump 30
     * seconds.
     */
    private boolean scanning;

    /**
     * Each run posts itself again, so the tick keeps going until it is removed from the handler.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            showProgress();
            handler.postDelayed(this, TICK_MS);
        }
    };

    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is a volume from 0 to 1, scaled to the bar's range: 0.5 with a max of 100
            // gives 50. A missing extra counts as 1.
            volume.setProgress(Math.round(intent.getFloatExtra(PlaybackService.VOLUME_KEY, 1f) * volume.getMax()));
        }
    };
    /**
     * Tracks registration, so the receiver is never registered twice or unregistered while not
     * registered.
     */
    private boolean volumeMonitored;

    public MiniPlayerView(Context context) {
        this(context, null);
    }

    public MiniPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_mini_player, this);
        logo = findViewById(R.id.mini_player_logo);
        stationName = findViewById(R.id.mini_player_station);
        title = findViewById(R.id.mini_player_title);
        subtitle = findViewById(R.id.mini_player_subtitle);
        playPause = findViewById(R.id.mini_player_play);
        loading = findViewById(R.id.mini_player_loading);
        stop = findViewById(R.id.mini_player_stop);
        previous = findViewById(R.id.mini_player_previous);
        next = findViewById(R.id.mini_player_next);
        backward30 = findViewById(R.id.mini_player_backward_30);
        forward30 = findViewById(R.id.mini_player_forward_30);
        game = findViewById(R.id.mini_player_game);
        seekRow = findViewById(R.id.mini_player_seek_row);
        seekBar = findViewById(R.id.mini_player_seek);
        position = findViewById(R.id.mini_player_position);
        duration = findViewById(R.id.mini_player_duration);
        volume = findViewById(R.id.mini_player_volume);
        // These labels hold localisation keys in the layout, and each id must name a TextView.
        localise(R.id.mini_player_stop, R.id.mini_player_previous, R.id.mini_player_next, R.id.mini_player_game,
                R.id.mini_player_backward_30_label, R.id.mini_player_forward_30_label);

        logo.setOnClickListener(v -> {
            if (playerCallback != null) playerCallback.onPlayerImagePressed();
        });
        // The one button asks for pause while PLAYING and for play in any other state, including
        // INITIAL and ERROR.
        playPause.setOnClickListener(v -> {
            if (playerCallback == null) return;
            if (playbackState == PlaybackService.PlaybackState.PLAYING) {
                playerCallback.onPauseTapped();
            } else {
                playerCallback.onPlayTapped();
            }
        });
        stop.setOnClickListener(v -> {
            if (playerCallback != null) playerCallback.onStopTapped();
        });
        previous.setOnClickListener(v -> {
            if (playerCallback != null) playerCallback.onBackwardTapped();
        });
        next.setOnClickListener(v -> {
            if (playerCallback != null) playerCallback.onForwardTapped();
        });
        game.setOnClickListener(v -> {
            if (playerCallback != null) playerCallback.gameUrlCLicked();
        });
        ((RewindImageView) backward30).setOnEventListener((view, event) -> onJumpTouch(event, false));
        ((RewindImageView) forward30).setOnEventListener((view, event) -> onJumpTouch(event, true));
        // The seek happens only when the thumb is released, so one drag gives one seek instead of
        // one per progress change.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                seekTo(bar.getProgress());
            }
        });
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                PlaybackService service = PlaybackService.getInstance();
                // The service ignores a volume of 0 (muting is its own action).
                if (fromUser && service != null && progress > 0) {
                    // Progress becomes a 0 to 1 volume, e.g. 30 of 100 gives 0.3. Only user drags
                    // are sent, so setProgress calls from the receiver don't echo back to the
                    // service.
                    service.setVolume((float) progress / bar.getMax(), true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // Starts as a live player in its initial state: seek controls hidden and the play label
        // set.
        setPlayerType(PlayerType.LIVEPLAYER);
        setPlaybackState(PlaybackService.PlaybackState.INITIAL);
    }

    private void localise(int... ids) {
        for (int id : ids) {
            TextView text = findViewById(id);
            text.setText(LocaleUtils.getInstance().getString(text.getText()));
        }
    }

    /**
     * A short tap jumps 30 seconds; held down, the button keeps scanning until it is let go.
     */
    private void onJumpTouch(MotionEvent event, final boolean forward) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scanning = false;
                // Nothing happens before HOLD_MS. After that, each run scans once and posts itself
                // again, until the button is released or the gesture is cancelled.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanning = true;
                        if (playerCallback != null) {
                            playerCallback.rewinds(forward ? SCAN_SECONDS : -SCAN_SECONDS);
                        }
                        handler.postDelayed(this, HOLD_MS);
                    }
                }, HOLD_MS);
                break;
            case MotionEvent.ACTION_UP:
                // This also removes progressTick, which restartProgress posts again below.
                handler.removeCallbacksAndMessages(null);
                // A release before the first scan counts as a tap and jumps 30 seconds; after a
                // scan, the release only stops it.
                if (!scanning && playerCallback != null) {
                    if (forward) {
                        playerCallback.onForwardTapped30();
                    } else {
                        playerCallback.onBackwardTapped30();
                    }
                }
                restartProgress();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture neither jumps nor scans any further.
                handler.removeCallbacksAndMessages(null);
                restartProgress();
                break;
            default:
                break;
        }
    }

    public PlayerCallback getPlayerCallback() {
        return playerCallback;
    }

    public void setPlayerCallback(PlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }

    public void setPlayerStationName(String name) {
        stationName.setText(name);
    }

    public void setPlayerStationLogo(String uri) {
        logo.setImageURI(uri);
    }

    public void setPlayed(String titleText, String summary) {
        title.setText(titleText);
        subtitle.setText(summary);
    }

    /**
     * Live, the song on air if there is one; otherwise the show.
     */
    public void setPlayed(ShowModel show, SongModel song, boolean isLive) {
        // When live and a song is known, its title and artist are shown; otherwise the show's name
        // and summary. With neither, the text stays as it was.
        if (isLive && song != null) {
            setPlayed(song.getTitle(), song.getArtist());
        } else if (show != null) {
            setPlayed(show.getName(), show.getSummary());
        }
    }

    public void setPlaybackState(PlaybackService.PlaybackState state) {
        playbackState = state;
        boolean isLoading = state == PlaybackService.PlaybackState.LOADING;
        // While loading, the spinner takes the button's place, and INVISIBLE keeps the button's
        // space in the layout. An unplayable show hides both.
        loading.setVisibility(playable && isLoading ? VISIBLE : GONE);
        playPause.setVisibility(!playable ? GONE : isLoading ? INVISIBLE : VISIBLE);
        // The label is picked by localisation key: pause while PLAYING, play otherwise.
        playPause.setText(LocaleUtils.getInstance().getString(state == PlaybackService.PlaybackState.PLAYING
                ? "::player_pause" : "::player_play"));
        if (state == PlaybackService.PlaybackState.ERROR) {
            // On ERROR the subtitle shows the general error text until setPlayed changes it again.
            subtitle.setText(LocaleUtils.getInstance().getString(R.string.player_error_general));
        }
    }

    public void setPlayerType(PlayerType type) {
        // A null type falls back to the live player.
        playerType = type != null ? type : PlayerType.LIVEPLAYER;
        setSeekControlsVisibility();
    }

    /**
     * Shows and videos can be sought; the live stream can't.
     */
    public void setSeekControlsVisibility() {
        // The jump buttons are shown and hidden through their parent views, not directly.
        int visibility = playerType == PlayerType.LIVEPLAYER ? GONE : VISIBLE;
        seekRow.setVisibility(visibility);
        ((View) backward30.getParent()).setVisibility(visibility);
        ((View) forward30.getParent()).setVisibility(visibility);
        // Switching to or from LIVEPLAYER starts or stops the progress tick.
        restartProgress();
    }

    /**
     * Next and previous move through the list being played continuously.
     */
    public void setContinuousPlay(boolean continuousPlay) {
        previous.setVisibility(continuousPlay ? VISIBLE : GONE);
        next.setVisibility(continuousPlay ? VISIBLE : GONE);
    }

    /**
     * A scheduled show that can't be played yet gets no play and stop buttons.
     */
    public void setupScheduledShow(boolean playable) {
        this.playable = playable;
        stop.setVisibility(playable ? VISIBLE : GONE);
        // Applying the current state again updates the play button and spinner for the new
        // playable flag.
        setPlaybackState(playbackState);
    }

    public void hideRoadioButton() {
        game.setVisibility(GONE);
    }

    /**
     * The YouTube player the video player's seek bar follows; null detaches it.
     */
    public void joinToYouTube(YouTubePlayer player) {
        // Only VIDEOPLAYER reads it; the other types keep using PlaybackServiceHelper even with a
        // player joined.
        youTubePlayer = player;
    }

    /**
     * Follows the service's volume while on; the volume bar sets it either way.
     */
    public void volumeMonitoring(boolean monitor) {
        // When turned on, the receiver is registered with the view's context, and the bar is set
        // once from the service's volume if a service exists. Each call with true needs a later
        // call with false to unregister the receiver.
        if (monitor && !volumeMonitored) {
            getContext().registerReceiver(volumeReceiver, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_VOLUME_CHANGED));
            PlaybackService service = PlaybackService.getInstance();
            if (service != null) {
                volume.setProgress(Math.round(service.getVolume() * volume.getMax()));
            }
        } else if (!monitor && volumeMonitored) {
            getContext().unregisterReceiver(volumeReceiver);
        }
        volumeMonitored = monitor;
    }

    private boolean followsYouTube() {
        return playerType == PlayerType.VIDEOPLAYER && youTubePlayer != null;
    }

    private void seekTo(int millis) {
        // Seek bar progress is in milliseconds, the same unit as the max set in showProgress, so
        // it is passed on unchanged.
        if (followsYouTube()) {
            youTubePlayer.seekToMillis(millis);
        } else if (PlaybackService.getInstance() != null) {
            PlaybackService.getInstance().setPosition(millis);
        }
    }

    private void showProgress() {
        int current = followsYouTube() ? youTubePlayer.getCurrentTimeMillis() : PlaybackServiceHelper.getPosition();
        int total = followsYouTube() ? youTubePlayer.getDurationMillis() : PlaybackServiceHelper.getDuration();
        // Until a positive duration is known the bar is left alone. While the user holds it, it
        // isn't moved under their finger. Negative positions show as 0.
        if (total > 0 && !seekBar.isPressed()) {
            seekBar.setMax(total);
            seekBar.setProgress(Math.max(0, current));
            position.setText(DateHelper.formatMillisToString(Math.max(0, current)));
            duration.setText(DateHelper.formatMillisToString(total));
        }
    }

    private void restartProgress() {
        handler.removeCallbacks(progressTick);
        // The tick runs only when attached and not live. Removing it first stops a second copy
        // from being posted.
        if (isAttachedToWindow() && playerType != PlayerType.LIVEPLAYER) {
            handler.post(progressTick);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching starts the tick again after it was stopped on detach.
        restartProgress();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching drops the tick and any pending scan, so no callback runs against a detached
        // view.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
