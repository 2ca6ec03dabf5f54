// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.Marker (not served by any registry). It keeps its own copy of the
// icon, so the descriptor may be recycled once the marker is added.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    private LatLng position;
    private Bitmap icon;
    private BitmapDescriptor iconDescriptor;
    private final float anchorX;
    private final float anchorY;
    private float alpha;
    private int zIndex;
    private InfoWindow infoWindow;
    private final Point fixedScreenPosition;
    private final int yOffset;
    private android.os.Bundle extraInfo;
    private float rotate;

    Marker(MarkerOptions o) {
        position = o.position;
        iconDescriptor = o.icon;
        icon = o.icon.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        alpha = o.alpha;
        zIndex = o.zIndex;
        rotate = o.rotate;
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

    /** The icon as last given (the marker draws its own copy). */
    public BitmapDescriptor getIcon() {
        return iconDescriptor;
    }

    public void setIcon(BitmapDescriptor descriptor) {
        iconDescriptor = descriptor;
        icon = descriptor.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        if (map != null) map.redraw();
    }

    public float getAnchorX() {
        return anchorX;
    }

    public float getAnchorY() {
        return anchorY;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public int getZIndex() {
        return zIndex;
    }

    /** The info window shown at the marker, or null. */
    public InfoWindow getInfoWindow() {
        return infoWindow;
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
        if (map != null) map.redraw();
    }

    public void hideInfoWindow() {
        infoWindow = null;
        if (map != null) map.redraw();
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
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setAlpha(Math.round(255 * alpha));
        canvas.drawBitmap(icon, at.x - icon.getWidth() * anchorX, at.y + yOffset - icon.getHeight() * anchorY, paint);
        canvas.restore();
    }
}
