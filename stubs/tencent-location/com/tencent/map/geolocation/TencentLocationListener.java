// Stand-in for Tencent Location SDK's com.tencent.map.geolocation.TencentLocationListener (not served
// by any registry): told of each fix or error (error 0 = a fix) and of provider changes.
package com.tencent.map.geolocation;

public interface TencentLocationListener {
    void onLocationChanged(TencentLocation location, int error, String reason);

    void onStatusUpdate(String name, int status, String desc);
}
