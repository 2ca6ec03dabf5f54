// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.Polyline (not served by any registry): a line on the map, drawn
// plainly in its colour and width.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polyline extends Overlay {
    private final PolylineOptions options;
    private List<BitmapDescriptor> textures;
    private int[] indexs;

    Polyline(PolylineOptions options) {
        this.options = options;
        textures = options.customTextureList;
    }

    public List<LatLng> getPoints() { return options.points; }

    public void setPoints(List<LatLng> points) {
        options.points = new ArrayList<>(points);
        if (map != null) map.redraw();
    }

    public int getColor() { return options.color; }

    public int getWidth() { return options.width; }

    public boolean isDottedLine() { return options.dottedLine; }

    public List<BitmapDescriptor> getTextureList() { return textures; }

    public void setTextureList(List<BitmapDescriptor> list) { textures = list; }

    public void setIndexs(int[] indexs) { this.indexs = indexs; }

    public int[] getIndexs() { return indexs; }

    /**
     * Draws only solid segments in one colour and width; the dotted flag, textures and indexes go
     * unused, whereas the Baidu SDK renders dotted and textured lines.
     */
    @Override
    void draw(Canvas canvas, Projection projection) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(options.color);
        paint.setStrokeWidth(options.width);
        Point prev = null;
        for (LatLng p : options.points) {
            Point s = projection.toScreenLocation(p);
            if (prev != null) canvas.drawLine(prev.x, prev.y, s.x, s.y, paint);
            prev = s;
        }
    }
}
