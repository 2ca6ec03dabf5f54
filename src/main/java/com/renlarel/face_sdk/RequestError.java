package com.renlarel.face_sdk;

/** A failed request: the HTTP response when one came, or the cause. */
public class RequestError extends Exception {
    public final HttpResult httpResult;

    public RequestError() {
        this.httpResult = null;
    }

    public RequestError(HttpResult httpResult) {
        this.httpResult = httpResult;
    }

    public RequestError(Throwable cause) {
        super(cause);
        this.httpResult = null;
    }
}
