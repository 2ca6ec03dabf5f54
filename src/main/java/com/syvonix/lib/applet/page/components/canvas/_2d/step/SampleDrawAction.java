/*
 * OnDrawAction that carries one parameter of type T into every lifecycle stage. The interface
 * methods are final and forward to overloads that add the current param, so subclasses override
 * those overloads instead. setParam changes the value that each later stage call receives.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step;

import android.graphics.Canvas;

import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint;

public class SampleDrawAction<T> implements OnDrawAction {
    private T param;

    public SampleDrawAction(T param) {
        this.param = param;
    }

    public void onCreate(MyPaint paint, T param) {
    }

    @Override
    public final void onCreate(MyPaint paint) {
        onCreate(paint, param);
    }

    public void onPrepare(MyPaint paint, T param) {
    }

    @Override
    public final void onPrepare(MyPaint paint) {
        onPrepare(paint, param);
    }

    public void onDraw(Canvas canvas, MyPaint paint, T param) {
    }

    @Override
    public final void onDraw(Canvas canvas, MyPaint paint) {
        onDraw(canvas, paint, param);
    }

    public void onRecycle(T param) { }

    @Override
    public final void onRecycle() {
        onRecycle(param);
    }

    public final T getParam() {
        return param;
    }

    public final void setParam(T param) {
        this.param = param;
    }
}
