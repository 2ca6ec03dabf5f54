package com.syvonix.lib.applet.page.components.canvas._2d.step;

import android.graphics.Canvas;

import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint;

/**
 * What a draw step does, given the canvas context's current paint.
 */
public interface OnDrawAction {
    void onCreate(MyPaint paint);

    void onPrepare(MyPaint paint);

    void onDraw(Canvas canvas, MyPaint paint);

    void onRecycle();
}
