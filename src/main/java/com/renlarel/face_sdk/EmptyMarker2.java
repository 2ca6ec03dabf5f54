/*
 * Declares a marker interface with no methods for types to implement.
 */
package com.renlarel.face_sdk;

public interface EmptyMarker2 {
}
