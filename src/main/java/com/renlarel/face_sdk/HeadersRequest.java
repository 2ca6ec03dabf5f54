/*
 * Sends a multipart request whose HTTP headers are exactly the map given to the constructor;
 * getHeaders returns that same map on every call.
 */
package com.renlarel.face_sdk;

import java.util.Map;

public class HeadersRequest extends MultipartRequest {
    public final Map headers;

    public HeadersRequest(RequestManager manager, String url, Response.Listener listener, Response.ErrorListener errorListener, Map headers) {
        super(url, listener, errorListener);
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() {
        return this.headers;
    }
}
