package com.renlarel.face_sdk;

/** The action detector's thresholds and frame counts for each action. */
public class DetectConfig {
    public int actionCheckMode;
    public float eyeBlinkThreshold;
    public float pitchThreshold;
    public int mouthOpenFrames;
    public int pitchFrames;
    public float mouthOpenThreshold;
    public int eyeBlinkFrames;
    public int yawFrames;
    public float yawThreshold;
}
