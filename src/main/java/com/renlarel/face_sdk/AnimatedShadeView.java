/*
 * Bundles the context, image view and a ResourceFileLocator for the guide animation; the
 * constructor only wires these, leaving animation and mouthCloseDrawable null until something
 * assigns them.
 */
package com.renlarel.face_sdk;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** The guide image that shows the current action as a frame animation. */
public class AnimatedShadeView {
    public final Context context;
    public final ImageView view;
    public final ResourceFileLocator drawableLoader;
    public AnimationDrawable animation;
    public Drawable mouthCloseDrawable;

    public AnimatedShadeView(Context context, ImageView view) {
        this.context = context;
        this.view = view;
        this.drawableLoader = new ResourceFileLocator(context);
    }
}
