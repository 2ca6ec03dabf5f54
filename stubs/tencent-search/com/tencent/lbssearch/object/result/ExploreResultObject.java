// Stand-in for the Tencent search SDK's com.tencent.lbssearch.object.result.ExploreResultObject
// (its searches ask Tencent's servers, which can't be reached here): a page of places around a
// point.
package com.tencent.lbssearch.object.result;

import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.util.List;

public class ExploreResultObject extends BaseObject {
    public static class AdInfo {
        public String province;
        public String city;
        public String district;
    }

    public static class SearchResultData {
        public String id;
        public String title;
        public String address;
        public LatLng latLng;
        public AdInfo ad_info;
    }

    public int count;
    public List<SearchResultData> data;
}
