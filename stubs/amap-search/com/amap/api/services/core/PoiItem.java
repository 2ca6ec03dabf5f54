// Stand-in for the AMap search SDK's com.amap.api.services.core.PoiItem (its POI search asks
// AMap's servers, which can't be reached here): one place, its region and street address
// (snippet).
package com.amap.api.services.core;

public class PoiItem {
    private final String poiId, title, provinceName, cityName, adName, snippet;
    private final LatLonPoint latLonPoint;

    public PoiItem(String poiId, String title, String provinceName, String cityName, String adName,
                   String snippet, LatLonPoint latLonPoint) {
        this.poiId = poiId;
        this.title = title;
        this.provinceName = provinceName;
        this.cityName = cityName;
        this.adName = adName;
        this.snippet = snippet;
        this.latLonPoint = latLonPoint;
    }

    public String getPoiId() {
        return poiId;
    }

    public String getTitle() {
        return title;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public String getAdName() {
        return adName;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }
}
