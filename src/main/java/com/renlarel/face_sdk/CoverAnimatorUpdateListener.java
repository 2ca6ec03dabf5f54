/*
 * Forwards each frame of the cover view's animation to the view, so the view redraws with the
 * current animated float.
 */
package com.renlarel.face_sdk;

import android.animation.ValueAnimator;

import com.renlarel.face_sdk.view.color.CoverColorfulView;

public class CoverAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final CoverColorfulView view;

    public CoverAnimatorUpdateListener(CoverColorfulView coverColorfulView) {
        this.view = coverColorfulView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Reads the value from the view's own animator rather than the one passed in; the Float
        // cast requires that animator to produce float values.
        CoverColorfulView.setAnimatedValue(this.view, ((Float) this.view.animator.getAnimatedValue()).floatValue());
    }
}
