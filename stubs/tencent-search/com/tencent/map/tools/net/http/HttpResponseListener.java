// Stand-in for the Tencent map SDK's com.tencent.map.tools.net.http.HttpResponseListener, the
// listener type some builds of its search take: named by the POI searcher's fallback only (the
// search stand-in takes the lbssearch one).
package com.tencent.map.tools.net.http;

public interface HttpResponseListener<T> {
    void onSuccess(int statusCode, T response);

    void onFailure(int statusCode, String message, Throwable throwable);
}
