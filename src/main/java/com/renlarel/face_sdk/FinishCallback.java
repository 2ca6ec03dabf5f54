/*
 * Single-method callback that callers implement to be told when something has finished.
 */
package com.renlarel.face_sdk;

public interface FinishCallback {
    void onFinish();
}
