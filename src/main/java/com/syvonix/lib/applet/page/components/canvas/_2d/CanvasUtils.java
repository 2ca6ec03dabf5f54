/*
 * Erases a canvas to fully transparent pixels by drawing with PorterDuff CLEAR mode, which ignores
 * the color and clears everything in the current clip.
 */
package com.syvonix.lib.applet.page.components.canvas._2d;

import android.graphics.Canvas;
import android.graphics.PorterDuff;

public final class CanvasUtils {

    public static final void clear(Canvas canvas) {
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
    }
}
