/*
 * Settings the action screen fills in and the presenter reads in initDetector: modes, timeout, the
 * action count and sequence, the token and the detector's configs.
 */
package com.renlarel.face_sdk;

import com.renlarel.face_sdk.detect.entity.RenlaRelLiveConfig;

/** What the action screen gives its presenter to set the detector up. */
public class DetectParams {
    public int qualityMode;
    public int detectMode;
    public int timeoutSeconds;
    public int actionCount;
    public int verticalCheckType;
    public int platform;
    public int recordType;
    public String bizToken;
    /**
     * A non-empty value in any of these three fields is Base64 model data, which readModel
     * decodes; an empty value means the app's raw resource is used.
     */
    public String rectModelPath;
    public String lmkModelPath;
    public String actionModelPath;
    public int[] actionSequence;
    public RenlaRelLiveConfig liveConfig;
    public DetectConfig detectConfig;
    public ExtraParams extraParams;
}
