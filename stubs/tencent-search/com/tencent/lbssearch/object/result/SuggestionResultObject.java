// Stand-in for the Tencent search SDK's com.tencent.lbssearch.object.result.SuggestionResultObject
// (its searches ask Tencent's servers, which can't be reached here): a page of keyword matches.
package com.tencent.lbssearch.object.result;

import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.util.List;

public class SuggestionResultObject extends BaseObject {
    public static class SuggestionData {
        public String id;
        public String title;
        public String address;
        public String province;
        public String city;
        public String district;
        public LatLng latLng;
    }

    public int count;
    public List<SuggestionData> data;
}
