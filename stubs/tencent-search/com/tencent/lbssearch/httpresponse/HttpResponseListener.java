// Stand-in for the Tencent search SDK's com.tencent.lbssearch.httpresponse.HttpResponseListener
// (its searches ask Tencent's servers, which can't be reached here): a request's answer or failure.
package com.tencent.lbssearch.httpresponse;

public interface HttpResponseListener<T> {
    void onSuccess(int statusCode, T response);

    void onFailure(int statusCode, String message, Throwable throwable);
}
