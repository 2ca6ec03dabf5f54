/*
 * Carries one FMP-liveness snapshot, the type handed to onFMPDetectResult, as mutable fields
 * behind getters and setters with no checks. Beside the step, quality and detect codes it holds a
 * float progress, a failedScore string and a bad-image flag; that boolean's getter is
 * isChangeBadImage while its setter is setChangeBadImage.
 */
package com.renlarel.action.fmp.liveness.lib.result;

import java.io.Serializable;

public class RenlaRelFMPLivenessDetectResult implements Serializable {
    /**
     * Defaults to -1 so an unset step stays distinct from step 0.
     */
    private int currentStep = -1;
    private int qualityResult;
    private int detectResult;
    private float progress;
    private String failedScore;
    private boolean isChangeBadImage;
    private int[] curFaceRect;
    private String failedFaceQuality;

    public int[] getCurFaceRect() {
        return this.curFaceRect;
    }

    public int getCurrentStep() {
        return this.currentStep;
    }

    public boolean isChangeBadImage() {
        return this.isChangeBadImage;
    }

    public int getQualityResult() {
        return this.qualityResult;
    }

    public float getProgress() {
        return this.progress;
    }

    public int getDetectResult() {
        return this.detectResult;
    }

    public String getFailedFaceQuality() {
        return failedFaceQuality;
    }

    public String getFailedScore() {
        return this.failedScore;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    public void setQualityResult(int qualityResult) {
        this.qualityResult = qualityResult;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setDetectResult(int detectResult) {
        this.detectResult = detectResult;
    }

    public void setFailedScore(String failedScore) {
        this.failedScore = failedScore;
    }

    public void setChangeBadImage(boolean changeBadImage) {
        this.isChangeBadImage = changeBadImage;
    }

    /**
     * Stores the caller's array reference, not a copy, so later edits to that array change this
     * result.
     */
    public void setCurFaceRect(int[] curFaceRect) {
        this.curFaceRect = curFaceRect;
    }

    public void setFailedFaceQuality(String failedFaceQuality) {
        this.failedFaceQuality = failedFaceQuality;
    }

    /**
     * Wraps failedScore in single quotes, printing 'null' when it was never set; curFaceRect and
     * failedFaceQuality are not printed.
     */
    public String toString() {
        return "FMPLivenessDetectResult{currentStep=" + this.currentStep + ", qualityResult=" + this.qualityResult + ", detectResult=" + this.detectResult + ", progress=" + this.progress + ", failedScore='" + this.failedScore + '\'' + ", isChangeBadImage=" + this.isChangeBadImage + '}';
    }
}
