package com.renlarel.face_sdk;

/** The colour-flash screen's steps, as its overlay records them. */
public enum DetectStep {
    DetectStepLookMirror,
    DetectStepLightEV,
    DetectStepWhiteBalance,
    DetectStepTooBright,
    DetectStepFlashing,
    DetectStepFinish
}
