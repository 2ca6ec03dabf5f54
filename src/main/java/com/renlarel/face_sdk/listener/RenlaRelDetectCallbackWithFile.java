package com.renlarel.face_sdk.listener;

/**
 * detect result callback
 *
 */

public interface RenlaRelDetectCallbackWithFile {
    /**
     * Same as RenlaRelDetectCallback, plus the paths of the locally saved files.
     */
    void onDetectFinish(String detectResult, int errorCode, String msg, String uuid, RenlaRelLiveLocalFileInfo localFileInfo);
}
