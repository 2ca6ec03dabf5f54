/*
 * Holds the vertex and texture coordinates of a full-screen quad and builds a GL program from
 * vertex and fragment shader sources. createProgram() compiles both through loadShader() and links
 * them, giving 0 on any compile or link failure. Like every GLES20 call, it needs a current GL
 * context on the calling thread.
 */
package com.renlarel.face_sdk;

import android.opengl.GLES20;

/** The preview quad's coordinates and the shader program builder. */
public class OpenGlUtils {
    /**
     * Clip-space corners in the order bottom-left, bottom-right, top-left, top-right, two floats
     * each, an order that draws the square as a triangle strip.
     */
    public static final float[] VERTICES = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    /**
     * One (s, t) pair per vertex above; t is 1 at the two bottom vertices and 0 at the two top
     * ones, so the texture is flipped vertically against the vertex order.
     */
    public static final float[] TEXTURE_COORDS = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};
    /** The front camera's frames, turned upright and mirrored. */
    public static final float[] TEXTURE_COORDS_FRONT = {1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f};
    /** The back camera's frames, turned upright. */
    public static final float[] TEXTURE_COORDS_BACK = {1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f};

    /** Compiles and links the two shaders; 0 when either fails. */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // A failed link deletes the program and gives 0.
        if (linked[0] == 0) {
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile deletes the shader and gives 0, which createProgram() checks for.
        if (compiled[0] == 0) {
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
