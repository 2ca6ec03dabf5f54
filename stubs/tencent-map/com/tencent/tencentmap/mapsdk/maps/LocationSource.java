// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.LocationSource (see
// TencentMapInitializer): where the my-location layer takes its fixes from.
package com.tencent.tencentmap.mapsdk.maps;

import android.location.Location;

public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
