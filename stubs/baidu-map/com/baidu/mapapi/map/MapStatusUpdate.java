// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.MapStatusUpdate (not served by any registry): a change of the
// map's status, worked out against the current one and the view's size; what it leaves out stays as it was.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {
    interface Change {
        MapStatus apply(MapStatus current, int width, int height);
    }

    private final Change change;

    MapStatusUpdate(Change change) {
        this.change = change;
    }

    MapStatusUpdate(LatLng target, float zoom) {
        this(target, zoom, Float.NaN, Float.NaN);
    }

    MapStatusUpdate(LatLng target, float zoom, float rotate, float overlook) {
        this((c, w, h) -> new MapStatus(target != null ? target : c.target, Float.isNaN(zoom) ? c.zoom : zoom,
                Float.isNaN(rotate) ? c.rotate : rotate, Float.isNaN(overlook) ? c.overlook : overlook));
    }

    MapStatus applyTo(MapStatus current, int width, int height) {
        return change.apply(current, width, height);
    }
}
