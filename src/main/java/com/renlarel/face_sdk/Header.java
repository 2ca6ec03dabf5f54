package com.renlarel.face_sdk;

/** A header of an HTTP message: a name and a value. */
public interface Header {
    String getName();

    String getValue();
}
