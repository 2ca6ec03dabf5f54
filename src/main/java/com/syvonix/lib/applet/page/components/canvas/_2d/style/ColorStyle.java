/*
 * Style that applies one fixed ARGB color to the paint for both stroke and fill. The color is
 * computed once in the constructor from a JSON array, and recycle has nothing to release.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.style;

import android.content.Context;
import android.graphics.Color;

import com.syvonix.lib.applet.modules.ext.JsonUtilsKt;
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext;
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint;

import org.json.JSONArray;

public final class ColorStyle extends Style {

    private final int color;

    public ColorStyle(Canvas2DContext context, String appId, JSONArray colorArray) {
        super(context, appId);
        // Array index 3 becomes alpha and indices 0 to 2 become red, green and blue; for example,
        // [255, 0, 0, 128] gives a half-transparent red. Each value is read through getClampedInt.
        color = Color.argb(
                JsonUtilsKt.getClampedInt(colorArray, 3),
                JsonUtilsKt.getClampedInt(colorArray, 0),
                JsonUtilsKt.getClampedInt(colorArray, 1),
                JsonUtilsKt.getClampedInt(colorArray, 2));
    }

    @Override
    public void setStrokeStyle(Context canvasContext, MyPaint paint) {
        paint.setStrokeStyle(color);
    }

    @Override
    public void setFillStyle(Context canvasContext, MyPaint paint) {
        paint.setFillStyle(color);
    }

    @Override
    public void recycle() { }

    public final int getColor() {
        return color;
    }
}
