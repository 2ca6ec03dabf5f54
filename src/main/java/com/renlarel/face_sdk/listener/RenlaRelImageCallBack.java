/*
 * Callback that receives the path of a saved large image.
 */
package com.renlarel.face_sdk.listener;

/**
 * 用于获取保存的大图信息
 *
 */

public interface RenlaRelImageCallBack {
    void onImageCallBack(String path);
}
