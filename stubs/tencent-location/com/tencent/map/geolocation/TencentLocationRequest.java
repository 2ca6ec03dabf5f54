// Stand-in for Tencent Location SDK's com.tencent.map.geolocation.TencentLocationRequest (not served by
// any registry): how often and how a manager locates. Location mode 10 asks for GPS.
package com.tencent.map.geolocation;

public class TencentLocationRequest {
    long interval = 5000L;
    int locMode;
    boolean gpsFirst;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public TencentLocationRequest setLocMode(int mode) {
        this.locMode = mode;
        return this;
    }

    public TencentLocationRequest setGpsFirst(boolean gpsFirst) {
        this.gpsFirst = gpsFirst;
        return this;
    }

    public TencentLocationRequest setGpsFirstTimeOut(int millis) {
        return this;
    }

    public TencentLocationRequest setRequestLevel(int level) {
        return this;
    }

    public TencentLocationRequest setAllowCache(boolean allow) {
        return this;
    }

    public TencentLocationRequest setAllowDirection(boolean allow) {
        return this;
    }
}
