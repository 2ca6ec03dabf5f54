package com.renlarel.face_sdk;

/** A failed request: the HTTP response when one came, or the cause. */
public class RequestBase extends Exception {
    public final HttpResult httpResult;

    public RequestBase() {
        this.httpResult = null;
    }

    public RequestBase(HttpResult httpResult) {
        this.httpResult = httpResult;
    }

    public RequestBase(Throwable cause) {
        super(cause);
        this.httpResult = null;
    }
}
