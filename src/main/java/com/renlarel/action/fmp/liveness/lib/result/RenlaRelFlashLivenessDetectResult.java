/*
 * Carries one flash-liveness snapshot, the type handed to onFlashDetectResult, as mutable fields
 * behind getters and setters that neither validate nor derive values. Its fields match the FMP
 * result except that it has no failedScore, so code reading both can treat step, quality, detect,
 * progress, bad-image and face fields alike.
 */
package com.renlarel.action.fmp.liveness.lib.result;

import java.io.Serializable;

public class RenlaRelFlashLivenessDetectResult implements Serializable {
    /**
     * -1 keeps an unset step apart from step 0.
     */
    private int currentStep = -1;
    private int qualityResult;
    private int detectResult;
    private float progress;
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

    public void setChangeBadImage(boolean changeBadImage) {
        this.isChangeBadImage = changeBadImage;
    }

    /**
     * Keeps the caller's array reference, so the caller's later writes to it show through
     * getCurFaceRect.
     */
    public void setCurFaceRect(int[] curFaceRect) {
        this.curFaceRect = curFaceRect;
    }

    public void setFailedFaceQuality(String failedFaceQuality) {
        this.failedFaceQuality = failedFaceQuality;
    }

    /**
     * Unlike the FMP result there is no score to print; curFaceRect and failedFaceQuality are also
     * left out.
     */
    public String toString() {
        return "FlashLivenessDetectResult{currentStep=" + this.currentStep + ", qualityResult=" + this.qualityResult + ", detectResult=" + this.detectResult + ", progress=" + this.progress + ", isChangeBadImage=" + this.isChangeBadImage + '}';
    }
}
