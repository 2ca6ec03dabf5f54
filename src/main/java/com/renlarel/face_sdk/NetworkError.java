package com.renlarel.face_sdk;

/** The network failed before a response came. */
public class NetworkError extends RequestError {
    public NetworkError() {
    }

    public NetworkError(Throwable cause) {
        super(cause);
    }
}
