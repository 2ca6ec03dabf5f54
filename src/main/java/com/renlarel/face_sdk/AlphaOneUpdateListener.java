/*
 * Passes each animated value to the colour-flash screen's cover view as the first circle's alpha.
 */
package com.renlarel.face_sdk;

import android.animation.ValueAnimator;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

/** Fades the first ripple circle of the colour-flash screen. */
public class AlphaOneUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final FmpColorfulActivity activity;

    public AlphaOneUpdateListener(FmpColorfulActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator must produce Integer values, for example one built with ofInt; any other
        // value type fails this cast.
        activity.coverView.setOneCircleAlpha(((Integer) animation.getAnimatedValue()).intValue());
    }
}
