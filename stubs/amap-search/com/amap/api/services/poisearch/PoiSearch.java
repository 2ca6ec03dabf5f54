// Stand-in for the AMap search SDK's com.amap.api.services.poisearch.PoiSearch (its POI search asks
// AMap's servers, which can't be reached here). The search is computed from the stand-in's place
// book (core/places.tsv): the places whose name or address holds the query's keyword, within the
// bound's radius of its centre (no bound: everywhere, nearest the query's location first), the
// query's page of them (pages from 1). The book has no categories, so the query's types narrow
// nothing. The answer comes on the main looper.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String queryString;
        private final String category;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 1;
        private LatLonPoint location;

        public Query(String query, String ctgr) {
            this(query, ctgr, "");
        }

        public Query(String query, String ctgr, String city) {
            this.queryString = query;
            this.category = ctgr;
            this.city = city;
        }

        public String getQueryString() {
            return queryString;
        }

        public String getCategory() {
            return category;
        }

        public String getCity() {
            return city;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public LatLonPoint getLocation() {
            return location;
        }

        public void setLocation(LatLonPoint location) {
            this.location = location;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radiusInMeters;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radiusInMeters = radiusInMeters;
        }

        public LatLonPoint getCenter() {
            return center;
        }

        public int getRange() {
            return radiusInMeters;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public SearchBound getBound() {
        return bound;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void searchPOIAsyn() {
        final Query q = query;
        final SearchBound b = bound;
        handler.post(() -> {
            OnPoiSearchListener l = listener;
            if (l == null) return;
            List<PoiItem> found = b != null
                    ? Places.find(q.getQueryString(), b.getCenter(), b.getRange())
                    : Places.find(q.getQueryString(), q.getLocation(), Double.MAX_VALUE);
            int size = Math.max(1, q.getPageSize());
            int from = Math.max(0, q.getPageNum() - 1) * size;
            ArrayList<PoiItem> page = new ArrayList<>(found.subList(Math.min(from, found.size()),
                    Math.min(from + size, found.size())));
            l.onPoiSearched(new PoiResult(page, (found.size() + size - 1) / size), AMapException.CODE_AMAP_SUCCESS);
        });
    }
}
