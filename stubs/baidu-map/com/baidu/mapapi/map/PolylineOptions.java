// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.PolylineOptions (not served by any registry): a line's points
// and style, kept as set.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions extends OverlayOptions {
    public enum LineJoinType { LineJoinBevel, LineJoinMiter, LineJoinRound, LineJoinBerzier }

    public enum LineCapType { LineCapButt, LineCapRound }

    List<LatLng> points = new ArrayList<>();
    int color = 0xFF000000;
    int width = 5;
    /**
     * zIndex, the join and cap types, textureIndex and colorsValues are only stored here: the
     * stub's Polyline never draws with them, while the Baidu SDK applies them to the rendered
     * line.
     */
    int zIndex;
    boolean dottedLine;
    LineJoinType lineJoinType = LineJoinType.LineJoinRound;
    LineCapType lineCapType = LineCapType.LineCapButt;
    List<BitmapDescriptor> customTextureList;
    List<Integer> textureIndex;
    List<Integer> colorsValues;

    public PolylineOptions points(List<LatLng> points) {
        if (points == null || points.size() < 2) throw new IllegalArgumentException("a line needs two points");
        this.points = new ArrayList<>(points);
        return this;
    }

    public List<LatLng> getPoints() { return points; }

    public PolylineOptions color(int color) { this.color = color; return this; }

    public int getColor() { return color; }

    public PolylineOptions width(int width) { this.width = width; return this; }

    public int getWidth() { return width; }

    public PolylineOptions zIndex(int zIndex) { this.zIndex = zIndex; return this; }

    public PolylineOptions dottedLine(boolean dotted) { dottedLine = dotted; return this; }

    public boolean isDottedLine() { return dottedLine; }

    public PolylineOptions lineJoinType(LineJoinType type) { lineJoinType = type; return this; }

    public PolylineOptions lineCapType(LineCapType type) { lineCapType = type; return this; }

    public PolylineOptions customTextureList(List<BitmapDescriptor> list) { customTextureList = list; return this; }

    public List<BitmapDescriptor> getCustomTextureList() { return customTextureList; }

    public PolylineOptions textureIndex(List<Integer> index) { textureIndex = index; return this; }

    public PolylineOptions colorsValues(List<Integer> colors) { colorsValues = colors; return this; }

    public List<Integer> getColorsValues() { return colorsValues; }

    @Override
    Overlay build() {
        return new Polyline(this);
    }
}
