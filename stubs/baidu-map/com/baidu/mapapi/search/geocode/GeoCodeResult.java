// Stand-in for Baidu Search SDK's com.baidu.mapapi.search.geocode.GeoCodeResult (not served by any
// registry): the forward geocoding answer, which the code only receives.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
