// Stand-in for the AMap map SDK's com.amap.api.maps.MapView (see MapsInitializer): a plain View that
// draws its AMap and turns touches into the map's drags and taps.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class MapView extends View {
    private final AMap map;
    private final int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, (AMapOptions) null);
    }

    public MapView(Context context, AMapOptions options) {
        super(context);
        map = new AMap(this, options);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public AMap getMap() {
        return map;
    }

    /**
     * Empty in this stub, which makes its map in the constructor; the SDK's MapView creates its
     * map only when the host calls this.
     */
    public void onCreate(android.os.Bundle state) {
    }

    /**
     * Empty here and in onPause; the SDK's MapView resumes and pauses the drawing of its map in
     * these.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.destroy();
    }

    int mapWidth() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        return getWidth() > 0 ? getWidth() : (lp != null && lp.width > 0 ? lp.width : 0);
    }

    int mapHeight() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        return getHeight() > 0 ? getHeight() : (lp != null && lp.height > 0 ? lp.height : 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(() -> {
            if (MapsInitializer.privacyAccepted()) {
                map.onLoaded();
            } else {
                Log.e("AMap", "privacy terms not shown or not agreed: the map does not load");
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        map.onTouch(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(e.getX() - downX, e.getY() - downY) > touchSlop) dragging = true;
                if (dragging) {
                    map.drag(e.getX() - lastX, e.getY() - lastY);
                    lastX = e.getX();
                    lastY = e.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) map.tap(e.getX(), e.getY());
                return true;
            default:
                return true;
        }
    }
}
