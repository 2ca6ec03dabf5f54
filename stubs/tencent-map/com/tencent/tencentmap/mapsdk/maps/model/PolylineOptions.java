// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions (see LatLng): a
// line's points and style, kept as set.
package com.tencent.tencentmap.mapsdk.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xFF000000, level;
    private float width = 9f, zIndex;
    private boolean dottedLine;
    private int[] colors;
    private BitmapDescriptor arrowTexture;
    private boolean arrow;

    public PolylineOptions addAll(Iterable<LatLng> ps) {
        for (LatLng p : ps) points.add(p);
        return this;
    }

    public List<LatLng> getPoints() { return points; }

    public PolylineOptions color(int c) { color = c; return this; }

    public int getColor() { return color; }

    public PolylineOptions colors(int[] cs) { colors = cs; return this; }

    public int[] getColors() { return colors; }

    public PolylineOptions width(float w) { width = w; return this; }

    public float getWidth() { return width; }

    public PolylineOptions zIndex(int z) { zIndex = z; return this; }

    public float getZIndex() { return zIndex; }

    public PolylineOptions level(int l) { level = l; return this; }

    public int getLevel() { return level; }

    /**
     * The argument is dropped and no getter keeps it, unlike the SDK, where it sets whether the
     * line's ends are round.
     */
    public PolylineOptions lineCap(boolean round) { return this; }

    public PolylineOptions setDottedLine(boolean d) { dottedLine = d; return this; }

    public boolean isDottedLine() { return dottedLine; }

    public PolylineOptions arrow(boolean a) { arrow = a; return this; }

    public boolean isArrow() { return arrow; }

    public PolylineOptions arrowTexture(BitmapDescriptor d) { arrowTexture = d; return this; }

    public BitmapDescriptor getArrowTexture() { return arrowTexture; }
}
