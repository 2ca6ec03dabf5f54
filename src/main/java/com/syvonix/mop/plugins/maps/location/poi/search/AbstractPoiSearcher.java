package com.syvonix.mop.plugins.maps.location.poi.search;

import com.syvonix.mop.plugins.maps.map.model.LatLng;

/**
 * The POI searchers' common part, written from its callers (ChoosePoiActivity and the three
 * searchers): one callback for the around search and one for the keyword search, kept until
 * release. Pages start at 1.
 */
public abstract class AbstractPoiSearcher {

    private PoiSearchCallback aroundCallback;
    private PoiSearchCallback keywordCallback;

    public abstract void searchAround(LatLng location, int page);

    public abstract void cancelAroundSearch();

    public abstract void searchKeyword(String keyword, LatLng location, int page);

    public abstract void cancelKeywordSearch();

    public PoiSearchCallback getAroundCallback() {
        return aroundCallback;
    }

    public void setAroundCallback(PoiSearchCallback callback) {
        aroundCallback = callback;
    }

    public PoiSearchCallback getKeywordCallback() {
        return keywordCallback;
    }

    public void setKeywordCallback(PoiSearchCallback callback) {
        keywordCallback = callback;
    }

    /** Cancels both searches and drops the callbacks. */
    public void release() {
        cancelAroundSearch();
        cancelKeywordSearch();
        aroundCallback = null;
        keywordCallback = null;
    }
}
