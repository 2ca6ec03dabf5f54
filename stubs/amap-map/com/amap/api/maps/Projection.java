// Stand-in for the AMap map SDK's com.amap.api.maps.Projection (see MapsInitializer): screen points
// and map points of the current camera, on a flat Web-Mercator map of 256-pixel tiles (the stand-in
// neither turns nor tilts what it draws).
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

public class Projection {
    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng p) {
        double[] c = AMap.world(map.getCameraPosition().target, map.getCameraPosition().zoom);
        double[] w = AMap.world(p, map.getCameraPosition().zoom);
        return new Point((int) Math.round(w[0] - c[0] + map.width() / 2.0), (int) Math.round(w[1] - c[1] + map.height() / 2.0));
    }

    public LatLng fromScreenLocation(Point s) {
        float zoom = map.getCameraPosition().zoom;
        double[] c = AMap.world(map.getCameraPosition().target, zoom);
        return AMap.latLng(c[0] + s.x - map.width() / 2.0, c[1] + s.y - map.height() / 2.0, zoom);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nl = fromScreenLocation(new Point(0, map.height()));
        LatLng nr = fromScreenLocation(new Point(map.width(), map.height()));
        LatLng fl = fromScreenLocation(new Point(0, 0));
        LatLng fr = fromScreenLocation(new Point(map.width(), 0));
        return new VisibleRegion(nl, nr, fl, fr, new LatLngBounds(nl, fr));
    }
}
