/*
 * Immutable holder that pairs an OkHttp request with a key and the FinCallback<T> meant for it;
 * the constructor does not check any field for null.
 */
package com.syvonix.lib.applet.request;

import okhttp3.Request;
import com.syvonix.lib.applet.interfaces.FinCallback;

public final class KeyedRequest<T> {
    private final String key;
    private final Request request;
    private final FinCallback<T> callback;

    public KeyedRequest(String key, Request request, FinCallback<T> callback) {
        this.key = key;
        this.request = request;
        this.callback = callback;
    }

    public final FinCallback<T> getCallback() {
        return this.callback;
    }

    public final String getKey() {
        return this.key;
    }

    public final Request getRequest() {
        return this.request;
    }

    @Override
    public String toString() {
        // Quotes the key but not the request or callback, which print through their own toString.
        return "FinRequest(key=\'" + this.key + "\', request=" + this.request + ", callback=" + this.callback + ')';
    }
}
