/*
 * Maps an animated fraction onto the arc from startAngle to 360, stores the result in the
 * activity's currentAngle and redraws the ring with the activity's progress paint.
 */
package com.renlarel.face_sdk;

import android.animation.ValueAnimator;

import com.renlarel.face_sdk.detect.fmp.FmpLivenessActivity;

public class StartAngleAnimationListener implements ValueAnimator.AnimatorUpdateListener {

    public final FmpLivenessActivity activity;

    public final float startAngle;

    public StartAngleAnimationListener(FmpLivenessActivity activity, float startAngle) {
        this.activity = activity;
        this.startAngle = startAngle;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        float startAngle = this.startAngle;
        float activeAngle = 360 - startAngle;
        // Value 0 gives startAngle and 1 gives 360; e.g. a start of 90 and a value of 0.5 give 90
        // + 0.5 × 270 = 225.
        float currentAngle = startAngle + value * activeAngle;
        activity.currentAngle = currentAngle;

        activity.ringView.setProgress(currentAngle, activity.progressPaint);
    }
}
