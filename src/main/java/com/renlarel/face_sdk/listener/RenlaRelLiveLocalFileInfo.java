/*
 * Serializable holder for local file paths produced by detection: a path prefix, the best image,
 * the best high-definition image with its size, and a video. Each field is a plain getter and
 * setter pair with no checks, so every value stays null until it is set and readers must handle
 * null.
 */
package com.renlarel.face_sdk.listener;

import java.io.Serializable;

public class RenlaRelLiveLocalFileInfo implements Serializable {
    // 路径前缀信息
    private String filePath;

    /**
     * 最优图
     */
    private String imageFilePath;
    /**
     * 最佳高清图
     */
    private String imageHDFilePath;
    /**
     * 最佳高清图大小
     */
    private String imageHDSize;

    /**
     * 视频
     */
    private String videoFilePath;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getImageFilePath() {
        return imageFilePath;
    }

    public void setImageFilePath(String imageFilePath) {
        this.imageFilePath = imageFilePath;
    }

    public String getVideoFilePath() {
        return videoFilePath;
    }

    public void setVideoFilePath(String videoFilePath) {
        this.videoFilePath = videoFilePath;
    }

    public String getImageHDFilePath() {
        return imageHDFilePath;
    }

    public void setImageHDFilePath(String imageHDFilePath) {
        this.imageHDFilePath = imageHDFilePath;
    }

    /**
     * The size is kept as a String, so its unit and format are whatever the setter was given.
     */
    public String getImageHDSize() {
        return imageHDSize;
    }

    public void setImageHDSize(String imageHDSize) {
        this.imageHDSize = imageHDSize;
    }
}
