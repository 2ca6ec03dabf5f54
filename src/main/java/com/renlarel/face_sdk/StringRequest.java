/*
 * Decodes the response body as UTF-8 text, attaches cache metadata parsed from the response, and
 * passes the string to the listener when the response is delivered.
 */
package com.renlarel.face_sdk;

import java.io.UnsupportedEncodingException;

public class StringRequest extends BaseRequest {
    public final Response.Listener<String> listener;

    public StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    public Response<String> parseNetworkResponse(HttpResult response) {
        String parsed;
        try {
            parsed = new String(response.body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset. The Java platform requires UTF-8
            // support, so this branch is not expected to run.
            parsed = new String(response.body);
        }
        CacheHeaders.Entry cacheEntry = PrefsStore.parseCacheHeaders(response);
        return new Response<>(parsed, cacheEntry);
    }

    @Override
    public void deliverResponse(Object response) {
        String parsed = (String) response;
        // With a null listener the response is dropped without notice.
        if (listener != null) {
            listener.onResponse(parsed);
        }
    }
}
