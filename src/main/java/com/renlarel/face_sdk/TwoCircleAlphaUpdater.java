/*
 * Passes each animation step to the activity's cover view as the two-circle alpha; the animator
 * must produce Integer values, as ValueAnimator.ofInt does, or the cast throws ClassCastException.
 */
package com.renlarel.face_sdk;

import android.animation.ValueAnimator;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

public class TwoCircleAlphaUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final FmpColorfulActivity activity;

    public TwoCircleAlphaUpdater(FmpColorfulActivity activity) {
        this.activity = activity;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public void onAnimationUpdate(ValueAnimator animation) {
        this.activity.coverView.setTwoCircleAlpha(((Integer) animation.getAnimatedValue()).intValue());
    }
}
