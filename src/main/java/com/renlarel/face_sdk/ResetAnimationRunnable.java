package com.renlarel.face_sdk;

/** Stops the guide animation and turns it back to its first frame. */
public class ResetAnimationRunnable implements Runnable {
    public final AnimatedShadeView target;

    public ResetAnimationRunnable(AnimatedShadeView target) {
        this.target = target;
    }

    @Override
    public void run() {
        if (target.animation != null) {
            target.animation.stop();
            target.animation.selectDrawable(0);
        }
    }
}
