/*
 * The calls a presenter makes on its screen: showing loading, reading parameters, the blurred face
 * preview and reporting an init failure.
 */
package com.renlarel.face_sdk.base;

import com.renlarel.face_sdk.DetectParams;
import com.renlarel.face_sdk.ErrorCode;

/** What a detection screen offers its presenter. */
public interface BaseView {
    void showLoading();

    DetectParams getDetectParams();

    void setBlurData(byte[] blurData, int imageWidth, int imageHeight);

    void startBlurAnimation();

    void stopBlurAnimation();

    void initFailed(ErrorCode errorCode);
}
