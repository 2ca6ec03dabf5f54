// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.MapView (not served by any registry): a plain
// View that draws its BaiduMap and turns touches into the map's drags and taps.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A plain View, unlike the SDK's MapView, which is a ViewGroup, and it has no onPause.
 */
public class MapView extends View {
    private final BaiduMap map;
    private final int touchSlop;
    LogoPosition logoPosition = LogoPosition.logoPostionleftBottom;
    private float downX;
    private float downY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new BaiduMap(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public BaiduMap getMap() {
        return map;
    }

    /** The stand-in has no render thread to resume. */
    public void onResume() {
    }

    public void onDestroy() {
        map.destroy();
    }

    public void setLogoPosition(LogoPosition position) {
        logoPosition = position;
        invalidate();
    }

    /** Width to draw at: the laid-out width, or before layout the fixed width asked for. */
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
        map.onAttached();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        map.draw(canvas, getWidth(), getHeight());
        map.onRendered();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        map.touch(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!map.scrollEnabled()) return true;
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                    map.dragBegin();
                }
                if (dragging) map.dragBy(event.getX() - downX, event.getY() - downY);
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    map.dragEnd();
                } else {
                    map.tap(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    map.dragEnd();
                }
                return true;
            default:
                return true;
        }
    }
}
