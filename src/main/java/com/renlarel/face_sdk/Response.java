package com.renlarel.face_sdk;

/** A parsed response or the error that came instead, as handed to the main thread. */
public class Response<T> {
    public final T result;
    public final CacheHeaders.Entry cacheEntry;
    public final RequestError error;
    public boolean intermediate = false;

    public Response(T result, CacheHeaders.Entry cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = null;
    }

    public Response(RequestError error) {
        this.result = null;
        this.cacheEntry = null;
        this.error = error;
    }

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(RequestError error);
    }
}
