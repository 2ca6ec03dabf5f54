/*
 * An error from the server, which may carry its HTTP response.
 */
package com.renlarel.face_sdk;

public class ServerError extends RequestError {
    public ServerError() {}

    public ServerError(HttpResult networkResponse) {
        super(networkResponse);
    }
}
