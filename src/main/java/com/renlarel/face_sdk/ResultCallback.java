/*
 * Receives a request's outcome: either the response text, or an error code with raw error bytes.
 */
package com.renlarel.face_sdk;

public interface ResultCallback {
    void onSuccess(String result);

    void onFailure(int errorCode, byte[] errorResult);
}
