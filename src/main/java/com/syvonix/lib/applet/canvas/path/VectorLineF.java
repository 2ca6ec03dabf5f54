package com.syvonix.lib.applet.canvas.path;

import android.graphics.PointF;

/**
 * A 2D vector with its components, length and unit direction; length and direction are cached, so
 * change them only through setComponents.
 */
public final class VectorLineF {

    private float xValue;
    private float yValue;
    private float magnitude;
    private final PointF point = new PointF();

    /**
     * @param x The x component of the vector.
     * @param y The y component of the vector.
     */
    public VectorLineF(float x, float y) {
        setComponents(x, y);
    }

    public VectorLineF() {
        this(0f, 0f);
    }

    private float computeMagnitude() {
        return (float) Math.sqrt((float) (Math.pow(getX(), 2))
                + (float) (Math.pow(getY(), 2)));
    }

    /**
     * Sets the components, then recomputes the magnitude and the unit point.
     *
     * @param x The x component of the vector.
     * @param y The y component of the vector.
     */
    public final void setComponents(float x, float y) {
        this.xValue = x;
        this.yValue = y;
        this.magnitude = computeMagnitude();
        // E.g. (3, 4) gives length 5 and point (0.6, 0.8); a zero vector gives 0/0, leaving both
        // coordinates NaN.
        this.point.set((x / getMagnitude()), (y / getMagnitude()));
    }

    public final void setFromPoints(final PointF start, final PointF end) {
        setComponents(end.x - start.x, end.y - start.y);
    }

    public final float dotProduct(final VectorLineF other) {
        return (getX() * other.getX()) + (getY() * other.getY());
    }

    public final float angleBetween(VectorLineF other) {
        float dot = dotProduct(other);
        float mag = computeMagnitude() * other.computeMagnitude();

        // Radians from 0 to pi; NaN when either vector has zero length.
        return (float) Math.acos(dot / mag);
    }

    public final float angleBetweenDegrees(final VectorLineF other) {
        return (float) Math.toDegrees(angleBetween(other));
    }

    public final float getX() {
        return xValue;
    }

    public final float getY() {
        return yValue;
    }

    public final PointF getPoint() {
        return point;
    }

    public final float getMagnitude() {
        return magnitude;
    }

    /**
     * Returns -1, 0 or 1 by the sign of x.
     */
    public final int signX() {

        if (getX() == 0f) return 0;

        return (int) (getX() / Math.abs(getX()));
    }

    public final int signY() {
        if (getY() == 0f) return 0;
        return (int) (getY() / Math.abs(getY()));
    }

    public String toString() {
        return "VectorLineF(x=" + this.getX() + ", y=" + this.getY() + ")";
    }
}
