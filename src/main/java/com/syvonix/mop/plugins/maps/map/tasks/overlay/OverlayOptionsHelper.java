package com.syvonix.mop.plugins.maps.map.tasks.overlay;

import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;

/**
 * All three overloads use the same mapping and should stay in sync: "aboveroads" gives level 0,
 * "abovebuildings" gives level 1, and anything else, including null, gives level 2.
 */
public final class OverlayOptionsHelper {
    public static final PolylineOptions applyLevelAndZIndex(PolylineOptions $this$applyLevelAndZIndex, Integer zIndex, String backgroundZIndex) {
        if (backgroundZIndex != null) {
            // The hash switch only narrows the choice and equals makes the decision, so an
            // unrelated string with a matching hash still gets level 2.
            switch (backgroundZIndex.hashCode()) {
                case -400236222:
                    if (backgroundZIndex.equals("abovebuildings")) {
                        $this$applyLevelAndZIndex.level(1);
                    } else {
                        $this$applyLevelAndZIndex.level(2);
                    }
                    break;
                case 1906047958:
                    if (backgroundZIndex.equals("aboveroads")) {
                        $this$applyLevelAndZIndex.level(0);
                    } else {
                        $this$applyLevelAndZIndex.level(2);
                    }
                    break;
                default:
                    $this$applyLevelAndZIndex.level(2);
            }
        } else {
            $this$applyLevelAndZIndex.level(2);
        }

        // A null zIndex becomes 0, so the options always get an explicit z-index.
        $this$applyLevelAndZIndex.zIndex(zIndex != null ? zIndex : 0);
        return $this$applyLevelAndZIndex;
    }

    /**
     * Same rules as the polyline overload, applied to polygons.
     */
    public static final PolygonOptions applyLevelAndZIndex(PolygonOptions $this$applyLevelAndZIndex, Integer zIndex, String backgroundZIndex) {
        if (backgroundZIndex != null) {
            switch (backgroundZIndex.hashCode()) {
                case -400236222:
                    if (backgroundZIndex.equals("abovebuildings")) {
                        $this$applyLevelAndZIndex.level(1);
                    } else {
                        $this$applyLevelAndZIndex.level(2);
                    }
                    break;
                case 1906047958:
                    if (backgroundZIndex.equals("aboveroads")) {
                        $this$applyLevelAndZIndex.level(0);
                    } else {
                        $this$applyLevelAndZIndex.level(2);
                    }
                    break;
                default:
                    $this$applyLevelAndZIndex.level(2);
            }
        } else {
            $this$applyLevelAndZIndex.level(2);
        }

        $this$applyLevelAndZIndex.zIndex(zIndex != null ? zIndex : 0);
        return $this$applyLevelAndZIndex;
    }

    /**
     * Same rules as the polyline overload, applied to circles.
     */
    public static final CircleOptions applyLevelAndZIndex(CircleOptions $this$applyLevelAndZIndex, Integer zIndex, String backgroundZIndex) {
        if (backgroundZIndex != null) {
            switch (backgroundZIndex.hashCode()) {
                case -400236222:
                    if (backgroundZIndex.equals("abovebuildings")) {
                        $this$applyLevelAndZIndex.level(1);
                    } else {
                        $this$applyLevelAndZIndex.level(2);
                    }
                    break;
                case 1906047958:
                    if (backgroundZIndex.equals("aboveroads")) {
                        $this$applyLevelAndZIndex.level(0);
                    } else {
                        $this$applyLevelAndZIndex.level(2);
                    }
                    break;
                default:
                    $this$applyLevelAndZIndex.level(2);
            }
        } else {
            $this$applyLevelAndZIndex.level(2);
        }

        $this$applyLevelAndZIndex.zIndex(zIndex != null ? zIndex : 0);
        return $this$applyLevelAndZIndex;
    }
}
