// Stand-in for the Tencent search SDK's com.tencent.lbssearch.object.param.Geo2AddressParam (its
// searches ask Tencent's servers, which can't be reached here): the point to find the address of.
package com.tencent.lbssearch.object.param;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

public class Geo2AddressParam {
    public LatLng location;
    public boolean getPoi;

    public Geo2AddressParam location(LatLng location) {
        this.location = location;
        return this;
    }

    public Geo2AddressParam getPoi(boolean getPoi) {
        this.getPoi = getPoi;
        return this;
    }
}
