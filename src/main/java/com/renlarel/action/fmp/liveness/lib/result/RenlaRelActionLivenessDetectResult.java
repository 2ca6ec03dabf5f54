/*
 * Carries one action-liveness snapshot, the type handed to onActionDetectResult, as mutable fields
 * behind getters and setters. No setter checks or derives anything, so each getter returns the
 * last value set or the field default: -1 for currentSetp, 0 for the other numbers, null for the
 * array and string. Being Serializable, it is written out whole, face-rectangle array included.
 */
package com.renlarel.action.fmp.liveness.lib.result;

import java.io.Serializable;

public class RenlaRelActionLivenessDetectResult implements Serializable {
    /**
     * Starts at -1 rather than 0, so a reader can tell a result whose step was never set from one
     * whose step was set to 0.
     */
    private int currentSetp = -1;
    private int qualityResult;
    private int currentActionIndex;
    private int seletedAction;
    private long actionTimeout;
    private int actionCount;
    private long detectTime;
    private int detectResult;
    /**
     * The setter and getter pass this array reference itself, so later writes to the array through
     * any holder show up here too.
     */
    private int[] curFaceRect;
    private String failedFaceQuality;


    public int getCurrentSetp() {
        return this.currentSetp;
    }

    public int getQualityResult() {
        return this.qualityResult;
    }

    public int getCurrentActionIndex() {
        return this.currentActionIndex;
    }

    public int getSeletedAction() {
        return this.seletedAction;
    }

    public long getActionTimeout() {
        return this.actionTimeout;
    }

    public int getActionCount() {
        return this.actionCount;
    }

    public long getDetectTime() {
        return this.detectTime;
    }

    public int getDetectResult() {
        return this.detectResult;
    }

    public int[] getCurFaceRect() {
        return this.curFaceRect;
    }

    public String getFailedFaceQuality() {
        return this.failedFaceQuality;
    }

    public void setCurrentSetp(int currentSetp) {
        this.currentSetp = currentSetp;
    }

    public void setQualityResult(int qualityResult) {
        this.qualityResult = qualityResult;
    }

    public void setCurrentActionIndex(int currentActionIndex) {
        this.currentActionIndex = currentActionIndex;
    }

    public void setSeletedAction(int seletedAction) {
        this.seletedAction = seletedAction;
    }

    public void setActionTimeout(long actionTimeout) {
        this.actionTimeout = actionTimeout;
    }

    public void setActionCount(int actionCount) {
        this.actionCount = actionCount;
    }

    public void setDetectTime(long detectTime) {
        this.detectTime = detectTime;
    }

    public void setDetectResult(int detectResult) {
        this.detectResult = detectResult;
    }

    public void setCurFaceRect(int[] curFaceRect) {
        this.curFaceRect = curFaceRect;
    }

    public void setFailedFaceQuality(String failedFaceQuality) {
        this.failedFaceQuality = failedFaceQuality;
    }

    /**
     * Prints only the eight scalar fields; curFaceRect and failedFaceQuality are left out, so two
     * results that differ only there print the same text.
     */
    public String toString() {
        return "ActionLivenessDetectResult{currentSetp=" + this.currentSetp + ", qualityResult=" + this.qualityResult + ", currentActionIndex=" + this.currentActionIndex + ", seletedAction=" + this.seletedAction + ", actionTimeout=" + this.actionTimeout + ", actionCount=" + this.actionCount + ", detectTime=" + this.detectTime + ", detectResult=" + this.detectResult + '}';
    }
}
