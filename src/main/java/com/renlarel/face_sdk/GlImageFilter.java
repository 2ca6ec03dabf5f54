/*
 * Prepares what an OpenGL image pass needs. It reads the vertex and fragment shader source from
 * raw resources and packs full-rectangle vertex and texture coordinates into direct float buffers.
 * The constructor leaves the program handle, the attribute and uniform locations, the initialized
 * flag and the pending task queue at their defaults.
 */
package com.renlarel.face_sdk;

import android.content.Context;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

public class GlImageFilter {

	public final String fragmentShader;

	public final String vertexShader;
	public final LinkedList<Runnable> pendingTasks = new LinkedList<Runnable>();
	public boolean initialized;
	public int programId;
	public int positionAttrib;
	public int textureUniform;

	public int texCoordAttrib;
	public FloatBuffer vertexBuffer;
	public FloatBuffer textureBuffer;

	public GlImageFilter(Context ctx) {
		vertexShader = new String(PrefsStore.readRawResource(ctx, R.raw.image_vertex));
		fragmentShader = new String(PrefsStore.readRawResource(ctx, R.raw.image_fragment));

		float[] FULL_RECTANGLE_COORDS = OpenGlUtils.VERTICES;
		// GL vertex attribute calls read direct buffers in native byte order. Each float takes 4
		// bytes, so an array of 8 floats needs a 32-byte buffer.
		vertexBuffer = ByteBuffer.allocateDirect(FULL_RECTANGLE_COORDS.length * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		((Buffer) vertexBuffer.put(FULL_RECTANGLE_COORDS)).position(0);

		// After put, the buffer's position sits at its end, so it is reset to 0 so that readers
		// start at the first coordinate.
		float[] FULL_RECTANGLE_TEX_COORDS = OpenGlUtils.TEXTURE_COORDS;
		textureBuffer = ByteBuffer.allocateDirect(FULL_RECTANGLE_TEX_COORDS.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		((Buffer) textureBuffer.put(FULL_RECTANGLE_TEX_COORDS)).position(0);
	}
}
