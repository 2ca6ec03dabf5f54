// Stand-in for Baidu Search SDK's com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener (not
// served by any registry): the search's answers; the stand-in gives only onGetPoiResult.
package com.baidu.mapapi.search.poi;

public interface OnGetPoiSearchResultListener {
    void onGetPoiResult(PoiResult result);

    void onGetPoiDetailResult(PoiDetailResult result);

    void onGetPoiDetailResult(PoiDetailSearchResult result);

    void onGetPoiIndoorResult(PoiIndoorResult result);
}
