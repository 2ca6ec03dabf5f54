package com.renlarel.face_sdk;

public class ServerError extends RequestBase {
    public ServerError() {}

    public ServerError(HttpResult networkResponse) {
        super(networkResponse);
    }
}
