/*
 * Holds EGL handles for API 18 and later rendering: a display, a context and a shared context.
 * EglSurfaceInfo pairs an EGL surface with the holder that owns it.
 */
package com.renlarel.face_sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

@TargetApi(18)
public class EglHolder {
    public EGLContext context;
    public EGLDisplay display;
    public EGLContext sharedContext;

    public EglHolder(Activity activity) {
    }

    public final void release() {
        throw null;
    }

    public static class EglSurfaceInfo {
        public EglHolder owner;
        public EGLSurface surface;
    }
}
