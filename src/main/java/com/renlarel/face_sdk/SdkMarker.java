/*
 * Declares no members, so implementing it adds no methods.
 */
package com.renlarel.face_sdk;

public interface SdkMarker {
}
