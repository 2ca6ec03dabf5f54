// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.UiSettings (not served by any registry): which gestures the map
// answers.
package com.baidu.mapapi.map;

/**
 * Keeps each gesture and control flag as a plain field, all true at first; a setter changes only
 * what its getter returns, whereas in the Baidu SDK these setters turn the map's gestures on or
 * off.
 */
public final class UiSettings {
    private boolean scroll = true;
    private boolean zoom = true;
    private boolean rotate = true;
    private boolean overlooking = true;
    private boolean compass = true;
    private boolean doubleClickZoom = true;
    private boolean twoTouchClickZoom = true;

    public boolean isCompassEnabled() {
        return compass;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setDoubleClickZoomEnabled(boolean enabled) {
        doubleClickZoom = enabled;
    }

    public boolean isDoubleClickZoomEnabled() {
        return doubleClickZoom;
    }

    public void setTwoTouchClickZoomEnabled(boolean enabled) {
        twoTouchClickZoom = enabled;
    }

    public boolean isTwoTouchClickZoomEnabled() {
        return twoTouchClickZoom;
    }

    public boolean isScrollGesturesEnabled() {
        return scroll;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scroll = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoom;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoom = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotate;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotate = enabled;
    }

    public boolean isOverlookingGesturesEnabled() {
        return overlooking;
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
        overlooking = enabled;
    }
}
