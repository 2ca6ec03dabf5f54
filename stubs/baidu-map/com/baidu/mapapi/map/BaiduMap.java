// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.BaiduMap (not served by any registry): the
// map's state (centre, zoom, overlays, gestures, listeners) and its plain drawing: a grid, the
// places of the stand-in's place book with their names, the overlays and a logo mark. A status
// change, by code or by a drag on the MapView, goes to the status listener as start, change and
// finish. The map counts as loaded once its view is attached to a window; only then is there a
// projection.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.Places;

import java.util.ArrayList;
import java.util.List;

/**
 * The stub only keeps the map type and the traffic and building flags, and always draws the same
 * grid and places: satellite, blank (MAP_TYPE_NONE), traffic and building layers never show,
 * unlike Baidu Maps.
 */
public class BaiduMap {
    public static final int REASON_GESTURE = 1;
    public static final int REASON_DEVELOPER_ANIMATION = 3;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_NONE = 3;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationClickListener {
        boolean onMyLocationClick();
    }

    public interface OnMapTouchListener {
        void onTouch(android.view.MotionEvent event);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        void onMapPoiClick(MapPoi poi);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapRenderCallback {
        void onMapRenderFinished();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private static final int POI_TAP_SLOP_PX = 24;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Overlay> overlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MapStatus status = new MapStatus(new LatLng(39.915119, 116.403963), 12f);
    private OnMapStatusChangeListener statusListener;
    private OnMapClickListener clickListener;
    private OnMapLoadedCallback loadedCallback;
    private OnMapRenderCallback renderCallback;
    private boolean loaded;
    private boolean destroyed;
    private OnMarkerClickListener markerClickListener;
    private OnMapTouchListener touchListener;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private MyLocationData locationData;
    private MyLocationConfiguration locationConfiguration;
    private final int[] viewPadding = new int[4];
    private float minZoom = 4f, maxZoom = 21f;
    private boolean traffic, buildings = true, mapPoi = true;
    private OnMyLocationClickListener myLocationClickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMapStatus(MapStatusUpdate update) {
        changeStatus(update.applyTo(status, view.mapWidth(), view.mapHeight()), REASON_DEVELOPER_ANIMATION);
    }

    /** Moves at once; the stand-in draws no animation. */
    public void animateMapStatus(MapStatusUpdate update) {
        changeStatus(update.applyTo(status, view.mapWidth(), view.mapHeight()), REASON_DEVELOPER_ANIMATION);
    }

    /** Moves at once; the stand-in draws no animation. */
    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        animateMapStatus(update);
    }

    public void setMaxAndMinZoomLevel(float max, float min) {
        maxZoom = max;
        minZoom = min;
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public boolean isTrafficEnabled() {
        return traffic;
    }

    public void setTrafficEnabled(boolean enabled) {
        traffic = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildings;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildings = enabled;
    }

    /** Whether the places (of the place book) are drawn and can be tapped. */
    public void showMapPoi(boolean show) {
        mapPoi = show;
        view.invalidate();
    }

    public void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
        myLocationClickListener = listener;
    }

    /** The status with the bounds and window the view shows it in. */
    private MapStatus shown(MapStatus s) {
        int w = view.mapWidth(), h = view.mapHeight();
        Projection p = new Projection(s, w, h);
        s.bound = new com.baidu.mapapi.model.LatLngBounds.Builder()
                .include(p.fromScreenLocation(new Point(0, h)))
                .include(p.fromScreenLocation(new Point(w, 0))).build();
        s.winRound.right = w;
        s.winRound.bottom = h;
        return s;
    }

    private void changeStatus(MapStatus next, int reason) {
        OnMapStatusChangeListener l = statusListener;
        if (l != null) {
            l.onMapStatusChangeStart(status);
            l.onMapStatusChangeStart(status, reason);
        }
        float zoom = Float.isNaN(next.zoom) ? status.zoom : Math.max(minZoom, Math.min(maxZoom, next.zoom));
        status = shown(new MapStatus(next.target != null ? next.target : status.target, zoom,
                Float.isNaN(next.rotate) ? status.rotate : next.rotate, Float.isNaN(next.overlook) ? status.overlook : next.overlook));
        view.invalidate();
        if (l != null) {
            l.onMapStatusChange(status);
            l.onMapStatusChangeFinish(status);
        }
    }

    public MapStatus getMapStatus() {
        return shown(status);
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.invalidate();
    }

    /** The fix the my-location layer shows (drawn only while the layer is on). */
    public void setMyLocationData(MyLocationData data) {
        locationData = data;
        view.invalidate();
    }

    public MyLocationData getLocationData() {
        return locationData;
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        locationConfiguration = configuration;
        view.invalidate();
    }

    public MyLocationConfiguration getLocationConfiguration() {
        return locationConfiguration;
    }

    /** Space at the view's edges (left, top, right, bottom) kept for the app's controls. */
    public void setViewPadding(int left, int top, int right, int bottom) {
        // The stub only stores the padding: its drawing ignores it, and the logo mark stays at its
        // fixed offset from the edge, unlike Baidu Maps, where padding moves the logo and controls
        // inward.
        viewPadding[0] = left;
        viewPadding[1] = top;
        viewPadding[2] = right;
        viewPadding[3] = bottom;
    }

    public int[] getViewPadding() {
        return viewPadding.clone();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    void touch(android.view.MotionEvent event) {
        if (touchListener != null) touchListener.onTouch(event);
    }

    void redraw() {
        view.invalidate();
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        view.invalidate();
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.build();
        overlay.map = this;
        overlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    public void clear() {
        overlays.clear();
        view.invalidate();
    }

    /** Null until the map has loaded. */
    public Projection getProjection() {
        return loaded ? new Projection(status, view.mapWidth(), view.mapHeight()) : null;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
    }

    public void setOnMapRenderCallbadk(OnMapRenderCallback callback) {
        renderCallback = callback;
    }

    /** Draws the map at its view's size into a new bitmap, handed over on the main looper. */
    public void snapshot(final SnapshotReadyCallback callback) {
        handler.post(() -> {
            int w = view.mapWidth();
            int h = view.mapHeight();
            if (destroyed || w <= 0 || h <= 0) {
                callback.onSnapshotReady(null);
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap), w, h);
            callback.onSnapshotReady(bitmap);
        });
    }

    void onAttached() {
        if (loaded || destroyed) return;
        handler.post(() -> {
            if (loaded || destroyed) return;
            loaded = true;
            view.invalidate();
            if (loadedCallback != null) loadedCallback.onMapLoaded();
        });
    }

    void onRendered() {
        if (loaded && !destroyed && renderCallback != null) renderCallback.onMapRenderFinished();
    }

    void destroy() {
        destroyed = true;
        overlays.clear();
        statusListener = null;
        clickListener = null;
        loadedCallback = null;
        renderCallback = null;
    }

    // Gestures from MapView: a drag moves the centre, a tap is a click (on a place, if one is near).
    private MapStatus dragStart;

    boolean scrollEnabled() {
        return uiSettings.isScrollGesturesEnabled();
    }

    void dragBegin() {
        dragStart = status;
        if (statusListener != null) {
            statusListener.onMapStatusChangeStart(status);
            statusListener.onMapStatusChangeStart(status, REASON_GESTURE);
        }
    }

    void dragBy(float dx, float dy) {
        Projection p = new Projection(dragStart, view.mapWidth(), view.mapHeight());
        LatLng centre = p.fromScreenLocation(new Point(Math.round(view.mapWidth() / 2f - dx),
                Math.round(view.mapHeight() / 2f - dy)));
        status = shown(new MapStatus(centre, status.zoom, status.rotate, status.overlook));
        view.invalidate();
        if (statusListener != null) statusListener.onMapStatusChange(status);
    }

    void dragEnd() {
        dragStart = null;
        if (statusListener != null) statusListener.onMapStatusChangeFinish(status);
    }

    void tap(float x, float y) {
        Projection p = new Projection(status, view.mapWidth(), view.mapHeight());
        for (int i = overlays.size() - 1; i >= 0; i--) {
            Overlay o = overlays.get(i);
            InfoWindow window = o instanceof Marker ? ((Marker) o).getInfoWindow() : null;
            if (window != null && window.hit(p, x, y)) {
                if (window.listener != null) window.listener.onInfoWindowClick();
                return;
            }
        }
        if (myLocationEnabled && locationData != null && myLocationClickListener != null) {
            Point at = p.toScreenLocation(new LatLng(locationData.latitude, locationData.longitude));
            if (Math.hypot(at.x - x, at.y - y) <= POI_TAP_SLOP_PX && myLocationClickListener.onMyLocationClick()) return;
        }
        if (markerClickListener != null) {
            for (int i = overlays.size() - 1; i >= 0; i--) {
                Overlay o = overlays.get(i);
                if (o instanceof Marker && ((Marker) o).hit(p, x, y)) {
                    markerClickListener.onMarkerClick((Marker) o);
                    return;
                }
            }
        }
        if (clickListener == null) return;
        for (Places.Place place : Places.all()) {
            Point at = p.toScreenLocation(place.location);
            if (mapPoi && Math.hypot(at.x - x, at.y - y) <= POI_TAP_SLOP_PX) {
                clickListener.onMapPoiClick(new MapPoi(place.name, place.location));
                return;
            }
        }
        clickListener.onMapClick(p.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
    }

    void draw(Canvas canvas, int w, int h) {
        canvas.drawColor(Color.rgb(0xEE, 0xEA, 0xE2));
        paint.setStrokeWidth(1);
        paint.setColor(Color.rgb(0xD5, 0xD0, 0xC5));
        for (int x = 0; x < w; x += 64) canvas.drawLine(x, 0, x, h, paint);
        for (int y = 0; y < h; y += 64) canvas.drawLine(0, y, w, y, paint);
        Projection p = new Projection(status, w, h);
        paint.setTextSize(22);
        for (Places.Place place : Places.all()) {
            Point at = p.toScreenLocation(place.location);
            if (at.x < -100 || at.y < -20 || at.x > w + 100 || at.y > h + 20) continue;
            paint.setColor(Color.rgb(0x3A, 0x7B, 0xD5));
            canvas.drawCircle(at.x, at.y, 6, paint);
            paint.setColor(Color.rgb(0x33, 0x33, 0x33));
            canvas.drawText(place.name, at.x + 9, at.y + 8, paint);
        }
        for (Overlay overlay : overlays) overlay.draw(canvas, p);
        for (Overlay overlay : overlays) {
            InfoWindow window = overlay instanceof Marker ? ((Marker) overlay).getInfoWindow() : null;
            if (window != null) window.draw(canvas, p);
        }
        if (myLocationEnabled && locationData != null) {
            Point at = p.toScreenLocation(new LatLng(locationData.latitude, locationData.longitude));
            BitmapDescriptor icon = locationConfiguration == null ? null : locationConfiguration.customMarker;
            if (icon != null && icon.bitmap != null) {
                canvas.drawBitmap(icon.bitmap, at.x - icon.bitmap.getWidth() / 2f, at.y - icon.bitmap.getHeight() / 2f, null);
            } else {
                paint.setColor(Color.BLUE);
                canvas.drawCircle(at.x, at.y, 8, paint);
            }
        }
        paint.setColor(Color.rgb(0x88, 0x88, 0x88));
        float left = view.logoPosition == LogoPosition.logoPostionRightBottom ? w - 58 : 8;
        canvas.drawRect(left, h - 24, left + 50, h - 8, paint);
    }
}
