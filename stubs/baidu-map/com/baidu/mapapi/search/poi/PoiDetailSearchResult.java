// Stand-in for Baidu Search SDK's com.baidu.mapapi.search.poi.PoiDetailSearchResult (not served by any registry):
// a listener's parameter type only; the stand-in gives no such answer.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailSearchResult extends SearchResult {
}
