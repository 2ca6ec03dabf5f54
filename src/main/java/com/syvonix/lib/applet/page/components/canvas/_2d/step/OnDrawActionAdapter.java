/*
 * Gives every OnDrawAction callback an empty body, so a subclass overrides only the stages it
 * needs, such as onDraw, and leaves the rest as no-ops.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step;

import android.graphics.Canvas;

import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint;

public class OnDrawActionAdapter implements OnDrawAction {
    @Override
    public void onCreate(MyPaint paint) {
    }

    @Override
    public void onPrepare(MyPaint paint) {
    }

    @Override
    public void onDraw(Canvas canvas, MyPaint paint) {
    }

    @Override
    public void onRecycle() { }
}
