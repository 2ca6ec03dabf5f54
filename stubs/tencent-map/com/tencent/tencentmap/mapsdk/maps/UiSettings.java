// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.UiSettings (see
// TencentMapInitializer): the map's controls and gestures, kept as set.
package com.tencent.tencentmap.mapsdk.maps;

/**
 * Only records each control and gesture flag for later reads; unlike the SDK's UiSettings, setting
 * one here shows, hides or locks nothing on a map.
 */
public class UiSettings {
    private boolean compass, scaleView, zoomControls = true, myLocationButton;
    private boolean scrollGestures = true, zoomGestures = true, rotateGestures = true, tiltGestures = true;
    private int logoPosition;
    private int[] logoMargins;

    public boolean isCompassEnabled() { return compass; }

    public void setCompassEnabled(boolean b) { compass = b; }

    public boolean isScaleViewEnabled() { return scaleView; }

    public void setScaleViewEnabled(boolean b) { scaleView = b; }

    public boolean isZoomControlsEnabled() { return zoomControls; }

    public void setZoomControlsEnabled(boolean b) { zoomControls = b; }

    public boolean isMyLocationButtonEnabled() { return myLocationButton; }

    public void setMyLocationButtonEnabled(boolean b) { myLocationButton = b; }

    public boolean isScrollGesturesEnabled() { return scrollGestures; }

    public void setScrollGesturesEnabled(boolean b) { scrollGestures = b; }

    public boolean isZoomGesturesEnabled() { return zoomGestures; }

    public void setZoomGesturesEnabled(boolean b) { zoomGestures = b; }

    public boolean isRotateGesturesEnabled() { return rotateGestures; }

    public void setRotateGesturesEnabled(boolean b) { rotateGestures = b; }

    public boolean isTiltGesturesEnabled() { return tiltGestures; }

    public void setTiltGesturesEnabled(boolean b) { tiltGestures = b; }

    public void setAllGesturesEnabled(boolean b) {
        scrollGestures = zoomGestures = rotateGestures = tiltGestures = b;
    }

    public int getLogoPosition() { return logoPosition; }

    public void setLogoPosition(int p) { logoPosition = p; }

    /** The logo's corner and its margins in pixels (bottom, side). */
    public void setLogoPosition(int p, int[] margins) {
        logoPosition = p;
        logoMargins = margins;
    }

    public int[] getLogoMargins() { return logoMargins; }
}
