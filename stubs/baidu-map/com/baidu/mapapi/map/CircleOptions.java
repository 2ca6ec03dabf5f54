// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.CircleOptions (not served by any registry): a circle's centre,
// radius in metres and style, kept as set.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class CircleOptions extends OverlayOptions {
    LatLng center;
    int radius;
    int fillColor = 0xFF000000;
    Stroke stroke;
    int zIndex;

    public CircleOptions center(LatLng center) { this.center = center; return this; }

    public CircleOptions radius(int radius) { this.radius = radius; return this; }

    public CircleOptions fillColor(int color) { fillColor = color; return this; }

    public CircleOptions stroke(Stroke stroke) { this.stroke = stroke; return this; }

    public CircleOptions zIndex(int zIndex) { this.zIndex = zIndex; return this; }

    @Override
    Overlay build() {
        if (center == null) throw new IllegalArgumentException("a circle needs a centre");
        return new Circle(this);
    }
}
