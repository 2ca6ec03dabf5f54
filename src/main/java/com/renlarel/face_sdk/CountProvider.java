package com.renlarel.face_sdk;

/**
 * Single-method interface, so a lambda can supply the count.
 */
public interface CountProvider {
    int getCount();
}
