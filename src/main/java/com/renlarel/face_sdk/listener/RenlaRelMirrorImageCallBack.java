/*
 * Callback that receives the path of a saved mirrored large image.
 */
package com.renlarel.face_sdk.listener;

/**
 * 用于获取保存的大图信息（镜像）
 *
 */

public interface RenlaRelMirrorImageCallBack {
    void onMirrorImageCallBack(String path);
}
