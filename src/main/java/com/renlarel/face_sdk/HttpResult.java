/*
 * Holds one HTTP response's status code, raw body bytes, header map and success flag in final
 * fields set once by the constructor.
 */
package com.renlarel.face_sdk;

import java.util.Map;

public class HttpResult {
    public final byte[] body;
    public final Map<String, String> headers;
    public final int statusCode;
    public final boolean success;

    public HttpResult(int statusCode, byte[] body, Map<String, String> headers, boolean success, long timeTaken) {
        this.statusCode = statusCode;
        this.body = body;
        this.headers = headers;
        this.success = success;
    }
}
