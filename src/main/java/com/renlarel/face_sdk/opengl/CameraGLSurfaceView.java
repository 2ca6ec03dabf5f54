/*
 * Hosts a camera preview in an OpenGL surface. The constructors build an EglHolder from the
 * hosting Activity, and initRenderer then creates the CameraPreviewRenderer and sets up GLES 2
 * rendering that draws only on request. Pausing and detaching both go through releaseRenderer,
 * which frees the renderer's texture and SurfaceTexture. initRenderer must run once, before the
 * view is attached, because GLSurfaceView accepts only one renderer.
 */
package com.renlarel.face_sdk.opengl;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.View;

import com.renlarel.face_sdk.CameraManager;
import com.renlarel.face_sdk.CameraPreviewRenderer;
import com.renlarel.face_sdk.EglHolder;
import com.renlarel.face_sdk.TextureReleaseTask;

public class CameraGLSurfaceView extends GLSurfaceView {

    public EglHolder activityHelper;
    public CameraManager cameraParams;
    public CameraPreviewRenderer renderer;
    public CameraPreviewRenderer.PreviewFrameCallback rendererListener;
    public Context context;

    /**
     * The context must be an Activity, or the cast to Activity throws ClassCastException.
     */
    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        activityHelper = new EglHolder((Activity) context);
    }


    public CameraGLSurfaceView(Context context) {
        super(context);
        this.context = context;
        activityHelper = new EglHolder((Activity) context);
    }


    public void initRenderer(CameraManager cameraParams, CameraPreviewRenderer.PreviewFrameCallback rendererListener) {
        this.cameraParams = cameraParams;
        this.rendererListener = rendererListener;
        this.renderer = new CameraPreviewRenderer(context, cameraParams, activityHelper, rendererListener);
        // The renderer receives this view through renderHook.
        renderer.view = renderHook;
        // The EGL context version must be set before setRenderer, and the render mode after it, or
        // GLSurfaceView throws IllegalStateException.
        setPreserveEGLContextOnPause(true);
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }


    public CameraPreviewRenderer getCameraRender(){
        return renderer;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching after a pause calls releaseRenderer again; the second call finds
        // surfaceTexture null and skips releasing it.
        releaseRenderer();
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseRenderer();
    }

    /**
     * Returns early if initRenderer has not run. Texture cleanup is queued onto the GL thread, but
     * the SurfaceTexture is released right away on the calling thread.
     */
    public final void releaseRenderer() {
        if (renderer == null) {
            return;
        }
        //清除纹理资源
        queueEvent(new TextureReleaseTask(renderer));
        //将视频帧尺寸置为0
        renderer.width = 0;
        renderer.height = 0;

        SurfaceTexture surfaceTexture = renderer.surfaceTexture;
        if (surfaceTexture != null){
            surfaceTexture.release();
            // Setting the field to null keeps a later call from releasing the same SurfaceTexture
            // twice.
            renderer.surfaceTexture = null;
        }
    }


    /**
     * The Render hook.
     */
    public RenderHook renderHook = new RenderHook() {
        @Override
        public View getView() {
            return CameraGLSurfaceView.this;
        }
    };

    /**
     * hook on GLsurfaceView render.
     */
    public interface RenderHook {
        View getView();
    }
}
