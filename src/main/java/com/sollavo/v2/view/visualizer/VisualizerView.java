package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the loudness of a recording as vertical bars, squeezed to the view's width. The parts left
 * of the left offset and right of the right offset (the parts a cut drops) are drawn dimmed.
 */
public class VisualizerView extends View {
    private static final int BAR_STEP = 6;
    private static final float MAX_AMPLITUDE = 32768f;

    private final List<Integer> amplitudes = new ArrayList<>();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int leftOffset, rightOffset;

    public VisualizerView(Context context) {
        this(context, null);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        barPaint.setStrokeWidth(BAR_STEP - 2);
        cutPaint.setColor(Color.LTGRAY);
        cutPaint.setStrokeWidth(BAR_STEP - 2);
    }

    /**
     * Adds the peak of one sampling interval; may be called from the recording thread.
     */
    public void addAmplitude(int amplitude) {
        synchronized (amplitudes) {
            amplitudes.add(amplitude);
        }
        postInvalidate();
    }

    /**
     * Replaces the whole wave, e.g. with the peaks of a finished recording.
     */
    public void setAmplitudes(List<Integer> wave) {
        synchronized (amplitudes) {
            amplitudes.clear();
            amplitudes.addAll(wave);
        }
        postInvalidate();
    }

    public void setLeftOffset(int leftOffset) {
        this.leftOffset = leftOffset;
        invalidate();
    }

    public void setRightOffset(int rightOffset) {
        this.rightOffset = rightOffset;
        invalidate();
    }

    public void clearOffsets() {
        leftOffset = 0;
        rightOffset = 0;
        invalidate();
    }

    public void clear() {
        synchronized (amplitudes) {
            amplitudes.clear();
        }
        clearOffsets();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int bars = getWidth() / BAR_STEP;
        float middle = getHeight() / 2f;
        synchronized (amplitudes) {
            int count = amplitudes.size();
            int shown = Math.min(bars, count);
            for (int i = 0; i < shown; i++) {
                // each bar shows the loudest of the amplitudes that fall on it
                int peak = 0;
                for (int j = i * count / shown; j < (i + 1) * count / shown; j++) {
                    peak = Math.max(peak, amplitudes.get(j));
                }
                float x = i * BAR_STEP + BAR_STEP / 2f;
                float half = Math.max(1f, middle * peak / MAX_AMPLITUDE);
                boolean cut = x < leftOffset || (rightOffset > 0 && x > rightOffset);
                canvas.drawLine(x, middle - half, x, middle + half, cut ? cutPaint : barPaint);
            }
        }
    }
}
