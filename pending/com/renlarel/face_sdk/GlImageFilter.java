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
	public final LinkedList<Runnable> runOnDraw = new LinkedList<Runnable>();
	public boolean initialized;
	public int programId;
	public int positionHandle;
	public int textureHandle;

	public int texCoordHandle;
	public FloatBuffer vertexBuffer;
	public FloatBuffer textureBuffer;

	public GlImageFilter(Context ctx) {
		vertexShader = GlShaderUtils.readRawResource(ctx, R.raw.image_vertex);
		fragmentShader = GlShaderUtils.readRawResource(ctx, R.raw.image_fragment);

		float[] FULL_RECTANGLE_COORDS = GlShaderUtils.VERTEX_COORDS;
		vertexBuffer = ByteBuffer.allocateDirect(FULL_RECTANGLE_COORDS.length * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		((Buffer) vertexBuffer.put(FULL_RECTANGLE_COORDS)).position(0);

		float[] FULL_RECTANGLE_TEX_COORDS = GlShaderUtils.TEXTURE_COORDS;
		float[] FULL_RECTANGLE_TEX_COORDS_LAYOUT = GlShaderUtils.TEXTURE_LAYOUT;
		textureBuffer = ByteBuffer.allocateDirect(FULL_RECTANGLE_TEX_COORDS_LAYOUT.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		((Buffer) textureBuffer.put(FULL_RECTANGLE_TEX_COORDS)).position(0);
	}
}
