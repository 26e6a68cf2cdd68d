package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shades the part of the wave kept by a cut: from the left marker (side 1) to the right marker
 * (side 2), which starts at the right edge.
 */
public class AmplitudeSelector extends View {
    public static final int LEFT = 1;
    public static final int RIGHT = 2;

    private final Paint paint = new Paint();
    private float left = -1, right = -1;

    public AmplitudeSelector(Context context) {
        this(context, null);
    }

    public AmplitudeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(0x40, 0xE5, 0x39, 0x35));
    }

    public void setDrawRect(float x, int side) {
        if (side == LEFT) {
            left = x;
        } else if (side == RIGHT) {
            right = x;
        }
        invalidate();
    }

    public void clear() {
        left = -1;
        right = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (left < 0 && right < 0) {
            return;
        }
        canvas.drawRect(Math.max(left, 0), 0, right < 0 ? getWidth() : right, getHeight(), paint);
    }
}
