package com.renlarel.face_sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.renlarel.face_sdk.DeviceUtil;

/**
 * The cover over the camera preview: a shade with a round window onto the face, the progress arc
 * around it, and a blurred still of the face while the screen waits. Mode -1 hides the window and
 * arc, mode 0 shows the window and the arc once progress is above 0, any other mode shows both.
 */
public class CoverView extends View {
    public int mode = -1;
    public float progress;
    public int progressColor = Color.BLUE;
    public Paint progressPaint;
    public boolean blurring;
    public Bitmap blurBitmap;
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(Color.WHITE);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(12f);
    }

    public float getRadius() {
        return getWidth() * 0.35f;
    }

    public float getMCenterX() {
        return getWidth() / 2f;
    }

    public float getMCenterY() {
        return getHeight() * 0.38f;
    }

    /** Where the guide image goes: just under the window. */
    public float getImageY() {
        return getMCenterY() + getRadius() + 24f;
    }

    /** Where the countdown goes: above the window. */
    public float getTimeY() {
        return getMCenterY() - getRadius() - 64f;
    }

    /** Where the tips go: under the guide image. */
    public float getTipsY() {
        return getImageY() + getRadius() * 0.6f;
    }

    /** The camera preview's place: the camera's aspect, as wide as the window, centred on it. */
    public RelativeLayout.LayoutParams getCameraLayoutParams(int cameraWidth, int cameraHeight) {
        int size = (int) (getRadius() * 2);
        int longSide = Math.max(cameraWidth, cameraHeight);
        int shortSide = Math.max(1, Math.min(cameraWidth, cameraHeight));
        int height = size * longSide / shortSide;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, height);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = (int) (getMCenterY() - height / 2f);
        return params;
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    /** The arc's end angle (0..360) and colour. */
    public void setProgress(float progress, int color) {
        this.progress = progress;
        this.progressColor = color;
        this.progressPaint = null;
        invalidate();
    }

    /** The arc's end angle (0..360), drawn with the given paint. */
    public void setProgress(float progress, Paint paint) {
        this.progress = progress;
        this.progressPaint = paint;
        invalidate();
    }

    public void startBlurAnimation() {
        blurring = true;
        invalidate();
    }

    public void stopBlurAnimation() {
        blurring = false;
        blurBitmap = null;
        invalidate();
    }

    /** The face still shown blurred while waiting: the frame's luma plane as grey. */
    public void setBlurData(byte[] yuv, int width, int height, int cameraId) {
        if (yuv == null || width <= 0 || height <= 0 || yuv.length < width * height) {
            return;
        }
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int y = yuv[i] & 0xff;
            pixels[i] = Color.rgb(y, y, y);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        blurBitmap = DeviceUtil.blurBitmap(getContext(), bitmap, 20f);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getMCenterX();
        float cy = getMCenterY();
        float r = getRadius();
        if (blurring && blurBitmap != null) {
            canvas.drawBitmap(blurBitmap, null, new RectF(cx - r, cy - r, cx + r, cy + r), null);
        }
        Path shade = new Path();
        shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (mode != -1) {
            shade.addCircle(cx, cy, r, Path.Direction.CCW);
        }
        canvas.drawPath(shade, shadePaint);
        if (mode != -1 && (mode != 0 || progress > 0)) {
            Paint paint = progressPaint != null ? progressPaint : arcPaint;
            if (progressPaint == null) {
                arcPaint.setColor(progressColor);
            }
            canvas.drawArc(new RectF(cx - r - 10, cy - r - 10, cx + r + 10, cy + r + 10), -90f, progress, false, paint);
        }
    }
}
