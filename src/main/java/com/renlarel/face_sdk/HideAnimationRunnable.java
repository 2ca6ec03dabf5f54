package com.renlarel.face_sdk;

import android.view.View;

/** Stops the guide animation and hides the guide image. */
public class HideAnimationRunnable implements Runnable {
    public final AnimatedShadeView target;

    public HideAnimationRunnable(AnimatedShadeView target) {
        this.target = target;
    }

    @Override
    public void run() {
        if (target.animation != null) {
            target.animation.stop();
        }
        target.view.setVisibility(View.GONE);
    }
}
