/*
 * Callback that receives the config request result as a string.
 */
package com.renlarel.face_sdk.listener;

/**
 * 自定义回调，获取config结果返回
 *
 */

public interface RenlaRelLiveRequestFinishCallback {
    void onFinish(String result);
}
