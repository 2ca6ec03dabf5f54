/*
 * Sends the body built in multipartBody as multipart/form-data and hands the response text to the
 * listener. getBodyContentType() and getBody() both read multipartBody, so it must be set before
 * the request is sent.
 */
package com.renlarel.face_sdk;

import java.io.UnsupportedEncodingException;

/** A POST of a multipart body, whose response is delivered as text. */
public abstract class MultipartRequest extends BaseRequest<String> {
    public final Response.Listener listener;
    public MultipartBody multipartBody;

    public MultipartRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(1, url, errorListener);
        this.listener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + multipartBody.boundary;
    }

    @Override
    public byte[] getBody() {
        // Appends the closing delimiter "--boundary--\r\n", whose byte count is the boundary
        // length plus 6 (two dashes before, two after, CR and LF). For example, a boundary "abc"
        // writes 9 bytes.
        multipartBody.body.write(("--" + multipartBody.boundary + "--\r\n").getBytes(), 0, multipartBody.boundary.length() + 6);
        return multipartBody.body.toByteArray();
    }

    @Override
    public Response<String> parseNetworkResponse(HttpResult response) {
        String parsed;
        try {
            // Decoded as UTF-8, and the catch falls back to the platform charset.
            parsed = new String(response.body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.body);
        }
        return new Response<>(parsed, PrefsStore.parseCacheHeaders(response));
    }

    @Override
    public void deliverResponse(Object response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
