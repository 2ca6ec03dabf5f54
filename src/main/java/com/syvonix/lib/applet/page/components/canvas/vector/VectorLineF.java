/*
 * A mutable 2D float vector that caches its length and unit direction whenever its components
 * change, and offers a dot product, sum, negation, scaling and the angle between two vectors. The
 * arithmetic methods return new instances. Every constructor and setter ends in set(float, float),
 * which stores the components and then recomputes the cached length before the unit vector.
 */
package com.syvonix.lib.applet.page.components.canvas.vector;

import android.graphics.PointF;

import org.jetbrains.annotations.NotNull;

public final class VectorLineF {
    private float xReal;
    private float yReal;
    private float moduleReal;
    /**
     * Updated in place by set and handed out directly by getUnit, so a held reference follows
     * later changes; for a zero vector both components become NaN because 0f / 0f is NaN.
     */
    private final PointF unit = new PointF();

    public VectorLineF() {
        this(0f, 0f);
    }

    public VectorLineF(float x, float y) {
        set(x, y);
    }

    /**
     * Vector from startPoint to endPoint, e.g. (1,1) to (4,5) gives (3,4) with module 5.
     */
    public VectorLineF(PointF startPoint, PointF endPoint) {
        this(endPoint.x - startPoint.x, endPoint.y - startPoint.y);
    }


    private float module() {
        return (float) Math.sqrt(
                (float) Math.pow(getX(), 2) +
                        (float) Math.pow(getY(), 2));
    }


    public final float innerProduct(@NotNull VectorLineF that) {
        return this.getX() * that.getX() + this.getY() * that.getY();
    }

    @NotNull
    public final VectorLineF plus(@NotNull VectorLineF that) {
        return new VectorLineF(this.getX() + that.getX(), this.getY() + that.getY());
    }

    @NotNull
    public final VectorLineF reverseVectorLineF() {
        return new VectorLineF(-this.getX(), -this.getY());
    }

    public final float getX() {
        return xReal;
    }

    public final float getY() {
        return yReal;
    }

    public final float getModule() {
        return moduleReal;
    }

    @NotNull
    public final PointF getUnit() {
        return unit;
    }

    @NotNull
    public final VectorLineF times(@NotNull Number a) {
        return new VectorLineF((this.getX() * a.floatValue()), (this.getY() * a.floatValue()));
    }

    @NotNull
    public final VectorLineF div(@NotNull Number a) {
        return new VectorLineF((this.getX() / a.floatValue()), (this.getY() / a.floatValue()));
    }

    public final float radianWith(@NotNull VectorLineF that) {
        // acos of the dot product over the product of lengths, giving a result in [0, π]; e.g.
        // (1,0) with (0,1) gives acos(0) = π/2, and a zero-length vector yields NaN.
        return (float) Math.acos(this.innerProduct(that) / (this.module() * that.module()));
    }

    public final float degreesWith(@NotNull VectorLineF that) {
        return (float) Math.toDegrees(this.radianWith(that));
    }

    public final void set(@NotNull PointF startPoint, @NotNull PointF endPoint) {
        set(endPoint.x - startPoint.x, endPoint.y - startPoint.y);
    }

    public final void set(@NotNull VectorLineF vectorLineF) {
        set(vectorLineF.getX(), vectorLineF.getY());
    }

    public final void set(float x, float y) {
        this.xReal = x;
        this.yReal = y;
        // Must run before the unit update, which divides by the cached module.
        this.moduleReal = module();
        this.unit.set(getX() / getModule(), getY() / getModule());
    }
    public final int symbolOfX() {
        if (getX() == 0f) {
            return 0;
        } else {
            // Dividing by the absolute value gives the sign, e.g. -3 / 3 = -1.
            return (int) (getX() / Math.abs(getX()));
        }
    }

    public final int symbolOfY() {
        if (getY() == 0f) {
            return 0;
        } else {
            return (int) (getY() / Math.abs(getY()));
        }
    }

    @NotNull
    public String toString() {
        return "VectorLineF(x=" + this.getX() + ", y=" + this.getY() + ")";
    }
}
