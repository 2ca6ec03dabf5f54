// Stand-in for the Tencent map SDK's
// com.tencent.tencentmap.mapsdk.maps.model.TencentMapGestureListener (see LatLng): the map's
// gestures, in screen pixels.
package com.tencent.tencentmap.mapsdk.maps.model;

public interface TencentMapGestureListener {
    boolean onDoubleTap(float x, float y);

    boolean onSingleTap(float x, float y);

    boolean onFling(float x, float y);

    boolean onScroll(float x, float y);

    boolean onLongPress(float x, float y);

    boolean onDown(float x, float y);

    boolean onUp(float x, float y);

    void onMapStable();
}
