package com.renlarel.face_sdk;

/**
 * Marker interface without members.
 */
public interface EmptyMarker {
}
