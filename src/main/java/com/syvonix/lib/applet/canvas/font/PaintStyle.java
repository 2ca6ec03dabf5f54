/*
 * Sets how a Paint fills shapes, either with a solid color or with a shader built from gradient
 * stops.
 */
package com.syvonix.lib.applet.canvas.font;

import android.graphics.Paint;

import com.syvonix.lib.applet.canvas.gradient.GradientStops;

public interface PaintStyle {

    void apply(Paint paint);

    final class ColorPaintStyle implements PaintStyle {

        private int color;

        public ColorPaintStyle(int color) {
            this.color = color;
        }

        @Override
        public void apply(Paint paint) {
            // The shader must be cleared first because a Paint that has a shader draws with the
            // shader and not with the color.
            paint.setShader(null);
            paint.setColor(color);
        }
    }

    final class ShaderPaintStyle implements PaintStyle {

        private GradientStops shaderSource;

        public ShaderPaintStyle(GradientStops gradientShader) {
            this.shaderSource = gradientShader;
        }

        @Override
        public void apply(Paint paint) {
            // A new shader is built on every apply, and the paint's color is left as it was.
            paint.setShader(shaderSource.createShader());
        }
    }
}
