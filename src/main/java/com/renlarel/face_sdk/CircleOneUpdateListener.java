/*
 * Sets the colour-flash overlay's first circle radius from each animation frame and marks that
 * circle started, so the overlay draws it growing.
 */
package com.renlarel.face_sdk;

import android.animation.ValueAnimator;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

/** Grows the first ripple circle of the colour-flash screen. */
public class CircleOneUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final FmpColorfulActivity activity;

    public CircleOneUpdateListener(FmpColorfulActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator must produce float values, because this unboxing cast fails on any other
        // value type.
        float radius = (float) animation.getAnimatedValue();
        activity.coverView.setOneCircleRadius(radius);
        activity.coverView.setIsOneStart(true);
    }
}
