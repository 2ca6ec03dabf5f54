package com.syvonix.mop.plugins.maps.location.poi.search;

import com.syvonix.mop.plugins.maps.location.model.Poi;

import java.util.List;

/** A POI search's answer: a page of POIs (and, for an around search, the city), or a failure. */
public interface PoiSearchCallback {

    void onSuccess(List<Poi> poiList, String city);

    void onFailure(String errMsg);
}
