// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.InfoWindow (not served by any registry): an image shown above a
// point (its bottom centre at the point, moved by yOffset pixels), which can be tapped.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * This InfoWindow takes only a bitmap, while the SDK's also has a constructor that takes a View.
 */
public class InfoWindow {
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick();
    }

    private BitmapDescriptor descriptor;
    private final LatLng position;
    private final int yOffset;
    final OnInfoWindowClickListener listener;

    public InfoWindow(BitmapDescriptor descriptor, LatLng position, int yOffset, OnInfoWindowClickListener listener) {
        this.descriptor = descriptor;
        this.position = position;
        this.yOffset = yOffset;
        this.listener = listener;
    }

    public void setBitmapDescriptor(BitmapDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public BitmapDescriptor getBitmapDescriptor() {
        return descriptor;
    }

    public LatLng getPosition() {
        return position;
    }

    public int getYOffset() {
        return yOffset;
    }

    private float[] box(Projection projection) {
        Bitmap b = descriptor.bitmap;
        Point at = projection.toScreenLocation(position);
        float left = at.x - b.getWidth() / 2f, top = at.y + yOffset - b.getHeight();
        return new float[]{left, top, left + b.getWidth(), top + b.getHeight()};
    }

    boolean hit(Projection projection, float x, float y) {
        if (descriptor == null) return false;
        float[] r = box(projection);
        return x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
    }

    void draw(Canvas canvas, Projection projection) {
        if (descriptor == null) return;
        float[] r = box(projection);
        canvas.drawBitmap(descriptor.bitmap, r[0], r[1], null);
    }
}
