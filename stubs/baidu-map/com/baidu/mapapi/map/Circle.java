// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.Circle (not served by any registry): a circle on the map, drawn
// plainly at its radius in metres.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Circle extends Overlay {
    private final CircleOptions options;

    Circle(CircleOptions options) {
        this.options = options;
    }

    public LatLng getCenter() { return options.center; }

    public int getRadius() { return options.radius; }

    public int getFillColor() { return options.fillColor; }

    public Stroke getStroke() { return options.stroke; }

    @Override
    void draw(Canvas canvas, Projection projection) {
        Point c = projection.toScreenLocation(options.center);
        // The radius becomes degrees of latitude at 111320 m per degree (1113.2 m gives 0.01°),
        // and the pixel distance to that point due north is the drawn radius.
        Point edge = projection.toScreenLocation(new LatLng(options.center.latitude
                + options.radius / 111320.0, options.center.longitude));
        float r = Math.abs(edge.y - c.y);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(options.fillColor);
        canvas.drawCircle(c.x, c.y, r, paint);
        if (options.stroke != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(options.stroke.color);
            paint.setStrokeWidth(options.stroke.strokeWidth);
            canvas.drawCircle(c.x, c.y, r, paint);
        }
    }
}
