// Stand-in for the AMap search SDK's com.amap.api.services.core.AMapException (its POI search asks
// AMap's servers, which can't be reached here): the search's result codes.
package com.amap.api.services.core;

public class AMapException extends Exception {
    public static final int CODE_AMAP_SUCCESS = 1000;
}
