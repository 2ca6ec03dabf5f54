/*
 * Gives the straight-line distance between two points; (0,0) to (3,4) gives 5. It is computed in
 * double, then narrowed to float.
 */
package com.syvonix.lib.applet.page.components.canvas.vector;

import android.graphics.PointF;

import org.jetbrains.annotations.NotNull;

public final class PointFUtils {

    public static final float lengthTo(@NotNull PointF startPoint, @NotNull PointF endPoint) {
        return (float) Math.sqrt(Math.pow(startPoint.x - endPoint.x, 2.0D) + Math.pow(startPoint.y - endPoint.y, 2.0D));
    }
}
