package com.renlarel.face_sdk;

public class DefaultRequest extends RequestBase {
    public DefaultRequest() {}

    public DefaultRequest(HttpResult networkResponse) {
        super(networkResponse);
    }
}
