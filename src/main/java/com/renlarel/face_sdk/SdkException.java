/*
 * Checked exception that carries a message and an optional cause; the code and detail arguments
 * are accepted but not stored.
 */
package com.renlarel.face_sdk;

public class SdkException extends Exception {

    public SdkException(final String code, final String message, final String detail) {
        super(message);
    }

    public SdkException(final String code, final String message, final Throwable throwable, final String detail) {
        super(message, throwable);
    }

}
