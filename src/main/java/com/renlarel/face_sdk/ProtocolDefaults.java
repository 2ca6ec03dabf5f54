/*
 * Holds the protocol version used by default, HTTP 1.1.
 */
package com.renlarel.face_sdk;

public class ProtocolDefaults {
    public static final ProtocolVersion DEFAULT_VERSION = new ProtocolVersion("HTTP", 1, 1);
}
