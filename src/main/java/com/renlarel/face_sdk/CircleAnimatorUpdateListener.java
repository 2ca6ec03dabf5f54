/*
 * Passes each animated radius to the activity's cover view to draw the third circle. It sets the
 * hold flag while the radius is above 80% of the activity's radius and holdCount is below 4.
 */
package com.renlarel.face_sdk;

import android.animation.ValueAnimator;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

public class CircleAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final FmpColorfulActivity activity;

    public CircleAnimatorUpdateListener(FmpColorfulActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float radius= (float) animation.getAnimatedValue();
        activity.coverView.setThreeCircleRadius(radius);
        activity.coverView.setIsThreeStart(true);

        // E.g. with activity radius 100, values above 80 set the flag, and any other frame clears
        // it, including every frame once holdCount reaches 4.
        if(radius> activity.radius * 8.0F / 10.0F && activity.holdCount<4) {
            FmpColorfulActivity.setHoldFlag(activity, true);
        }else {
            FmpColorfulActivity.setHoldFlag(activity, false);
        }
    }
}
