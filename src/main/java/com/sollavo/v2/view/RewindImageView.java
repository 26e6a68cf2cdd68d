/*
 * Image view that passes every touch event to an optional listener before the normal touch
 * handling. The listener only observes: the return value always comes from the superclass, so the
 * listener cannot consume the event. The listener may be null, in which case touches are handled
 * normally.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class RewindImageView extends AppCompatImageView {
    EventListenerHandler listener;

    /**
     * Overridden only to call the superclass, keeping standard click handling.
     */
    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public RewindImageView(Context context) {
        super(context);
    }

    public RewindImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RewindImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null) {
            listener.onGetEvent(this, event);
        }
        return super.onTouchEvent(event);
    }

    public void setOnEventListener(EventListenerHandler listener) {
        this.listener = listener;
    }

    public interface EventListenerHandler {
        public void onGetEvent(View view, MotionEvent event);
    }
}
