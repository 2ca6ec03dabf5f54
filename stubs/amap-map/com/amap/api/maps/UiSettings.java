// Stand-in for the AMap map SDK's com.amap.api.maps.UiSettings (see MapsInitializer): the map's
// controls and gestures, kept as set.
package com.amap.api.maps;

/**
 * Each setter here only stores its flag for the matching getter; unlike the AMap SDK, where these
 * settings change the live map, nothing here draws a control or answers a gesture.
 */
public class UiSettings {
    private boolean compass, scaleControls, zoomControls = true, myLocationButton;
    private boolean scrollGestures = true, zoomGestures = true, rotateGestures = true, tiltGestures = true;
    private int logoPosition, logoBottomMargin, logoLeftMargin;

    public boolean isCompassEnabled() { return compass; }

    public void setCompassEnabled(boolean b) { compass = b; }

    public boolean isScaleControlsEnabled() { return scaleControls; }

    public void setScaleControlsEnabled(boolean b) { scaleControls = b; }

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

    public int getLogoBottomMargin() { return logoBottomMargin; }

    public void setLogoBottomMargin(int m) { logoBottomMargin = m; }

    public void setLogoLeftMargin(int m) { logoLeftMargin = m; }
}
