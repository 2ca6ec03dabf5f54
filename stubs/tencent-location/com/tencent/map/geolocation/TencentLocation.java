// Stand-in for Tencent Location SDK's com.tencent.map.geolocation.TencentLocation (not served by any
// registry): one fix, with the coordinate system it is given in (0 = WGS84, 1 = GCJ02).
package com.tencent.map.geolocation;

public interface TencentLocation {
    int ERROR_OK = 0;

    double getLatitude();

    double getLongitude();

    float getAccuracy();

    double getAltitude();

    float getSpeed();

    String getProvider();

    int getCoordinateType();

    /** The heading in degrees, NaN when the fix has none. */
    double getDirection();
}
