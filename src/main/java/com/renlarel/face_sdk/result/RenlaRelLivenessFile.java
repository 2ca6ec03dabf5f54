/*
 * Holds one output file produced by a liveness check: its path, its file type, the action it
 * belongs to, and whether the image is marked HD. All fields can be changed after construction.
 */
package com.renlarel.face_sdk.result;

public class RenlaRelLivenessFile {
    private String path;
    private String fileType;
    /**
     * 动作类型
     */
    private String actionType;

    private boolean isImageHD;

    /**
     * Delegates to the four-argument constructor with isImageHD set to false, so callers who don't
     * pass the flag get a non-HD entry.
     */
    public RenlaRelLivenessFile(String path, String fileType, String actionType) {
        this(path, fileType, actionType, false);
    }

    /**
     * Stores each argument as given, without checking for null.
     */
    public RenlaRelLivenessFile(String path, String fileType, String actionType, boolean isImageHD) {
        this.path = path;
        this.fileType = fileType;
        this.actionType = actionType;
        this.isImageHD = isImageHD;
    }

    public String getActionType() {
        return actionType;
    }

    public String getFileType() {
        return fileType;
    }

    public String getPath() {
        return path;
    }

    public boolean isImageHD() {
        return isImageHD;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setImageHD(boolean imageHD) {
        isImageHD = imageHD;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
