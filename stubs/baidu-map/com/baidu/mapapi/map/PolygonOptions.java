// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.PolygonOptions (not served by any registry): an area's corners
// and style, kept as set.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions extends OverlayOptions {
    List<LatLng> points = new ArrayList<>();
    Stroke stroke;
    int fillColor = 0xFF000000;
    int zIndex;

    public PolygonOptions points(List<LatLng> points) {
        if (points == null || points.size() < 3) throw new IllegalArgumentException("an area needs three points");
        this.points = new ArrayList<>(points);
        return this;
    }

    public PolygonOptions stroke(Stroke stroke) { this.stroke = stroke; return this; }

    public PolygonOptions fillColor(int color) { fillColor = color; return this; }

    public PolygonOptions zIndex(int zIndex) { this.zIndex = zIndex; return this; }

    @Override
    Overlay build() {
        return new Polygon(this);
    }
}
