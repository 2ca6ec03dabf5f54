// Stand-in for the Tencent search SDK's com.tencent.lbssearch.object.param.SearchParam (its
// searches ask Tencent's servers, which can't be reached here): the nearby boundary of a search.
package com.tencent.lbssearch.object.param;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

public class SearchParam {
    public static class Nearby {
        public final LatLng point;
        public final int radius;
        /** Widen the radius until something is found: the stand-in's book is small, so it does. */
        public boolean autoExtend;

        public Nearby(LatLng point, int radius) {
            this.point = point;
            this.radius = radius;
        }

        public Nearby autoExtend(boolean autoExtend) {
            this.autoExtend = autoExtend;
            return this;
        }
    }
}
