// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.MapStatus (not served by any registry): the map's centre, zoom,
// rotation and overlook (tilt, negative downwards), and, once the map has handed it out, the bounds and window the map
// showed with it (the stand-in draws flat: rotation and overlook are kept, not drawn).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatus {
    public final LatLng target;
    public final float zoom;
    public final float rotate;
    public final float overlook;
    /** The map's visible bounds with this status; null until the map has given it out. */
    public LatLngBounds bound;
    /** The view's window, in pixels. */
    public final WinRound winRound = new WinRound();

    MapStatus(LatLng target, float zoom) {
        this(target, zoom, 0f, 0f);
    }

    MapStatus(LatLng target, float zoom, float rotate, float overlook) {
        this.target = target;
        this.zoom = zoom;
        this.rotate = rotate;
        this.overlook = overlook;
    }

    public LatLng getTarget() {
        return target;
    }

    public static final class WinRound {
        public int left, top, right, bottom;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom = Float.NaN;
        private float rotate = Float.NaN;
        private float overlook = Float.NaN;

        public Builder() {
        }

        public Builder(MapStatus status) {
            target = status.target;
            zoom = status.zoom;
            rotate = status.rotate;
            overlook = status.overlook;
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder rotate(float rotate) {
            this.rotate = rotate;
            return this;
        }

        public Builder overlook(float overlook) {
            this.overlook = overlook;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom, rotate, overlook);
        }
    }
}
