package com.syvonix.lib.applet.canvas.surface;

/**
 * What renders on a RenderSurface; it is torn down when the surface's render is destroyed.
 */
public interface CanvasContext {
    void destroy();
}
