// Stand-in for Baidu Search SDK's com.baidu.mapapi.search.geocode.GeoCoder (not served by any
// registry). Reverse geocoding is computed from the stand-in's place book (core/places.tsv): the
// nearest place gives the address, the places within the radius (nearest first, the option's
// page of them) are the POI list, and the
// semantic description says which place the point is near. The answer comes on the main looper.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.Places;

import java.util.ArrayList;
import java.util.List;

public class GeoCoder {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (destroyed || option == null || option.location == null) return false;
        final ReverseGeoCodeResult result = lookUp(option);
        handler.post(() -> {
            if (!destroyed && listener != null) listener.onGetReverseGeoCodeResult(result);
        });
        return true;
    }

    static ReverseGeoCodeResult lookUp(ReverseGeoCodeOption option) {
        ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        result.location = option.location;
        Places.Place nearest = Places.nearest(option.location);
        if (nearest == null) {
            result.error = ReverseGeoCodeResult.ERRORNO.RESULT_NOT_FOUND;
            return result;
        }
        ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
        detail.province = nearest.province;
        detail.city = nearest.city;
        detail.district = nearest.district;
        detail.street = nearest.street;
        detail.streetNumber = nearest.streetNumber;
        detail.adcode = nearest.adCode;
        result.addressDetail = detail;
        result.adcode = nearest.adCode;
        result.address = nearest.address();
        long metres = Math.round(Places.distance(option.location, nearest.location));
        result.sematicDescription = metres < 1000 ? nearest.name + "附近" + metres + "米" : "";
        List<PoiInfo> pois = new ArrayList<>();
        List<Places.Place> near = Places.near(option.location, option.radius > 0 ? option.radius : 1000);
        int size = option.pageSize > 0 ? option.pageSize : 10;
        for (int i = option.pageNum * size; i < near.size() && i < (option.pageNum + 1) * size; i++) {
            pois.add(near.get(i).toPoi());
        }
        result.poiList = pois;
        return result;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
