/*
 * A NetworkError subtype that wraps the given cause.
 */
package com.renlarel.face_sdk;

public class NoConnectionError extends NetworkError {
    public NoConnectionError(Throwable cause) {
        super(cause);
    }
}
