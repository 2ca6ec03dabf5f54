/*
 * Sets the drawing level and z-index on Tencent polyline, polygon and circle options, using the
 * same logic in all three overloads. backgroundZIndex "aboveroads" gives level 0, "abovebuildings"
 * gives level 1, and null or any other string gives level 2. zIndex is then applied, with 0 used
 * for null. Each overload returns the options object it was given, so calls can be chained.
 */
package com.syvonix.mop.plugins.maps.map.tasks.overlay;

import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;

public final class OverlayOptionsHelper {
    public static final PolylineOptions applyLevelAndZIndex(PolylineOptions options, Integer zIndex, String backgroundZIndex) {
        if (backgroundZIndex != null) {
            // The switch on hashCode only narrows the choice; the equals check inside each case
            // decides, so another string sharing a case's hash still gets level 2.
            switch (backgroundZIndex.hashCode()) {
                case -400236222:
                    if (backgroundZIndex.equals("abovebuildings")) {
                        options.level(1);
                    } else {
                        options.level(2);
                    }
                    break;
                case 1906047958:
                    if (backgroundZIndex.equals("aboveroads")) {
                        options.level(0);
                    } else {
                        options.level(2);
                    }
                    break;
                default:
                    options.level(2);
            }
        } else {
            // A missing backgroundZIndex gets the same level 2 as an unrecognised one.
            options.level(2);
        }

        // A null zIndex becomes 0; e.g. (null, "aboveroads") yields level 0 and z-index 0.
        options.zIndex(zIndex != null ? zIndex : 0);
        return options;
    }

    /**
     * Same mapping as the polyline overload, applied to polygons.
     */
    public static final PolygonOptions applyLevelAndZIndex(PolygonOptions options, Integer zIndex, String backgroundZIndex) {
        if (backgroundZIndex != null) {
            switch (backgroundZIndex.hashCode()) {
                case -400236222:
                    if (backgroundZIndex.equals("abovebuildings")) {
                        options.level(1);
                    } else {
                        options.level(2);
                    }
                    break;
                case 1906047958:
                    if (backgroundZIndex.equals("aboveroads")) {
                        options.level(0);
                    } else {
                        options.level(2);
                    }
                    break;
                default:
                    options.level(2);
            }
        } else {
            options.level(2);
        }

        options.zIndex(zIndex != null ? zIndex : 0);
        return options;
    }

    /**
     * Same mapping again, applied to circles.
     */
    public static final CircleOptions applyLevelAndZIndex(CircleOptions options, Integer zIndex, String backgroundZIndex) {
        if (backgroundZIndex != null) {
            switch (backgroundZIndex.hashCode()) {
                case -400236222:
                    if (backgroundZIndex.equals("abovebuildings")) {
                        options.level(1);
                    } else {
                        options.level(2);
                    }
                    break;
                case 1906047958:
                    if (backgroundZIndex.equals("aboveroads")) {
                        options.level(0);
                    } else {
                        options.level(2);
                    }
                    break;
                default:
                    options.level(2);
            }
        } else {
            options.level(2);
        }

        options.zIndex(zIndex != null ? zIndex : 0);
        return options;
    }
}
