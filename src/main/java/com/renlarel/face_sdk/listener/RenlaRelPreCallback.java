/*
 * Pre-step callbacks: a start signal, then encrypted data, a return code and a message.
 */
package com.renlarel.face_sdk.listener;

public interface RenlaRelPreCallback {
    void onPreStart();

    void onPreFinish(String encryptData, int retCode, String msg);
}
