/*
 * Runnable that switches the holder's view to a new frame animation. It stops the animation the
 * holder was running, moves the view to the given Y position, sets the new drawable as its
 * background, shows the view and starts it.
 */
package com.renlarel.face_sdk;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

public class AnimationStarter implements Runnable {
    public final AnimatedShadeView holder;
    public final AnimationDrawable animation;
    public final float yPosition;

    public AnimationStarter(AnimatedShadeView holder, AnimationDrawable animation, float yPosition) {
        this.holder = holder;
        this.animation = animation;
        this.yPosition = yPosition;
    }

    @Override
    public void run() {
        // A null animation leaves the view and any running animation untouched.
        if (animation == null) {
            return;
        }
        if (this.holder.animation != null) {
            this.holder.animation.stop();
        }
        this.holder.view.setY(this.yPosition);
        this.holder.view.setBackgroundDrawable(this.animation);
        this.holder.view.setVisibility(View.VISIBLE);
        // The drawable is read back from the view and kept in the holder, so the next starter can
        // stop it.
        this.holder.animation = (AnimationDrawable) this.holder.view.getBackground();
        this.holder.animation.start();
    }
}
