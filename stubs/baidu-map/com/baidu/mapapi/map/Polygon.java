// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.Polygon (not served by any registry): an area on the map, filled
// and outlined plainly.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class Polygon extends Overlay {
    private final PolygonOptions options;

    Polygon(PolygonOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() { return options.points; }

    public Stroke getStroke() { return options.stroke; }

    public int getFillColor() { return options.fillColor; }

    @Override
    void draw(Canvas canvas, Projection projection) {
        Path path = new Path();
        // Each point is projected to the screen and joined in list order; close() then adds the
        // closing edge back to the first point.
        for (LatLng p : options.points) {
            Point s = projection.toScreenLocation(p);
            if (path.isEmpty()) path.moveTo(s.x, s.y); else path.lineTo(s.x, s.y);
        }
        path.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(options.fillColor);
        canvas.drawPath(path, paint);
        if (options.stroke != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(options.stroke.color);
            paint.setStrokeWidth(options.stroke.strokeWidth);
            canvas.drawPath(path, paint);
        }
    }
}
