/*
 * Draws a circular record control whose icon, background and progress spinner follow a
 * RecordState. The constructors inflate the layout, tint the spinner for dark or light mode, and
 * start in INITIAL. setButtonState first resets visibility and then picks an icon and background
 * for each state, tinting the icon through getMicIconFilter. upscale and downscale step the
 * button's size toward a dimension resource one pixel at a time, growing or shrinking the icon on
 * every other step.
 */
package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

public class RecordButton extends ConstraintLayout {
    private ImageView internalIcon;
    private ProgressBar progress;
    private RelativeLayout parent;
    private RecordState buttonState;

    /**
     * States of the record, edit-playback and upload flow. Each one maps to an icon and background
     * in setButtonState.
     */
    public enum RecordState {
        INITIAL,
        RECORDING,
        RECORD_PAUSED,
        PLAYING_EDIT,
        PAUSED_EDIT,
        UPLOADING,
        UPLOADED
    }

    public RecordButton(Context context) {
        this(context, null);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every constructor funnels here, so the child views exist and the state is INITIAL before
        // any setter can run.
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.record_button_layout, this, true);

        internalIcon = findViewById(R.id.internal_icon);
        progress     = findViewById(R.id.send_progress);
        parent       = findViewById(R.id.record_button_parent);

        // Must run after the views are found, because it reads the spinner's drawable.
        changeProgressColor();

        setButtonState(RecordState.INITIAL);
    }

    public void upscale() {
        // Walks the height up to the large size one pixel per step, changing the button's layout
        // params each time. For example, from 100 to 104 the button grows by 4 and the icon by 2,
        // because the icon steps only at even sizes 100 and 102.
        final int targetSize = getResources().getDimensionPixelSize(R.dimen.record_button_large_size);
        int currentSize = getHeight();
        while (currentSize < targetSize) {
            ViewGroup.LayoutParams params = this.getLayoutParams();
            params.height++;
            params.width++;
            this.setLayoutParams(params);

            if (currentSize % 2 == 0) {
                ViewGroup.LayoutParams iconParams = this.internalIcon.getLayoutParams();
                iconParams.height++;
                iconParams.width++;
                this.internalIcon.setLayoutParams(iconParams);
                this.internalIcon.invalidate();
            }

            this.invalidate();
            currentSize++;
        }
    }

    public void downscale() {
        // Mirrors upscale: shrinks toward the default size one pixel per step, and shrinks the
        // icon whenever the size before the step is even. A view already at or below the target is
        // left unchanged.
        final int targetSize = getResources().getDimensionPixelSize(R.dimen.record_button_default_size);
        int currentSize = getHeight();
        while (currentSize > targetSize) {
            ViewGroup.LayoutParams params = this.getLayoutParams();
            params.height--;
            params.width--;
            this.setLayoutParams(params);

            if (currentSize % 2 == 0) {
                ViewGroup.LayoutParams iconParams = this.internalIcon.getLayoutParams();
                iconParams.height--;
                iconParams.width--;
                this.internalIcon.setLayoutParams(iconParams);
                this.internalIcon.invalidate();
            }

            this.invalidate();
            currentSize--;
        }
    }


    private void changeProgressColor() {
        // mutate() gives this spinner its own drawable state, so the filter does not tint other
        // users of the same drawable. Dark mode gets black, light mode white.
        Drawable progressDrawable = progress.getIndeterminateDrawable().mutate();
        int color = PreferenceSettings.getInstance().isDarkMode() ? R.color.black : R.color.white;
        progressDrawable.setColorFilter(ContextCompat.getColor(this.getContext(), color), PorterDuff.Mode.SRC_ATOP);
    }


    public void setInternalIcon(int resourceId) {
        internalIcon.setImageResource(resourceId);
    }

    public void setInternalIcon(Drawable resource) {
        internalIcon.setImageDrawable(resource);
    }

    public void setButtonState(RecordState state) {
        buttonState = state;
        // Visibility is reset on every call so the icon hidden by UPLOADING reappears in the other
        // states.
        internalIcon.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);

        // Active states (RECORDING, PLAYING_EDIT) use the "on" background with an enabled tint.
        // All the rest use the "off" background, and UPLOADING swaps the icon for the spinner.
        switch (buttonState) {
            case INITIAL:
            case RECORD_PAUSED:
                setInternalIcon(getMicIconFilter(R.drawable.ic_mic, false));
                parent.setBackgroundResource(R.drawable.btn_record_off);
                break;
            case UPLOADED:
                setInternalIcon(getMicIconFilter(R.drawable.ic_done_white_24dp, false));
                parent.setBackgroundResource(R.drawable.btn_record_off);
                break;
            case RECORDING:
                setInternalIcon(getMicIconFilter(R.drawable.ic_mic_stop, true));
                parent.setBackgroundResource(R.drawable.btn_record_on);
                break;
            case PLAYING_EDIT:
                setInternalIcon(getMicIconFilter(R.drawable.ic_record_pause, true));
                parent.setBackgroundResource(R.drawable.btn_record_on);
                break;
            case PAUSED_EDIT:
                setInternalIcon(getMicIconFilter(R.drawable.ic_record_play, false));
                parent.setBackgroundResource(R.drawable.btn_record_off);
                break;
            case UPLOADING:
                internalIcon.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                parent.setBackgroundResource(R.drawable.btn_record_off);
                break;
        }
    }

    public RecordState getButtonState() {
        return buttonState;
    }

    private Drawable getMicIconFilter(int drawable, boolean isEnabled) {
        // Enabled icons use the ad button text colour, disabled ones the chat text background
        // colour.
        int color = isEnabled
                ? ContextCompat.getColor(getContext(), R.color.ad_button_text_color)
                : ContextCompat.getColor(getContext(), R.color.chat_text_bg_color);
        // The drawable is mutated before tinting so the shared resource keeps its colour
        // elsewhere.
        return getDrawableInColor(ContextCompat.getDrawable(getContext(), drawable).mutate(), color);
    }

    private Drawable getDrawableInColor(Drawable drawable, int color) {
        // MULTIPLY scales each pixel by the colour, so white icon areas take the full tint and
        // transparent areas stay transparent.
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        return drawable;
    }
}
