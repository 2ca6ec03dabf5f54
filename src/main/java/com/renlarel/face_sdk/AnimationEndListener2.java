package com.renlarel.face_sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

/**
 * Holds no state; the activity passed in is not kept.
 */
public class AnimationEndListener2 extends AnimatorListenerAdapter {
    public AnimationEndListener2(FmpColorfulActivity activity) {
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationEnd(Animator animation) {
        // Only defers to the adapter, so the end of the animation triggers nothing further.
        super.onAnimationEnd(animation);
    }
}
