package com.syvonix.lib.applet.canvas.surface.callback;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

/**
 * A surface holder callback that also hears of its render being resumed, paused and destroyed;
 * post runs a task later on the main thread.
 */
public abstract class SurfaceCallbackBase implements SurfaceHolder.Callback {
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected final void post(Runnable task) {
        handler.post(task);
    }

    public void onResumeRender() {
    }

    public void onPauseRender() {
    }

    public abstract void onDestroyRender();

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
    }
}
