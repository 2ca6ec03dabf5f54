/*
 * Animator listener that passes each animated value to the activity's cover view as the second
 * circle's radius and sets that circle's start flag.
 */
package com.renlarel.face_sdk;

import android.animation.ValueAnimator;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

public class ColorfulAnimationListener implements ValueAnimator.AnimatorUpdateListener {

    public final FmpColorfulActivity activity;

    public ColorfulAnimationListener(FmpColorfulActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The cast needs an animator that produces Float values, such as one built with ofFloat.
        float radius = (float) animation.getAnimatedValue();

        activity.coverView.setTwoCircleRadius(radius);
        activity.coverView.setIsTwoStart(true);
    }
}
