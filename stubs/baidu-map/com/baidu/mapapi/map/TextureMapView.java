// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.TextureMapView (not served by any registry): the
// same plain map view as MapView (the stand-in draws no texture surface), started with the options.
package com.baidu.mapapi.map;

import android.content.Context;

public class TextureMapView extends MapView {
    private boolean scaleControl;

    public TextureMapView(Context context) {
        this(context, new BaiduMapOptions());
    }

    public TextureMapView(Context context, BaiduMapOptions options) {
        super(context);
        BaiduMap map = getMap();
        UiSettings ui = map.getUiSettings();
        ui.setRotateGesturesEnabled(options.rotate);
        ui.setOverlookingGesturesEnabled(options.overlooking);
        ui.setZoomGesturesEnabled(options.zoom);
        ui.setScrollGesturesEnabled(options.scroll);
        map.setMapType(options.mapType);
        if (options.status != null) map.setMapStatus(MapStatusUpdateFactory.newMapStatus(options.status));
        scaleControl = options.scaleControl;
    }

    public void showScaleControl(boolean show) {
        scaleControl = show;
    }

    public boolean isScaleControlShown() {
        return scaleControl;
    }
}
