// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.TextureMapView (not served by any registry): a view group that
// holds the map's drawing view (a MapTextureView, here the same plain map view as MapView: no texture surface),
// started with the options.
package com.baidu.mapapi.map;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.platform.comapi.map.MapTextureView;

public class TextureMapView extends FrameLayout {
    private final MapTextureView mapView;
    private boolean scaleControl;

    public TextureMapView(Context context) {
        this(context, new BaiduMapOptions());
    }

    public TextureMapView(Context context, BaiduMapOptions options) {
        super(context);
        mapView = new MapTextureView(context);
        addView(mapView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        BaiduMap map = mapView.getMap();
        UiSettings ui = map.getUiSettings();
        ui.setRotateGesturesEnabled(options.rotate);
        ui.setOverlookingGesturesEnabled(options.overlooking);
        ui.setZoomGesturesEnabled(options.zoom);
        ui.setScrollGesturesEnabled(options.scroll);
        map.setMapType(options.mapType);
        if (options.status != null) map.setMapStatus(MapStatusUpdateFactory.newMapStatus(options.status));
        scaleControl = options.scaleControl;
    }

    public BaiduMap getMap() {
        return mapView.getMap();
    }

    public void setLogoPosition(LogoPosition position) {
        mapView.setLogoPosition(position);
    }

    public void showScaleControl(boolean show) {
        scaleControl = show;
    }

    public boolean isScaleControlShown() {
        return scaleControl;
    }

    public void onResume() {
        mapView.onResume();
    }

    public void onPause() {
    }

    public void onDestroy() {
        mapView.onDestroy();
    }
}
