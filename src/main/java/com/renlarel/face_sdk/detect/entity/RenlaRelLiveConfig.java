/*
 * Holds the face-related thresholds and detection settings for a liveness session as a
 * Serializable bean. Each value is a public field with a default, plus a plain getter and setter
 * that do no checking. Because the fields are public, callers can also change them directly,
 * bypassing the setters. toString reports sixteen of the twenty fields; face_confidence,
 * faceDetectMinFace, faceChooseMinSize and isDetectMultiFace do not appear in its output.
 */
package com.renlarel.face_sdk.detect.entity;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape. Adding, removing or
 * retyping a field changes that id and stops older serialized instances from deserializing.
 */
public class RenlaRelLiveConfig implements Serializable {

    public float face_eye_occlusion = 0.5f;
    public float face_mouth_occlusion = 0.5f;
    public float face_glasses = 0.5f;
    public float face_yaw = 0.15f;
    public float face_pitch = 0.15f;
    /**
     * The brightness pair defaults to a 70 to 220 band. The two are set independently, so nothing
     * here keeps the minimum below the maximum.
     */
    public float face_max_brightness = 220;
    public float face_min_brightness = 70;
    /**
     * The size ratio bounds default to 0.35 and 0.8 and are also set independently, with no
     * ordering check.
     */
    public float face_min_size_ratio = 0.35f;
    public float face_max_size_ratio = 0.8f;
    public float face_motion_blur = 0.2f;
    public float face_gaussian_blur = 0.15f;
    public float face_integrity = 0.99f;
    /**
     * Both center coordinates default to 0.5, with face_max_offset_scale at 0.2 beside them.
     */
    public float face_center_rectX = 0.5f;
    public float face_center_rectY = 0.5f;
    public float face_max_offset_scale = 0.2f;
    /**
     * need_holding is an int defaulting to 2, unlike the float thresholds around it.
     */
    public int need_holding = 2;
    public float face_confidence = 0.9f;
    /**
     * faceDetectMinFace and faceChooseMinSize share the default 120 but differ in type, int and
     * float. A value set on one is not mirrored on the other.
     */
    public int faceDetectMinFace = 120;
    public float faceChooseMinSize = 120;
    /**
     * Exposed through isDetectMultiFace and setDetectMultiFace, so bean introspection sees the
     * property as detectMultiFace rather than by the field's name.
     */
    public boolean isDetectMultiFace = true;

    /**
     * The no-argument constructor leaves every field at its declared default.
     */
    public RenlaRelLiveConfig() {
    }

    public float getFace_confidence() {
        return face_confidence;
    }

    /**
     * Stores the value as given; neither this setter nor any other in the class applies a range
     * check.
     */
    public void setFace_confidence(float face_confidence) {
        this.face_confidence = face_confidence;
    }

    public boolean isDetectMultiFace() {
        return isDetectMultiFace;
    }

    public void setDetectMultiFace(boolean detectMultiFace) {
        isDetectMultiFace = detectMultiFace;
    }

    public int getFaceDetectMinFace() {
        return faceDetectMinFace;
    }

    public void setFaceDetectMinFace(int faceDetectMinFace) {
        this.faceDetectMinFace = faceDetectMinFace;
    }

    public float getFaceChooseMinSize() {
        return faceChooseMinSize;
    }

    public void setFaceChooseMinSize(float faceChooseMinSize) {
        this.faceChooseMinSize = faceChooseMinSize;
    }

    public int getNeed_holding() {
        return need_holding;
    }

    public void setNeed_holding(int need_holding) {
        this.need_holding = need_holding;
    }

    public float getFace_max_offset_scale() {
        return face_max_offset_scale;
    }

    public void setFace_max_offset_scale(float face_max_offset_scale) {
        this.face_max_offset_scale = face_max_offset_scale;
    }

    public float getFace_eye_occlusion() {
        return face_eye_occlusion;
    }

    public void setFace_eye_occlusion(float face_eye_occlusion) {
        this.face_eye_occlusion = face_eye_occlusion;
    }

    public float getFace_mouth_occlusion() {
        return face_mouth_occlusion;
    }

    public void setFace_mouth_occlusion(float face_mouth_occlusion) {
        this.face_mouth_occlusion = face_mouth_occlusion;
    }

    public float getFace_glasses() {
        return face_glasses;
    }

    public void setFace_glasses(float face_glasses) {
        this.face_glasses = face_glasses;
    }

    public float getFace_yaw() {
        return face_yaw;
    }

    public void setFace_yaw(float face_yaw) {
        this.face_yaw = face_yaw;
    }

    public float getFace_pitch() {
        return face_pitch;
    }

    public void setFace_pitch(float face_pitch) {
        this.face_pitch = face_pitch;
    }

    public float getFace_max_brightness() {
        return face_max_brightness;
    }

    public void setFace_max_brightness(float face_max_brightness) {
        this.face_max_brightness = face_max_brightness;
    }

    public float getFace_min_brightness() {
        return face_min_brightness;
    }

    public void setFace_min_brightness(float face_min_brightness) {
        this.face_min_brightness = face_min_brightness;
    }

    public float getFace_min_size_ratio() {
        return face_min_size_ratio;
    }

    public void setFace_min_size_ratio(float face_min_size_ratio) {
        this.face_min_size_ratio = face_min_size_ratio;
    }

    public float getFace_max_size_ratio() {
        return face_max_size_ratio;
    }

    public void setFace_max_size_ratio(float face_max_size_ratio) {
        this.face_max_size_ratio = face_max_size_ratio;
    }

    public float getFace_motion_blur() {
        return face_motion_blur;
    }

    public void setFace_motion_blur(float face_motion_blur) {
        this.face_motion_blur = face_motion_blur;
    }

    public float getFace_gaussian_blur() {
        return face_gaussian_blur;
    }

    public void setFace_gaussian_blur(float face_gaussian_blur) {
        this.face_gaussian_blur = face_gaussian_blur;
    }

    public float getFace_integrity() {
        return face_integrity;
    }

    public void setFace_integrity(float face_integrity) {
        this.face_integrity = face_integrity;
    }

    public float getFace_center_rectX() {
        return face_center_rectX;
    }

    public void setFace_center_rectX(float face_center_rectX) {
        this.face_center_rectX = face_center_rectX;
    }

    public float getFace_center_rectY() {
        return face_center_rectY;
    }

    public void setFace_center_rectY(float face_center_rectY) {
        this.face_center_rectY = face_center_rectY;
    }

    /**
     * The output order differs from the declaration order: it starts with face_max_offset_scale
     * and ends with need_holding.
     */
    @Override
    public String toString() {
        return "RenlaRelLiveConfig{" +
                "face_max_offset_scale=" + face_max_offset_scale +
                ", face_eye_occlusion=" + face_eye_occlusion +
                ", face_mouth_occlusion=" + face_mouth_occlusion +
                ", face_glasses=" + face_glasses +
                ", face_yaw=" + face_yaw +
                ", face_pitch=" + face_pitch +
                ", face_max_brightness=" + face_max_brightness +
                ", face_min_brightness=" + face_min_brightness +
                ", face_min_size_ratio=" + face_min_size_ratio +
                ", face_max_size_ratio=" + face_max_size_ratio +
                ", face_motion_blur=" + face_motion_blur +
                ", face_gaussian_blur=" + face_gaussian_blur +
                ", face_integrity=" + face_integrity +
                ", face_center_rectX=" + face_center_rectX +
                ", face_center_rectY=" + face_center_rectY +
                ", need_holding=" + need_holding +
                '}';
    }
}
