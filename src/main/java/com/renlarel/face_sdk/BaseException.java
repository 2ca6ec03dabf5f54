package com.renlarel.face_sdk;

/** The network failed before a response came. */
public class BaseException extends RequestBase {
    public BaseException() {
    }

    public BaseException(Throwable cause) {
        super(cause);
    }
}
