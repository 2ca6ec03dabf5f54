/*
 * Wraps an OkHttp Response and gives access to its body either as a byte stream or as a whole
 * string; both methods return null when the response has no body.
 */
package com.syvonix.lib.applet.net;

import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InputStream;

public final class FinHttpResponse {
    private final Response response;

    public FinHttpResponse(Response response) {
        this.response = response;
    }

    public final InputStream stream() {
        ResponseBody body = response.body();
        return body != null ? body.byteStream() : null;
    }

    /**
     * OkHttp's ResponseBody.string reads the whole body and closes it, so a body can be consumed
     * only once: use either stream or string, not both.
     */
    public final String string() throws IOException {
        ResponseBody body = response.body();
        if (body != null) {
            return body.string();
        }
        return null;
    }
}
