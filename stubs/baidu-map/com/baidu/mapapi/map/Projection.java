// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.Projection (not served by any registry): Web Mercator between the
// map's points and the view's pixels, around the map's centre at its zoom.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
    private final MapStatus status;
    private final int width;
    private final int height;

    Projection(MapStatus status, int width, int height) {
        this.status = status;
        this.width = width;
        this.height = height;
    }

    private double worldSize() {
        return 256 * Math.pow(2, status.zoom);
    }

    static double worldX(double lng, float zoom) {
        return (lng + 180) / 360 * 256 * Math.pow(2, zoom);
    }

    static double worldY(double lat, float zoom) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * 256 * Math.pow(2, zoom);
    }

    private double x(double lng) {
        return (lng + 180) / 360 * worldSize();
    }

    private double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize();
    }

    /**
     * Offsets from the target and half the view, with no rotation or overlook applied, unlike the
     * Baidu SDK, whose projection follows the map's rotation and tilt.
     */
    public Point toScreenLocation(LatLng p) {
        return new Point((int) Math.round(x(p.longitude) - x(status.target.longitude) + width / 2.0),
                (int) Math.round(y(p.latitude) - y(status.target.latitude) + height / 2.0));
    }

    public LatLng fromScreenLocation(Point p) {
        double wx = p.x - width / 2.0 + x(status.target.longitude);
        double wy = p.y - height / 2.0 + y(status.target.latitude);
        double lng = wx / worldSize() * 360 - 180;
        double n = Math.PI - 2 * Math.PI * wy / worldSize();
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }
}
