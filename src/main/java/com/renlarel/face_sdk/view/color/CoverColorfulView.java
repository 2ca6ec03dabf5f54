/*
 * Draws the colour-flash cover from public state fields. The whole view is filled with the flash
 * colour except a round window centred at half the width and 37% of the height, with a radius of
 * 29% of the width. The started ripple circles are stroked on top, then the ring arc, then the
 * tips text under the window. Every setter only stores a value, and most then call postInvalidate,
 * so they can be called from any thread. All geometry comes from the current view size, so it is
 * zero until the view has been laid out.
 */
package com.renlarel.face_sdk.view.color;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlarel.face_sdk.CoverAnimatorAdapter;
import com.renlarel.face_sdk.CoverAnimatorUpdateListener;

/**
 * The colour-flash screen's cover: the screen filled with the flash colour (white until a colour
 * is set) with a round window onto the face, the ring around it (sweepAngle degrees, pulsing while
 * drawn), three ripple circles of the white-balance step and the tips under the window.
 */
public class CoverColorfulView extends View {
    public ImageView bgCircleView;
    public ImageView bgCircleLineView;
    public TextView tooBrightView;
    public Bitmap frameBitmap;
    public float sweepAngle;
    /**
     * The value -1 is drawn as Color.WHITE; any other value is used as the ring colour, and
     * ringAlpha then replaces that colour's alpha.
     */
    public int ringColor = -1;
    public int ringAlpha = 255;
    /**
     * This field and previewAreaTop are only filled by measurePreviewArea(), so they stay 0 until
     * that is called after layout.
     */
    public float previewAreaWidth;
    public float previewAreaTop;
    public ValueAnimator animator;
    public int tipsColor = Color.parseColor("#666666");
    public String circleTips = "";
    public int[] flashRgb = {255, 255, 255};
    public int[] circleRgb = {255, 255, 255};
    public boolean stopFlashState = true;
    public boolean drawRing;
    public final boolean[] circleStarted = new boolean[3];
    public final float[] circleRadius = new float[3];
    public final int[] circleAlpha = {255, 255, 255};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CoverColorfulView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Example: a view 1080 wide gives a radius of 313.2.
     */
    public float getRadius() {
        return getWidth() * 0.29f;
    }

    public float getMCenterX() {
        return getWidth() / 2f;
    }

    public float getMCenterY() {
        return getHeight() * 0.37f;
    }

    /**
     * Example: width 1080 and height 1920 put the centre at y 710.4, so this gives 710.4 + 313.2 +
     * 24 = 1047.6.
     */
    public float getImageY() {
        return getMCenterY() + getRadius() + 24f;
    }

    /**
     * Continuing the example, 1047.6 + 0.6 × 313.2 = 1235.52, which is the text baseline.
     */
    public float getTipsY() {
        return getImageY() + getRadius() * 0.6f;
    }

    /** The preview area: the window's width, from the window's top. */
    public void measurePreviewArea() {
        previewAreaWidth = getRadius() * 2f;
        previewAreaTop = getMCenterY() - getRadius();
    }

    /**
     * Example: 0.4 gives (int) 102 and 1.0 gives 255. postInvalidate lets this run off the UI
     * thread.
     */
    public static void setAnimatedValue(CoverColorfulView view, float value) {
        view.ringAlpha = (int) (255 * value);
        view.postInvalidate();
    }

    public void setTipsColor(int color) {
        tipsColor = color;
        postInvalidate();
    }

    public void setCircleAnimationTips(String tips) {
        circleTips = tips;
        postInvalidate();
    }

    public void setCircleColor(int[] rgb) {
        circleRgb = rgb;
        postInvalidate();
    }

    /** The screen's flash colour. */
    public void setFalshDraw(int[] rgb) {
        flashRgb = rgb;
        postInvalidate();
    }

    public void setStopFlashState(boolean stop) {
        stopFlashState = stop;
        // Stopping puts the flash back to white, so the next draw fills the screen white whatever
        // colour was last set.
        if (stop) {
            flashRgb = new int[]{255, 255, 255};
        }
        postInvalidate();
    }

    /** Shows the ring and pulses it; false hides it and stops the pulse. */
    public void setDrawRing(final boolean draw) {
        // Repeating the current value does nothing, so a second true never starts a second
        // animator.
        if (drawRing == draw) {
            return;
        }
        // The flag changes at once, but the animator is only created or cancelled later on the UI
        // thread. A draw in between can show the ring without the pulse.
        drawRing = draw;
        post(new Runnable() {
            @Override
            public void run() {
                if (draw && animator == null) {
                    // The pulse value goes 1.0 → 0.4 → 1.0 once per second and repeats until
                    // cancelled.
                    animator = ValueAnimator.ofFloat(1.0F, 0.4F, 1.0F);
                    animator.setDuration(1000L);
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.addUpdateListener(new CoverAnimatorUpdateListener(CoverColorfulView.this));
                    animator.addListener(new CoverAnimatorAdapter(CoverColorfulView.this));
                    animator.start();
                } else if (!draw && animator != null) {
                    animator.cancel();
                    animator = null;
                    // Resets to opaque, so a ring that is still drawn because sweepAngle > 0 does
                    // not stay at the last faded alpha.
                    ringAlpha = 255;
                }
                invalidate();
            }
        });
    }

    public void setIsOneStart(boolean started) {
        // The start flags and the alpha setters below do not invalidate. They show on the next
        // redraw, for example after a radius setter.
        circleStarted[0] = started;
    }

    public void setIsTwoStart(boolean started) {
        circleStarted[1] = started;
    }

    public void setIsThreeStart(boolean started) {
        circleStarted[2] = started;
    }

    public void setOneCircleRadius(float radius) {
        circleRadius[0] = radius;
        postInvalidate();
    }

    public void setTwoCircleRadius(float radius) {
        circleRadius[1] = radius;
        postInvalidate();
    }

    public void setThreeCircleRadius(float radius) {
        circleRadius[2] = radius;
        postInvalidate();
    }

    public void setOneCircleAlpha(int alpha) {
        circleAlpha[0] = alpha;
    }

    public void setTwoCircleAlpha(int alpha) {
        circleAlpha[1] = alpha;
    }

    public void setThreeCircleAlpha(int alpha) {
        circleAlpha[2] = alpha;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getMCenterX();
        float cy = getMCenterY();
        float r = getRadius();
        Path shade = new Path();
        // The rectangle is clockwise and the circle counter-clockwise. Under the default non-zero
        // fill rule the circle's area winds to zero, so it stays unpainted and forms the window.
        shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        shade.addCircle(cx, cy, r, Path.Direction.CCW);
        paint.setStyle(Paint.Style.FILL);
        // flashRgb needs at least three entries; each is used as an 8-bit channel.
        paint.setColor(Color.rgb(flashRgb[0], flashRgb[1], flashRgb[2]));
        canvas.drawPath(shade, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
        // Circles are drawn in index order, so a later one covers an earlier one where they
        // overlap.
        for (int i = 0; i < 3; i++) {
            if (circleStarted[i]) {
                paint.setColor(Color.argb(circleAlpha[i], circleRgb[0], circleRgb[1], circleRgb[2]));
                canvas.drawCircle(cx, cy, circleRadius[i], paint);
            }
        }
        // The ring shows while drawRing is set or while any sweep is left. It starts at the top
        // (-90°) and runs clockwise for sweepAngle degrees; 90 covers the upper-right quarter. Its
        // bounds sit 10 px outside the window.
        if (drawRing || sweepAngle > 0) {
            paint.setStrokeWidth(12f);
            paint.setColor(ringColor == -1 ? Color.WHITE : ringColor);
            // setAlpha must come after setColor, because setColor overwrites the alpha.
            paint.setAlpha(ringAlpha);
            canvas.drawArc(new RectF(cx - r - 10, cy - r - 10, cx + r + 10, cy + r + 10), -90f, sweepAngle, false, paint);
        }
        // Empty tips draw nothing. Centre alignment puts the text's middle on cx.
        if (circleTips.length() > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(tipsColor);
            paint.setTextSize(40f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(circleTips, cx, getTipsY(), paint);
        }
    }
}
