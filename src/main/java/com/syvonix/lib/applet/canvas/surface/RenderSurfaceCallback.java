/*
 * Forwards the render and surface lifecycle events of one RenderSurface to its listeners, and
 * destroys its canvas context when rendering is destroyed. Resume, surface-created and
 * surface-destroyed notices are wrapped in Runnables and handed to the base class's post, while
 * pause notices run at once on the calling thread. Each dispatch loops over a fresh ArrayList copy
 * of the owner's listeners, so changes to the owner's collection during a callback do not affect
 * the loop.
 */
package com.syvonix.lib.applet.canvas.surface;

import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import com.syvonix.lib.applet.canvas.surface.callback.SurfaceCallbackBase;

import java.util.ArrayList;

public final class RenderSurfaceCallback extends SurfaceCallbackBase {
    /**
     * The surface whose listeners and canvas context every callback reads; set once in the
     * constructor.
     */
    final RenderSurface owner;

    public RenderSurfaceCallback(RenderSurface surface) {
        this.owner = surface;
    }

    @Override
    public void onResumeRender() {
        // The base class handles the event before the listener notice is queued.
        super.onResumeRender();
        post(new Runnable() {
            @Override
            public final void run() {
                ArrayList<RenderSurface.RenderListener> listeners = new ArrayList<>(RenderSurface.getListeners(RenderSurfaceCallback.this.owner));
                for (RenderSurface.RenderListener listener : listeners) {
                    listener.onResume();
                }
                // This empties only the local copy; the owner's listener collection is left as it
                // was.
                listeners.clear();
            }
        });
    }

    @Override
    public void onPauseRender() {
        super.onPauseRender();
        // Unlike resume, pause is delivered synchronously, so every listener's onPause has run by
        // the time this method returns.
        ArrayList<RenderSurface.RenderListener> listeners = new ArrayList<>(RenderSurface.getListeners(this.owner));
        for (RenderSurface.RenderListener listener : listeners) {
            listener.onPause();
        }
        listeners.clear();
    }

    @Override
    public void onDestroyRender() {
        CanvasContext canvasContext = RenderSurface.getCanvasContext(this.owner);
        // With no canvas context there is nothing to destroy, and this callback does nothing.
        if (canvasContext != null) {
            canvasContext.destroy();
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
        super.surfaceCreated(surfaceHolder);
        post(new Runnable() {
            @Override
            public final void run() {
                ArrayList<RenderSurface.RenderListener> listeners = new ArrayList<>(RenderSurface.getListeners(RenderSurfaceCallback.this.owner));
                for (RenderSurface.RenderListener listener : listeners) {
                    listener.onSurfaceCreated();
                }
                listeners.clear();
            }
        });
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
        super.surfaceDestroyed(surfaceHolder);
        post(new Runnable() {
            @Override
            public final void run() {
                ArrayList<RenderSurface.RenderListener> listeners = new ArrayList<>(RenderSurface.getListeners(RenderSurfaceCallback.this.owner));
                for (RenderSurface.RenderListener listener : listeners) {
                    listener.onSurfaceDestroyed();
                }
                listeners.clear();
            }
        });
    }
}
