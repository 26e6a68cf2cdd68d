package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * A Fresco image whose height follows its width by the image's ratio (width / height), unless
 * it is told to keep the size its layout measures.
 */
public class RatioImageView extends SimpleDraweeView {

    private float imageRatio;
    private boolean useMeasuredDimension;

    public RatioImageView(Context context) {
        super(context);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
        applyRatio();
    }

    public void useMeasuredDimention(boolean useMeasuredDimension) {
        this.useMeasuredDimension = useMeasuredDimension;
        applyRatio();
    }

    private void applyRatio() {
        // A ratio of 0 leaves the measured size as it is.
        setAspectRatio(useMeasuredDimension ? 0 : imageRatio);
    }
}
