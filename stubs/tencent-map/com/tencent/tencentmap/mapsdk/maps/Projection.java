// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.Projection (see
// TencentMapInitializer): screen points and map points of the current camera, on a flat
// Web-Mercator map of 256-pixel tiles (the stand-in neither turns nor tilts what it draws).
package com.tencent.tencentmap.mapsdk.maps;

import android.graphics.Point;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;
import com.tencent.tencentmap.mapsdk.maps.model.VisibleRegion;

public class Projection {
    private final TencentMap map;

    Projection(TencentMap map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng p) {
        double[] c = TencentMap.world(map.getCameraPosition().target, map.getCameraPosition().zoom);
        double[] w = TencentMap.world(p, map.getCameraPosition().zoom);
        Point center = map.centerPoint();
        return new Point((int) Math.round(w[0] - c[0] + center.x), (int) Math.round(w[1] - c[1] + center.y));
    }

    public LatLng fromScreenLocation(Point s) {
        float zoom = map.getCameraPosition().zoom;
        double[] c = TencentMap.world(map.getCameraPosition().target, zoom);
        Point center = map.centerPoint();
        return TencentMap.latLng(c[0] + s.x - center.x, c[1] + s.y - center.y, zoom);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nl = fromScreenLocation(new Point(0, map.height()));
        LatLng nr = fromScreenLocation(new Point(map.width(), map.height()));
        LatLng fl = fromScreenLocation(new Point(0, 0));
        LatLng fr = fromScreenLocation(new Point(map.width(), 0));
        return new VisibleRegion(nl, nr, fl, fr, new LatLngBounds(nl, fr));
    }
}
