/*
 * Callback that receives the detect result, error code, message and uuid.
 */
package com.renlarel.face_sdk.listener;

/**
 * detect result callback
 *
 */

public interface RenlaRelDetectCallback {

    void onDetectFinish(String detectResult, int errorCode, String msg, String uuid);

}
