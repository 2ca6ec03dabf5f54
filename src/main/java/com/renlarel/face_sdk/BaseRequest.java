/*
 * Base class for requests in the SDK's queue. Subclasses turn a raw HttpResult into a Response,
 * deliver it, and may supply headers and form params. cacheKey is the bare url for GET (method 0)
 * and "method-url" for others, so a POST to U caches under "1-U" apart from a GET to U. finish
 * hands the request back to its queue once it is done.
 */
package com.renlarel.face_sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

/** A request of the SDK's request queue: method 0 GET, 1 POST; a POST sends getParams() form-encoded. */
public abstract class BaseRequest<T> {
    public final int method;
    public final String url;
    public final String cacheKey;
    public final Response.ErrorListener errorListener;
    public RetryPolicy retryPolicy = new RetryPolicy();
    public RequestQueue requestQueue;
    public int sequence;
    public boolean shouldCache = false;
    /**
     * Volatile so that a cancel set on one thread is seen by the dispatcher threads.
     */
    public volatile boolean canceled = false;

    public BaseRequest(int method, String url, Response.ErrorListener errorListener) {
        this.method = method;
        this.url = url;
        this.cacheKey = method == 0 ? url : method + "-" + url;
        this.errorListener = errorListener;
    }

    public abstract Response<T> parseNetworkResponse(HttpResult response);

    public abstract void deliverResponse(Object response);

    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    public Map<String, String> getParams() {
        return null;
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    public byte[] getBody() {
        Map<String, String> params = getParams();
        // No params, or an empty map, gives a null body rather than an empty array.
        if (params == null || params.isEmpty()) {
            return null;
        }
        StringBuilder encoded = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (encoded.length() > 0) {
                    encoded.append('&');
                }
                // Null values encode as empty strings and pairs follow the map's iteration order,
                // e.g. {a:"x y", b:null} gives "a=x+y&b=".
                encoded.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            return encoded.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available, so this wraps a checked exception that does not occur in
            // practice.
            throw new RuntimeException(e);
        }
    }

    public void addMarker(String tag) {
        // Checked first so no log formatting happens when logging is off.
        if (RequestLog.enabled) {
            RequestLog.debug("%d %s %s", sequence, tag, url);
        }
    }

    /** Done with: leaves the queue's current requests. */
    public void finish(String tag) {
        addMarker(tag);
        // requestQueue is null for a request never added to a queue; then only the marker is
        // written.
        if (requestQueue != null) {
            requestQueue.finish(this);
        }
    }
}
