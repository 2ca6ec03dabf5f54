// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.MapStatusUpdateFactory (not served by any registry).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdateFactory {
    private MapStatusUpdateFactory() {
    }

    public static MapStatusUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new MapStatusUpdate(latLng, zoom);
    }

    public static MapStatusUpdate newLatLng(LatLng latLng) {
        return new MapStatusUpdate(latLng, Float.NaN);
    }

    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status.target, status.zoom, status.rotate, status.overlook);
    }

    /** The status that shows the bounds inside the view less the padding (left, top, right, bottom). */
    public static MapStatusUpdate newLatLngBounds(com.baidu.mapapi.model.LatLngBounds bounds, int left, int top, int right, int bottom) {
        return new MapStatusUpdate((c, w, h) -> {
            double fw = Math.max(1, w - left - right), fh = Math.max(1, h - top - bottom);
            double dx = Math.max(1e-9, Projection.worldX(bounds.northeast.longitude, 0) - Projection.worldX(bounds.southwest.longitude, 0));
            double dy = Math.max(1e-9, Projection.worldY(bounds.southwest.latitude, 0) - Projection.worldY(bounds.northeast.latitude, 0));
            // The zoom is log2 of the smaller pixels-per-world-unit ratio, so the whole box fits
            // the padded view; nothing clamps it to a zoom range, and the centre is the plain
            // midpoint of the two corners.
            float zoom = (float) (Math.log(Math.min(fw / dx, fh / dy)) / Math.log(2));
            LatLng centre = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            return new MapStatus(centre, zoom, c.rotate, c.overlook);
        });
    }
}
