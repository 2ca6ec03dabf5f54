package com.renlarel.face_sdk.result;

/**
 * Bundles a result code with the liveness type and the array of files it produced.
 */
public class RenlaRelLivenessFileResult {
    private RenlaRelLivenessFile[] livenessFiles;
    private String livenessType;
    private int resultCode;

    /**
     * Leaves resultCode at 0 and livenessFiles and livenessType null until they are set.
     */
    public RenlaRelLivenessFileResult() {
    }

    public RenlaRelLivenessFileResult(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it show up in this result.
     */
    public RenlaRelLivenessFile[] getLivenessFiles() {
        return livenessFiles;
    }

    public String getLivenessType() {
        return livenessType;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setLivenessFiles(RenlaRelLivenessFile[] livenessFiles) {
        this.livenessFiles = livenessFiles;
    }

    public void setLivenessType(String livenessType) {
        this.livenessType = livenessType;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
