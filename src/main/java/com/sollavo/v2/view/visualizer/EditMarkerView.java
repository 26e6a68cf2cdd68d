/*
 * Draws a cut marker as a thin vertical bar with a round handle and passes its touches to an
 * EditMarkerListener. The listener gets screen x values, which stay steady even if the marker
 * moves under the finger.
 */
package com.sollavo.v2.view.visualizer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A cut marker over the wave: a handle the user drags sideways. Its touches are reported as
 * start, move and end with the finger's x on screen.
 */
public class EditMarkerView extends View {

    public interface EditMarkerListener {
        void markerTouchStart(EditMarkerView view, float rawX);

        void markerTouchMove(EditMarkerView view, float rawX);

        void markerTouchEnd(EditMarkerView view);
    }

    private final Paint paint = new Paint();

    public EditMarkerView(Context context) {
        this(context, null);
    }

    public EditMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
    }

    /**
     * Wraps the listener in a standard touch listener, replacing any set before; the handler
     * doesn't call performClick, hence the lint suppression.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setOnTouchListener(final EditMarkerListener listener) {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        listener.markerTouchStart(EditMarkerView.this, event.getRawX());
                        // Returning true on down keeps the following move and up events coming to
                        // this view.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        listener.markerTouchMove(EditMarkerView.this, event.getRawX());
                        return true;
                    case MotionEvent.ACTION_UP:
                    // A cancelled gesture ends the drag like a lift; other actions, such as a
                    // second finger, are left unhandled.
                    case MotionEvent.ACTION_CANCEL:
                        listener.markerTouchEnd(EditMarkerView.this);
                        return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bar is 4 pixels wide around the centre and the circle's radius is half the width, so
        // a 40-pixel-wide marker gets a bar from 18 to 22 and a circle touching both sides.
        float middle = getWidth() / 2f;
        canvas.drawRect(middle - 2, 0, middle + 2, getHeight(), paint);
        canvas.drawCircle(middle, getHeight() / 2f, middle, paint);
    }
}
