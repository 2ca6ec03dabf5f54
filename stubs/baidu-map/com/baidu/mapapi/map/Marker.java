// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.Marker (not served by any registry). It keeps its own copy of the
// icon, so the descriptor may be recycled once the marker is added.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    private LatLng position;
    private final Bitmap icon;
    private final float anchorX;
    private final float anchorY;
    private final Point fixedScreenPosition;
    private final int yOffset;
    private android.os.Bundle extraInfo;
    private float rotate;

    Marker(MarkerOptions o) {
        position = o.position;
        icon = o.icon.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        anchorX = o.anchorX;
        anchorY = o.anchorY;
        fixedScreenPosition = o.fixedScreenPosition == null ? null : new Point(o.fixedScreenPosition);
        yOffset = o.yOffset;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /** What the app keeps with the marker. */
    public android.os.Bundle getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(android.os.Bundle extraInfo) {
        this.extraInfo = extraInfo;
    }

    /** The icon's rotation in degrees, anticlockwise as the SDK counts it (drawn as such). */
    public float getRotate() {
        return rotate;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }

    /** Whether a screen point falls on the marker's icon. */
    boolean hit(Projection projection, float x, float y) {
        Point at = fixedScreenPosition != null ? fixedScreenPosition : projection.toScreenLocation(position);
        float left = at.x - icon.getWidth() * anchorX, top = at.y + yOffset - icon.getHeight() * anchorY;
        return x >= left && x <= left + icon.getWidth() && y >= top && y <= top + icon.getHeight();
    }

    @Override
    void draw(Canvas canvas, Projection projection) {
        Point at = fixedScreenPosition != null ? fixedScreenPosition : projection.toScreenLocation(position);
        canvas.save();
        canvas.rotate(-rotate, at.x, at.y + yOffset);
        canvas.drawBitmap(icon, at.x - icon.getWidth() * anchorX, at.y + yOffset - icon.getHeight() * anchorY, null);
        canvas.restore();
    }
}
