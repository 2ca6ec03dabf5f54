package com.renlarel.face_sdk;

import java.io.IOException;
import java.io.InputStream;

/** The body of an HTTP message. */
public interface MessageEntity {
    long contentLength();

    InputStream content() throws IOException;

    void close();
}
