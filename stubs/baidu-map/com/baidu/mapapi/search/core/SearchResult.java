// Stand-in for Baidu Search SDK's com.baidu.mapapi.search.core.SearchResult (not served by any
// registry): a search answer's status.
package com.baidu.mapapi.search.core;

public class SearchResult {
    public enum ERRORNO {
        NO_ERROR,
        RESULT_NOT_FOUND
    }

    public ERRORNO error = ERRORNO.NO_ERROR;
}
