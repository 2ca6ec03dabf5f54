// Stand-in for Baidu Search SDK's com.baidu.mapapi.search.poi.PoiSearch (not served by any
// registry): the nearby keyword search, computed from the stand-in's place book (core/places.tsv):
// the places within the radius whose name or address holds the keyword, nearest first, the
// option's page of them. The answer comes on the main looper.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.Places;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;
    private boolean destroyed;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchNearby(PoiNearbySearchOption option) {
        if (destroyed || option == null || option.location == null || option.keyword == null) return false;
        List<PoiInfo> pois = new ArrayList<>();
        for (Places.Place p : Places.near(option.location, option.radius)) {
            if (p.name.contains(option.keyword) || p.address().contains(option.keyword)) pois.add(p.toPoi());
        }
        final PoiResult result = new PoiResult();
        result.totalPoiNum = pois.size();
        int from = option.pageNum * option.pageCapacity;
        result.allPoi = new ArrayList<>(pois.subList(Math.min(from, pois.size()),
                Math.min(from + option.pageCapacity, pois.size())));
        if (result.allPoi.isEmpty()) result.error = PoiResult.ERRORNO.RESULT_NOT_FOUND;
        handler.post(() -> {
            if (!destroyed && listener != null) listener.onGetPoiResult(result);
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
