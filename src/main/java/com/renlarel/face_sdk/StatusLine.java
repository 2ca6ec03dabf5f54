package com.renlarel.face_sdk;

/**
 * Single-method interface, so a lambda can supply the status code.
 */
public interface StatusLine {
    int getStatusCode();
}
