package com.syvonix.lib.applet.page.components.canvas._2d.step;

import android.graphics.Canvas;

/**
 * One step of a canvas's drawing: made once (onCreate), then prepared and drawn on every redraw,
 * recycled when the canvas drops it. The name is the draw command it came from.
 */
public interface DrawStep {
    void onCreate();

    void onPrepare();

    void onDraw(Canvas canvas);

    void onRecycle();

    String getName();

    void setName(String name);
}
