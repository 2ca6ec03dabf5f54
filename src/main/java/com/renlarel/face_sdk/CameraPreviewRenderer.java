/*
 * Draws the camera preview with OpenGL ES 2.0 on a GLSurfaceView. Camera frames arrive through
 * onCameraFrame, which flags that a frame exists and queues a FrameUploadTask and a render request
 * on the GL thread. When the surface size changes, onSurfaceChanged rebuilds the GL texture, the
 * SurfaceTexture handed to the camera through attachCamera, and the shader program of the
 * GlImageFilter, then sets filter.initialized. onDrawFrame draws only when a frame has arrived and
 * the filter is initialized, and it first runs any tasks queued in filter.pendingTasks. reset
 * clears the frame flag, and TextureReleaseTask tears down the program and texture.
 */
package com.renlarel.face_sdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.renlarel.face_sdk.opengl.CameraGLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraPreviewRenderer extends GlRendererBase implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener, CameraInterface.OnFrameListener {
    public Context context;
    public CameraManager cameraConfig;
    public GlImageFilter filter;
    public int height;
    public FrameQueue frameQueue;
    public float[] textureCoords;
    /**
     * Name of the GL texture drawn each frame; -1 means no texture exists, and onDrawFrame,
     * onSurfaceChanged and TextureReleaseTask all test for that value.
     */
    public int textureId;
    /**
     * onSurfaceChanged rewrites this buffer in place, so its capacity, set from TEXTURE_COORDS in
     * the constructor, limits how long the front and back coordinate arrays can be.
     */
    public final FloatBuffer texCoordBuffer;
    public SurfaceTexture surfaceTexture;
    public int width;
    public final FloatBuffer vertexBuffer;
    public CameraGLSurfaceView.RenderHook view;
    /**
     * The camera callback thread sets this flag and the GL thread reads it, so it is atomic; while
     * it is false, onDrawFrame leaves the surface untouched.
     */
    public AtomicBoolean frameReady;

    public interface PreviewFrameCallback {
        void onPreviewFrame(byte[] data, Camera camera);
    }

    @Override // android.opengl.GLSurfaceView.Renderer
    public void onDrawFrame(GL10 gl) {
        if (this.frameReady.get()) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            // Binding framebuffer 0 sends the draw to the view's window surface.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, this.width, this.height);
            GlImageFilter filter = this.filter;
            int textureId = this.textureId;
            FloatBuffer vertexBuffer = this.vertexBuffer;
            FloatBuffer texCoordBuffer = this.texCoordBuffer;
            GLES20.glUseProgram(filter.programId);
            // Run the work queued for the GL thread before drawing
            synchronized (filter.pendingTasks) {
                while (!filter.pendingTasks.isEmpty()) {
                    // Each task runs while the queue lock is held, so any thread adding to
                    // pendingTasks blocks until the queue is drained.
                    filter.pendingTasks.removeFirst().run();
                }
            }
            // Drawing is skipped until onSurfaceChanged has built the program and looked up its
            // locations, and again after TextureReleaseTask clears the flag.
            if (filter.initialized) {
                vertexBuffer.position(0);
                // Two floats (x, y) per vertex, tightly packed.
                GLES20.glVertexAttribPointer(filter.positionAttrib, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
                GLES20.glEnableVertexAttribArray(filter.positionAttrib);
                texCoordBuffer.position(0);
                GLES20.glVertexAttribPointer(filter.texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
                GLES20.glEnableVertexAttribArray(filter.texCoordAttrib);
                if (textureId != -1) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                    GLES20.glUniform1i(filter.textureUniform, 0);
                }
                // The four vertices, drawn as a triangle strip, form two triangles that make one
                // quad.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glDisableVertexAttribArray(filter.positionAttrib);
                GLES20.glDisableVertexAttribArray(filter.texCoordAttrib);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }
        }
    }

    @Override // android.opengl.GLSurfaceView.Renderer
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Nothing happens unless the size changes, so a repeat call with the same size keeps the
        // current texture and program; for example, going from 1080x1920 to 1920x1080 rebuilds
        // everything.
        if (this.width != width || this.height != height) {
            this.height = 0;
            this.width = 0;
            SurfaceTexture oldTexture = this.surfaceTexture;
            if (oldTexture != null) {
                oldTexture.release();
                this.surfaceTexture = null;
            }
            this.width = width;
            this.height = height;
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            if (this.cameraConfig.isFrontCamera()) {
                this.textureCoords = OpenGlUtils.TEXTURE_COORDS_FRONT;
            } else {
                this.textureCoords = OpenGlUtils.TEXTURE_COORDS_BACK;
            }
            // clear resets position and limit; put then throws BufferOverflowException if the
            // chosen array is longer than the capacity allocated from TEXTURE_COORDS.
            this.texCoordBuffer.clear();
            this.texCoordBuffer.put(this.textureCoords).position(0);
            if (this.textureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
                this.textureId = -1;
            }
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            this.textureId = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
            // The texture gets 640x480 RGBA storage whatever the surface size; with clamped
            // wrapping, samples past the edges repeat the border texels.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 640, 480, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            SurfaceTexture previousTexture = this.surfaceTexture;
            if (previousTexture != null) {
                previousTexture.release();
            }
            // A new SurfaceTexture must exist before attachCamera runs, because attachCamera gives
            // it to the camera as the preview target.
            this.surfaceTexture = new SurfaceTexture(10);
            attachCamera();
            if (this.filter.programId != 0) {
                GLES20.glDeleteProgram(this.filter.programId);
            }
            // The shaders must declare position, inputImageTexture and inputTextureCoordinate; GL
            // returns location -1 for any name that is missing.
            this.filter.programId = OpenGlUtils.createProgram(this.filter.vertexShader, this.filter.fragmentShader);
            this.filter.positionAttrib = GLES20.glGetAttribLocation(this.filter.programId, "position");
            this.filter.textureUniform = GLES20.glGetUniformLocation(this.filter.programId, "inputImageTexture");
            this.filter.texCoordAttrib = GLES20.glGetAttribLocation(this.filter.programId, "inputTextureCoordinate");
            // The flag is set last, so onDrawFrame starts drawing only after the program and all
            // three locations are valid.
            this.filter.initialized = true;
            GLES20.glViewport(0, 0, width, height);
        }
    }

    @Override // android.opengl.GLSurfaceView.Renderer
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override // android.graphics.SurfaceTexture.OnFrameAvailableListener
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    }

    public CameraPreviewRenderer(Context context, CameraManager cameraConfig, EglHolder eglSetup, PreviewFrameCallback callback) {
        super(callback);
        this.width = 0;
        this.height = 0;
        this.frameQueue = new FrameQueue();
        this.textureId = -1;
        this.frameReady = new AtomicBoolean(false);
        this.context = context;
        this.cameraConfig = cameraConfig;
        this.filter = new GlImageFilter(context);
        // Each float takes 4 bytes; glVertexAttribPointer reads client arrays from direct buffers
        // in native byte order.
        this.vertexBuffer = ByteBuffer.allocateDirect(OpenGlUtils.VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.vertexBuffer.put(OpenGlUtils.VERTICES).position(0);
        this.texCoordBuffer = ByteBuffer.allocateDirect(OpenGlUtils.TEXTURE_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.texCoordBuffer.put(OpenGlUtils.TEXTURE_COORDS).position(0);
    }

    public void onCameraFrame(byte[] frame, Camera camera) {
        // A null frame leaves the flag unchanged but still queues an upload task below.
        if (frame != null) {
            this.frameReady.set(true);
        }
        int previewWidth = this.cameraConfig.previewWidth;
        int previewHeight = this.cameraConfig.previewHeight;
        CameraGLSurfaceView.RenderHook glSurfaceView = this.view;
        // With no view attached, the frame is dropped; otherwise queueEvent runs the upload on the
        // GL thread and requestRender schedules the onDrawFrame that shows it.
        if (glSurfaceView != null) {
            ((GLSurfaceView) glSurfaceView.getView()).queueEvent(new FrameUploadTask(this, frame, previewWidth, previewHeight, camera));
            ((GLSurfaceView) glSurfaceView.getView()).requestRender();
        }
    }

    /** Draws nothing again until a new camera frame arrives. */
    public void reset() {
        this.frameReady.set(false);
    }

    public void attachCamera() {
        // surfaceTexture must already exist; onSurfaceChanged calls this right after creating a
        // new one.
        this.cameraConfig.camera.setFrameListener(this);
        this.cameraConfig.camera.setPreviewTexture(this.surfaceTexture);
    }
}
