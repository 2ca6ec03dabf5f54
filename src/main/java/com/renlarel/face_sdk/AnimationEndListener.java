/*
 * Animator listener built with a colorful-detection activity that it does not keep; when an
 * animation ends it only runs the adapter's default handling.
 */
package com.renlarel.face_sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

public class AnimationEndListener extends AnimatorListenerAdapter {

    public AnimationEndListener(FmpColorfulActivity activity) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
    }
}
