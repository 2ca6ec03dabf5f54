// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.TencentMap (the served SDK
// is built on the support-library Fragment, which the app's androidx screens cannot host): the map's
// state (camera, map type, limits, markers, listeners, my-location layer) and its plain drawing on
// MapView. A camera change, by code or by a drag, is applied at once (no animation) and reported to
// the camera listener as a change and its finish. The map counts as loaded once its view is attached
// to a window and the privacy consent is given (TencentMapInitializer). My-location fixes come from
// the app's LocationSource when it sets one, else from Android's LocationManager.
package com.tencent.tencentmap.mapsdk.maps;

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
import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor;
import com.tencent.tencentmap.mapsdk.maps.model.Circle;
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.model.Polygon;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle;
import com.tencent.tencentmap.mapsdk.maps.model.OverlayOwner;
import com.tencent.tencentmap.mapsdk.maps.model.TencentMapGestureListener;

import java.util.ArrayList;
import java.util.List;

public class TencentMap implements OverlayOwner {
    public static final int MAP_TYPE_NORMAL = 1000;
    public static final int MAP_TYPE_SATELLITE = 1011;
    public static final int MAP_TYPE_NIGHT = 1008;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinished(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);

        void onInfoWindowClickLocation(int width, int height, int x, int y);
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
    private CameraPosition camera = new CameraPosition(new LatLng(39.984104, 116.307503), 10f, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private float minZoom = 3f, maxZoom = 20f, centerX = 0.5f, centerY = 0.5f;
    private boolean traffic, myLocationEnabled, loaded;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private final List<Marker> markers = new ArrayList<>();
    private final List<Object> overlays = new ArrayList<>();
    private boolean buildings = true, pois = true;
    private OnCameraChangeListener cameraListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationChangeListener myLocationListener;
    private OnMapLoadedCallback loadedCallback;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private TencentMapGestureListener gestureListener;
    private LocationSource locationSource;
    private MyLocationStyle myLocationStyle;
    private Location myLocation;
    private LocationListener locationUpdates;

    TencentMap(MapView view) {
        this.view = view;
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
        if (callback != null) callback.onFinish();
    }

    public void stopAnimation() {
    }

    void setCamera(CameraPosition next) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, next.zoom));
        camera = new CameraPosition(next.target, zoom, Math.max(0f, Math.min(40f, next.tilt)), ((next.bearing % 360f) + 360f) % 360f);
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
            cameraListener.onCameraChangeFinished(camera);
        }
        if (gestureListener != null) gestureListener.onMapStable();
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
        Point center = centerPoint();
        // The bounds' centre sits at the centre of the padded area.
        LatLng target = latLng(cx * scale - (left + w / 2 - center.x), cy * scale - (top + h / 2 - center.y), zoom);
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
        double n = Math.PI - 2 * Math.PI * y / size;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x / size * 360 - 180);
    }

    int width() {
        return view.mapWidth();
    }

    int height() {
        return view.mapHeight();
    }

    /** The screen point the camera target is drawn at. */
    Point centerPoint() {
        return new Point(Math.round(width() * centerX), Math.round(height() * centerY));
    }

    /** Where, as fractions of the view's width and height, the camera target is drawn. */
    public void setCameraCenterProportion(float x, float y) {
        centerX = x;
        centerY = y;
        view.invalidate();
    }

    public void setCameraCenterProportion(float x, float y, boolean animated) {
        setCameraCenterProportion(x, y);
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // ---- map settings ----

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public void setMinZoomLevel(int z) {
        minZoom = z;
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public void setMaxZoomLevel(int z) {
        maxZoom = z;
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public boolean isTrafficEnabled() {
        return traffic;
    }

    public void setTrafficEnabled(boolean b) {
        traffic = b;
    }

    public void setBuildingEnable(boolean b) {
        buildings = b;
    }

    public boolean isBuildingEnabled() {
        return buildings;
    }

    /** Whether the map's place labels show. */
    public void setPoisEnabled(boolean b) {
        pois = b;
        view.invalidate();
    }

    public boolean isPoisEnabled() {
        return pois;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(this, options);
        overlays.add(p);
        view.invalidate();
        return p;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon p = new Polygon(this, options);
        overlays.add(p);
        view.invalidate();
        return p;
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle(this, options);
        overlays.add(c);
        view.invalidate();
        return c;
    }

    /** The lines, areas and circles on the map, in the order they were added. */
    public List<Object> getOverlays() {
        return new ArrayList<>(overlays);
    }

    public boolean isLoaded() {
        return loaded;
    }

    // ---- markers ----

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(this, options);
        markers.add(m);
        view.invalidate();
        return m;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public void clear() {
        for (Marker m : new ArrayList<>(markers)) m.remove();
    }

    @Override
    public void removeOverlay(Object overlay) {
        markers.remove(overlay);
        overlays.remove(overlay);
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

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener l) { myLocationListener = l; }

    public void setOnMapLoadedCallback(OnMapLoadedCallback c) { loadedCallback = c; }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }

    public void setInfoWindowAdapter(InfoWindowAdapter a) { infoWindowAdapter = a; }

    public void setTencentMapGestureListener(TencentMapGestureListener l) { gestureListener = l; }

    // ---- my location ----

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
        view.invalidate();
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
            if (locationSource != null) locationSource.deactivate();
            if (locationUpdates != null && lm != null) lm.removeUpdates(locationUpdates);
            locationUpdates = null;
            myLocation = null;
            view.invalidate();
            return;
        }
        if (locationSource != null) {
            locationSource.activate(this::onFix);
            return;
        }
        if (lm == null) return;
        locationUpdates = this::onFix;
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            try {
                Location last = lm.getLastKnownLocation(provider);
                if (last != null && (myLocation == null || last.getTime() > myLocation.getTime())) onFix(last);
                lm.requestLocationUpdates(provider, 2000, 0f, locationUpdates, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException ignored) {
                // No location permission or no such provider: the layer stays without a fix.
            }
        }
    }

    private void onFix(Location location) {
        if (!myLocationEnabled) return;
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
        if (loadedCallback != null) loadedCallback.onMapLoaded();
    }

    void destroy() {
        setMyLocationEnabled(false);
    }

    void down(float x, float y) {
        if (gestureListener != null) gestureListener.onDown(x, y);
    }

    void up(float x, float y) {
        if (gestureListener != null) gestureListener.onUp(x, y);
    }

    void drag(float dx, float dy, float x, float y) {
        if (gestureListener != null && gestureListener.onScroll(x, y)) return;
        if (!uiSettings.isScrollGesturesEnabled()) return;
        double[] c = world(camera.target, camera.zoom);
        setCamera(new CameraPosition(latLng(c[0] - dx, c[1] - dy, camera.zoom), camera.zoom, camera.tilt, camera.bearing));
    }

    /** A tap: the topmost marker under it gets the marker click, else its info window, else the map. */
    void tap(float x, float y) {
        if (gestureListener != null && gestureListener.onSingleTap(x, y)) return;
        Marker hit = null;
        for (Marker m : markers) {
            if (!m.isVisible() || m.getPosition() == null) continue;
            if (m.isInfoWindowShown() && m.getInfoWindowView() != null && inInfoWindow(m, x, y)) {
                if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(m);
                return;
            }
            if (markerBox(m, x, y) && (hit == null || m.getZIndex() >= hit.getZIndex())) hit = m;
        }
        if (hit != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) hit.showInfoWindow();
            return;
        }
        if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
    }

    private int[] iconSize(Marker m) {
        BitmapDescriptor d = m.getOptions().getIcon();
        return d == null || d.getBitmap() == null ? new int[]{20, 30} : new int[]{d.getBitmap().getWidth(), d.getBitmap().getHeight()};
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
        canvas.drawColor(mapType == MAP_TYPE_NIGHT ? Color.rgb(40, 44, 52) : mapType == MAP_TYPE_SATELLITE ? Color.rgb(70, 90, 60) : Color.rgb(236, 240, 232));
        paint.setColor(Color.GRAY);
        for (int x = 0; x < width(); x += 64) canvas.drawLine(x, 0, x, height(), paint);
        for (int y = 0; y < height(); y += 64) canvas.drawLine(0, y, width(), y, paint);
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
        if (myLocationEnabled && myLocation != null) {
            Point p = projection.toScreenLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            paint.setColor(Color.BLUE);
            canvas.drawCircle(p.x, p.y, 8, paint);
        }
    }
}
