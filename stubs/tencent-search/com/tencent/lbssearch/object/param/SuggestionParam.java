// Stand-in for the Tencent search SDK's com.tencent.lbssearch.object.param.SuggestionParam (its
// searches ask Tencent's servers, which can't be reached here): a keyword, the region (city) to
// prefer, the point to sort by, and the page (pages from 1).
package com.tencent.lbssearch.object.param;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

public class SuggestionParam {
    public final String keyword;
    public final String region;
    public LatLng location;
    public int pageSize = 10;
    public int pageIndex = 1;

    public SuggestionParam(String keyword, String region) {
        this.keyword = keyword;
        this.region = region;
    }

    public SuggestionParam location(LatLng location) {
        this.location = location;
        return this;
    }

    public SuggestionParam pageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public SuggestionParam pageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
        return this;
    }
}
