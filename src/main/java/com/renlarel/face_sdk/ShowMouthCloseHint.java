/*
 * Runnable that stops the target's frame animation and shows a mouth-close image as the view
 * background. The drawable is loaded by its string-resource key and cached on the target. It is
 * applied only when the view is visible and the load returned non-null.
 */
package com.renlarel.face_sdk;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ShowMouthCloseHint implements Runnable {
    public final AnimatedShadeView target;
    public ShowMouthCloseHint(AnimatedShadeView target) {
        this.target = target;
    }

    @Override
    public void run() {
        AnimationDrawable animation = this.target.animation;
        if (animation != null) {
            animation.stop();
        }

        if (this.target.mouthCloseDrawable == null) {
            // Loaded lazily on the first run; if the load returns null, it is tried again on the
            // next run.
            this.target.mouthCloseDrawable = this.target.drawableLoader.loadDrawable(this.target.context.getResources().getString(R.string.key_mouth_close));
        }

        // A hidden view keeps its old background.
        if (this.target.view.getVisibility() == View.VISIBLE) {
            Drawable drawable = this.target.mouthCloseDrawable;
            if (drawable != null) {
                this.target.view.setBackgroundDrawable(drawable);
            }
        }

    }
}
