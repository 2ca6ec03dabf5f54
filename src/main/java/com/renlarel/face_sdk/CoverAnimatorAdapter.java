/*
 * Animator listener for the cover view whose end callback only defers to the base adapter, adding
 * no behavior of its own.
 */
package com.renlarel.face_sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.renlarel.face_sdk.view.color.CoverColorfulView;

public class CoverAnimatorAdapter extends AnimatorListenerAdapter {
    public CoverAnimatorAdapter(CoverColorfulView coverColorfulView) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
    }
}
