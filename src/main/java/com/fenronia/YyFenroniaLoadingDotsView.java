/*
 * Draws three translucent white dots that bounce in a staggered wave, driven by one looping
 * ValueAnimator. The animator moves progress from 0 to 1 every 1333 ms and invalidates the view on
 * each update. onDraw turns progress into each dot's lift through offsetY and scales a 72-unit
 * design box to the view's smaller side. The animation runs only while the view is attached to a
 * window.
 */
package com.fenronia;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public final class YyFenroniaLoadingDotsView extends View {

  /**
   * Geometry below is in design units inside a 72x72 box; for example, a 144x100 view gives a
   * scale of 100/72, about 1.39.
   */
  private static final float DESIGN_SIZE = 72f;
  private static final float[] CENTER_X = new float[]{20.5f, 36f, 51.5f};
  private static final float BASE_CENTER_Y = 36.5f;
  private static final float DOT_RADIUS = 3.75f;
  private static final float LIFT = 8.5f;

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
  private float progress;

  public YyFenroniaLoadingDotsView(Context context) {
    this(context, null);
  }

  public YyFenroniaLoadingDotsView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public YyFenroniaLoadingDotsView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    paint.setColor(Color.argb(128, 255, 255, 255));
    animator.setDuration(1333L);
    animator.setInterpolator(new LinearInterpolator());
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.addUpdateListener(animation -> {
      progress = (Float) animation.getAnimatedValue();
      invalidate();
    });
  }

  private float lerp(float from, float to, float value) {
    return from + (to - from) * value;
  }

  // Vertical offset of a dot; each dot rises and falls in turn, staggered by 0.1 of the cycle
  private float offsetY(int index, float value) {
    if (index == 0) {
      if (value <= 0.4f) {
        // Example: at value 0.2 the first dot sits at lerp(0, -8.5, 0.5) = -4.25, halfway up,
        // since negative is upward on the canvas.
        return lerp(0f, -LIFT, value / 0.4f);
      }
      if (value <= 0.8f) {
        return lerp(-LIFT, 0f, (value - 0.4f) / 0.4f);
      }
      return 0f;
    }
    if (index == 1) {
      if (value <= 0.1f) {
        return 0f;
      }
      if (value <= 0.5f) {
        return lerp(0f, -LIFT, (value - 0.1f) / 0.4f);
      }
      if (value <= 0.9f) {
        return lerp(-LIFT, 0f, (value - 0.5f) / 0.4f);
      }
      return 0f;
    }
    if (value <= 0.2f) {
      return 0f;
    }
    if (value <= 0.6f) {
      return lerp(0f, -LIFT, (value - 0.2f) / 0.4f);
    }
    // The third dot lands back at 0 exactly when value reaches 1, so the loop repeats without a
    // jump.
    return lerp(-LIFT, 0f, (value - 0.6f) / 0.4f);
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The guard keeps a re-attach from restarting an animation that is still running.
    if (!animator.isStarted()) {
      animator.start();
    }
  }

  @Override
  public void onDetachedFromWindow() {
    // Cancelling stops the update callbacks, so a detached view is no longer invalidated.
    animator.cancel();
    super.onDetachedFromWindow();
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float scale = Math.min(getWidth(), getHeight()) / DESIGN_SIZE;
    for (int i = 0; i < CENTER_X.length; i++) {
      canvas.drawCircle(CENTER_X[i] * scale,
          (offsetY(i, progress) + BASE_CENTER_Y) * scale,
          DOT_RADIUS * scale,
          paint);
    }
  }
}
