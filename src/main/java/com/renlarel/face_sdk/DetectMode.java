package com.renlarel.face_sdk;

/**
 * 用来标记人脸识别匹配等级
 */
public enum DetectMode {
    /**
     * 仅进行人脸矩形框检测
     */
    RECT,
    /**
     * 进行人脸特征点检测
     */
    LMK,
    /**
     * 进行人脸动作检测
     */
    ACTION
}
