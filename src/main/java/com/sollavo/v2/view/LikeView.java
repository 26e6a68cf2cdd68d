/*
 * Shows a like and a dislike text button, and selects the one that matches the current rating.
 * setShow and setSong both go through setModel, which tints the buttons for where the view sits,
 * enables them only when there is a model, and hands that model to the LikeDislikeManager. The
 * manager reports back through onManagedLikeState. A tap goes through rate, which changes the
 * manager's rating and then asks it to manage the new state with a message.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.clients.LikeDislikeManager;
import com.sollavo.core.models.Rating;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

/**
 * Like and dislike buttons for the show or song of a hero. A tap rates the model through
 * LikeDislikeManager (which stores it as a favourite); the button of the current rating is
 * selected. Without a model the buttons are disabled.
 */
public class LikeView extends LinearLayout implements LikeDislikeManager.LikeDislikeManagerListener {

    /**
     * Where the view sits: over the home hero image (light text) or in the full player.
     */
    public enum LikeViewState {
        HOME, FULL_PLAYER
    }

    /**
     * The manager gets this view as its listener, so its results come back through
     * onManagedLikeState.
     */
    private final LikeDislikeManager likeDislikeManager = new LikeDislikeManager(this);
    private TextView likeButton;
    private TextView dislikeButton;

    public LikeView(Context context) {
        this(context, null);
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_like, this);
        likeButton = findViewById(R.id.like_button);
        dislikeButton = findViewById(R.id.dislike_button);
        // The layout's labels are used as keys and replaced by their localised strings.
        likeButton.setText(LocaleUtils.getInstance().getString(likeButton.getText()));
        dislikeButton.setText(LocaleUtils.getInstance().getString(dislikeButton.getText()));
        likeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rate(Rating.LIKE);
            }
        });
        dislikeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rate(Rating.DISLIKE);
            }
        });
        // Starting with no model leaves both buttons disabled and unselected until setShow or
        // setSong is called.
        setModel(null, LikeViewState.HOME);
    }

    public void setShow(ShowModel show, LikeViewState state) {
        setModel(show, state);
    }

    public void setSong(SongModel song, LikeViewState state) {
        setModel(song, state);
    }

    private void setModel(FavoritesManager.IFavoriteModel model, LikeViewState state) {
        int tint = state == LikeViewState.HOME ? R.color.like_tint_home : R.color.like_tint_player;
        likeButton.setTextColor(ContextCompat.getColorStateList(getContext(), tint));
        dislikeButton.setTextColor(ContextCompat.getColorStateList(getContext(), tint));
        likeButton.setEnabled(model != null);
        dislikeButton.setEnabled(model != null);
        if (model != null) {
            likeDislikeManager.setFavModel(model);
        } else {
            // With no model the manager is not asked; the buttons are cleared directly and no
            // message is shown.
            onManagedLikeState(Rating.IDLE, false);
        }
    }

    private void rate(Rating rating) {
        // rate does nothing while the manager holds no model.
        if (likeDislikeManager.getFavModel() != null) {
            likeDislikeManager.changeLikeState(rating);
            likeDislikeManager.manageLikeState(true);
        }
    }

    @Override
    public void onManagedLikeState(Rating state, boolean withMessage) {
        likeButton.setSelected(state == Rating.LIKE);
        dislikeButton.setSelected(state == Rating.DISLIKE);
        // A toast appears only when a message was asked for and the manager has a message
        // resource; an id of 0 means it has none.
        if (withMessage && likeDislikeManager.getResId() != 0) {
            Toast.makeText(getContext(), LocaleUtils.getInstance().getString(likeDislikeManager.getResId()),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
