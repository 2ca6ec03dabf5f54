/*
 * Draws a texture sampled from its TextureSource across a full-screen quad, with the texture
 * coordinates multiplied by a 4x4 transform. The constructor needs a current GL context: it makes
 * the texture with linear filtering and edge clamping, compiles the two shaders and links the
 * program, and keeps the attribute and uniform locations that draw reuses. draw can sample a
 * texture other than the renderer's own and leaves no program or texture bound afterwards. release
 * frees the program and, on request, the renderer's own texture.
 */
package com.syvonix.lib.applet.media.camera

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws a texture of its source over the whole viewport with a GLES 2 program, the texture
 * coordinates moved by the SurfaceTexture's transform matrix. Made and used on a GL thread.
 */
open class BaseRenderer(private val source: TextureSource) {

    /** A texture of the source's kind, made for this renderer. */
    val textureId: Int
    /**
     * Looked up once after linking and reused by every draw.
     */
    private val program: Int
    private val positionHandle: Int
    private val texCoordHandle: Int
    private val matrixHandle: Int

    init {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        textureId = ids[0]
        GLES20.glBindTexture(source.type.target, textureId)
        GLES20.glTexParameteri(source.type.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(source.type.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(source.type.target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(source.type.target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX))
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT))
        GLES20.glLinkProgram(program)
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition")
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord")
        matrixHandle = GLES20.glGetUniformLocation(program, "uTexMatrix")
    }

    /**
     * textureId may be any texture of the source's target, not only this renderer's;
     * transformMatrix is read column-major (transpose false) and applied to the texture
     * coordinates in the vertex shader.
     */
    open fun draw(textureId: Int, transformMatrix: FloatArray) {
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(source.type.target, textureId)
        GLES20.glUniformMatrix4fv(matrixHandle, 1, false, transformMatrix, 0)
        GLES20.glEnableVertexAttribArray(positionHandle)
        // A stride of 8 bytes is two floats per vertex; the four vertices in strip order
        // (bottom-left, bottom-right, top-left, top-right) form two triangles covering clip space
        // from -1 to 1.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, QUAD)
        GLES20.glEnableVertexAttribArray(texCoordHandle)
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, TEX_COORDS)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(positionHandle)
        GLES20.glDisableVertexAttribArray(texCoordHandle)
        // Unbinding the texture and program leaves nothing of this draw bound for the next user of
        // the context.
        GLES20.glBindTexture(source.type.target, 0)
        GLES20.glUseProgram(0)
    }

    /** Deletes the program, and the texture too when [deleteTexture]. */
    fun release(deleteTexture: Boolean) {
        // Runs on the GL thread with the context current, as init does.
        GLES20.glDeleteProgram(program)
        if (deleteTexture) {
            GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        }
    }

    /**
     * Creates and compiles one shader and returns its handle for attaching to the program.
     */
    private fun shader(type: Int, code: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, code)
        GLES20.glCompileShader(shader)
        return shader
    }

    private companion object {
        /**
         * sTexture is never set, so it keeps its default unit 0, the unit that draw activates;
         * samplerExternalOES needs the OES external image extension, which matches TextureSource's
         * external target.
         */
        const val VERTEX = "uniform mat4 uTexMatrix;\n" +
                "attribute vec4 aPosition;\nattribute vec4 aTexCoord;\nvarying vec2 vTexCoord;\n" +
                "void main() {\n  gl_Position = aPosition;\n  vTexCoord = (uTexMatrix * aTexCoord).xy;\n}\n"
        const val FRAGMENT = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\n" +
                "varying vec2 vTexCoord;\nuniform samplerExternalOES sTexture;\n" +
                "void main() {\n  gl_FragColor = texture2D(sTexture, vTexCoord);\n}\n"
        /**
         * QUAD and TEX_COORDS pair by index: the clip corner (-1,-1) takes texture (0,0), and so
         * on up to (1,1).
         */
        val QUAD = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        val TEX_COORDS = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

        /**
         * Direct buffers in native order, as glVertexAttribPointer reads them; the position is
         * reset to 0 so GL reads from the first float.
         */
        fun floats(vararg values: Float): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
                .apply { put(values); position(0) }
    }
}
