// Stand-in for the AMap map SDK's com.amap.api.maps.AMap (the served SDK is built on the
// support-library Fragment, which the app's androidx screens cannot host): the map's state (camera,
// map type, limits, overlays, listeners, my-location layer) and its plain drawing on MapView. A
// camera change, by code or by a drag, is applied at once (no animation) and reported to the camera
// listener as a change and its finish. The map counts as loaded once its view is attached to a
// window and the privacy terms are agreed (MapsInitializer). My-location fixes come from Android's
// LocationManager, as the device gives them.
package com.amap.api.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.OverlayOwner;
import com.amap.api.maps.model.Poi;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap implements OverlayOwner {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_NIGHT = 3;
    public static final int MAP_TYPE_NAVI = 4;
    public static final int MAP_TYPE_BUS = 5;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnPOIClickListener {
        void onPOIClick(Poi poi);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private CameraPosition camera;
    private int mapType;
    private float minZoom = 3f, maxZoom = 20f;
    private boolean traffic, buildings = true, mapText = true, myLocationEnabled, loaded;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private OnCameraChangeListener cameraListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapTouchListener touchListener;
    private OnMyLocationChangeListener myLocationListener;
    private OnMapLoadedListener loadedListener;
    private OnPOIClickListener poiClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private MyLocationStyle myLocationStyle;
    private Location myLocation;
    private LocationListener locationUpdates;
    private int centerX = -1, centerY = -1;

    AMap(MapView view, AMapOptions options) {
        this.view = view;
        CameraPosition c = options == null ? null : options.getCamera();
        camera = c != null ? c : new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
        mapType = options == null ? MAP_TYPE_NORMAL : options.getMapType();
        if (options != null) {
            uiSettings.setZoomControlsEnabled(options.getZoomControlsEnabled());
            uiSettings.setCompassEnabled(options.getCompassEnabled());
            uiSettings.setScaleControlsEnabled(options.getScaleControlsEnabled());
            uiSettings.setScrollGesturesEnabled(options.getScrollGesturesEnabled());
            uiSettings.setZoomGesturesEnabled(options.getZoomGesturesEnabled());
            uiSettings.setRotateGesturesEnabled(options.getRotateGesturesEnabled());
            uiSettings.setTiltGesturesEnabled(options.getTiltGesturesEnabled());
            uiSettings.setLogoPosition(options.getLogoPosition());
        }
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.change.apply(this, camera));
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 250, callback);
    }

    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        moveCamera(update);
        // The duration is ignored here, and onFinish runs before this method returns. In the real
        // AMap the camera moves over that duration, and the callback gets onFinish when the
        // animation ends or onCancel if it is interrupted.
        if (callback != null) callback.onFinish();
    }

    /**
     * Does nothing in this stub, since no animation is ever running. AMap stops the camera
     * animation in progress.
     */
    public void stopAnimation() {
    }

    void setCamera(CameraPosition next) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, next.zoom));
        camera = new CameraPosition(next.target, zoom, Math.max(0f, Math.min(60f, next.tilt)), ((next.bearing % 360f) + 360f) % 360f);
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
            cameraListener.onCameraChangeFinish(camera);
        }
        view.invalidate();
    }

    /** The camera that shows the bounds inside the view less the padding. */
    CameraPosition fit(CameraPosition current, LatLngBounds b, int left, int right, int top, int bottom) {
        double w = Math.max(1, width() - left - right), h = Math.max(1, height() - top - bottom);
        double[] sw = world(b.southwest, 0), ne = world(b.northeast, 0);
        double dx = Math.max(1e-9, Math.abs(ne[0] - sw[0])), dy = Math.max(1e-9, Math.abs(sw[1] - ne[1]));
        float zoom = (float) Math.min(maxZoom, Math.log(Math.min(w / dx, h / dy)) / Math.log(2));
        double cx = (sw[0] + ne[0]) / 2, cy = (sw[1] + ne[1]) / 2;
        double scale = Math.pow(2, zoom);
        // The bounds' centre sits at the centre of the padded area.
        LatLng target = latLng(cx * scale - (left - right) / 2.0, cy * scale - (top - bottom) / 2.0, zoom);
        return new CameraPosition(target, zoom, current.tilt, current.bearing);
    }

    /** Web-Mercator pixel coordinates of a point at a zoom level (256-pixel tiles). */
    static double[] world(LatLng p, float zoom) {
        double size = 256 * Math.pow(2, zoom);
        double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, p.latitude))));
        return new double[]{(p.longitude + 180) / 360 * size, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    static LatLng latLng(double x, double y, float zoom) {
        double size = 256 * Math.pow(2, zoom);
        double lng = x / size * 360 - 180;
        double n = Math.PI - 2 * Math.PI * y / size;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), lng);
    }

    int width() {
        return view.mapWidth();
    }

    int height() {
        return view.mapHeight();
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The screen point the camera target is drawn at. */
    public void setPointToCenter(int x, int y) {
        centerX = x;
        centerY = y;
        view.invalidate();
    }

    public Point getPointToCenter() {
        return new Point(centerX < 0 ? width() / 2 : centerX, centerY < 0 ? height() / 2 : centerY);
    }

    // ---- map settings ----

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public void setMinZoomLevel(float z) {
        minZoom = z;
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public void setMaxZoomLevel(float z) {
        maxZoom = z;
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public boolean isTrafficEnabled() {
        return traffic;
    }

    /**
     * The flag is only stored in this stub, and draw never shows traffic. AMap draws a live
     * traffic layer when it is on.
     */
    public void setTrafficEnabled(boolean b) {
        traffic = b;
    }

    /**
     * Stored only in this stub: draw draws no buildings either way, while AMap shows or hides its
     * 3D building layer.
     */
    public void showBuildings(boolean b) {
        buildings = b;
    }

    public boolean isBuildingsShown() {
        return buildings;
    }

    public void showMapText(boolean b) {
        mapText = b;
        view.invalidate();
    }

    public boolean isMapTextShown() {
        return mapText;
    }

    public void runOnDrawFrame() {
        view.invalidate();
    }

    public boolean isLoaded() {
        return loaded;
    }

    // ---- overlays ----

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(this, options);
        markers.add(m);
        view.invalidate();
        return m;
    }

    /**
     * moveToCenter is ignored in this stub. In AMap, true also moves the camera so that the added
     * markers are in view.
     */
    public ArrayList<Marker> addMarkers(ArrayList<MarkerOptions> options, boolean moveToCenter) {
        ArrayList<Marker> out = new ArrayList<>();
        for (MarkerOptions o : options) out.add(addMarker(o));
        return out;
    }

    /**
     * Returns every marker in this stub, on screen or not, whereas AMap returns only the markers
     * inside the current map view.
     */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(this, options);
        polylines.add(p);
        view.invalidate();
        return p;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon p = new Polygon(this, options);
        polygons.add(p);
        view.invalidate();
        return p;
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle(this, options);
        circles.add(c);
        view.invalidate();
        return c;
    }

    /** The lines, areas and circles on the map, in the order they were added. */
    public List<Object> getOverlays() {
        List<Object> out = new ArrayList<>(polylines);
        out.addAll(polygons);
        out.addAll(circles);
        return out;
    }

    public void clear() {
        for (Marker m : new ArrayList<>(markers)) m.remove();
        polylines.clear();
        polygons.clear();
        circles.clear();
        view.invalidate();
    }

    @Override
    public void removeOverlay(Object overlay) {
        markers.remove(overlay);
        polylines.remove(overlay);
        polygons.remove(overlay);
        circles.remove(overlay);
        view.invalidate();
    }

    @Override
    public void overlayChanged() {
        view.invalidate();
    }

    @Override
    public View infoWindowFor(Marker marker) {
        if (infoWindowAdapter == null) return null;
        View v = infoWindowAdapter.getInfoWindow(marker);
        if (v == null) v = infoWindowAdapter.getInfoContents(marker);
        if (v != null) {
            // Laid out at its own size, drawn above the marker's icon.
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            v.measure(unspecified, unspecified);
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        return v;
    }

    // ---- listeners ----

    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraListener = l; }

    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }

    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }

    public void setOnMapTouchListener(OnMapTouchListener l) { touchListener = l; }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener l) { myLocationListener = l; }

    public void setOnMapLoadedListener(OnMapLoadedListener l) { loadedListener = l; }

    public void setOnPOIClickListener(OnPOIClickListener l) { poiClickListener = l; }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }

    public void setInfoWindowAdapter(InfoWindowAdapter a) { infoWindowAdapter = a; }

    // ---- my location ----

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    @SuppressLint("MissingPermission")
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (!enabled) {
            if (locationUpdates != null && lm != null) lm.removeUpdates(locationUpdates);
            locationUpdates = null;
            myLocation = null;
            view.invalidate();
            return;
        }
        if (lm == null) return;
        locationUpdates = this::onFix;
        long interval = myLocationStyle == null ? 2000 : myLocationStyle.getInterval();
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            try {
                Location last = lm.getLastKnownLocation(provider);
                if (last != null && (myLocation == null || last.getTime() > myLocation.getTime())) onFix(last);
                lm.requestLocationUpdates(provider, interval, 0f, locationUpdates, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException ignored) {
                // No location permission or no such provider: the layer stays without a fix.
            }
        }
    }

    private void onFix(Location location) {
        myLocation = location;
        if (myLocationListener != null) myLocationListener.onMyLocationChange(location);
        view.invalidate();
    }

    public Location getMyLocation() {
        return myLocation;
    }

    // ---- view side ----

    void onLoaded() {
        if (loaded) return;
        loaded = true;
        if (loadedListener != null) loadedListener.onMapLoaded();
    }

    void destroy() {
        setMyLocationEnabled(false);
    }

    void onTouch(MotionEvent e) {
        if (touchListener != null) touchListener.onTouch(e);
    }

    void drag(float dx, float dy) {
        if (!uiSettings.isScrollGesturesEnabled()) return;
        double[] c = world(camera.target, camera.zoom);
        setCamera(new CameraPosition(latLng(c[0] - dx, c[1] - dy, camera.zoom), camera.zoom, camera.tilt, camera.bearing));
    }

    /** A tap: the topmost marker under it gets the marker click, else its info window, else the map. */
    void tap(float x, float y) {
        Marker hit = null;
        for (Marker m : markers) {
            if (!m.isVisible()) continue;
            if (m.isInfoWindowShown() && m.getInfoWindowView() != null && inInfoWindow(m, x, y)) {
                if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(m);
                return;
            }
            if (markerBox(m, x, y) && (hit == null || m.getZIndex() >= hit.getZIndex())) hit = m;
        }
        if (hit != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) {
                hit.showInfoWindow();
            }
            return;
        }
        if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
    }

    private int[] iconSize(Marker m) {
        BitmapDescriptor d = m.getOptions().getIcon();
        return d == null ? new int[]{20, 30} : new int[]{d.getWidth(), d.getHeight()};
    }

    private boolean markerBox(Marker m, float x, float y) {
        Point p = projection.toScreenLocation(m.getPosition());
        int[] s = iconSize(m);
        float left = p.x - s[0] * m.getOptions().getAnchorU(), top = p.y - s[1] * m.getOptions().getAnchorV();
        return x >= left && x <= left + s[0] && y >= top && y <= top + s[1];
    }

    private boolean inInfoWindow(Marker m, float x, float y) {
        View w = m.getInfoWindowView();
        Point p = projection.toScreenLocation(m.getPosition());
        int[] s = iconSize(m);
        float top = p.y - s[1] * m.getOptions().getAnchorV() - w.getHeight();
        return x >= p.x - w.getWidth() / 2f && x <= p.x + w.getWidth() / 2f && y >= top && y <= top + w.getHeight();
    }

    void draw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(mapType == MAP_TYPE_NIGHT ? Color.rgb(40, 44, 52) : mapType == MAP_TYPE_SATELLITE ? Color.rgb(70, 90, 60) : Color.rgb(240, 238, 230));
        paint.setColor(Color.GRAY);
        for (int x = 0; x < width(); x += 64) canvas.drawLine(x, 0, x, height(), paint);
        for (int y = 0; y < height(); y += 64) canvas.drawLine(0, y, width(), y, paint);
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline l : polylines) {
            paint.setColor(l.getOptions().getColor());
            paint.setStrokeWidth(l.getOptions().getWidth());
            Point prev = null;
            for (LatLng p : l.getPoints()) {
                Point s = projection.toScreenLocation(p);
                if (prev != null) canvas.drawLine(prev.x, prev.y, s.x, s.y, paint);
                prev = s;
            }
        }
        for (Circle c : circles) {
            Point s = projection.toScreenLocation(c.getCenter());
            double metresPerPixel = 156543.03392 * Math.cos(Math.toRadians(c.getCenter().latitude)) / Math.pow(2, camera.zoom);
            paint.setColor(c.getOptions().getStrokeColor());
            canvas.drawCircle(s.x, s.y, (float) (c.getRadius() / metresPerPixel), paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker m : markers) {
            if (!m.isVisible() || m.getPosition() == null) continue;
            Point p = projection.toScreenLocation(m.getPosition());
            BitmapDescriptor d = m.getOptions().getIcon();
            int[] s = iconSize(m);
            float left = p.x - s[0] * m.getOptions().getAnchorU(), top = p.y - s[1] * m.getOptions().getAnchorV();
            paint.setAlpha((int) (255 * m.getAlpha()));
            if (d != null && d.getBitmap() != null) canvas.drawBitmap(d.getBitmap(), left, top, paint);
            else {
                paint.setColor(Color.RED);
                canvas.drawRect(left, top, left + s[0], top + s[1], paint);
            }
        }
        for (Marker m : markers) {
            View w = m.isInfoWindowShown() ? m.getInfoWindowView() : null;
            if (w == null || m.getPosition() == null) continue;
            Point p = projection.toScreenLocation(m.getPosition());
            canvas.save();
            canvas.translate(p.x - w.getWidth() / 2f, p.y - iconSize(m)[1] * m.getOptions().getAnchorV() - w.getHeight());
            w.draw(canvas);
            canvas.restore();
        }
        if (myLocationEnabled && myLocation != null) {
            Point p = projection.toScreenLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            paint.setColor(Color.BLUE);
            canvas.drawCircle(p.x, p.y, 8, paint);
        }
    }
}
