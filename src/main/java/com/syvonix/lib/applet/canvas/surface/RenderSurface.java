/*
 * Each render request made on the view is forwarded to one RenderSurfaceCallback, the same object
 * the constructor registers with the SurfaceHolder, so render events and surface events share one
 * handler. Listeners and the canvas context are stored here and reach code in this package through
 * the static accessors.
 */
package com.syvonix.lib.applet.canvas.surface;

import android.content.Context;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * A SurfaceView whose render (resume, pause, destroy) and surface events reach its RenderListeners
 * through a RenderSurfaceCallback; destroying the render destroys its canvas context.
 */
public class RenderSurface extends SurfaceView {

    public interface RenderListener {
        void onResume();

        void onPause();

        void onSurfaceCreated();

        void onSurfaceDestroyed();
    }

    private final List<RenderListener> listeners = new ArrayList<>();
    private final RenderSurfaceCallback callback = new RenderSurfaceCallback(this);
    private CanvasContext canvasContext;

    public RenderSurface(Context context) {
        super(context);
        getHolder().addCallback(callback);
    }

    public void addRenderListener(RenderListener listener) {
        listeners.add(listener);
    }

    public void setCanvasContext(CanvasContext canvasContext) {
        this.canvasContext = canvasContext;
    }

    public void resumeRender() {
        callback.onResumeRender();
    }

    public void pauseRender() {
        callback.onPauseRender();
    }

    public void destroyRender() {
        callback.onDestroyRender();
    }

    /**
     * Returns the live list, not a copy, so the callback also sees listeners added later.
     */
    static List<RenderListener> getListeners(RenderSurface surface) {
        return surface.listeners;
    }

    static CanvasContext getCanvasContext(RenderSurface surface) {
        return surface.canvasContext;
    }
}
