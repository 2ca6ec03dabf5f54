package com.renlarel.face_sdk.listener;

/**
 * 自定义回调， 用于客户自行获取config
 *
 */

public interface RenlaRelGetConfigCallback {
    /**
     * @param token  客户自行带入
     * @param callback  用于返回获取到的Config信息
     */
    void onGetConfig(String token, RenlaRelLiveRequestFinishCallback callback);
}
